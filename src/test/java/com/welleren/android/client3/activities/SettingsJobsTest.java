/*
 * Runs the app's settings and subscription work end to end under Robolectric, checking both what
 * the screens show and what the backend then stores. Each test signs a new account in through
 * LoginActivity, builds the HomeActivityV2 that login starts, taps an item in the settings list by
 * its shown title, fills the form that opens and submits it. Work that finishes later is awaited
 * through Backend.waitFor with a condition, and the result is checked in the UI, in App's cached
 * state and in Backend.store(). The private helpers at the end find list items, confirm tagged
 * dialog fragments and read the newest dialog's message.
 */
package com.welleren.android.client3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.google.gson.JsonObject;
import com.welleren.android.client3.Backend;
import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.fragments.CreditCardFragment;
import com.welleren.android.client3.fragments.SettingsListFragment;
import com.welleren.android.client3.rest.model.SignInRequest;
import com.welleren.android.client3.rest.model.response_bodies.UserPreferencesResponseBody;
import com.welleren.android.client3.utils.DateFormats;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The settings and subscription jobs, each from sign-in through the home screen's settings list, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Runs once for the whole class, so every test shares one backend; each test makes its own
     * account with Backend.newAccount so their users never overlap.
     */
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @Test
    public void preferencesSaveLanguageAndOptInThatReadBack() {
        HomeActivityV2 home = signInToHome(Backend.newAccount(), Backend.PASSWORD);
        View form = open(home, R.string.setting_preferences);
        CheckBox updates = form.findViewById(R.id.sendUpdatesCheckBox);
        // Waiting here lets the loaded preferences fill the form before the test changes it, so
        // that load cannot overwrite the changes made below.
        Backend.waitFor(updates::isChecked);   // get-preferences: the new account is opted in
        ((Spinner) form.findViewById(R.id.spinner_languages)).setSelection(1);
        updates.setChecked(false);
        form.findViewById(R.id.btn_submit).performClick();
        Backend.waitFor(() -> "es".equals(App.getInstance().getCurrentLanguage().getLocale().getLanguage()));

        // A one-element array, because the anonymous observer cannot assign a captured local; the
        // lambda in the wait below reads the same slot.
        final UserPreferencesResponseBody[] read = {null};
        App.getInstance().getUserRepository().getPreferences(new rx.Observer<UserPreferencesResponseBody>() {
            public void onNext(UserPreferencesResponseBody prefs) { read[0] = prefs; }
            // An error fails the test at once instead of leaving read[0] null and the wait below
            // unmet.
            public void onError(Throwable e) { fail(e.toString()); }
            public void onCompleted() { }
        });
        Backend.waitFor(() -> read[0] != null);
        // Reading the preferences back through the repository proves the server kept the change,
        // not just the app's locale.
        assertEquals("es", read[0].getmDefaultLanguage());
        assertFalse(read[0].isEmailSmsSubscription());
    }

    @Test
    public void userInfoRefusesAnEmptyNameAndSavesAValidOne() {
        HomeActivityV2 home = signInToHome(Backend.newAccount(), Backend.PASSWORD);
        View form = open(home, R.string.setting_user_info);
        ((EditText) form.findViewById(R.id.userinfo_firstname)).setText("Ann-Marie");
        ((EditText) form.findViewById(R.id.userinfo_lastname)).setText("");
        // No wait follows this click: the name check runs during performClick and sets the error
        // labels before the assertions below.
        form.findViewById(R.id.btn_update_userinfo).performClick();
        TextView lastError = form.findViewById(R.id.lastname_error_msg);
        assertEquals(View.VISIBLE, lastError.getVisibility());
        assertEquals(home.getString(R.string.login_msg_incorrect_last_name), lastError.getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.firstname_error_msg).getVisibility());   // "Ann-Marie" is a valid name

        ((EditText) form.findViewById(R.id.userinfo_lastname)).setText("O'Neil");
        form.findViewById(R.id.btn_update_userinfo).performClick();
        // The save counts as done once the account manager's cached name carries the new last
        // name; the backend's stored profile for the current session is then checked for both
        // names.
        Backend.waitFor(() -> "O'Neil".equals(App.getInstance().getAccountManager().getUserName().getLastName()));
        Map<String, Object> profile = Backend.store().profile(Backend.store().session(App.getUserIdentifier()));
        assertEquals("Ann-Marie", profile.get("firstName"));
        assertEquals("O'Neil", profile.get("lastName"));
    }

    @Test
    public void changePasswordKeepsTheNewTokenAndRefusesBadInput() {
        String email = Backend.newAccount();
        HomeActivityV2 home = signInToHome(email, Backend.PASSWORD);
        View form = open(home, R.string.setting_change_password);
        EditText current = form.findViewById(R.id.password_current);
        EditText next = form.findViewById(R.id.password_new);

        current.setText(Backend.PASSWORD);
        next.setText("Ab1");   // digit and capital, but shorter than InputValidator's 6
        form.findViewById(R.id.btn_submit_form).performClick();
        // Expects the wrong_argument_length text formatted with 6 and 20 as the newest dialog's
        // message.
        Backend.waitFor(() -> String.format(home.getString(R.string.wrong_argument_length), 6, 20).equals(dialogMessage()));

        // The new password now passes the local check, so this submit reaches the server, which
        // refuses the wrong current password.
        current.setText("Wrong1234");
        next.setText("Newpass1");
        form.findViewById(R.id.btn_submit_form).performClick();
        Backend.waitFor(() -> home.getString(R.string.settings_change_password_current_is_invalid).equals(dialogMessage()));

        // Taken before the successful change; a different token in the account manager afterwards
        // marks the change as done.
        String oldToken = App.getInstance().getAccountManager().getToken();
        current.setText(Backend.PASSWORD);
        form.findViewById(R.id.btn_submit_form).performClick();
        Backend.waitFor(() -> !oldToken.equals(App.getInstance().getAccountManager().getToken()));
        Backend.store().session(App.getUserIdentifier());   // the kept token is the session's
        try {
            // Signs in straight through the REST service; toBlocking().first() rethrows a refused
            // sign-in as a RuntimeException, while fail throws an AssertionError, which the catch
            // does not swallow.
            App.getInstance().getUserRepository().getService().signIn(new SignInRequest(email, Backend.PASSWORD)).toBlocking().first();
            fail("the old password still signs in");
        } catch (RuntimeException expected) {
        }
        // The new password must now sign in.
        Backend.signIn(email, "Newpass1");
    }

    @Test
    public void cardUpgradeChecksTheCardAndIsDeclinedUnlessTheTestArmsPayments() {
        HomeActivityV2 home = signInToHome(Backend.newAccount(), Backend.PASSWORD);
        // The intent of HomeActivityV2.handleUpgradeSubscriptionClicked
        Intent intent = new Intent(home, SettingsActivity.class).putExtra("Fragment", "upgrade_subscription");
        // Builds SettingsActivity directly from the intent rather than by tapping a settings item;
        // its CreditCardFragment sits in android.R.id.content.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        CreditCardFragment card = (CreditCardFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        View form = card.getView();
        Spinner states = form.findViewById(R.id.spinner_states);
        // The states spinner is enabled and shows a selection only once its list has arrived, so
        // the form has a state to submit.
        Backend.waitFor(() -> states.isEnabled() && states.getSelectedView() != null);
        ((EditText) form.findViewById(R.id.credit_card_name)).setText("Fran Free");
        ((EditText) form.findViewById(R.id.credit_card_number)).setText("4111111111111112");   // fails Luhn
        ((EditText) form.findViewById(R.id.credit_card_cvv)).setText("123");
        // Sets the expiry through the date callback with no picker view: 400 × 86,400,000 ms is
        // 400 days from now, so the card is not expired.
        card.onDateSelected(null, System.currentTimeMillis() + 400L * 86400000L);
        ((EditText) form.findViewById(R.id.city)).setText("Austin");
        ((EditText) form.findViewById(R.id.zipcode)).setText("73301");
        ((EditText) form.findViewById(R.id.credit_card_billing_address)).setText("1 Main St");
        form.findViewById(R.id.btn_submit_form).performClick();
        Backend.waitFor(() -> home.getString(R.string.login_msg_check_cc_number).equals(dialogMessage()));
        // A card refused before submission leaves the stored account type free.
        assertEquals("free", profile().get("type"));

        // A valid card is declined: the stand-in takes no payment unless the test arms it
        ((EditText) form.findViewById(R.id.credit_card_number)).setText("4111111111111111");
        form.findViewById(R.id.btn_submit_form).performClick();
        Backend.waitFor(() -> home.getString(R.string.error_upgrade_subscription_failed).equals(dialogMessage()));
        assertEquals("free", profile().get("type"));

        // The store is shared by every test, so payments are switched on only for this submit and
        // off again once the activity finishes.
        Backend.store().setTestCardPayments(true);
        form.findViewById(R.id.btn_submit_form).performClick();
        Backend.waitFor(settings::isFinishing);
        Backend.store().setTestCardPayments(false);
        // The activity ends with a result intent whose "result" extra reports the successful
        // upgrade.
        assertEquals("upgrade_subscription_success", shadowOf(settings).getResultIntent().getStringExtra("result"));
        assertEquals("paid", profile().get("type"));
    }

    @Test
    public void inAppSubscriptionUnpaidThenWithATestPurchase() {
        // Test purchases are static state on StandInBillingService, so they are cleared at the
        // start and again at the end for the tests that follow.
        StandInBillingService.clearTestPurchases();
        HomeActivityV2 home = signInToHome(Backend.newAccount(), Backend.PASSWORD);
        // The upgrade item is opened only after the billing helper exists and reports that
        // subscriptions are supported.
        Backend.waitFor(() -> home.billingHelper.billingHelper != null && home.billingHelper.billingHelper.subscriptionsSupported());

        // Nothing bought: Play's answer ends in the app's "not purchased" path
        open(home, R.string.setting_upgrade_subscription);
        choosePlan();
        Backend.waitFor(() -> home.getString(R.string.failed_to_make_payment).equals(dialogMessage()));
        assertEquals("free", profile().get("type"));

        // A test purchase: the receipt goes to process-in-app-subscription
        StandInBillingService.setTestPurchase("androidmonthly");
        open(home, R.string.setting_upgrade_subscription);
        choosePlan();
        // Sends the last IntentSender request the home activity made, takes the intent it starts
        // as the purchase answer and hands it back with request code 10001 and RESULT_OK.
        shadowOf(home).getLastIntentSenderRequest().send();
        Intent playAnswer = shadowOf(home).getNextStartedActivity();
        home.onActivityResult(10001, Activity.RESULT_OK, playAnswer);
        // App's user type turning "paid" marks the receipt as processed; the stored profile must
        // then be paid and flagged as an in-app subscription.
        Backend.waitFor(() -> "paid".equals(App.getInstance().getUserType()));
        assertEquals("paid", profile().get("type"));
        assertEquals(true, profile().get("inAppSubscription"));

        // The owned subscription is found in the inventory by its plan's code
        InAppSubscriptionManager again = new InAppSubscriptionManager(home);
        Backend.waitFor(() -> "monthly".equals(again.ownedSku));
        StandInBillingService.clearTestPurchases();
    }

    @Test
    public void resetDeviceEndsTheOtherSessionsAndKeepsTheNewToken() {
        String email = Backend.newAccount();
        HomeActivityV2 home = signInToHome(email, Backend.PASSWORD);
        // A second session for the same account, opened directly in the store as another device
        // would; the "Bearer " prefix makes it the authorization value that assertRefused passes
        // to session(...).
        String otherDevice = "Bearer " + Backend.store().signIn(email, Backend.PASSWORD).get("token");
        String oldToken = App.getInstance().getAccountManager().getToken();

        open(home, R.string.setting_reset_device);
        confirm(home, "dialog_reset_device");
        // A changed token in the account manager marks the reset as done; the new token must be a
        // live session, while both older sessions must be closed.
        Backend.waitFor(() -> !oldToken.equals(App.getInstance().getAccountManager().getToken()));
        Backend.store().session(App.getUserIdentifier());
        assertRefused(otherDevice);
        assertRefused("Bearer " + oldToken);
    }

    @Test
    public void signOutClearsTheDeviceAndShowsLoginAfterReportingTheVod() {
        HomeActivityV2 home = signInToHome(Backend.newAccount(), Backend.PASSWORD);
        String session = App.getUserIdentifier();
        // A favourite, a recent channel and a playing VOD give sign-out state that it must clear
        // and a playback that it must report.
        App.getInstance().addFavoriteChannel("3");
        App.getInstance().setRecentChannelList(new ArrayList<>(Arrays.asList(new Channel(3, "News", "", "1", "premium", "", "TV"))));
        // VOD playing, as a poster touch leaves it
        home.showVodMode();
        Backend.waitFor(() -> App.getInstance().getCurrentVodChannel() != null); // the grid has loaded (get-vods)
        // Played after the VOD grid has loaded, leaving the app as a poster tap would.
        App.getInstance().getChannelManager().playChannel(new Channel(7, "Big Film", "", "", "Drama", "PG", "VOD"), false);

        open(home, R.string.setting_logout);
        confirm(home, "dialog_logout");
        // Sign-out ends by starting LoginActivity; the checks below then cover the closed session,
        // the cleared account and lists, and the progress dialog being gone.
        Backend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertRefused(session);
        assertFalse(App.getInstance().getAccountManager().isLoggedIn());
        assertTrue(App.getInstance().getRecentChannelList() == null || App.getInstance().getRecentChannelList().isEmpty());
        // Favourites are read for whichever scope App.favoritesScope names, so each scope is
        // selected in turn and must hold none.
        for (String scope : new String[]{"Radio", "LiveTV"}) {
            App.favoritesScope = scope;
            assertNull(App.getInstance().getFavoriteChannels());
        }
        assertNull(home.getSupportFragmentManager().findFragmentByTag(HomeActivityV2.class.getName() + "_dialog_progress"));
        boolean vodReported = false;
        for (JsonObject event : Backend.store().analyticsEvents()) {
            // The |= keeps the flag true once any event matches; only a stopped-play event that
            // carries a rating counts.
            vodReported |= "Channel Play Stopped".equals(event.get("analyticsEvent").getAsString())
                    && event.getAsJsonObject("analyticsProperties").has("rating");
        }
        assertTrue(vodReported);
    }

    @Test
    public void failedSignOutLeavesNoProgressDialog() {
        HomeActivityV2 home = signInToHome(Backend.newAccount(), Backend.PASSWORD);
        // Ends the session in the store first, so the app's sign-out request is refused; the app
        // must still reach the login screen and drop its progress dialog.
        Backend.store().signOut(Backend.store().session(App.getUserIdentifier()));   // ended elsewhere: sign-out gets a 401
        open(home, R.string.setting_logout);
        confirm(home, "dialog_logout");
        Backend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(home.getSupportFragmentManager().findFragmentByTag(HomeActivityV2.class.getName() + "_dialog_progress"));
    }

    @Test
    public void settingsListSuitsAPaidGooglePlayAccount() {
        HomeActivityV2 home = signInToHome("paid@example.com", Backend.PASSWORD);
        // The cancel item shows only once the paid profile has loaded; the whole list is then
        // compared in order.
        Backend.waitFor(() -> titles(home).contains(home.getString(R.string.setting_cancel_subscription)));
        assertEquals(Arrays.asList(R.string.setting_preferences, R.string.setting_user_info, R.string.setting_change_password,
                R.string.setting_reset_device, R.string.setting_contact_us, R.string.setting_cancel_subscription,
                R.string.setting_logout).stream().map(home::getString).collect(java.util.stream.Collectors.toList()), titles(home));
    }

    // ------------------------------------------------------------------

    /** Signs in on the login screen as a user does and opens the home screen it starts, with the profile loaded. */
    private static HomeActivityV2 signInToHome(String email, String password) {
        // Clears the first-run flag before the login screen is built.
        App.getInstance().setFirstTime(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Robolectric records but does not start the next activity, so the home screen is built
        // from the intent the login screen started.
        HomeActivityV2 home = Robolectric.buildActivity(HomeActivityV2.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The user type leaves "default" once the profile has loaded, which callers rely on before
        // they touch the settings list.
        Backend.waitFor(() -> !"default".equals(App.getInstance().getUserType()));
        return home;
    }

    /**
     * Returns an empty list while nav_container holds another fragment or the list has no view
     * yet, so waits on its contents keep checking.
     */
    private static List<String> titles(HomeActivityV2 home) {
        List<String> titles = new ArrayList<>();
        Fragment list = home.getSupportFragmentManager().findFragmentById(R.id.nav_container);
        if (list instanceof SettingsListFragment && list.getView() != null) {
            LinearLayout items = list.getView().findViewById(R.id.list);
            for (int i = 0; i < items.getChildCount(); i++) {
                titles.add(((TextView) items.getChildAt(i).findViewById(R.id.item_setting_title)).getText().toString());
            }
        }
        return titles;
    }

    /** Taps the item with this title in the settings list; returns the settings screen it opens, if any. */
    private static View open(HomeActivityV2 home, int titleRes) {
        String title = home.getString(titleRes);
        Backend.waitFor(() -> titles(home).contains(title));
        LinearLayout items = home.getSupportFragmentManager().findFragmentById(R.id.nav_container).getView().findViewById(R.id.list);
        // The index found in titles is also the child index, because titles walks the same
        // children in the same order.
        items.getChildAt(titles(home).indexOf(title)).performClick();
        Backend.waitFor(() -> true);
        // Returns whatever fragment nav_container now holds: the opened settings screen, or the
        // list itself when the item shows a dialog instead.
        return home.getSupportFragmentManager().findFragmentById(R.id.nav_container).getView();
    }

    private static void confirm(HomeActivityV2 home, String dialogTag) {
        // Throws if no fragment has this tag or its dialog is not a support AlertDialog, so call
        // this only after the item that shows the dialog.
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(dialogTag)).getDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> true);
    }

    /** Continue on the plan choice that InAppSubscriptionManager shows. */
    private static void choosePlan() {
        // Waits for a framework AlertDialog that shows a list, which is the plan choice.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        // The backend's plan types show the app's own labels
        assertEquals("Month-to-Month- $9.99", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> true);
    }

    /**
     * Gives null when there is no dialog or it has no message view, so string comparisons against
     * it stay false and waits keep checking.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static Map<String, Object> profile() {
        // The stored profile of the session that App currently identifies.
        return Backend.store().profile(Backend.store().session(App.getUserIdentifier()));
    }

    private static void assertRefused(String authorization) {
        try {
            // session(...) throws a RuntimeException for an authorization with no open session;
            // fail throws an AssertionError, which the catch lets through.
            Backend.store().session(authorization);
            fail("session still open");
        } catch (RuntimeException expected) {
        }
    }
}
