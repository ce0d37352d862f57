/*
 * Holds an email address and two verification flags, which Gson serializes under "email",
 * "smsVerify" and "emailVerify". The values are set once by the constructor and only read back
 * through getters.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ResendVerificationRequestBody {

    @SerializedName("email")
    private String email;
    @SerializedName("smsVerify")
    private boolean smsVerify;
    @SerializedName("emailVerify")
    private boolean emailVerify;

    /**
     * No setters exist, so the values fixed here are the ones that get sent.
     */
    public ResendVerificationRequestBody(String mEmail, boolean smsVerify, boolean emailVerify) {
        this.email = mEmail;
        this.smsVerify = smsVerify;
        this.emailVerify = emailVerify;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerify() {
        return emailVerify;
    }

    public boolean isSmsVerify() {
        return smsVerify;
    }
}
