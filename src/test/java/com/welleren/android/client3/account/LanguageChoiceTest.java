package com.welleren.android.client3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welleren.android.client3.Backend;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.LoginActivity;
import com.welleren.android.client3.activities.SplashActivity;
import com.welleren.android.client3.app.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 1: the language choice on first run is kept, and the next start skips it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageChoiceTest {

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @Test
    public void chosenLanguageIsKeptAndTheNextStartSkipsTheChoice() {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        first.findViewById(R.id.spanishRadioButton).performClick();
        first.findViewById(R.id.continueButton).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, App.getInstance().getCurrentLanguage().getOffset());
        assertEquals("es", App.getInstance().getResources().getConfiguration().locale.getLanguage());
        Backend.waitFor(() -> Backend.console().contains("\"Language Changed\"") && Backend.console().contains("\"es\""));

        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(next.findViewById(R.id.languageLinearLayout).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }
}
