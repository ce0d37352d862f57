/*
 * Wraps one play token string that Gson serializes under "playToken". The constructor stores it
 * through the same setter callers can use later.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ResetUserSession {

    @SerializedName("playToken")
    private String playToken;

    public ResetUserSession(String playToken) {
        setPlayToken(playToken);
    }

    public String getPlayToken() {
        return playToken;
    }

    public void setPlayToken(String playToken) {
        this.playToken = playToken;
    }
}
