// Stand-in for Twitter Kit (twitter-core 3.x, not served): the value a Callback succeeds with.
package com.twitter.sdk.android.core;

/**
 * Keeps only the data; Twitter Kit's Result also carries the Retrofit response.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
