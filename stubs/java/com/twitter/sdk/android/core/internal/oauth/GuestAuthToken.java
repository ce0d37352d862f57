// Stand-in for Twitter Kit (twitter-core 3.x, not served): a bearer token plus a guest token.
package com.twitter.sdk.android.core.internal.oauth;

import java.util.Objects;

public class GuestAuthToken extends OAuth2Token {
    public static final String HEADER_GUEST_TOKEN = "x-guest-token";
    private static final long EXPIRES_IN_MS = 3 * 60 * 60 * 1000L; // guest tokens last three hours
    private final String guestToken;

    public GuestAuthToken(String tokenType, String accessToken, String guestToken) {
        super(tokenType, accessToken);
        this.guestToken = guestToken;
    }

    public String getGuestToken() {
        return guestToken;
    }

    @Override
    public boolean isExpired() {
        return System.currentTimeMillis() >= createdAt + EXPIRES_IN_MS;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(guestToken, ((GuestAuthToken) o).guestToken);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(guestToken);
    }
}
