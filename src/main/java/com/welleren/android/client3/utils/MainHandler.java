/*
 * Holds one Handler on the main looper, shared through getMainHandler for posting work to the UI
 * thread.
 */
package com.welleren.android.client3.utils;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Handler getMainHandler() {
        return mainHandler;
    }
}
