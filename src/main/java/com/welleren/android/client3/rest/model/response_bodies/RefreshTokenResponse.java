/*
 * Filled by Gson from the token key. Callers get it from UserRepository.changePassword and
 * clearUserSessions2.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * The new auth token returned by change-password and clear-user-sessions.
 */
public class RefreshTokenResponse {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
