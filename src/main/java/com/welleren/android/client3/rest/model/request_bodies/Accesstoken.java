/*
 * Three string fields written only through setters and read by Gson when the enclosing request is
 * serialized. Each field uses its underscored name as its JSON key.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * The Facebook access token sent inside FacebookSsoRequest, under Facebook's own key names.
 */
public class Accesstoken {
    @SerializedName("access_token")
    private String access_token;
    @SerializedName("token_type")
    private String token_type;
    /**
     * Because the field is a String, the value goes out as a JSON string, not a number.
     */
    @SerializedName("expires_in")
    private String expires_in;

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }
}
