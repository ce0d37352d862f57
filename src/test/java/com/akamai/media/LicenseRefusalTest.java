package com.akamai.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.akamai.media.hls.HlsService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import stubs.hls.HlsOrigin;

/**
 * No vendor-signed licence exists: every view refuses to play the stand-in origin's stream and
 * fires its error event (3). (AkamaiVideoView's check is behind its native engine, see README.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library needs no app Application
public class LicenseRefusalTest {

    private static void assertRefused(PlaybackControl view, String url) throws Exception {
        final List<Integer> states = new ArrayList<Integer>();
        // a listener before it answers false (13 aside, which would hold the load): the later
        // one still hears every event
        view.setEventsListener(new PlaybackListener() {
            @Override public boolean onStateChange(int state) { return state == 13; }
            @Override public boolean onTrackChange(int a, int b, int c) { return false; }
        });
        view.setEventsListener(new PlaybackListener() {
            @Override public boolean onStateChange(int state) { states.add(state); return true; }
            @Override public boolean onTrackChange(int a, int b, int c) { return true; }
        });
        view.setStreamUrl(url);
        // the surface gets its size, as when the view is shown
        ((SurfaceHolder.Callback) view).surfaceChanged(((SurfaceView) view).getHolder(), 0, 640, 360);
        for (int i = 0; i < 100 && !states.contains(3); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(view.getClass().getSimpleName() + " " + states, states.contains(3));
        assertFalse(view.isPlaying());
    }

    @Test
    public void everyViewRefusesWithoutAVendorLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // HlsService starts a native media server that can't be had here
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, HlsService.class));
        HttpServer origin = HlsOrigin.start(new File("stubs/hls"), 0);
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/hls/vod/master.m3u8";
        try {
            assertRefused(new VideoPlayerView(app), url);
            assertRefused(new VideoPlayerView2(app), url);
            assertRefused(new VideoPlayerView3(app), url);
        } finally {
            origin.stop(0);
        }
    }
}
