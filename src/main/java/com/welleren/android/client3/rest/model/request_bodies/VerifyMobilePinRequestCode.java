/*
 * Fixed at construction. Gson writes the two values under email and code, the same keys
 * ResetPasswordRequestBody uses.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * The account's e-mail and the PIN that was sent to it.
 */
public class VerifyMobilePinRequestCode {
    @SerializedName("email")
    private String email;
    @SerializedName("code")
    private String code;

    public VerifyMobilePinRequestCode(String email, String code) {
        this.email = email;
        this.code = code;
    }
}
