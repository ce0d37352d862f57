// Stand-in for Twitter Kit (twitter-core 3.x, not served): kit initialisation (keeps the config).
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static synchronized void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
        config.logger.d("Twitter", "Twitter Kit stand-in initialized");
    }

    static synchronized TwitterConfig getConfig() {
        return config;
    }
}
