// Stand-in for Twitter Kit (twitter-core 3.x, not served): an OAuth 1.0a user token and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken extends AuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    @Override
    public boolean isExpired() {
        return false; // OAuth 1.0a tokens do not expire
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TwitterAuthToken)) return false;
        TwitterAuthToken t = (TwitterAuthToken) o;
        return java.util.Objects.equals(token, t.token) && java.util.Objects.equals(secret, t.secret);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(token, secret);
    }
}
