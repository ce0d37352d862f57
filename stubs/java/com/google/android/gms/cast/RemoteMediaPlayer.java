// Stand-in for the Google Cast SDK's RemoteMediaPlayer (play-services-cast is not served).
// Only the member the app calls. With no cast device there is no connected client to seek on.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

public class RemoteMediaPlayer {
    /** Asks the receiver to seek to the position in ms; the client must be connected. */
    public void seek(GoogleApiClient apiClient, long position) {
        if (apiClient == null || !apiClient.isConnected()) {
            throw new IllegalStateException("No connected cast device");
        }
    }
}
