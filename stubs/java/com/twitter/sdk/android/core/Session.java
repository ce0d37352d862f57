// Stand-in for Twitter Kit (twitter-core 3.x, not served): a session holds an auth token and a user id.
package com.twitter.sdk.android.core;

public class Session<T extends AuthToken> {
    private final T authToken;
    private final long id;

    public Session(T authToken, long id) {
        if (authToken == null) {
            throw new IllegalArgumentException("AuthToken must not be null.");
        }
        this.authToken = authToken;
        this.id = id;
    }

    public T getAuthToken() {
        return authToken;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        Session<?> s = (Session<?>) o;
        return id == s.id && authToken.equals(s.authToken);
    }

    @Override
    public int hashCode() {
        return 31 * authToken.hashCode() + Long.hashCode(id);
    }
}
