/*
 * Wraps the Cast framework's shared session manager. A listener on it records the current
 * CastSession when a session starts or resumes and clears it when the session ends. The public
 * methods act on that session's remote media client only while a session is recorded. Playback
 * changes reported by the remote client flow through onPlayerState to every registered
 * CastControllerListener and to the single PlaybackListener. Callers load media with playVideo,
 * then drive it with startPlayback, pauseCasting and stopCasting.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.welleren.android.client3.app.App;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's Chromecast side, on the Cast SDK's session manager. While a cast session is connected,
 * media is loaded on its remote media client and played, paused and stopped there, and the volume
 * keys change the session's volume. The listeners are told from the session manager's callbacks
 * and the remote client's media status. With no cast device there is no session: the cast item
 * says that none was found and the app plays locally.
 */
public class CastController {

    /**
     * Told when a cast session connects (started or resumed) and ends, and when its media plays or
     * pauses. onCastMessage (no receiver namespace is used) and onCastReplay are not told.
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
     * Told when the media on the cast device plays, pauses or goes idle (stopped). Positions and
     * the end of the media are not told.
     */
    public interface PlaybackListener {
        void onPositionRequested();

        void onPositionReceived(String pos);

        void onPlaybackStarted();

        void onPlaybackPaused();

        void onPlaybackStopped();

        void onPlaybackFinished();
    }

    /**
     * Each key press moves the session volume by 0.05 on its 0 to 1 scale, so twenty presses take
     * it from silent to full.
     */
    private static final double VOLUME_STEP = 0.05;

    // Null while no cast session is connected.
    public CastSession castSession;

    private final Context context;
    private final String applicationId;
    private final SessionManager sessionManager;
    /**
     * A copy-on-write set: iterating it during a callback is not disturbed by listeners being
     * added at that moment, and a listener registered twice is told only once.
     */
    private final CopyOnWriteArraySet<CastControllerListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Only one PlaybackListener at a time; setListener replaces it, and setting null stops these
     * calls.
     */
    private PlaybackListener playbackListener;

    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // A started session and a resumed one are treated alike: both store the session and
            // announce a connection.
            connect(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            connect(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The field is cleared before the listeners run, so hasActiveSession is already false
            // inside onCastStopped.
            castSession = null;
            for (CastControllerListener listener : listeners) {
                listener.onCastStopped();
            }
        }

        // The in-between and failure callbacks change nothing, because castSession is set only by
        // a start or resume and cleared only by an end.
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    /**
     * The application id names the receiver app. The namespace of the receiver's messages is not
     * used.
     */
    public CastController(Context context, String applicationId, String namespace) {
        // Only the application context is kept, so the controller holds no activity; it is also
        // the context used for the toast.
        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
        sessionManager = CastContext.getSharedInstance(this.context).getSessionManager();
        // castSession starts as null, so a session that is already connected when the controller
        // is made is picked up only when the manager reports it through this listener.
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    }

    private void connect(CastSession session) {
        castSession = session;
        // The client is captured here, so the callback always reads the player state of the
        // session it was registered on.
        final RemoteMediaClient client = session.getRemoteMediaClient();
        client.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                onPlayerState(client.getPlayerState());
            }
        });
        // Listeners are told after the status callback is in place, so status updates caused by
        // their reactions are not missed.
        for (CastControllerListener listener : listeners) {
            listener.onCastConnected();
        }
    }

    private void onPlayerState(int playerState) {
        // Buffering and unknown states are ignored. IDLE reaches only the PlaybackListener, never
        // a CastControllerListener.
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                for (CastControllerListener listener : listeners) {
                    listener.onCastPlaying();
                }
                if (playbackListener != null) {
                    playbackListener.onPlaybackStarted();
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                for (CastControllerListener listener : listeners) {
                    listener.onCastPaused();
                }
                if (playbackListener != null) {
                    playbackListener.onPlaybackPaused();
                }
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                if (playbackListener != null) {
                    playbackListener.onPlaybackStopped();
                }
                break;
        }
    }

    public void registerListener(CastControllerListener listener) {
        listeners.add(listener);
    }

    public void setListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    /**
     * Adds the cast item to the menu. A tap says when the session manager has no cast session.
     */
    public void addMenuItems(Menu menu) {
        // The item has no id and a fixed title.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Cast");
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Asks the session manager rather than reading castSession, so the check reflects
                // the framework's current session. The click returns true either way, so the event
                // is always consumed.
                if (sessionManager.getCurrentCastSession() == null) {
                    Toast.makeText(context, "No cast device found", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    public boolean hasActiveSession() {
        return castSession != null;
    }

    /**
     * Gives the same answer as hasActiveSession; both only test whether a session has been
     * recorded.
     */
    public boolean isConnected() {
        return hasActiveSession();
    }

    /**
     * True while media is loaded, playing or paused, on a connected device.
     */
    public boolean isCasting() {
        // The short-circuit keeps getRemoteMediaClient from being called when there is no session;
        // hasMediaSession is false before any media is loaded.
        return isConnected() && castSession.getRemoteMediaClient().hasMediaSession();
    }

    public boolean isActive() {
        return isCasting();
    }

    /**
     * Loads the media on the cast device, paused until startPlayback. Without a connected device
     * nothing is loaded.
     */
    public void playVideo(String title, String mimeType, String url) {
        // With no device, the title and application id are only logged at debug level, so the user
        // sees nothing.
        if (!isConnected()) {
            AppLog.debugWithTag("CastController", "no cast device for %s (%s)", title, applicationId);
            return;
        }
        // The metadata type is always movie, and only the title is set.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        // App.contentType decides the stream type: exactly "VOD" gives a buffered stream, and
        // anything else, null included, gives a live one.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setStreamType("VOD".equals(App.contentType) ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(mimeType)
                .setMetadata(metadata)
                .build();
        // autoplay false and position 0: the media waits at its start until startPlayback sends
        // play.
        castSession.getRemoteMediaClient().load(mediaInfo, false, 0);
    }

    public void startPlayback() {
        // Play is sent only once media is loaded, so calling this before playVideo does nothing.
        resumeCasting();
    }

    public void resumeCasting() {
        if (isCasting()) {
            castSession.getRemoteMediaClient().play();
        }
    }

    public void pauseCasting() {
        if (isCasting()) {
            castSession.getRemoteMediaClient().pause();
        }
    }

    public void stopPlayback() {
        stopCasting();
    }

    /**
     * Stops the media on the device; the session stays. Without loaded media nothing happens.
     */
    public void stopCasting() {
        if (isCasting()) {
            castSession.getRemoteMediaClient().stop();
        }
    }

    /**
     * The volume keys change the cast session's volume; HomeActivityV2 sends them here only while
     * casting.
     */
    public void volumeUp() {
        changeVolume(VOLUME_STEP);
    }

    public void volumeDown() {
        changeVolume(-VOLUME_STEP);
    }

    private void changeVolume(double step) {
        try {
            // The new volume is clamped to 0..1: at 0.98, volumeUp asks for 1.03 and sets 1.0; at
            // 0.02, volumeDown sets 0 rather than -0.03. An IOException from setVolume is only
            // logged.
            castSession.setVolume(Math.max(0, Math.min(1, castSession.getVolume() + step)));
        } catch (IOException e) {
            AppLog.logException("CastController", e);
        }
    }
}
