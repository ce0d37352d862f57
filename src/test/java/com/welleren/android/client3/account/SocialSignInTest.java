/*
 * Signs in through the Twitter, Facebook and Google buttons. The @Config shadows take the place of
 * the Google and Facebook SDK calls, and instrumentedPackages lets Robolectric apply shadows
 * inside those SDK packages. Each test hands the app a provider account (a typed address for
 * Twitter, a built result intent for Facebook and Google), and assertSignedInAndHome then checks
 * the same outcome for all three.
 */
package com.welleren.android.client3.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.welleren.android.client3.Backend;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.activities.LoginActivity;
import com.welleren.android.client3.activities.SsoSuccessThirdPartyLogin;
import com.welleren.android.client3.app.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.social.StandInFacebook;
import stubs.social.StandInGoogleAuth;

/** Sign in with Twitter, Facebook or Google through the SDK stand-ins and the stand-in's sso endpoints. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInGoogleAuth.class, StandInGoogleAuth.SignInApi.class, StandInFacebook.class}, instrumentedPackages = {"com.facebook", "com.google.android.gms.auth"})
public class SocialSignInTest {

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    /** The provider's account is signed in at the stand-in, kept by AccountManager, and the app goes home. */
    private static void assertSignedInAndHome(LoginActivity login, String email) {
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        SsoSuccessThirdPartyLogin success = Backend.follow(login);
        assertEquals(HomeActivityV2.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
        assertEquals(email, App.getInstance().getAccountManager().getEmail());
        Backend.store().session(App.getInstance().getAccountManager().getToken());
    }

    @Test
    public void twitter() {
        LoginActivity login = SignInTest.reachLogin();
        login.findViewById(R.id.twitter_login).performClick();
        // The Twitter button's sign-in asks for an address in an AlertDialog, so the newest dialog
        // is the one to fill.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ana@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertSignedInAndHome(login, "ana@example.com");
    }

    @Test
    public void facebook() {
        LoginActivity login = SignInTest.reachLogin();
        login.findViewById(R.id.fb_login).performClick();
        // An activity started for a result is recorded in both Robolectric lists.
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Taking it off the plain list here leaves only the success screen for
        // assertSignedInAndHome to peek at.
        shadowOf(login).getNextStartedActivity();  // the provider's screen
        assertEquals(64206, started.requestCode);
        // receiveResult delivers the built result to the activity's onActivityResult, as if the
        // provider screen had returned RESULT_OK.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK,
                StandInFacebook.loginResult(started.intent, "bo@example.com", login.getString(R.string.facebook_app_id)));

        assertSignedInAndHome(login, "bo@example.com");
    }

    @Test
    public void google() throws Exception {
        LoginActivity login = SignInTest.reachLogin();
        login.findViewById(R.id.google_login).performClick();
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Consumed for the same reason as in the Facebook test.
        shadowOf(login).getNextStartedActivity();  // the provider's screen
        // Only the low 16 bits are compared, so any bits set above them in the request code are
        // ignored.
        assertEquals(1, started.requestCode & 0xffff);
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"email\":\"cy@example.com\",\"expirationTime\":"
                        + (System.currentTimeMillis() / 1000 + 3600) + ",\"obfuscatedIdentifier\":\"cy\",\"grantedScopes\":[]}"))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        assertSignedInAndHome(login, "cy@example.com");
    }
}
