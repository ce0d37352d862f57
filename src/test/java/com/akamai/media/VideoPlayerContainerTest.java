/*
 * Checks that VideoPlayerContainer holds exactly one player view, replacing it whenever setMode
 * picks another engine, and that the mode read back can differ from the one asked for. The single
 * test takes one container through modes 2, 4, 10, 0 and 1 in that order, so each step starts from
 * the view the step before left.
 */
package com.akamai.media;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library needs no app Application
public class VideoPlayerContainerTest {

    @Test
    public void setModePlacesTheViewOfEachEngine() {
        VideoPlayerContainer container = new VideoPlayerContainer(RuntimeEnvironment.getApplication());
        container.setMode(2);
        assertTrue(container.getVideoPlayer() instanceof VideoPlayerView);
        // a second player view left in the container goes too
        container.addView(new VideoPlayerView3(RuntimeEnvironment.getApplication()));
        container.setMode(4);
        assertTrue(container.getVideoPlayer() instanceof VideoPlayerView3);
        // One child after mode 4 shows the switch removed both the previous engine's view and the
        // VideoPlayerView3 added by hand.
        assertEquals(1, container.getChildCount());
        container.setMode(10); // automatic: hardware advanced on this API level
        assertEquals(3, container.getMode());
        assertTrue(container.getChildAt(0) instanceof VideoPlayerView2);
        container.setMode(0); // none falls back to automatic and keeps the view
        assertEquals(1, container.getChildCount());
        try {
            container.setMode(1); // the software engine's native library can't be loaded here
            fail();
        } catch (UnsatisfiedLinkError expected) {
            // The old view is already gone when the failing engine throws, so the container ends
            // empty.
            assertEquals(0, container.getChildCount());
        }
    }
}
