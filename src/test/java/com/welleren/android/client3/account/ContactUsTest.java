/*
 * Drives the contact-us form twice against the local BackendServer, once from the login screen and
 * once from the settings list after signing in. Each run checks the form's validation, the default
 * and chosen country and what the backend printed on receipt. send waits for the confirmation
 * toast and then takes the newest "contact-us message:" entry from the captured console.
 */
package com.welleren.android.client3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.welleren.android.client3.Backend;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.activities.LoginActivity;
import com.welleren.android.client3.activities.SplashActivity;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.fragments.ContactUsFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Contact us, from the login screen and from the settings after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {

    /**
     * Runs before Robolectric creates the app for the first test, so the app is pointed at the
     * local server.
     */
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    /**
     * Polls until a resumed ContactUsFragment has a view whose country spinner is enabled, then
     * returns that view.
     */
    private static View contactForm(FragmentActivity activity) {
        Backend.waitFor(() -> form(activity) != null && ((Spinner) form(activity).findViewById(R.id.spinner_countries)).isEnabled());
        return form(activity);
    }

    /**
     * Null when no ContactUsFragment is resumed; the tests also use this to see that the form has
     * closed.
     */
    private static View form(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactUsFragment && f.isResumed()) return f.getView();
        }
        return null;
    }

    /** Picks the country, sends the message and returns what the stand-in received. */
    private static String send(FragmentActivity activity, View form, String country, String message) {
        Spinner countries = form.findViewById(R.id.spinner_countries);
        // The spinner must start on United States before another country is picked.
        assertEquals("United States", ((TextView) countries.getSelectedView().findViewById(android.R.id.text1)).getText().toString());
        // Steps through entries one at a time, idling the looper so the selected view updates, and
        // stops at the matching country. If none matches, the last entry stays selected.
        for (int i = 0; i < countries.getCount(); i++) {
            countries.setSelection(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (country.equals(((TextView) countries.getSelectedView().findViewById(android.R.id.text1)).getText().toString())) break;
        }
        ((TextView) form.findViewById(R.id.message)).setText(message);
        form.findViewById(R.id.btn_submit_form).performClick();
        // The toast only appears after the send, so waiting for it means the backend has printed
        // the message.
        Backend.waitFor(() -> activity.getString(R.string.setting_contact_us_toast).equals(ShadowToast.getTextOfLatestToast()));
        String console = Backend.console();
        // Everything from the last marker on, which is the message just sent.
        return console.substring(console.lastIndexOf("contact-us message:"));
    }

    @Test
    public void contactUsFromLoginRefusesAnEmptyMessageThenSendsTheChosenCountry() {
        LoginActivity login = SignInTest.reachLogin();
        login.findViewById(R.id.contact_us2).performClick();
        View form = contactForm(login);
        ((TextView) form.findViewById(R.id.name)).setText("Ana Lee");
        ((TextView) form.findViewById(R.id.emailOrMobile)).setText("ana@example.com");
        // The number of parts when split on the marker grows by one per message received, so
        // comparing it later shows whether anything was sent.
        int sent = Backend.console().split("contact-us message:").length;

        form.findViewById(R.id.btn_submit_form).performClick();
        TextView error = form.findViewById(R.id.contact_error_msg);
        assertTrue(error.isShown());
        assertEquals(login.getString(R.string.login_msg_fill_message), error.getText().toString());
        assertEquals(sent, Backend.console().split("contact-us message:").length);

        String received = send(login, form, "Canada", "Hello from the login screen");
        assertTrue(received, received.contains("Canada") && received.contains("ana@example.com"));
        // The form is expected to close after a successful send.
        Backend.waitFor(() -> form(login) == null);
    }

    @Test
    public void contactUsFromTheSettingsSendsForTheSignedInAccount() {
        SplashActivity.isSuper = true;  // contact us was opened before sign-in in this process
        String email = Backend.newAccount();
        Backend.signIn(email, Backend.PASSWORD);
        App.getInstance().setFirstTime(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs main-thread tasks scheduled within the next 3 s, after which the splash must have
        // started another activity for follow to build.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        HomeActivityV2 home = Backend.follow(splash);

        // Clicks the settings row whose title is the contact-us string.
        ViewGroup list = home.findViewById(R.id.nav_container).findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_setting_title);
            if (home.getString(R.string.setting_contact_us).equals(title.getText().toString())) list.getChildAt(i).performClick();
        }
        View form = contactForm(home);
        // The e-mail field is prefilled with the signed-in account's e-mail.
        assertEquals(email, ((TextView) form.findViewById(R.id.emailOrMobile)).getText().toString());
        ((TextView) form.findViewById(R.id.name)).setText("Ana Lee");

        String received = send(home, form, "Spain", "Hello from the settings");
        assertTrue(received, received.contains("Spain") && received.contains(email));
        // After sending from the settings, SplashActivity.isSuper must be false again.
        assertFalse(SplashActivity.isSuper);
    }
}
