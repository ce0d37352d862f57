// Stand-in for the Google Cast SDK's MediaMetadata (play-services-cast is not served): the
// metadata of loaded media. Only the members the app calls.
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mediaType;
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * There is no getString here, so stored values cannot be read back.
     */
    public void putString(String key, String value) {
        values.putString(key, value);
    }
}
