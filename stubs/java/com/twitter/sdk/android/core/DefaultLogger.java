// Stand-in for Twitter Kit (twitter-core 3.x, not served): logs to android.util.Log at or above a level.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger implements Logger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        return logLevel <= level;
    }

    @Override
    public void d(String tag, String text) {
        if (isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, text);
        }
    }
}
