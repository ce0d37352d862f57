/*
 * Adds the provider's current guest token to each outgoing request, as the Authorization and
 * x-guest-token headers; with no session or token the request passes through unchanged. The same
 * header writer is reused by GuestAuthAuthenticator when it builds a retry.
 */
package com.twitter.sdk.android.core.internal.auth;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.twitter.sdk.android.core.GuestSession;
import com.twitter.sdk.android.core.GuestSessionProvider;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.io.IOException;

/**
 * Interceptor that adds the current guest session's authorization headers to each request.
 */
public class GuestAuthInterceptor implements Interceptor {
    final GuestSessionProvider sessionManager;

    public GuestAuthInterceptor(GuestSessionProvider sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * header() replaces any existing value rather than appending, so a retry never carries two
     * tokens. A type "bearer" and access token "abc" give "bearer abc", the form parseGuestSession
     * reads back.
     */
    static void addGuestHeaders(Request.Builder builder, GuestAuthToken guestToken) {
        builder.header("Authorization", guestToken.getTokenType() + " " + guestToken.getAccessToken());
        builder.header("x-guest-token", guestToken.getGuestToken());
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request originalRequest = chain.request();

        final GuestSession twitterSession = sessionManager.getCurrentSession();
        final GuestAuthToken guestToken = twitterSession == null ? null : twitterSession.getAuthToken();

        if (guestToken != null) {
            final Request.Builder newRequestBuilder = originalRequest.newBuilder();
            addGuestHeaders(newRequestBuilder, guestToken);

            return chain.proceed(newRequestBuilder.build());
        }

        return chain.proceed(originalRequest);
    }
}
