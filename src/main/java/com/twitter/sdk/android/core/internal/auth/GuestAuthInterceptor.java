package com.twitter.sdk.android.core.internal.auth;

import c.ab;
import c.t;
import c.z;

import com.twitter.sdk.android.core.e_2;
import com.twitter.sdk.android.core.f_2;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.io.IOException;

/**
 * Interceptor that adds the current guest session's authorization headers to each request.
 */
public class GuestAuthInterceptor implements t {
    final f_2 sessionManager;

    public GuestAuthInterceptor(f_2 sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * The Authorization value is the two token parts joined by a single space; x-guest-token
     * carries the third part.
     */
    static void addGuestHeaders(z.a_2 builder, GuestAuthToken guestToken) {
        builder.a("Authorization", guestToken.c() + " " + guestToken.d());
        builder.a("x-guest-token", guestToken.a());
    }

    @Override
    public ab a(t.a_2 chain) throws IOException {
        final z originalRequest = chain.a();

        final e_2 twitterSession = sessionManager.a();
        final GuestAuthToken guestToken = twitterSession == null ? null : twitterSession.a();

        // Without a session or a token, the request goes on unchanged and gets no auth headers.
        if (guestToken != null) {
            final z.a_2 newRequestBuilder = originalRequest.e();
            addGuestHeaders(newRequestBuilder, guestToken);

            return chain.a(newRequestBuilder.a());
        }

        return chain.a(originalRequest);
    }
}
