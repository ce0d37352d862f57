// Stand-in for the Google Cast SDK's RemoteMediaClient (play-services-cast-framework is not
// served): the media on the session's receiver. Only the members the app calls. Each request
// changes the receiver's media status, which the registered callbacks are told of afterwards on
// the main thread, as the SDK does. Play, pause, stop and seek need loaded media that is not
// idle; without it they change nothing (the SDK's request fails).
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {

    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_UNKNOWN;

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        // playPosition is dropped and the state jumps straight to playing or paused, whereas the
        // SDK starts the receiver at that position.
        setPlayerState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void play() {
        if (hasMediaSession()) {
            setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
        }
    }

    public void pause() {
        if (hasMediaSession()) {
            setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
        }
    }

    public void stop() {
        if (hasMediaSession()) {
            setPlayerState(MediaStatus.PLAYER_STATE_IDLE);
        }
    }

    public void seek(long position) {
        if (hasMediaSession()) {
            // The position is dropped, so only a status update is posted; the SDK moves the
            // receiver's playback to it.
            setPlayerState(playerState);
        }
    }

    /** True while loaded media is playing, paused or buffering. */
    public boolean hasMediaSession() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_PAUSED
                || playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public int getPlayerState() {
        return playerState;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    private void setPlayerState(int state) {
        playerState = state;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : callbacks) {
                    callback.onStatusUpdated();
                }
            }
        });
    }
}
