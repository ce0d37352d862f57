/*
 * Static string helper that cannot be instantiated.
 */
package com.welleren.android.client3.utils;

public final class StringUtility {

    private StringUtility() {
    }

    /**
     * Upper-cases the first character and leaves the rest as it is. Null and "" come back
     * unchanged.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first UTF-16 unit is upper-cased: "tv guide" gives "Tv guide".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
