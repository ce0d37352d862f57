// Stand-in for Twitter Kit (twitter-core 3.x, not served): keeps the active session (in memory).
package com.twitter.sdk.android.core;

public class SessionManager<T extends Session> {
    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null!");
        }
        activeSession = session;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
