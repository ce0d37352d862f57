/*
 * Carries the result of a mobile-number check in one of two shapes. The first is a single flag
 * read from the JSON key allowed. The second is a pair of flags, whether the value is a mobile
 * number and whether it is allowed, set through the two-argument constructor. Every flag starts
 * false, so each constructor leaves the other shape's fields false.
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response for verify mobile number.
 */
public class VerifyMobileNumberCombineLatest {
    @SerializedName("allowed")
    private boolean mIsMobileNumberAllowed = false;

    private boolean mIsMobileNumber = false;

    private boolean mIsAllowed = false;

    /**
     * Default constructor for VerifyMobileNumberCombineLatest.
     */
    public VerifyMobileNumberCombineLatest() {
    }

    /**
     * Constructor for VerifyMobileNumberCombineLatest.
     */
    public VerifyMobileNumberCombineLatest(boolean isMobileNumberAllowed) {
        mIsMobileNumberAllowed = isMobileNumberAllowed;
    }

    /**
     * constructor for verifyMobileNumberCombineLatest.
     */
    public VerifyMobileNumberCombineLatest(boolean isMobileNumber, boolean isAllowed) {
        this.mIsMobileNumber = isMobileNumber;
        this.mIsAllowed = isAllowed;
    }

    public boolean isAllowed() {
        return mIsAllowed;
    }

    public boolean isMobileAllowed() {
        // True only when both flags are true. An instance built with the one-argument constructor
        // always returns false here.
        return mIsMobileNumber & mIsAllowed;
    }

    public boolean isMobileNumber() {
        return mIsMobileNumber;
    }

    /**
     * Returns whether the mobile number is allowed.
     */
    public boolean isMobileNumberAllowed() {
        return mIsMobileNumberAllowed;
    }
}
