package com.twitter.sdk.android.core.internal.auth;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.internal.network.UrlUtils;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aHeaders;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Interceptor that signs requests with an OAuth {@code Authorization} header.
 */
public class OAuthSigningInterceptor implements Interceptor {
    final TwitterAuthConfig authConfig;
    final Session<? extends TwitterAuthToken> sessionManager;

    public OAuthSigningInterceptor(Session<? extends TwitterAuthToken> sessionManager,
                                   TwitterAuthConfig authConfig) {
        this.sessionManager = sessionManager;
        this.authConfig = authConfig;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request originalRequest = chain.request();

        // Re-encode the query parameters before signing
        final HttpUrl encodedUrl = encodeHeaders(originalRequest.url());
        // The URL is rebuilt before the header is built from encodedRequest, so the signature
        // covers the URL actually sent, not the original one.
        final Request encodedRequest = originalRequest.newBuilder()
                .url(encodedUrl)
                .build();

        final Request authenticatedRequest = encodedRequest.newBuilder()
                .header("Authorization", buildAuthHeader(encodedRequest))
                .build();

        return chain.proceed(authenticatedRequest);
    }

    /**
     * Each name and value at index i goes through UrlUtils.percentEncode in order, so pairs keep their positions
     * and repeated names stay separate.
     */
    HttpUrl encodeHeaders(HttpUrl headers) {
        final HttpUrl.Builder out = headers.newBuilder().query(null);
        final int size = headers.querySize();
        for (int i = 0; i < size; ++i) {
            out.addEncodedQueryParameter(UrlUtils.percentEncode(headers.queryParameterName(i)), UrlUtils.percentEncode(headers.queryParameterValue(i)));
        }
        return out.build();
    }

    String buildAuthHeader(Request request) throws IOException {
        final OAuth1aHeaders oauthImplementation = new OAuth1aHeaders();
        return oauthImplementation.getAuthorizationHeader(authConfig, sessionManager.getAuthToken(), null,
                request.method(), request.url().toString(), collectFormParams(request));
    }

    /**
     * Only POST requests whose body is a FormBody add entries; any other method or body gives an empty
     * map. A repeated form name keeps its last value. Locale.US keeps the method's uppercase the
     * same on every device locale.
     */
    Map<String, String> collectFormParams(Request request)
            throws IOException {
        final Map<String, String> formParams = new HashMap<>();
        if ("POST".equals(request.method().toUpperCase(Locale.US))) {
            final RequestBody body = request.body();
            if (body instanceof FormBody) {
                final FormBody formBody = (FormBody) body;
                for (int i = 0; i < formBody.size(); i++) {
                    formParams.put(formBody.name(i), formBody.value(i));
                }
            }
        }
        return formParams;
    }
}
