/*
 * Runs one AnalyticsSession through a scripted VOD playback and checks the beacons the local
 * receiver collects. MediaInfo reads the position field, so the test sets position before each
 * call that should see the new value. The sleeps give the play and stall periods measurable time.
 * All calls run in order on the test thread, and the checks on the STOP beacon follow from that
 * sequence.
 */
package com.akamai.playback;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import stubs.beacon.BeaconReceiver;

/**
 * A view's analytics session drives PlayerStateMachine over play, pause, a seek while paused, a
 * stall and the end; the beacons reach the analytics receiver stand-in with the metrics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library needs no app Application
public class AnalyticsSessionTest {
    /**
     * Read through getPositionMs: 0 until the pause, 5000 at the pause and seek start, and 20000
     * from the seek end onwards.
     */
    private float position;

    /**
     * Fixed answers for a 60 s, 25 fps, 800 kbit/s VOD stream; only the position changes.
     */
    private final MediaInfo info = new MediaInfo() {
        public float getPositionMs() { return position; }
        public float length() { return 60000; }
        public float getFrameRate() { return 25; }
        public String getStreamUrl() { return "http://h/vod/master.m3u8"; }
        public boolean isLive() { return false; }
        public String getResolution() { return "640x360"; }
        public long getBytesLoaded() { return 0; }
        public String getServerAddress() { return ""; }
        public float getBitrate() { return 800000; }
        public int getDroppedFrames() { return 0; }
        public boolean isPlaying() { return true; }
    };

    private static Map<String, String> beacon(List<Map<String, String>> beacons, String event) {
        // Returns the first beacon with that eventcode, or fails and lists every beacon received.
        for (Map<String, String> b : beacons) if (event.equals(b.get("eventcode"))) return b;
        throw new AssertionError(event + " missing in " + beacons);
    }

    @Test
    public void playPauseSeekStallEndGiveMetricsAndBeacons() throws Exception {
        BeaconReceiver receiver = new BeaconReceiver(0);
        try {
            AnalyticsSession session = new AnalyticsSession(RuntimeEnvironment.getApplication(), receiver.configUrl());
            session.setData("title", "vod");
            session.handleSessionInit(info, false);
            Thread.sleep(20);
            session.handlePlayStart();
            // 30 ms of playing before the pause, so totalplayclocktime must be at least 30.
            Thread.sleep(30);
            position = 5000;
            session.handlePause();
            session.handleSeekStart(5000);
            Thread.sleep(20);
            // A seek from 5000 to 20000 ms gives seekcount 1, the interval "5000.0-20000.0" and
            // one forward seek, "1:1", in bucketforwardseeks.
            session.handleSeekEnd(20000); // still paused
            position = 20000;
            // The buffering after this resume and the stall below are the two rebuffers in
            // rebuffercount.
            session.handleResume(false); // rebuffers after the seek
            session.handleBufferEnd();
            session.handleBufferStart(); // a stall while playing
            Thread.sleep(20);
            session.handleBufferEnd();
            // Ending with Play_End_Detected gives an endreasoncode of that name, endofstream 1 and
            // playerstate E.
            session.endSession(AnalyticsEvent.Play_End_Detected.toString());

            // Waits up to 5000 for three beacons, enough for INIT, FIRSTPLAY and STOP.
            List<Map<String, String>> beacons = receiver.awaitBeacons(3, 5000);
            beacon(beacons, "INIT");
            beacon(beacons, "FIRSTPLAY");
            Map<String, String> stop = beacon(beacons, "STOP");
            assertEquals("Android SDK", stop.get("player")); // #{player.mode} in the beacon URL
            assertEquals("vod", stop.get("title"));
            assertEquals("E", stop.get("playerstate"));
            assertEquals("1", stop.get("endofstream"));
            assertEquals("Play_End_Detected", stop.get("endreasoncode"));
            assertEquals("1", stop.get("seekcount"));
            assertEquals("5000.0-20000.0", stop.get("seekintervalsasstring"));
            assertEquals("1:1", stop.get("bucketforwardseeks"));
            assertEquals("2", stop.get("rebuffercount"));
            assertTrue(stop.get("pauseseeksession"), stop.get("pauseseeksession").matches("S\\(.*\\),PS\\(.*\\)"));
            assertTrue(Integer.parseInt(stop.get("totalplayclocktime")) >= 30);
            assertTrue(Integer.parseInt(stop.get("visitplays")) >= 1);
        } finally {
            receiver.stop();
        }
    }
}
