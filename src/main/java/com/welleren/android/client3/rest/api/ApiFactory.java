/*
 * Builds Retrofit clients for two servers, each on a newly built OkHttp client and Gson instance
 * with the same settings. createAppApi targets the URL from baseUrl() and routes errors through
 * ApiErrorHandler, while createCmsApi uses a fixed host with full logging. Every response first
 * passes through ResponseInterceptor. It rewrites the plain-text bodies of four app endpoints into
 * JSON that Gson can bind to the model classes, and turns any 204 into NoChangesFoundException
 * before Retrofit sees the response.
 */
package com.welleren.android.client3.rest.api;

import android.util.Log;

import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.TlsVersion;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welleren.android.client3.rest.exception.NoChangesFoundException;
import com.welleren.android.client3.rest.model.AccountType;
import com.welleren.android.client3.utils.AppLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class ApiFactory {

    /**
     * The app server's base URL: https://app.tvservice.example, unless the Java system property
     * "tvservice.baseUrl" names another one (e.g. -Dtvservice.baseUrl=http://127.0.0.1:8080).
     */
    public static String baseUrl() {
        // The property is read on every call, including by the interceptor for each response. The
        // value must not end in a slash, because the matched paths start with one. Changing it
        // after createAppApi has run makes the rewrite rules stop matching that client's endpoint.
        return System.getProperty("tvservice.baseUrl", "https://app.tvservice.example");
    }

    public static ApiService createAppApi() {
        // RestAdapter from Retrofit is used to create an implementation of Api client accessing an app server.

        return new RestAdapter.Builder()
                .setEndpoint(baseUrl())                                                      // Define end point of a server.
                .setClient(new OkClient(createHttpClient()))                                 // Use OkHttp as HTTP client.
                .setConverter(new GsonConverter(createGson()))                               // Define Gson as Json parser.
                .setErrorHandler(new ApiErrorHandler())                                      // Define custom error handler.
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build()
                .create(ApiService.class);
    }

    /**
     * Unlike createAppApi, the endpoint ignores the system property, no custom error handler is
     * set and logging is FULL. The interceptor is installed here too, so a 204 from this server
     * also raises NoChangesFoundException.
     */
    public static ErrorMarker createCmsApi() {
        // RestAdapter from Retrofit is used to create an implementation of Api client accessing an TV client server.

        return new RestAdapter.Builder()
                .setEndpoint("https://cms.tvservice.example/")
                .setClient(new OkClient(createHttpClient()))
                .setConverter(new GsonConverter(createGson()))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build()
                .create(ErrorMarker.class);
    }

    /**
     * With HTML escaping disabled, characters such as <, > and & are written literally instead of
     * as unicode escapes. The adapter makes AccountType travel as its lowercase type string rather
     * than the constant name.
     */
    private static Gson createGson() {
        // Gson is used as a Json parser for network communications.

        return new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(AccountType.class, new AccountType.AccountTypeTypeAdapter())
                .create();
    }

    private static OkHttpClient createHttpClient() {
        // OkHttp is used as HTTP client.

        final ConnectionSpec tlsConnectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(
                        TlsVersion.TLS_1_2,
                        TlsVersion.TLS_1_1,
                        TlsVersion.TLS_1_0)
                .build();

        final OkHttpClient client = new OkHttpClient();
        // Connect, read and write each get 25 seconds; a slower phase fails the call with a
        // timeout IOException.
        client.setConnectTimeout(25L, TimeUnit.SECONDS);
        client.setReadTimeout(25L, TimeUnit.SECONDS);
        client.setWriteTimeout(25L, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(tlsConnectionSpec, ConnectionSpec.CLEARTEXT));
        // As an application interceptor it runs once per call and sees the final response after
        // redirects, not each network hop.
        client.interceptors().add(new ResponseInterceptor());

        return client;
    }

    private static class ResponseInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Plain-text answers of some endpoints are rewrapped as JSON, and a 204 response
            // is turned into NoChangesFoundException.

            final Request request = chain.request();
            Response response = chain.proceed(request);

            // Matching is a contains test on the string from request.urlString(), so a query string after
            // the path still matches. Only 200 answers are rewritten.
            if (request.urlString().contains(baseUrl() + "/api/is-sign-up-allowed") && 200 == response.code()) {
                // string() consumes the body, which can be read only once, so a new Response with
                // a fresh body must replace this one. Trimming and the case-insensitive test let
                // "TRUE" followed by a newline pass.
                final String rawAllowResponse = response.body().string().trim();

                // Any other text, an empty body included, throws IllegalStateException out of
                // intercept with the received text in the message.
                Preconditions.checkState("true".equalsIgnoreCase(rawAllowResponse)
                                || "false".equalsIgnoreCase(rawAllowResponse),
                        "Unknown response '%s', must be 'true' or 'false'",
                        rawAllowResponse
                );

                // Only request, protocol, code, message and body carry over; the original headers
                // are dropped. For "True" the body becomes {"allowed":"true"}, a quoted boolean
                // that Gson's boolean adapter still parses.
                response = new Response.Builder()
                        .request(request)
                        .protocol(response.protocol())
                        .code(response.code())
                        .message(response.message())
                        .body(ResponseBody.create(MediaType.parse("application/json; charset=utf-8"),
                                String.format("{\"allowed\":\"%s\"}", "true".equalsIgnoreCase(rawAllowResponse))))
                        .build();

            } else if (request.urlString().contains(baseUrl() + "/api/verify-mobile-number") && 200 == response.code()) {
                // Same check and same {"allowed":...} shape as the sign-up-allowed branch.
                final String rawAllowResponse = response.body().string().trim();

                Preconditions.checkState("true".equalsIgnoreCase(rawAllowResponse)
                                || "false".equalsIgnoreCase(rawAllowResponse),
                        "Unknown response '%s', must be 'true' or 'false'",
                        rawAllowResponse
                );

                response = new Response.Builder()
                        .request(request)
                        .protocol(response.protocol())
                        .code(response.code())
                        .message(response.message())
                        .body(ResponseBody.create(MediaType.parse("application/json; charset=utf-8"),
                                String.format("{\"allowed\":\"%s\"}", "true".equalsIgnoreCase(rawAllowResponse))))
                        .build();

            } else if (request.urlString().contains(baseUrl() + "/api/sign-up") && 200 == response.code()) {
                // Matching is a contains test, so a URL such as base plus /api/sign-up/confirm
                // also lands here. The is-sign-up-allowed path does not match here, since its text
                // after /api/ begins with is-.
                final String rawSignedUpResponse = response.body().string().trim();

                Preconditions.checkState("registered".equalsIgnoreCase(rawSignedUpResponse)
                                || "active".equalsIgnoreCase(rawSignedUpResponse),
                        "Unknown response '%s', must be 'registered' or 'active'",
                        rawSignedUpResponse
                );

                // signed is always "true" on this path. The trimmed word follows the status key
                // with its case as received, so "Active" stays "Active".
                response = new Response.Builder()
                        .request(request)
                        .protocol(response.protocol())
                        .code(response.code())
                        .message(response.message())
                        .body(ResponseBody.create(
                                MediaType.parse("application/json; charset=utf-8"),
                                String.format("{" +
                                                "\"signed\":\"%s\", " +
                                                "\"status\":" + rawSignedUpResponse +
                                                "}", "true"))
                        )
                        .build();
            }           else if (request.urlString().contains(baseUrl() + "/api/get-favorite-channels") && 200 == response.code()) {
                // No check here: the trimmed body is placed after the ids key as-is, so an answer
                // of [3,7] becomes {"ids":[3,7]}.
                final String rawfavoriteResponse = response.body().string().trim();

                response = new Response.Builder()
                        .request(request)
                        .protocol(response.protocol())
                        .code(response.code())
                        .message(response.message())
                        .body(ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), String.format("{\"ids\":" + rawfavoriteResponse + "}")))
                        .build();

                Log.d("fetch favorite channels", "intercept: "+rawfavoriteResponse);
            }else if (HttpURLConnection.HTTP_NO_CONTENT == response.code()) {
                AppLog.debug("204 for channels: %s", request.urlString());
                throw new NoChangesFoundException();
            }

            // Everything else, including non-200 answers from the four rewritten paths, returns
            // unchanged.
            return response;
        }
    }
}
