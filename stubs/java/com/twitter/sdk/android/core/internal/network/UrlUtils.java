// Stand-in for Twitter Kit (twitter-core 3.x, not served): RFC 3986 / RFC 5849 section 3.6 percent-encoding.
package com.twitter.sdk.android.core.internal.network;

import java.nio.charset.StandardCharsets;

public final class UrlUtils {
    private UrlUtils() {
    }

    /** Encodes every byte of the UTF-8 form except the unreserved ALPHA, DIGIT, '-', '.', '_' and '~'. */
    public static String percentEncode(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
