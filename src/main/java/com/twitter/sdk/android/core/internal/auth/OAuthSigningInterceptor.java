package com.twitter.sdk.android.core.internal.auth;

import c.aa;
import c.ab;
import c.p;
import c.s;
import c.t;
import c.z;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.internal.auth.f_2;
import com.twitter.sdk.android.core.internal.oauth.b_2;
import com.twitter.sdk.android.core.l;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Interceptor that signs requests with an OAuth {@code Authorization} header.
 */
public class OAuthSigningInterceptor implements t {
    final TwitterAuthConfig authConfig;
    final l<? extends TwitterAuthToken> sessionManager;

    public OAuthSigningInterceptor(l<? extends TwitterAuthToken> sessionManager,
                                   TwitterAuthConfig authConfig) {
        this.sessionManager = sessionManager;
        this.authConfig = authConfig;
    }

    @Override
    public ab a(t.a_2 chain) throws IOException {
        final z originalRequest = chain.a();

        // Re-encode the query parameters before signing
        final s encodedUrl = encodeHeaders(originalRequest.a());
        // The URL is rebuilt before the header is built from encodedRequest, so the signature
        // covers the URL actually sent, not the original one.
        final z encodedRequest = originalRequest.e()
                .a(encodedUrl)
                .a();

        final z authenticatedRequest = encodedRequest.e()
                .a("Authorization", buildAuthHeader(encodedRequest))
                .a();

        return chain.a(authenticatedRequest);
    }

    /**
     * Each name and value at index i goes through f_2.c in order, so pairs keep their positions
     * and repeated names stay separate.
     */
    s encodeHeaders(s headers) {
        final s.a_2 out = headers.o().c(null);
        final int size = headers.m();
        for (int i = 0; i < size; ++i) {
            out.b(f_2.c(headers.a(i)), f_2.c(headers.b(i)));
        }
        return out.c();
    }

    String buildAuthHeader(z request) throws IOException {
        final b_2 oauthImplementation = new b_2();
        return oauthImplementation.a(authConfig, sessionManager.a(), null,
                request.b(), request.a().toString(), collectFormParams(request));
    }

    /**
     * Only POST requests whose body is a p add entries; any other method or body gives an empty
     * map. A repeated form name keeps its last value. Locale.US keeps the method's uppercase the
     * same on every device locale.
     */
    Map<String, String> collectFormParams(z request)
            throws IOException {
        final Map<String, String> formParams = new HashMap<>();
        if ("POST".equals(request.b().toUpperCase(Locale.US))) {
            final aa body = request.d();
            if (body instanceof p) {
                final p formBody = (p) body;
                for (int i = 0; i < formBody.a(); i++) {
                    formParams.put(formBody.a(i), formBody.c(i));
                }
            }
        }
        return formParams;
    }
}
