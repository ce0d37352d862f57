package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response for verify mobile number.
 */
public class VerifyMobileNumberResponse {
    /**
     * The false initializer means a response without "allowed" reads as not allowed.
     */
    @SerializedName("allowed")
    private boolean mIsMobileNumberAllowed = false;

    /**
     * Default constructor for VerifyMobileNumberResponse.
     */
    public VerifyMobileNumberResponse() {
    }

    /**
     * Constructor for VerifyMobileNumberResponse.
     */
    public VerifyMobileNumberResponse(boolean isMobileNumberAllowed) {
        // Constructor for a value built locally instead of parsed from JSON.
        mIsMobileNumberAllowed = isMobileNumberAllowed;
    }

    /**
     * Returns whether the mobile number is allowed.
     */
    public boolean isMobileNumberAllowed() {
        return mIsMobileNumberAllowed;
    }
}
