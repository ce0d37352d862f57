// Stand-in for Twitter Kit (twitter-core 3.x, not served): an application-only OAuth2 bearer token.
package com.twitter.sdk.android.core.internal.oauth;

import com.twitter.sdk.android.core.AuthToken;

import java.util.Objects;

public class OAuth2Token extends AuthToken {
    public static final String TOKEN_TYPE_BEARER = "bearer";
    private final String tokenType;
    private final String accessToken;

    public OAuth2Token(String tokenType, String accessToken) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        OAuth2Token t = (OAuth2Token) o;
        return Objects.equals(tokenType, t.tokenType) && Objects.equals(accessToken, t.accessToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tokenType, accessToken);
    }
}
