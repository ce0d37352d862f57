/*
 * Shares one cached run of an observable per string key. getOrCreateSubscription builds it on
 * first use with cache() and stores it, and later calls with the same key subscribe to the stored
 * one and get its items replayed. Entries leave the map through removeCached, through
 * unsubscribeKey with a key, or by themselves at completion or error when autoRemove is set.
 */
package com.welleren.android.client3.utils;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func0;

public class ObservableCache {
    private Map<String, Observable<?>> cache = new ConcurrentHashMap<>();

    public Subscription unsubscribe(Subscription subscription) {
        return unsubscribeKey(subscription, null);
    }

    public Subscription unsubscribeKey(Subscription subscription, final String key) {
        if (!TextUtils.isEmpty(key))
            removeCached(key);

        if (subscription != null) {
            if (!subscription.isUnsubscribed())
                subscription.unsubscribe();

            // The result is always null, so a caller can write sub = unsubscribe(sub) to clear its
            // own field.
            subscription = null;
        }

        return subscription;
    }

    public <T> Subscription getOrCreateSubscription(final String key, final Func0<Observable<T>> observableCall, final Observer<T> callback, boolean autoRemove) {
        Observable<T> observable = (Observable<T>) cache.get(key);

        if (observable == null && observableCall != null) {
            observable = observableCall.call().cache();
            cache.put(key, observable);

            if (autoRemove) {
                observable.subscribe(new Observer<Object>() {
                    @Override
                    public void onNext(Object result) {
                        AppLog.error("on_next");
                    }

                    @Override
                    public void onError(Throwable e) {
                        removeCached(key);
                    }

                    @Override
                    public void onCompleted() {
                        removeCached(key);
                    }
                });
            }

            // With no callback, a subscribe and immediate unsubscribe still makes cache() connect
            // to the source, so the work starts now for later subscribers.
            if (callback == null)
                observable.subscribe().unsubscribe();
        }

        // Null when the key is absent and no factory was given, or when no callback was given.
        return observable == null || callback == null ? null : observable.subscribe(callback);
    }

    public <T> Subscription subscribeCached(final String key, final Observer<T> callback, boolean autoUnsubscribe) {
        return getOrCreateSubscription(key, null, callback, autoUnsubscribe);
    }

    public boolean removeCached(final String key) {
        return cache.remove(key) != null;
    }
}
