package com.welleren.android.client3.utils;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's Chromecast side. Casting needs a cast device, and none is rebuilt here: no session
 * ever connects, so the controller reports that no device was found, every cast call does
 * nothing, and the app plays locally.
 */
public class CastController {

    /**
     * Told when a cast session connects, plays, pauses, stops or replays, and of the messages the
     * receiver sends on the app's namespace.
     */
    public interface CastControllerListener {
        void onCastConnected();

        void onCastMessage(String msg);

        void onCastPlaying();

        void onCastPaused();

        void onCastStopped();

        void onCastReplay();
    }

    /**
     * Told about the media that is playing on the cast device.
     */
    public interface PlaybackListener {
        void onPositionRequested();

        void onPositionReceived(String pos);

        void onPlaybackStarted();

        void onPlaybackPaused();

        void onPlaybackStopped();

        void onPlaybackFinished();
    }

    // All three stay null while no cast device is connected.
    public CastSession castSession;
    public RemoteMediaPlayer mediaPlayer;
    public GoogleApiClient apiClient;

    private final Context context;
    private final String applicationId;
    private final CopyOnWriteArraySet<CastControllerListener> listeners = new CopyOnWriteArraySet<>();
    private PlaybackListener playbackListener;
    private boolean mediaLoaded = false;

    /**
     * The application id names the receiver app. The namespace of the receiver's messages is not
     * used while no device connects.
     */
    public CastController(Context context, String applicationId, String namespace) {
        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
    }

    public void registerListener(CastControllerListener listener) {
        listeners.add(listener);
    }

    public void setListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    /**
     * Adds the cast item to the menu. A tap looks for a cast device and says when there is none.
     */
    public void addMenuItems(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Cast");
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (!isConnected()) {
                    Toast.makeText(context, "No cast device found", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    public boolean hasActiveSession() {
        return castSession != null;
    }

    public boolean isConnected() {
        return castSession != null && apiClient != null && apiClient.isConnected();
    }

    /**
     * True while media is loaded on a connected device.
     */
    public boolean isCasting() {
        return isConnected() && mediaLoaded;
    }

    public boolean isActive() {
        return isCasting();
    }

    /**
     * Loads the media on the cast device. Without a connected device nothing is loaded.
     */
    public void playVideo(String title, String mimeType, String url) {
        if (!isConnected()) {
            AppLog.debugWithTag("CastController", "no cast device for %s (%s)", title, applicationId);
            return;
        }
        mediaLoaded = true;
    }

    public void startPlayback() {
        if (isCasting() && playbackListener != null) {
            playbackListener.onPlaybackStarted();
        }
    }

    public void resumeCasting() {
        if (isCasting()) {
            for (CastControllerListener listener : listeners) {
                listener.onCastPlaying();
            }
        }
    }

    public void stopPlayback() {
        if (isCasting()) {
            mediaLoaded = false;
            if (playbackListener != null) {
                playbackListener.onPlaybackStopped();
            }
        }
    }

    /**
     * Ends the media on the device and tells the listeners. Without a session nothing happens.
     */
    public void stopCasting() {
        if (hasActiveSession()) {
            mediaLoaded = false;
            for (CastControllerListener listener : listeners) {
                listener.onCastStopped();
            }
        }
    }

    /**
     * The volume keys change the cast device's volume only while casting; HomeActivityV2 sends
     * them here only then, and with no device that never happens.
     */
    public void volumeUp() {
    }

    public void volumeDown() {
    }
}
