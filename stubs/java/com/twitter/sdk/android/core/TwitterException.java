// Stand-in for Twitter Kit (twitter-core 3.x, not served): the failure a Callback receives.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
