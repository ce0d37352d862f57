/*
 * Holds the allowed flag that ResponseInterceptor writes as a quoted "true" or "false"; it stays
 * false when the key is absent.
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class SignUpAllowedResponse {

    @SerializedName("allowed")
    private boolean mIsSignUpAllowed = false;

    public SignUpAllowedResponse() {

    }

    public SignUpAllowedResponse(boolean isSignUpAllowed) {
        mIsSignUpAllowed = isSignUpAllowed;
    }

    public boolean isSignUpAllowed() {
        return mIsSignUpAllowed;
    }
}
