/*
 * Builds a CastController on the application with no cast device, adds its items to a RoboMenu and
 * clicks the first; the toast must say no device was found, and playVideo followed by
 * startPlayback must leave it neither connected nor casting.
 */
package com.welleren.android.client3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastControllerTest {

    /** No cast device is present: the cast item says so and nothing is sent to a device. */
    @Test
    public void withNoDeviceTheCastItemSaysSoAndNothingIsCast() {
        CastController cast = new CastController(RuntimeEnvironment.getApplication(), "YOUR_CAST_APP_ID", null);
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        cast.addMenuItems(menu);
        MenuItem item = menu.getItem(0);

        ((org.robolectric.fakes.RoboMenuItem) item).click();

        assertEquals("No cast device found", ShadowToast.getTextOfLatestToast());
        // With no device these calls must complete without throwing and without changing the
        // connection state checked below.
        cast.playVideo("Channel 1", "video/mp4", "http://127.0.0.1/live.m3u8");
        cast.startPlayback();
        assertFalse(cast.isConnected());
        assertFalse(cast.isCasting());
    }
}
