/*
 * Drives three account-recovery flows through PasswordResetActivity against the backend started
 * once for the class. In the first, an unknown address is refused, then the real address opens the
 * reset form, and the PIN the backend holds for that address sets a new password. The second opens
 * the reset form with only a code and relies on the e-mail the app already stores. The third
 * verifies a never-verified sign-up with a resent PIN after one wrong try. Every flow ends with
 * Backend.signIn, which succeeds only if the new password or the verification took hold.
 */
package com.welleren.android.client3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welleren.android.client3.Backend;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.LoginActivity;
import com.welleren.android.client3.activities.PasswordResetActivity;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.fragments.ResetPasswordFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forgot password, reset password with the code the stand-in prints, resend verification. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    /**
     * Finds the field under the given root and sets its text. The root varies because a dialog has
     * its own window, so an activity's findViewById does not reach a dialog's views.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    @Test
    public void forgotPasswordThenResetWithTheCodeFromTheConsole() {
        String email = Backend.newAccount();
        LoginActivity login = SignInTest.login();
        login.findViewById(R.id.hint_forgot_password).performClick();
        PasswordResetActivity reset = Backend.follow(login);

        // System.nanoTime makes the address new on each run, so it never matches an account, and
        // the app must show error_user_error.
        type(reset.getWindow().getDecorView(), R.id.emailOrMobile, "nobody" + System.nanoTime() + "@example.com");
        reset.findViewById(R.id.btn_submit).performClick();
        Backend.waitFor(() -> reset.getString(R.string.error_user_error).equals(ShadowToast.getTextOfLatestToast()));

        // The same field gets the real account's address, which opens the reset-password fragment.
        type(reset.getWindow().getDecorView(), R.id.emailOrMobile, email);
        reset.findViewById(R.id.btn_submit).performClick();
        // Waits for the fragment to be both present and resumed, because its view is read on the
        // next line and a fragment that is only added may not have one yet.
        Backend.waitFor(() -> reset.getSupportFragmentManager().findFragmentByTag("fragment_reset_password") != null
                && reset.getSupportFragmentManager().findFragmentByTag("fragment_reset_password").isResumed());
        View form = reset.getSupportFragmentManager().findFragmentByTag("fragment_reset_password").getView();
        // Backend.pin(email) supplies the reset code the backend holds for this address, so the
        // code comes from the same place the app's request went.
        type(form, R.id.code, Backend.pin(email));
        type(form, R.id.password, "Newpass22");
        form.findViewById(R.id.btn_submit).performClick();

        // The activity finishing is the app's sign of a successful reset, and the sign-in with
        // "Newpass22" proves the password really changed.
        Backend.waitFor(reset::isFinishing);
        Backend.signIn(email, "Newpass22");
    }

    /** ResetPasswordFragment opened with a reset code (no e-mail argument) resets the account the app knows. */
    @Test
    public void resetCodeAloneResetsTheKnownAccount() {
        String email = Backend.newAccount();
        // With no e-mail argument, the fragment can only reset the account whose address
        // AccountManager holds, so it is set first.
        App.getInstance().getAccountManager().setEmail(email);
        // Asks the backend for a reset code for this address, so Backend.pin(email) has one to
        // return.
        Backend.store().forgotPassword(email);
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class,
                new android.content.Intent().putExtra("page_mode", "reset")).setup().get();
        // commitNow makes the fragment's views exist at once, so the fields can be typed into
        // without waiting.
        reset.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ResetPasswordFragment.newInstance(Backend.pin(email), false)).commitNow();
        // The password field belongs to the fragment placed in android.R.id.content, so it is
        // reached through the window's decor view.
        type(reset.getWindow().getDecorView(), R.id.password, "Newpass33");
        reset.findViewById(R.id.btn_submit).performClick();

        Backend.waitFor(reset::isFinishing);
        Backend.signIn(email, "Newpass33");
    }

    @Test
    public void resendVerificationSendsANewPinThatVerifiesTheAccount() {
        // This account is signed up straight at the backend and never verified, so it needs the
        // resend-verification path.
        String email = "unverified" + System.nanoTime() + "@example.com";
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", Backend.PASSWORD);
        Backend.store().signUp(body);

        LoginActivity login = SignInTest.login();
        login.findViewById(R.id.hint_resend_verification).performClick();
        PasswordResetActivity resend = Backend.follow(login);
        // The header reads verify_account, which shows the activity opened in resend-verification
        // mode, not forgot-password mode.
        assertEquals(resend.getString(R.string.verify_account), ((TextView) resend.findViewById(R.id.forgotPasswordHeaderTextView)).getText().toString());
        type(resend.getWindow().getDecorView(), R.id.emailOrMobile, email);
        resend.findViewById(R.id.btn_submit).performClick();

        Backend.waitFor(() -> resend.getSupportFragmentManager().findFragmentByTag("fragment_verify_pin") != null);
        // The backend console logs the new PIN for this address, which shows the resend reached
        // the backend.
        assertTrue(Backend.console().contains("verification PIN for " + email));
        Dialog pin = ((DialogFragment) resend.getSupportFragmentManager().findFragmentByTag("fragment_verify_pin")).getDialog();
        // Always a wrong PIN: if the real one is "0000" it types "1111", otherwise "0000", so the
        // error_incorrect_pin toast must follow.
        type(pin.getWindow().getDecorView(), R.id.pin, "0000".equals(Backend.pin(email)) ? "1111" : "0000");
        pin.findViewById(R.id.btn_complete_membership).performClick();
        Backend.waitFor(() -> resend.getString(R.string.error_incorrect_pin).equals(ShadowToast.getTextOfLatestToast()));

        // The same dialog stays open after the error, so the correct PIN is typed into it and
        // completes the verification.
        type(pin.getWindow().getDecorView(), R.id.pin, Backend.pin(email));
        pin.findViewById(R.id.btn_complete_membership).performClick();
        Backend.waitFor(resend::isFinishing);
        Backend.signIn(email, Backend.PASSWORD);
    }
}
