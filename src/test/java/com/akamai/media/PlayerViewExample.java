/*
 * Builds an activity layout in Robolectric, with a full-size VideoPlayerContainer and a
 * MediaPlayerController at its bottom. It then plays a stream on the container's player and prints
 * the events the player reports. The stream is the hls.url system property or, when that is
 * absent, the local server's master playlist. The engine comes from player.mode, 10 by default.
 * Nothing is asserted: the run prints the mode, the events and the final playing and ended flags,
 * then stops the player and, if one was started, the server.
 */
package com.akamai.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.akamai.media.hls.HlsService;
import com.akamai.ui.media.MediaPlayerController;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.hls.HlsOrigin;

/**
 * The library's example of placing a player (not part of the test run): a VideoPlayerContainer
 * fills the activity, a MediaPlayerController sits at its bottom and drives the container's view,
 * and the view is given the stream. Without a vendor-signed licence the view refuses (event 3).
 * Run: mvn -B -o -q test -Dtest=PlayerViewExample -Dsurefire.failIfNoSpecifiedTests=false [-Dplayer.mode=2|3|4|10] [-Dhls.url=URL]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerViewExample {

    @Test
    public void placeAViewWithItsControls() throws Exception {
        String url = System.getProperty("hls.url");
        HttpServer server = null;
        // With hls.url set, no server is started and server stays null, so nothing is stopped at
        // the end.
        if (url == null) {
            server = HlsOrigin.start(new File("stubs/hls"), 0);
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hls/vod/master.m3u8";
        }
        // setup takes the activity through create, start and resume before it is given a content
        // view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as Android would: HlsService answers the view's bind, and the player knows the stream
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, HlsService.class), Robolectric.setupService(HlsService.class).onBind(null));
        // (the refused licence never sets a data source, so each new player is given the stream's)
        DataSource stream = DataSource.toDataSource(url);
        // The shadow player accepts a data source only once media info is registered for it; here
        // that info has default values.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo());
        // Every player the shadow creates gets this data source set as soon as it is created.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.doSetDataSource(stream));
        FrameLayout root = new FrameLayout(activity);
        VideoPlayerContainer container = new VideoPlayerContainer(activity);
        root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A null attribute set: the controller is built in code, not inflated from a layout.
        MediaPlayerController controls = new MediaPlayerController(activity, null);
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        activity.setContentView(root);

        // The mode is set before getVideoPlayer; the printed class shows which player the
        // container hands back for it.
        container.setMode(Integer.getInteger("player.mode", 10));
        PlaybackControl player = container.getVideoPlayer();
        System.out.println("Engine mode " + container.getMode() + ": " + player.getClass().getSimpleName());
        // The controls are given the player taken after the mode was set, so they drive the same
        // player that plays the stream.
        controls.setVideoPlayerView(player);
        player.setEventsListener(new PlaybackListener() {
            @Override public boolean onStateChange(int state) { System.out.println("  event " + state); return true; }
            @Override public boolean onTrackChange(int a, int b, int c) { return true; }
        });
        System.out.println("Playing " + url);
        player.setStreamUrl(url);
        // Robolectric's surface reports no size by itself; Android would once the view is laid out
        ((SurfaceHolder.Callback) player).surfaceChanged(((SurfaceView) player).getHolder(), 0, 1280, 720);
        // A fixed 40 rounds of 50 ms looper time plus 25 ms of real sleep, about 3 s, whatever
        // events arrive.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        System.out.println("Playing: " + player.isPlaying() + ", ended: " + player.isEnded());
        player.stop();
        // stop(0) shuts the server down at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
    }
}
