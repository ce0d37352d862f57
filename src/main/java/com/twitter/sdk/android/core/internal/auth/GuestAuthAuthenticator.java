/*
 * Lets an OkHttp client recover once from an authentication failure by retrying with a refreshed
 * guest session. When OkHttp calls authenticate with a failed response, isRetryAllowed first
 * checks that the response chain holds no earlier response. parseGuestSession then rebuilds the
 * session from the headers the failed request carried and passes it to the provider for a refresh.
 * If the refreshed session has a token, the original request is rebuilt with that token's headers
 * through GuestAuthInterceptor.addGuestHeaders. Returning null tells OkHttp to give up and hand
 * back the failed response.
 */
package com.twitter.sdk.android.core.internal.auth;

import okhttp3.Authenticator;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import com.twitter.sdk.android.core.GuestSession;
import com.twitter.sdk.android.core.GuestSessionProvider;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.io.IOException;

/**
 * Authenticator that retries a failed request once with a refreshed guest session.
 */
public class GuestAuthAuthenticator implements Authenticator {
    final GuestSessionProvider sessionManager;

    public GuestAuthAuthenticator(GuestSessionProvider sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        return buildRetryRequest(response);
    }

    Request buildRetryRequest(Response response) {
        if (!isRetryAllowed(response)) {
            return null;
        }

        // The session parsed from the failed request may be null, when a header is missing;
        // refreshCurrentSession still receives it.
        final GuestSession session = sessionManager.refreshCurrentSession(parseGuestSession(response));

        final GuestAuthToken guestToken =
                session == null ? null : session.getAuthToken();

        if (guestToken != null) {
            return withGuestHeaders(response.request(), guestToken);
        }

        return null;
    }

    Request withGuestHeaders(Request request, GuestAuthToken guestToken) {
        Request.Builder newRequestBuilder = request.newBuilder();

        GuestAuthInterceptor.addGuestHeaders(newRequestBuilder, guestToken);

        return newRequestBuilder.build();
    }

    /**
     * Returns null unless both the Authorization and x-guest-token headers were sent. The
     * case-sensitive replace strips the lowercase prefix, so "bearer abc" yields the access token
     * "abc".
     */
    GuestSession parseGuestSession(Response response) {
        final Headers headers = response.request().headers();

        final String authHeader = headers.get("Authorization");

        final String guestTokenHeader = headers.get("x-guest-token");

        GuestSession guestSession = null;
        if (authHeader != null && guestTokenHeader != null) {
            final GuestAuthToken t = new GuestAuthToken("bearer", authHeader.replace("bearer ", ""), guestTokenHeader);
            guestSession = new GuestSession(t);
        }

        return guestSession;
    }

    // Only allows a retry when no earlier response preceded this one
    boolean isRetryAllowed(Response response) {
        // Example: if priorResponse() returns null on the first call, cnt stays 1 and a retry is allowed. One
        // earlier response makes cnt 2 and blocks it.
        int cnt = 1;
        while ((response = response.priorResponse()) != null) {
            cnt++;
        }
        return cnt < 2;
    }
}
