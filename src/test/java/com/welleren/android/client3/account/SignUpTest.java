/*
 * Covers the sign-up form on LoginActivity. A new address fills the form, then the SMS validation
 * dialog takes a wrong PIN, a resend, and the right PIN, which leads to SsoSuccessSignup with a
 * token for the new account. It also checks the two messages for an e-mail or phone already taken,
 * and that the sign-up fragment is still there after the activity is recreated. signUpForm and
 * submit are the shared steps, and submit always fills the same names, the shared password and the
 * terms box.
 */
package com.welleren.android.client3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.welleren.android.client3.Backend;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.LoginActivity;
import com.welleren.android.client3.activities.SsoSuccessSignup;
import com.welleren.android.client3.app.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Sign up, then the PIN check with the PIN the stand-in prints. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    /**
     * Opens the sign-up fragment from the login screen and returns its view once the fragment is
     * found by its "fragment_sign_up" tag.
     */
    private static View signUpForm(LoginActivity login) {
        login.findViewById(R.id.go_to_sign_up).performClick();
        Backend.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("fragment_sign_up") != null);
        return login.getSupportFragmentManager().findFragmentByTag("fragment_sign_up").getView();
    }

    /**
     * Fills every field and ticks the terms. An empty telephone means the sign-up uses the e-mail
     * alone.
     */
    private static void submit(View form, String email, String telephone) {
        ((TextView) form.findViewById(R.id.emailOrMobile)).setText(email);
        ((TextView) form.findViewById(R.id.password)).setText(Backend.PASSWORD);
        ((TextView) form.findViewById(R.id.password_confirm)).setText(Backend.PASSWORD);
        ((TextView) form.findViewById(R.id.first_name)).setText("Ana");
        ((TextView) form.findViewById(R.id.last_name)).setText("Lee");
        ((TextView) form.findViewById(R.id.telephone)).setText(telephone);
        ((CheckBox) form.findViewById(R.id.cb_terms_and_conditions)).setChecked(true);
        // In this form, btn_login is the sign-up submit button.
        form.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Compares only the newest toast's text, so an earlier toast with other text does not count.
     */
    private static void waitForToast(String text) {
        Backend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpThenTheSmsPinSignsTheNewAccountIn() {
        String email = "new" + System.nanoTime() + "@example.com";
        LoginActivity login = SignInTest.reachLogin();
        View form = signUpForm(login);
        Spinner states = form.findViewById(R.id.state_spinner);
        // Waits until the state spinner has entries, which load asynchronously, before submitting.
        Backend.waitFor(() -> states.getAdapter().getCount() > 0);
        submit(form, email, "");

        Backend.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("fragment_sign_up_sms_validation") != null);
        Dialog dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("fragment_sign_up_sms_validation")).getDialog();
        TextView pin = dialog.findViewById(R.id.pin);
        // Always a wrong PIN: "1111" when the real one is "0000", otherwise "0000".
        pin.setText("0000".equals(Backend.pin(email)) ? "1111" : "0000");
        dialog.findViewById(R.id.btn_complete_membership).performClick();
        waitForToast(login.getString(R.string.error_incorrect_pin));

        // Resending must show the pin_resent toast. The correct PIN is then read again from the
        // backend, in case the resend changed it.
        dialog.findViewById(R.id.resendTextView).performClick();
        waitForToast(login.getString(R.string.login_sign_up_pin_validation_pin_resent_toast));
        pin.setText(Backend.pin(email));
        dialog.findViewById(R.id.btn_complete_membership).performClick();

        // peek leaves the start recorded, so getNextStartedActivity on the next line can still
        // read it.
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(SsoSuccessSignup.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        String token = App.getInstance().getAccountManager().getToken();
        // The token from AccountManager must open a backend session whose profile has the new
        // address.
        assertEquals(email, Backend.store().profile(Backend.store().session(token)).get("email"));
    }

    @Test
    public void existingEmailOrPhoneShowsTheAppsMessage() {
        LoginActivity login = SignInTest.reachLogin();
        View form = signUpForm(login);
        // Backend.newAccount gives an address that is already registered, so the app must answer
        // with signup_error_msg.
        submit(form, Backend.newAccount(), "");
        waitForToast(login.getString(R.string.signup_error_msg));

        // A new e-mail with a phone number that another account has: the typed UserExists, no message.
        submit(form, "new" + System.nanoTime() + "@example.com", "+15550100001");
        waitForToast(login.getString(R.string.error_user_exists));
    }

    @Test
    public void theSignUpFormOutlivesARotation() {
        // Skips the language step so LoginActivity can be built directly.
        App.getInstance().setFirstTime(false);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        signUpForm(login.get());
        // The sign-up form, not the sign-in one, is on top of R.id.content when the activity is made again.
        login.recreate();
        assertNotNull(login.get().getSupportFragmentManager().findFragmentByTag("fragment_sign_up"));
    }
}
