/*
 * Building blocks for Rx chains around SharedPreferences: an Observable that emits one preferences
 * object, a step that passes it on only when a stored timestamp has aged past a timeout, and a
 * step that writes a long. Combined, they can run a task at most once per timeout and record when
 * it ran; an unexpired timeout ends the chain in onError rather than with an empty result.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.content.SharedPreferences;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class SharedPreferencesRx {
    public static Func1<SharedPreferences, SharedPreferences> putLongPreference(
            final String key, final long value) {
        return new Func1<SharedPreferences, SharedPreferences>() {
            @Override
            public SharedPreferences call(SharedPreferences sp) {
                // apply makes the value visible in this object at once and writes it to disk
                // asynchronously.
                sp.edit().putLong(key, value).apply();
                return sp;
            }
        };
    }

    public static Func1<SharedPreferences, SharedPreferences> checkTimeoutExpired(
            final String key, final long now, final long timeout) {
        return new Func1<SharedPreferences, SharedPreferences>() {
            @Override
            public SharedPreferences call(SharedPreferences sp) {
                long lastTime = sp.getLong(key, -1);
                // A missing key (-1) passes. With timeout 1000 and last time 5000, now 6000 passes
                // while 5999 throws.
                if (lastTime < 0 || now - lastTime >= timeout) {
                    return sp;
                } else {
                    throw new RuntimeException("Timeout is not expired");
                }
            }
        };
    }

    public static Observable<SharedPreferences> getSharedPreferencesObservable(
            final Context context, final String name, final int mode) {
        // The preferences are looked up when subscribed, once per subscriber, and any failure goes
        // to onError.
        return Observable.create(new Observable.OnSubscribe<SharedPreferences>() {
            @Override
            public void call(Subscriber<? super SharedPreferences> subscriber) {
                try {
                    subscriber.onNext(context.getSharedPreferences(name, mode));
                    subscriber.onCompleted();
                } catch (Throwable t) {
                    subscriber.onError(t);
                }
            }
        });
    }
}
