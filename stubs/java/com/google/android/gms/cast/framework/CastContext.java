// Stand-in for the Google Cast SDK's CastContext (play-services-cast-framework is not served).
// Only the members the app calls: the process's one cast context and its session manager.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static CastContext getSharedInstance(Context context) {
        // The context is unused and any thread may call this, unlike the SDK, which requires the
        // main thread.
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
