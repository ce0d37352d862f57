// Stand-in for the Google Cast SDK's RemoteMediaClient (play-services-cast-framework is not
// served). The app only tests it against null.
package com.google.android.gms.cast.framework.media;

public class RemoteMediaClient {
}
