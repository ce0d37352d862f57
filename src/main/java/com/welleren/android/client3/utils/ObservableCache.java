package com.welleren.android.client3.utils;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObservableCache {
    /**
     * The concurrent map lets callers on different threads add and remove entries.
     */
    private Map<String, g.e_2<?>> cache = new ConcurrentHashMap<>();

    public g.l unsubscribe(g.l subscription) {
        return unsubscribeKey(subscription, null);
    }

    /**
     * A non-empty key is removed first, so the next getOrCreateSubscription for it builds a fresh
     * entry. Always returns null, so callers can assign the result back to their field.
     */
    public g.l unsubscribeKey(g.l subscription, final String key) {
        if (!TextUtils.isEmpty(key))
            removeCached(key);

        if (subscription != null) {
            if (!subscription.b())
                subscription.l_();

            subscription = null;
        }

        return subscription;
    }

    public <T> g.l getOrCreateSubscription(final String key, final g.c.d_2<g.e_2<T>> observableCall, final g.f_2<T> callback, boolean autoRemove) {
        g.e_2<T> observable = (g.e_2<T>) cache.get(key);

        // Builds only when nothing is cached and a factory is given. subscribeCached passes no
        // factory, so it can only join an existing entry.
        if (observable == null && observableCall != null) {
            observable = observableCall.call().b();
            cache.put(key, observable);

            // With autoRemove the entry drops out on error or completion, so a later call builds a
            // new one.
            if (autoRemove) {
                observable.a(new g.f_2<Object>() {
                    @Override
                    public void a(Object result) {
                        AppLog.error("on_next");
                    }

                    @Override
                    public void a(Throwable e) {
                        removeCached(key);
                    }

                    @Override
                    public void o_() {
                        removeCached(key);
                    }
                });
            }

            if (callback == null)
                observable.c().l_();
        }

        // Null when nothing is cached and no factory was given, or when callback is null.
        return observable == null || callback == null ? null : observable.a(callback);
    }

    public <T> g.l subscribeCached(final String key, final g.f_2<T> callback, boolean autoUnsubscribe) {
        return getOrCreateSubscription(key, null, callback, autoUnsubscribe);
    }

    public boolean removeCached(final String key) {
        return cache.remove(key) != null;
    }
}
