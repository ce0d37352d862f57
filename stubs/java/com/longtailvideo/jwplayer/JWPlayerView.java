// Stand-in for the JW Player Android SDK 2.x (not served): the player view. Nothing is decoded or
// rendered. It takes the playlist item's stream URL and runs the player's state machine with its
// events: play() reports onBuffer then onPlay, pause() onPause, seek() onSeeked, setFullscreen()
// onFullscreen, and onTime about ten times a second while playing, the position following the
// clock. On play() it also fetches the stream URL once in the background: a failure (I/O error,
// HTTP status 400 or more, or no URL) reports onError and goes IDLE; an HLS playlist that ends
// (#EXT-X-ENDLIST) gives the duration, and reaching it reports onComplete and goes IDLE.
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JWPlayerView extends FrameLayout {
    private static final long TIME_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VideoPlayerEvents.OnBufferListener> bufferListeners = new CopyOnWriteArrayList<>();
    private final List<VideoPlayerEvents.OnCompleteListener> completeListeners = new CopyOnWriteArrayList<>();
    private final List<VideoPlayerEvents.OnErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<VideoPlayerEvents.OnFullscreenListener> fullscreenListeners = new CopyOnWriteArrayList<>();
    private final List<VideoPlayerEvents.OnPauseListener> pauseListeners = new CopyOnWriteArrayList<>();
    private final List<VideoPlayerEvents.OnPlayListener> playListeners = new CopyOnWriteArrayList<>();
    private final List<VideoPlayerEvents.OnSeekedListener> seekedListeners = new CopyOnWriteArrayList<>();
    private final List<VideoPlayerEvents.OnTimeListener> timeListeners = new CopyOnWriteArrayList<>();
    // ads are never played by the stand-in: these are kept only as the SDK keeps them
    private final List<Object> adListeners = new CopyOnWriteArrayList<>();

    private PlaylistItem item;
    private PlayerState state = PlayerState.IDLE;
    private boolean fullscreen;
    private long positionMs;        // position when the clock last started or stopped
    private long clockStartedAt;    // uptime when PLAYING began, valid while PLAYING
    private long durationMs = -1;   // -1 while unknown (live, or not yet read)
    private int generation;         // bumps on load/stop, so late probe results are dropped

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (state != PlayerState.PLAYING) return;
            long position = getPosition();
            if (durationMs > 0 && position >= durationMs) {
                positionMs = durationMs;
                state = PlayerState.IDLE;
                for (VideoPlayerEvents.OnCompleteListener l : completeListeners) l.onComplete();
                return;
            }
            for (VideoPlayerEvents.OnTimeListener l : timeListeners) l.onTime(position, durationMs);
            handler.postDelayed(this, TIME_INTERVAL_MS);
        }
    };

    public JWPlayerView(Context context, AttributeSet attrs) {
        // XML player attributes are only handed to FrameLayout here, unlike the SDK, which builds
        // its player config from them.
        super(context, attrs);
    }

    public void load(PlaylistItem playlistItem) {
        stop();
        this.item = playlistItem;
    }

    public PlaylistItem getPlaylistItem() {
        return item;
    }

    public void play() {
        if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) return;
        boolean fromIdle = state == PlayerState.IDLE;
        changeState(PlayerState.BUFFERING);
        if (fromIdle) probe(item == null ? null : item.getFile(), ++generation);
        if (state != PlayerState.BUFFERING) return; // the probe found no playable source
        clockStartedAt = SystemClock.uptimeMillis();
        // PLAYING follows BUFFERING at once, before the background probe has even answered, so an
        // error can arrive after onPlay; the SDK stays buffering until media data arrives.
        changeState(PlayerState.PLAYING);
        handler.postDelayed(ticker, TIME_INTERVAL_MS);
    }

    public void pause() {
        if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
            positionMs = getPosition();
            changeState(PlayerState.PAUSED);
        }
    }

    /** Resumes a player that is paused; in any other state it does nothing. */
    public void onResume() {
        if (state == PlayerState.PAUSED) play();
    }

    public void stop() {
        generation++;
        handler.removeCallbacks(ticker);
        positionMs = 0;
        durationMs = -1;
        state = PlayerState.IDLE;
    }

    public void seek(long position) {
        positionMs = Math.max(0, durationMs > 0 ? Math.min(position, durationMs) : position);
        clockStartedAt = SystemClock.uptimeMillis();
        // Only onSeeked fires, at once and in any state; the SDK first reports onSeek and reports
        // onSeeked once the media is ready at the new position.
        for (VideoPlayerEvents.OnSeekedListener l : seekedListeners) l.onSeeked();
    }

    public long getPosition() {
        return state == PlayerState.PLAYING ? positionMs + SystemClock.uptimeMillis() - clockStartedAt : positionMs;
    }

    public long getDuration() {
        return durationMs;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * allowRotation is ignored and the layout never changes here; the SDK resizes the view to fill
     * the screen.
     */
    public void setFullscreen(boolean state, boolean allowRotation) {
        if (state == fullscreen) return;
        fullscreen = state;
        for (VideoPlayerEvents.OnFullscreenListener l : fullscreenListeners) l.onFullscreen(state);
    }

    public boolean getFullscreen() {
        return fullscreen;
    }

    public void addOnBufferListener(VideoPlayerEvents.OnBufferListener l) { bufferListeners.add(l); }
    public void addOnCompleteListener(VideoPlayerEvents.OnCompleteListener l) { completeListeners.add(l); }
    public void addOnErrorListener(VideoPlayerEvents.OnErrorListener l) { errorListeners.add(l); }
    public void addOnFullscreenListener(VideoPlayerEvents.OnFullscreenListener l) { fullscreenListeners.add(l); }
    public void addOnPauseListener(VideoPlayerEvents.OnPauseListener l) { pauseListeners.add(l); }
    public void addOnPlayListener(VideoPlayerEvents.OnPlayListener l) { playListeners.add(l); }
    public void addOnSeekedListener(VideoPlayerEvents.OnSeekedListener l) { seekedListeners.add(l); }
    public void addOnTimeListener(VideoPlayerEvents.OnTimeListener l) { timeListeners.add(l); }
    public boolean removeOnBufferListener(VideoPlayerEvents.OnBufferListener l) { return bufferListeners.remove(l); }
    public boolean removeOnSeekedListener(VideoPlayerEvents.OnSeekedListener l) { return seekedListeners.remove(l); }
    public boolean removeOnTimeListener(VideoPlayerEvents.OnTimeListener l) { return timeListeners.remove(l); }
    public void addOnAdPlayListener(AdvertisingEvents.OnAdPlayListener l) { adListeners.add(l); }
    public void addOnAdPauseListener(AdvertisingEvents.OnAdPauseListener l) { adListeners.add(l); }
    public void addOnAdCompleteListener(AdvertisingEvents.OnAdCompleteListener l) { adListeners.add(l); }
    public void addOnAdErrorListener(AdvertisingEvents.OnAdErrorListener l) { adListeners.add(l); }

    private void changeState(PlayerState next) {
        PlayerState old = state;
        state = next;
        if (next == PlayerState.BUFFERING) for (VideoPlayerEvents.OnBufferListener l : bufferListeners) l.onBuffer(old);
        if (next == PlayerState.PLAYING) for (VideoPlayerEvents.OnPlayListener l : playListeners) l.onPlay(old);
        if (next == PlayerState.PAUSED) for (VideoPlayerEvents.OnPauseListener l : pauseListeners) l.onPause(old);
    }

    private void fail(String message) {
        stop();
        for (VideoPlayerEvents.OnErrorListener l : errorListeners) l.onError(message);
    }

    /** Checks the URL at once when it is missing, else fetches it on a background thread. */
    private void probe(final String file, final int gen) {
        if (file == null || file.isEmpty()) {
            fail("Error loading player: No playable sources found");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                long duration = -1;
                try {
                    duration = readDuration(new URL(file), 0);
                } catch (IOException | RuntimeException e) {
                    error = "Error loading media: " + e;
                }
                final String message = error;
                final long ms = duration;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        if (message != null) fail(message); else durationMs = ms;
                    }
                });
            }
        }, "JWPlayerView-probe").start();
    }

    /** The summed #EXTINF of an ended HLS media playlist (a master's first variant), else -1. */
    private static long readDuration(URL url, int depth) throws IOException {
        URLConnection c = url.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400) {
            throw new IOException("HTTP " + ((HttpURLConnection) c).getResponseCode() + " for " + url);
        }
        double seconds = 0;
        boolean ended = false;
        boolean playlist = false;
        String variant = null;
        boolean nextIsVariant = false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            for (int n = 0; (line = r.readLine()) != null; n++) {
                line = line.trim();
                if (n == 0) {
                    playlist = line.startsWith("#EXTM3U");
                    if (!playlist) break;
                } else if (line.startsWith("#EXTINF:")) {
                    String v = line.substring(8);
                    int comma = v.indexOf(',');
                    seconds += Double.parseDouble(comma < 0 ? v : v.substring(0, comma));
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    ended = true;
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    nextIsVariant = true;
                } else if (nextIsVariant && !line.isEmpty() && !line.startsWith("#")) {
                    if (variant == null) variant = line;
                    nextIsVariant = false;
                }
            }
        }
        if (variant != null && depth == 0) {
            return readDuration(new URL(url, variant), 1);
        }
        // Any other media, such as an MP4 file or a live playlist, leaves the duration at -1, so
        // the ticker never reports onComplete for it; the SDK learns the duration of the media it
        // decodes.
        return playlist && ended ? Math.round(seconds * 1000) : -1;
    }
}
