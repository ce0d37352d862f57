/*
 * Checks that the media control bar drives a player through PlaybackControl. Player is a View, so
 * setVideoPlayerView accepts it, and it appends every call it gets to one string. State changes
 * from the bar set the seek bar's range, progress and time text. Clicks on the play button pause,
 * resume or reload depending on the player's paused and ended flags. Releasing the seek bar seeks
 * to a VOD position or, when live, to a share of the DVR window. One final assert on the call
 * string checks both which calls happened and their order.
 */
package com.akamai.ui.media;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.media.PlaybackControl;
import com.akamai.media.PlaybackListener;
import com.akamai.ui.UiResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The control bar's play button, seek bar and position display drive a player through PlaybackControl. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library needs no app Application
public class MediaPlayerControllerPlaybackTest {

    /** A player that records the calls it gets. */
    static class Player extends View implements PlaybackControl {
        /**
         * Each recording call appends its text with no separator, so the expected string at the
         * end of the test is the exact call sequence.
         */
        String calls = "";
        boolean paused, ended, live;
        int position;
        Player(Context c) { super(c); }
        public void setStreamUrl(String url) { calls += "load(" + url + ")"; ended = false; }
        public void setSegmentUrlWithOffset(String url, int offset) { calls += "load(" + url + "@" + offset + ")"; ended = false; }
        public int getDuration() { return 300; }
        public long getDVRLength() { return 600; }
        public boolean isLoadPaused() { return false; }
        public boolean isLive() { return live; }
        public void setEventsListener(PlaybackListener l) { }
        public void resume() { calls += "resume"; paused = false; }
        public void pause() { calls += "pause"; paused = true; }
        public int getTimePosition() { return position; }
        public void stop() { calls += "stop"; ended = true; }
        /**
         * Derived from the two flags, so after stop() the bar sees an ended, not-playing player
         * and its next click reloads rather than resumes.
         */
        public boolean isPlaying() { return !paused && !ended; }
        public boolean isPaused() { return paused; }
        public boolean isEnded() { return ended; }
        public boolean isBuffering() { return false; }
        public void switchSegment(String s, int t) { }
        /**
         * Only the first argument is recorded, so a seek shows up as seek(t) whatever offset the
         * bar passes.
         */
        public void seekTo3(int t, int o) { calls += "seek(" + t + ")"; }
        public String getCurrentSegmentUrl() { return ""; }
        public String getStreamUrl() { return "http://h/s.m3u8"; }
    }

    @Test
    public void buttonsAndSeekBarDriveThePlayer() {
        MediaPlayerController bar = new MediaPlayerController(RuntimeEnvironment.getApplication(), null);
        Player player = new Player(RuntimeEnvironment.getApplication());
        bar.setVideoPlayerView(player);
        SeekBar seekBar = bar.findViewById(UiResources.ViewIds.androidsdk_seekbarCtrl);
        View play = bar.findViewById(UiResources.ViewIds.androidsdk_playPauseCtrl);

        bar.onStateChange(2); // playing: a VOD bar spans the duration
        player.position = 17;
        bar.onStateChange(0); // position update
        // Runs the UI updates the bar posted to the main looper, so the seek bar and text are
        // current before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The max equals getDuration (300) and the progress equals position (17), so a VOD bar
        // works in seconds; 17 s shows as "00:17".
        assertEquals(300, seekBar.getMax());
        assertEquals(17, seekBar.getProgress());
        assertEquals("00:17", ((TextView) bar.findViewById(UiResources.ViewIds.androidsdk_seekbarTextCtrl)).getText().toString());

        play.performClick(); // playing -> pause
        play.performClick(); // paused -> resume
        seekBar.setProgress(42);
        bar.onStopTrackingTouch(seekBar);
        player.stop();
        play.performClick(); // ended -> reload the stream
        player.live = true;
        seekBar.setProgress(40);
        bar.onStopTrackingTouch(seekBar); // live: percent of the DVR window
        // The live seek traces as 40 percent of getDVRLength 600, which gives seek(240). The VOD
        // seek passes progress 42 straight through, because the bar's max is the 300 s duration.
        assertEquals("pauseresumeseek(42)stopload(http://h/s.m3u8)seek(240)", player.calls);
    }
}
