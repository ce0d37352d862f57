// Stand-in for Twitter Kit (twitter-core 3.x, not served): base type of the auth tokens.
package com.twitter.sdk.android.core;

public abstract class AuthToken {
    protected final long createdAt;

    public AuthToken() {
        this.createdAt = System.currentTimeMillis();
    }

    public abstract boolean isExpired();
}
