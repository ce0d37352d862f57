/*
 * Checks the controller's initial views (time text present, seek bar disabled, background colour
 * from the resources), and that setStatus and setCurrentFullScreenMode choose the drawables shown
 * on the play/pause and full-screen buttons.
 */
package com.akamai.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageButton;

import com.akamai.ui.UiResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest {

    /**
     * Reads the resource id Robolectric's shadow recorded when the button's drawable was created,
     * so icons are compared by drawable id rather than by pixels.
     */
    private static int imageOf(MediaPlayerController controller, int id) {
        return shadowOf(((ImageButton) controller.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsPlayPauseAndFullScreenAsTold() {
        MediaPlayerController controller = new MediaPlayerController(RuntimeEnvironment.getApplication(), null);
        assertNotNull(controller.findViewById(UiResources.ViewIds.androidsdk_seekbarTextCtrl));
        assertFalse(controller.findViewById(UiResources.ViewIds.androidsdk_seekbarCtrl).isEnabled());
        assertEquals(controller.getResources().getColor(UiResources.ColorIds.androidsdk_control_bar_bg),
                ((ColorDrawable) controller.getBackground()).getColor());

        // true shows the pause icon and false the play icon, so the button offers the opposite of
        // the current state.
        controller.setStatus(true);
        assertEquals(UiResources.DrawableIds.androidsdk_playpausectrl_pause, imageOf(controller, UiResources.ViewIds.androidsdk_playPauseCtrl));
        controller.setStatus(false);
        assertEquals(UiResources.DrawableIds.androidsdk_playpausectrl_play, imageOf(controller, UiResources.ViewIds.androidsdk_playPauseCtrl));

        // Mode 1 shows the full-screen button and mode 2 the non-full-screen one.
        controller.setCurrentFullScreenMode(1);
        assertEquals(UiResources.DrawableIds.androidsdk_fullscreen_btn, imageOf(controller, UiResources.ViewIds.androidsdk_fullscreenCtrl));
        controller.setCurrentFullScreenMode(2);
        assertEquals(UiResources.DrawableIds.androidsdk_non_fullscreen_btn, imageOf(controller, UiResources.ViewIds.androidsdk_fullscreenCtrl));
    }
}
