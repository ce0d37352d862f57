/*
 * Request body that sends a username under the JSON key username.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ClearAllUserSession {
    @SerializedName("username")
    private String username;

    public ClearAllUserSession(String username) {
        // Despite their names, setPlayToken and getPlayToken write and read the username field.
        setPlayToken(username);
    }

    public String getPlayToken() {
        return username;
    }

    public void setPlayToken(String username) {
        this.username = username;
    }
}
