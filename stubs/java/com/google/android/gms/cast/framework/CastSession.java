// Stand-in for the Google Cast SDK's CastSession (play-services-cast-framework is not served).
// Only the members the app calls: a connected session's media client and its device volume.
// Only the stand-in SessionManager creates one.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

public class CastSession {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    // the device's volume, 0.0 to 1.0, when the session starts
    private double volume = 0.5;

    CastSession() {
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) throws IOException {
        // Only stores the value; the SDK sends it to the receiver device.
        this.volume = volume;
    }
}
