package com.twitter.sdk.android.core.internal.auth;

import c.ab;
import c.ad;
import c.r;
import c.z;

import com.twitter.sdk.android.core.e_2;
import com.twitter.sdk.android.core.f_2;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.io.IOException;

/**
 * Authenticator that retries a failed request once with a refreshed guest session.
 */
public class GuestAuthAuthenticator implements c.b_2 {
    final f_2 sessionManager;

    public GuestAuthAuthenticator(f_2 sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public z a(ad route, ab response) throws IOException {
        return buildRetryRequest(response);
    }

    /**
     * Returns null, so no retry request is made, when a retry is not allowed or no guest token
     * results.
     */
    z buildRetryRequest(ab response) {
        if (!isRetryAllowed(response)) {
            return null;
        }

        final e_2 session = sessionManager.a(parseGuestSession(response));

        final GuestAuthToken guestToken =
                session == null ? null : session.a();

        if (guestToken != null) {
            return withGuestHeaders(response.a(), guestToken);
        }

        return null;
    }

    z withGuestHeaders(z request, GuestAuthToken guestToken) {
        z.a_2 newRequestBuilder = request.e();

        GuestAuthInterceptor.addGuestHeaders(newRequestBuilder, guestToken);

        return newRequestBuilder.a();
    }

    /**
     * A session is built only when both headers are present, otherwise null. Every "bearer " is
     * removed, so "bearer abc" gives "abc", while "Bearer abc" is kept whole.
     */
    e_2 parseGuestSession(ab response) {
        final r headers = response.a().c();

        final String authHeader = headers.a("Authorization");

        final String guestTokenHeader = headers.a("x-guest-token");

        e_2 guestSession = null;
        if (authHeader != null && guestTokenHeader != null) {
            final GuestAuthToken t = new GuestAuthToken("bearer", authHeader.replace("bearer ", ""), guestTokenHeader);
            guestSession = new e_2(t);
        }

        return guestSession;
    }

    // Only allows a retry when no earlier response preceded this one
    boolean isRetryAllowed(ab response) {
        // Example: if h() returns null on the first call, cnt stays 1 and a retry is allowed. One
        // earlier response makes cnt 2 and blocks it.
        int cnt = 1;
        while ((response = response.h()) != null) {
            cnt++;
        }
        return cnt < 2;
    }
}
