package com.welleren.android.client3.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesRx {
    /**
     * Pass-through step that writes value under key with apply() and hands on the same
     * preferences.
     */
    public static g.c.e_2<SharedPreferences, SharedPreferences> putLongPreference(
            final String key, final long value) {
        return new g.c.e_2<SharedPreferences, SharedPreferences>() {
            @Override
            public SharedPreferences a(SharedPreferences sp) {
                sp.edit().putLong(key, value).apply();
                return sp;
            }
        };
    }

    /**
     * Passes the preferences on when key is unset or at least timeout ms have passed, and throws
     * otherwise. With last 1000, now 4000 and timeout 3000, it passes.
     */
    public static g.c.e_2<SharedPreferences, SharedPreferences> checkTimeoutExpired(
            final String key, final long now, final long timeout) {
        return new g.c.e_2<SharedPreferences, SharedPreferences>() {
            @Override
            public SharedPreferences a(SharedPreferences sp) {
                long lastTime = sp.getLong(key, -1);
                if (lastTime < 0 || now - lastTime >= timeout) {
                    return sp;
                } else {
                    throw new RuntimeException("Timeout is not expired");
                }
            }
        };
    }

    public static g.e_2<SharedPreferences> getSharedPreferencesObservable(
            final Context context, final String name, final int mode) {
        return g.e_2.a(new g.e_2.a_2<SharedPreferences>() {
            @Override
            public void call(g.k<? super SharedPreferences> subscriber) {
                // Emits the named preferences once, then completes. Anything thrown is caught and
                // handed to the subscriber instead of propagating.
                try {
                    subscriber.a(context.getSharedPreferences(name, mode));
                    subscriber.o_();
                } catch (Throwable t) {
                    subscriber.a(t);
                }
            }
        });
    }
}
