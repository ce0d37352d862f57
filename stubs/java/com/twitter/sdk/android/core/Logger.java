// Stand-in for Twitter Kit (twitter-core 3.x, not served): the kit's logger.
package com.twitter.sdk.android.core;

/**
 * Declares only isLoggable and d; Twitter Kit's Logger also has v, i, w, e and log.
 */
public interface Logger {
    boolean isLoggable(String tag, int level);

    void d(String tag, String text);
}
