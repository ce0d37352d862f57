// Stand-in for Twitter Kit (twitter-core 3.x, not served): the kit's singleton with the user session manager.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static TwitterCore instance;
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static synchronized TwitterCore getInstance() {
        // Made on the first call, even before Twitter.initialize; Twitter Kit's getInstance throws
        // until then.
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public TwitterAuthConfig getAuthConfig() {
        TwitterConfig config = Twitter.getConfig();
        return config == null ? null : config.twitterAuthConfig;
    }
}
