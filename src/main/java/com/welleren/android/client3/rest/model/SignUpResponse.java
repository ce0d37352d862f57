/*
 * Holds the sign-up result read by Gson from the JSON ResponseInterceptor builds for a 200 answer:
 * signed as a quoted boolean and status as the server's word. Without those keys the defaults
 * false and null remain.
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class SignUpResponse {

    @SerializedName("signed")
    private boolean mIsSignedUp = false;

    @SerializedName("status")
    private String mStatus = null;

    public SignUpResponse() {
    }

    public SignUpResponse(boolean isSignedUp, String status) {
        mIsSignedUp = isSignedUp;
        mStatus = status;
    }


    public String getStatus() {
        return mStatus;
    }


    public boolean isSignedUp() {
        return mIsSignedUp;
    }
}
