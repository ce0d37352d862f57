/*
 * Starts the app the way Android does, with the Application class first and then the launcher
 * SplashActivity, and checks the two kinds of start. On a first run the language panel, Continue
 * and the English option are visible, and even after the 3 s splash no next activity is started.
 * On a later run without a session, the splash starts LoginActivity after 3 s and finishes itself.
 */
package com.welleren.android.client3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The program's start as Android runs it: the Application App (TestApp under Robolectric), then the launcher SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunShowsTheLanguageChoice() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.languageLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continueButton).getVisibility());
        // isShown also needs every parent to be visible, so this checks that the option is really
        // on screen.
        assertTrue(activity.findViewById(R.id.englishRadioButton).isShown());

        // The choice waits for Continue: the end of the splash does not leave the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterRunWithoutSessionGoesOnToLogin() {
        // Marks the language as already chosen, the state a later run starts from.
        App.getInstance().setFirstTime(false);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Fires the splash's delayed move on, which runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
