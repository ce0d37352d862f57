// Stand-in for Twitter Kit (twitter-core 3.x, not served): hands out the current guest session and
// replaces it with a freshly issued guest token when a caller reports it as expired. Twitter's
// guest-token endpoint is not reached: the tokens are issued here, at random.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.security.SecureRandom;

public class GuestSessionProvider {
    private static final SecureRandom RANDOM = new SecureRandom();
    private GuestSession current;

    public synchronized GuestSession getCurrentSession() {
        // Only a missing session is replaced here, so an expired one is still returned; Twitter
        // Kit's provider fetches a new one then.
        if (current == null) {
            current = new GuestSession(new GuestAuthToken("bearer", randomHex(32), randomHex(16)));
        }
        return current;
    }

    /** A new guest token is issued only when the expired session is the current one. */
    public synchronized GuestSession refreshCurrentSession(GuestSession expiredSession) {
        if (expiredSession != null && expiredSession.equals(current)) {
            GuestAuthToken old = current.getAuthToken();
            current = new GuestSession(new GuestAuthToken(old.getTokenType(), old.getAccessToken(), randomHex(16)));
        }
        return getCurrentSession();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
