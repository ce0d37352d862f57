/*
 * Checks that a language picked on the first run sticks and that the next start skips the picker.
 * The Spanish radio button and Continue lead to a login screen whose texts come from the Spanish
 * resources. The app then keeps language index 1 and the "es" locale, and the backend console logs
 * the change. A second SplashActivity keeps the language panel hidden, waits out the 3 s splash,
 * starts LoginActivity and finishes itself.
 */
package com.welleren.android.client3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.widget.Button;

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
import java.util.Locale;

/** The language choice on first run is kept and shows the screens in it, and the next start skips it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageChoiceTest {

    /**
     * Runs once, before any test in the class, so the screens' network calls have a backend to
     * reach.
     */
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @Test
    public void chosenLanguageIsKeptAndTheNextStartSkipsTheChoice() {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        first.findViewById(R.id.spanishRadioButton).performClick();
        first.findViewById(R.id.continueButton).performClick();

        LoginActivity login = Backend.follow(first);
        String signIn = ((Button) login.findViewById(R.id.btn_login_change_screen)).getText().toString();
        // Copies the login screen's configuration and swaps only its locale to English, so the
        // same string resource can be read in both languages.
        Configuration english = new Configuration(login.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        assertEquals(App.getInstance().getString(R.string.login_sign_in), signIn);
        // The shown text must differ from the English one, so this passes only if the button shows
        // the Spanish text, not a text both languages share.
        assertNotEquals(login.createConfigurationContext(english).getString(R.string.login_sign_in), signIn);
        assertEquals(1, App.getInstance().getCurrentLanguage().getIndex());
        assertEquals("es", App.getInstance().getResources().getConfiguration().locale.getLanguage());
        // The choice is also reported to the backend: its console must show a "Language Changed"
        // event together with the "es" code.
        Backend.waitFor(() -> Backend.console().contains("\"Language Changed\"") && Backend.console().contains("\"es\""));

        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(next.findViewById(R.id.languageLinearLayout).isShown());
        // Robolectric's main looper runs delayed tasks only when told to: idling 3 s fires the
        // splash's delayed start, and without it no next activity would be recorded yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }
}
