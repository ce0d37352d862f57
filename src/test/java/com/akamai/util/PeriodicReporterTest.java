/*
 * Runs a real PeriodicReporter against a Player whose switchSegment passes each report to a
 * DataSink that records "url@ms". The test changes the segment URL and the playing flag between
 * sleeps while the reporter's own thread polls them. Fields are volatile and the list is
 * copy-on-write, because the reporter thread writes while the test thread reads.
 */
package com.akamai.util;

import static org.junit.Assert.assertTrue;

import com.akamai.media.DataSink;
import com.akamai.media.PlaybackControl;
import com.akamai.media.PlaybackListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The reporter polls the segment URL, survives a null one, and reports the time on each segment to a DataSink. */
public class PeriodicReporterTest {

    /** A player whose switchSegment forwards to its DataSink, as the views' notifySegmentInfo does. */
    static class Player implements PlaybackControl {
        /**
         * Starts null, so the reporter first sees no segment and must keep running.
         */
        volatile String segment;
        volatile boolean playing = true;
        final List<String> reports = new CopyOnWriteArrayList<String>();
        final DataSink sink = new DataSink() {
            public boolean onDataQueued(int type, String url, byte[] data) { return true; }
            public boolean onSegmentQueued(int type, String url, int ms) { reports.add(url + "@" + ms); return true; }
        };
        /**
         * Every report reaches the recording sink, so the list holds exactly what the reporter
         * sent, in order.
         */
        public void switchSegment(String url, int ms) { sink.onSegmentQueued(2, url, ms); }
        public String getCurrentSegmentUrl() { return segment; }
        public boolean isPlaying() { return playing; }
        public boolean isBuffering() { return false; }
        public void setStreamUrl(String url) { }
        public void setSegmentUrlWithOffset(String url, int offset) { }
        public int getDuration() { return 0; }
        public long getDVRLength() { return 0; }
        public boolean isLoadPaused() { return false; }
        public boolean isLive() { return false; }
        public void setEventsListener(PlaybackListener l) { }
        public void resume() { }
        public void pause() { }
        public int getTimePosition() { return 0; }
        public void stop() { }
        public boolean isPaused() { return !playing; }
        public boolean isEnded() { return false; }
        public void seekTo3(int t, int o) { }
        public String getStreamUrl() { return ""; }
        public int[] getLocationOnScreen() { return new int[2]; }
    }

    @Test
    public void reportsTheTimeSpentOnEachSegment() throws Exception {
        Player player = new Player();
        PeriodicReporter reporter = new PeriodicReporter(player);
        reporter.start("");
        Thread.sleep(120); // no segment yet (null URL)
        player.segment = "http://h/s1.ts";
        Thread.sleep(400);
        player.playing = false;
        Thread.sleep(100);
        // Size at the moment of pausing; any entry at or after this index was added after the
        // pause.
        int count = player.reports.size();
        player.segment = "http://h/s2.ts";
        player.playing = true;
        Thread.sleep(120);
        reporter.stop();

        // s1 was playing for about 400 ms, and reports are expected at 0 ms and 100 ms into it.
        assertTrue(player.reports.toString(), player.reports.contains("http://h/s1.ts@0"));
        assertTrue(player.reports.toString(), player.reports.contains("http://h/s1.ts@100"));
        assertTrue(player.reports.toString(), player.reports.contains("http://h/s2.ts@0"));
        // The first entry after the pause belongs to s2, so nothing was reported for s1 while
        // playing was false.
        assertTrue("no reports while paused", player.reports.get(count).startsWith("http://h/s2.ts@"));
    }
}
