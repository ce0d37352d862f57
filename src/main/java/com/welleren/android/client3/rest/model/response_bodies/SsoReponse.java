/*
 * Filled by Gson from a single token key, the same shape as RefreshTokenResponse.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of the sso-*-mobile calls: the auth token, null when the sign-in was not accepted.
 */
public class SsoReponse {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
