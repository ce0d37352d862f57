package com.welleren.android.client3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welleren.android.client3.Backend;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.activities.LoginActivity;
import com.welleren.android.client3.activities.SplashActivity;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Sign in with e-mail or phone and password, from the start to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    /** A later start (the language was chosen before) reaches the login screen. */
    static LoginActivity reachLogin() {
        App.getInstance().setFirstTime(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return Backend.follow(splash);
    }

    static LoginActivity login() {
        LoginActivity login = reachLogin();
        login.findViewById(R.id.btn_login_change_screen).performClick();
        return login;
    }

    static void signIn(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.login)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void signInKeepsTheTokenAndGoesHome() {
        String email = Backend.newAccount();
        LoginActivity login = login();
        signIn(login, email, Backend.PASSWORD);

        Backend.waitFor(() -> login.isFinishing());
        assertEquals(HomeActivityV2.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        String token = App.getInstance().getAccountManager().getToken();
        assertEquals(email, Backend.store().profile(Backend.store().session("Bearer " + token)).get("email"));
        // the password itself is kept nowhere in the preferences
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getAll().toString().contains(Backend.PASSWORD));

        // The new free account's profile reply lands before the home screen is built; the home screen then lists the channels.
        Backend.waitFor(() -> App.getInstance().getUserStatus() != null);
        HomeActivityV2 home = Robolectric.buildActivity(HomeActivityV2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Backend.waitFor(() -> {
            Fragment pager = home.getSupportFragmentManager().findFragmentById(R.id.channels);
            Fragment page = pager == null ? null : pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0");
            RecyclerView list = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.channel_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 4;
        });
    }

    /** A free account with no free time left: its profile reply before the home screen is built still lets the channels load. */
    @Test
    public void trialOverAccountsChannelsLoadBeforeTheHomeScreen() {
        signIn(login(), "trialover@example.com", Backend.PASSWORD);
        Backend.waitFor(() -> App.getInstance().getUserStatus() != null);
        Backend.waitFor(() -> Backend.count(DataContentProvider.channelsUri) == 4);
    }

    @Test
    public void wrongPasswordShowsTheAppsMessage() {
        LoginActivity login = login();
        signIn(login, Backend.newAccount(), "Wrong-password9");

        Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.error_credentials), ShadowToast.getTextOfLatestToast());
        assertNull(App.getInstance().getAccountManager().getToken());
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedBeforeAnyCall() {
        LoginActivity login = login();
        TextView error = login.findViewById(R.id.email_error_msg);
        signIn(login, "", "Password1");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(R.string.error_enter_email_login), error.getText().toString());

        signIn(login, "not-an-email", "Password1");
        assertEquals(login.getString(R.string.error_invalid_email_mobile_number), error.getText().toString());
        assertNull(App.getInstance().getAccountManager().getEmail());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
