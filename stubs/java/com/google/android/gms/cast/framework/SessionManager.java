// Stand-in for the Google Cast SDK's SessionManager (play-services-cast-framework is not served).
// Only the members the app calls. No cast device is found here, so no session starts: only a
// test's own call to startTestSession() starts one, as choosing a device would.
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        // sessionClass is ignored.
        listeners.add(listener);
    }

    /** The connected cast session, or null when there is none. */
    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** For tests only: a cast device is chosen; a session starts on it and the listeners are told. */
    public void startTestSession() {
        currentSession = new CastSession();
        // Only onSessionStarted is called; the SDK calls onSessionStarting first.
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarted(currentSession, UUID.randomUUID().toString());
        }
    }
}
