/*
 * Two fields set only through setters and read by Gson when the enclosing request is serialized.
 * With Gson's default settings, a field that was never set is left out of the JSON.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * The Twitter OAuth 1.0a token and secret sent inside TwitterSsoRequest.
 */
public class TwitterAccesstoken {
    @SerializedName("oauthToken")
    private String oauthToken;
    @SerializedName("oauthTokenSecret")
    private String oauthTokenSecret;

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public void setOauthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }
}
