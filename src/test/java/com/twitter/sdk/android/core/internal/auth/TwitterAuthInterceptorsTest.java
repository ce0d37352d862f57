/*
 * Sends real OkHttp requests through each Twitter auth interceptor to a MockWebServer and checks
 * what arrived. It checks the guest bearer and guest-token headers, and a single retry with a
 * refreshed guest session after a 401. It also checks an OAuth HMAC-SHA1 signature, recomputed on
 * its own from the received header, query and form body.
 */
package com.twitter.sdk.android.core.internal.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.twitter.sdk.android.core.GuestSessionProvider;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;

/** The three Twitter auth interceptors, each through a real OkHttpClient to a MockWebServer. */
public class TwitterAuthInterceptorsTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own server, which tearDown shuts
     * down.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The same provider is handed to the interceptor and read by the asserts, so the test sees the
     * session the interceptor actually used.
     */
    private final GuestSessionProvider guests = new GuestSessionProvider();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void guestInterceptorAddsGuestTokenHeaders() throws Exception {
        server.enqueue(new MockResponse());
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new GuestAuthInterceptor(guests)).build();
        client.newCall(new Request.Builder().url(server.url("/1.1/search")).build()).execute().close();

        // Read after the call, so this is the session that was current when the headers were
        // built.
        GuestAuthToken token = guests.getCurrentSession().getAuthToken();
        RecordedRequest sent = server.takeRequest();
        assertEquals("bearer " + token.getAccessToken(), sent.getHeader("Authorization"));
        assertEquals(token.getGuestToken(), sent.getHeader("x-guest-token"));
    }

    @Test
    public void authenticatorRetriesOnceWithRefreshedGuestSession() throws Exception {
        // Three responses are queued but only two are served. The first 401 makes the
        // authenticator refresh the guest session and retry once. The second 401 goes back to the
        // caller without a further retry.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse());
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new GuestAuthInterceptor(guests))
                .authenticator(new GuestAuthAuthenticator(guests)).build();
        // Captured before the call so the retry can be shown to carry a different guest token.
        String firstGuest = guests.getCurrentSession().getAuthToken().getGuestToken();

        Response response = client.newCall(new Request.Builder().url(server.url("/1.1/search")).build()).execute();
        response.close();

        assertEquals(401, response.code());
        assertEquals(2, server.getRequestCount());
        assertEquals(firstGuest, server.takeRequest().getHeader("x-guest-token"));
        String retried = server.takeRequest().getHeader("x-guest-token");
        assertNotEquals(firstGuest, retried);
        assertEquals(guests.getCurrentSession().getAuthToken().getGuestToken(), retried);
    }

    @Test
    public void signingInterceptorSignsQueryAndFormParams() throws Exception {
        server.enqueue(new MockResponse());
        TwitterSession session = new TwitterSession(new TwitterAuthToken("379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd", "LsukesMgRwP8rfpOu3erTl4C94tRXMEQjU6YOh0gV"), 370773112L, "user");
        TwitterAuthConfig config = new TwitterAuthConfig("xvz1evFS4wEEPTGEFPHBog", "kAzPIfP79Ty20p7aeg5IA8N2EOpkZ0VliBBeS8T7aCc");
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new OAuthSigningInterceptor(session, config)).build();
        // The query holds a space, '*' and '~' so the encoding rules in enc are exercised on both
        // sides of the signature.
        client.newCall(new Request.Builder().url(server.url("/1.1/statuses/update.json?include_entities=true&q=a b*~"))
                .post(new FormBody.Builder().add("status", "Hello Ladies + Gentlemen, a signed OAuth request!").build())
                .build()).execute().close();

        RecordedRequest sent = server.takeRequest();
        String header = sent.getHeader("Authorization");
        Map<String, String> oauth = new HashMap<>();
        // The header is "OAuth " followed by key="value" pairs joined by ", ". Each value has its
        // quotes stripped and is URL-decoded.
        for (String part : header.substring("OAuth ".length()).split(", ")) {
            String[] kv = part.split("=", 2);
            oauth.put(kv[0], URLDecoder.decode(kv[1].substring(1, kv[1].length() - 1), "UTF-8"));
        }
        assertEquals("xvz1evFS4wEEPTGEFPHBog", oauth.get("oauth_consumer_key"));
        assertEquals("379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd", oauth.get("oauth_token"));
        assertEquals("HMAC-SHA1", oauth.get("oauth_signature_method"));

        // RFC 5849 3.4.1, recomputed from what arrived: oauth params, query and form body
        List<String> params = new ArrayList<>();
        // Every oauth parameter except the signature itself goes into the signature base string.
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) params.add(enc(e.getKey()) + "=" + enc(e.getValue()));
        }
        // The path is split at the first '?'. The query and the form body are joined with '&' and
        // each pair is decoded and then re-encoded with enc, so all parameters share one encoding.
        String[] pathAndQuery = sent.getPath().split("\\?", 2);
        String pairs = pathAndQuery[1] + "&" + sent.getBody().readUtf8();
        for (String pair : pairs.split("&")) {
            String[] kv = pair.split("=", 2);
            params.add(enc(URLDecoder.decode(kv[0], "UTF-8")) + "=" + enc(URLDecoder.decode(kv[1], "UTF-8")));
        }
        // Two query pairs and one form pair, so the other 6 entries are the oauth parameters from
        // the header.
        assertEquals(9, params.size());
        // Natural order of the encoded "key=value" strings.
        params.sort(null);
        // The base string is the method, the encoded base URL built from the Host header and the
        // path without query, and the encoded parameter string, joined by '&'.
        String base = "POST&" + enc("http://" + sent.getHeader("Host") + pathAndQuery[0]) + "&" + enc(String.join("&", params));
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the encoded consumer secret and the encoded token secret joined by '&'.
        mac.init(new SecretKeySpec((enc(config.getConsumerSecret()) + "&" + enc(session.getAuthToken().secret)).getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))), oauth.get("oauth_signature"));
    }

    private static String enc(String s) throws Exception {
        // URLEncoder does form encoding, turning spaces into '+', leaving '*' as is and escaping
        // '~'. The replacements turn this into RFC 3986 form, so "a b*~" becomes "a%20b%2A~".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
