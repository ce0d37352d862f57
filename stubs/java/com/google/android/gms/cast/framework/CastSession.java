// Stand-in for the Google Cast SDK's CastSession (play-services-cast-framework is not served).
// Only the member the app calls. No cast device is rebuilt, so nothing creates a session.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final RemoteMediaClient remoteMediaClient;

    public CastSession(RemoteMediaClient remoteMediaClient) {
        this.remoteMediaClient = remoteMediaClient;
    }

    /** The client of the media loaded on the receiver, or null when none is. */
    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
