// Stand-in for Twitter Kit (twitter-core 3.x, not served): builds a signed OAuth 1.0a Authorization
// header (RFC 5849, HMAC-SHA1). This one does the real work: nonce, timestamp, the signature base
// string over the method, the base URI and the sorted, percent-encoded oauth, query and form
// parameters, signed with the key consumerSecret&tokenSecret.
package com.twitter.sdk.android.core.internal.oauth;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.internal.network.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuth1aHeaders {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @param postParams decoded form parameters of the body (may be null)
     * @param url the full request URL; its query parameters are signed too
     */
    public String getAuthorizationHeader(TwitterAuthConfig authConfig, TwitterAuthToken authToken,
                                         String callback, String method, String url,
                                         Map<String, String> postParams) {
        byte[] n = new byte[16];
        RANDOM.nextBytes(n);
        StringBuilder nonce = new StringBuilder();
        for (byte b : n) nonce.append(String.format("%02x", b));
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);

        Map<String, String> oauth = new LinkedHashMap<>();
        if (callback != null) oauth.put("oauth_callback", callback);
        oauth.put("oauth_consumer_key", authConfig.getConsumerKey());
        oauth.put("oauth_nonce", nonce.toString());
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", timestamp);
        if (authToken != null && authToken.token != null) oauth.put("oauth_token", authToken.token);
        oauth.put("oauth_version", "1.0");

        URI uri = URI.create(url);
        List<String[]> params = new ArrayList<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) params.add(new String[]{e.getKey(), e.getValue()});
        String query = uri.getRawQuery();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.add(new String[]{formDecode(eq < 0 ? pair : pair.substring(0, eq)),
                        eq < 0 ? "" : formDecode(pair.substring(eq + 1))});
            }
        }
        if (postParams != null) {
            for (Map.Entry<String, String> e : postParams.entrySet()) params.add(new String[]{e.getKey(), e.getValue()});
        }
        String signature = sign(authConfig, authToken, signatureBase(method, uri, params));

        StringBuilder header = new StringBuilder("OAuth ");
        oauth.put("oauth_signature", signature);
        String[] order = {"oauth_callback", "oauth_consumer_key", "oauth_nonce", "oauth_signature",
                "oauth_signature_method", "oauth_timestamp", "oauth_token", "oauth_version"};
        for (String key : order) {
            if (oauth.containsKey(key)) {
                if (header.length() > 6) header.append(", ");
                header.append(key).append("=\"").append(UrlUtils.percentEncode(oauth.get(key))).append('"');
            }
        }
        return header.toString();
    }

    /** RFC 5849 3.4.1: METHOD&encoded(base URI)&encoded(sorted encoded name=value pairs joined with &). */
    static String signatureBase(String method, URI uri, List<String[]> params) {
        List<String[]> encoded = new ArrayList<>();
        for (String[] p : params) encoded.add(new String[]{UrlUtils.percentEncode(p[0]), UrlUtils.percentEncode(p[1])});
        encoded.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] p : encoded) {
            if (normalized.length() > 0) normalized.append('&');
            normalized.append(p[0]).append('=').append(p[1]);
        }
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        int port = uri.getPort();
        boolean defaultPort = port == -1 || (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443);
        String baseUri = scheme + "://" + uri.getHost().toLowerCase(Locale.US) + (defaultPort ? "" : ":" + port)
                + (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
        return method.toUpperCase(Locale.US) + '&' + UrlUtils.percentEncode(baseUri) + '&'
                + UrlUtils.percentEncode(normalized.toString());
    }

    private static String sign(TwitterAuthConfig authConfig, TwitterAuthToken authToken, String base) {
        String key = UrlUtils.percentEncode(authConfig.getConsumerSecret()) + '&'
                + (authToken == null ? "" : UrlUtils.percentEncode(authToken.secret));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return android.util.Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)), android.util.Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
