/*
 * Hosts the sign-in flow: a sign-in fragment first, with sign-up and contact-us fragments pushed
 * onto the back stack and an SMS validation dialog after sign-up. The fragments report back
 * through the listener interfaces, and showError maps a failure's type or message to a string
 * resource for showMessage. Results from the Facebook, Google and Twitter sign-in screens arrive
 * in onActivityResult. The Google path fetches an OAuth token on a background thread, sends it to
 * the SSO endpoint through RxJava and hands the returned token to the sign-in fragment to load the
 * profile. A successful sign-in goes through goHome, which opens the home screen and finishes this
 * one.
 */
package com.welleren.android.client3.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.dialogs.TwoButtonDialogFragment;
import com.welleren.android.client3.fragments.BaseFragment;
import com.welleren.android.client3.fragments.ContactUsFragment;
import com.welleren.android.client3.fragments.SignInFragment;
import com.welleren.android.client3.fragments.SignInFragment2;
import com.welleren.android.client3.fragments.SignUpFragment;
import com.welleren.android.client3.fragments.SignUpSmsValidationFragment;
import com.welleren.android.client3.rest.api.ApiService;
import com.welleren.android.client3.rest.exception.FailedAccountException;
import com.welleren.android.client3.rest.exception.IncorrectPinException;
import com.welleren.android.client3.rest.exception.SignInFailedException;
import com.welleren.android.client3.rest.exception.SuspendedAccountException;
import com.welleren.android.client3.rest.exception.UnverifiedAccountException;
import com.welleren.android.client3.rest.exception.UserActivatedException;
import com.welleren.android.client3.rest.exception.UserAlreadyVerifiedException;
import com.welleren.android.client3.rest.exception.UserExistsException;
import com.welleren.android.client3.rest.model.SignUpRequest;
import com.welleren.android.client3.rest.model.request_bodies.Attribution;
import com.welleren.android.client3.rest.model.request_bodies.GoogleSsoRequest;
import com.welleren.android.client3.rest.model.request_bodies.Preferences;
import com.welleren.android.client3.rest.model.response_bodies.SsoReponse;
import com.welleren.android.client3.utils.CountryStateRequests;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.ExceptionUnwrapper;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.IOException;

import retrofit.RetrofitError;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends HostActivity implements SignInFragment.SignInListener, ContactUsFragment.ContactUsListener, SignInFragment2.SignInNavigator, SignUpSmsValidationFragment.SignUpFlowListener {

    private final String dialogTag = "dialog_info_message";
    public CallbackManager callbackManager;
    public TwitterAuthClient twitterAuthClient;
    private Toolbar toolbar;
    /**
     * The Up arrow is shown only while a fragment is on the back stack; at zero entries the
     * sign-in fragment is also resumed by hand if it is resumed and visible.
     */
    private android.support.v4.app.FragmentManager.OnBackStackChangedListener backStackListener = new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount == 0) {
                BaseFragment signInFragment = (BaseFragment) fragmentManager.findFragmentByTag("fragment_sign_in");
                if (signInFragment != null && signInFragment.isResumed() && signInFragment.isVisible()) {
                    signInFragment.onResume();
                }
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(backStackCount > 0);
        }
    };

    /**
     * NEW_TASK together with CLEAR_TASK makes login the only activity in a new task, so any
     * screens that were open are removed.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public void onContactUsSent() {
    }

    /**
     * The checks run against what ExceptionUnwrapper.unwrapUndeclared returns, in order, and the
     * first match wins; for example, a SignInFailedException whose message is "EmailNotAccepted"
     * still shows the credentials error. Message matches are exact and case-sensitive. A
     * RetrofitError of any kind other than HTTP or NETWORK, or any throwable that matches nothing,
     * keeps fallbackError.
     */
    private void showError(Throwable err, int fallbackError) {
        int errorRes = fallbackError;
        Throwable throwable = ExceptionUnwrapper.unwrapUndeclared(err);
        if (throwable instanceof SignInFailedException) {
            errorRes = R.string.error_credentials;
        } else if ("EmailNotAccepted".equals(throwable.getMessage())) {
            errorRes = R.string.invalid_email;
        } else if ("MobileNumberNotAccepted".equals(throwable.getMessage())) {
            errorRes = R.string.invalid_mobile;
        } else if (throwable instanceof FailedAccountException) {
            errorRes = R.string.error_account_failed;
        } else if (throwable instanceof UnverifiedAccountException) {
            errorRes = R.string.error_account_unverified;
        } else if (throwable instanceof UserExistsException) {
            errorRes = R.string.error_user_exists;
        } else if (throwable instanceof UserActivatedException) {
            errorRes = R.string.error_user_activated;
        } else if (throwable instanceof IncorrectPinException) {
            errorRes = R.string.error_incorrect_pin;
        } else if (throwable instanceof UserAlreadyVerifiedException) {
            errorRes = R.string.error_user_verified;
        } else if (throwable instanceof SuspendedAccountException) {
            errorRes = R.string.error_user_suspended;
        } else if (throwable instanceof RetrofitError) {
            switch (((RetrofitError) throwable).getKind()) {
                case HTTP:
                    errorRes = R.string.network_error;
                    break;
                case NETWORK:
                    errorRes = R.string.error_connectivity_problem;
                    break;
            }
        } else if (throwable instanceof IOException) {
            errorRes = R.string.error_connectivity_problem;
        }
        showMessage(errorRes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        com.segment.analytics.Analytics analytics = com.segment.analytics.Analytics.with(getApplicationContext());
        analytics.screen(" ", "Login Screen", new com.segment.analytics.Properties().putValue("Screen", "opened"));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // On a fresh start the sign-in fragment is not added yet. onResume looks this reference up again.
        signInFragment = (SignInFragment2) getSupportFragmentManager().findFragmentByTag("fragment_sign_in");
        // The favorite channel count is reset to zero each time this screen is created.
        App.getInstance().setFavoriteChannelCount(0);
        if (savedInstanceState == null) {
            // Only a fresh start adds the sign-in fragment; after recreation the fragment manager
            // restores the tagged one.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new SignInFragment2(), "fragment_sign_in").commit();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops one back-stack entry and finishes the activity only when there was
                // nothing to pop.
                if (!getSupportFragmentManager().popBackStackImmediate()) {
                    finish();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * pendingPlaybackResume is set before the session starts and HomeActivityV2 launches. Login then
     * finishes so it is not left behind Home.
     */
    private void goHome() {
        HomeActivityV2.pendingPlaybackResume = true;
        // A channel update is requested through the channel manager before Home is started.
        App.getInstance().getChannelManager().updateChannels(null, App.getInstance().getRefreshTracker(), false, true);
        startActivity(HomeActivityV2.newIntent(this));
        finish();
    }

    private void showInfoDialog(int textId) {
        DialogUtils.showDialog(
                this, TwoButtonDialogFragment.newInstance(null, getString(textId), getString(R.string.ok), null),
                dialogTag
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the low 16 bits are compared for the Google and Twitter cases, so codes whose upper
        // bits were set by support-fragment forwarding still match; for example, 0x10001 (65537)
        // masks to 1.
        int mRequestCode = requestCode & 0xffff;
        // This code is compared unmasked and is handed to the Facebook CallbackManager.
        if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (mRequestCode == 1) {
            // A failed Google result does nothing. On success with an email, the email is stored
            // in the account manager and in userEmail, which the SSO callback stores again, and
            // the token task starts.
            com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct.getEmail() != null) {
                    App.getInstance().getAccountManager().setEmail(acct.getEmail());
                    userEmail = acct.getEmail();
                    new GoogleTokenTask().execute(acct.getEmail());
                } else {
                    Toast.makeText(getApplicationContext(), "Couldn't fetch User email, please try again", Toast.LENGTH_LONG).show();
                }

            }
        } else if (mRequestCode != 1101) {
            // Every other request code goes to the Twitter client, except a masked 1101, which is
            // dropped here.
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }


    private ApiService authService;
    private String userEmail;
    private SignInFragment2 signInFragment;

    /**
     * doInBackground fetches the token off the main thread, and onPostExecute runs on the main
     * thread to send the SSO request.
     */
    private class GoogleTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            return fetchToken(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            sendGoogleSso(s);
        }

        private String fetchToken(String... strings) {
            String result = null;
            String mEmail = strings[0];
            try {
                // GoogleAuthUtil.getToken blocks, so it has to stay on the background thread. Any
                // of the caught exceptions leaves the result null, and that null is still passed
                // on to sendGoogleSso.
                result = com.google.android.gms.auth.GoogleAuthUtil.getToken(getApplicationContext(), mEmail, "oauth2:profile email");
            } catch (com.google.android.gms.auth.UserRecoverableAuthException userRecoverableAuthException) {
                // token stays null
            } catch (IOException | com.google.android.gms.auth.GoogleAuthException e) {
                // token stays null
            }
            return result;
        }

        private void sendGoogleSso(String code) {
            super.onPostExecute(code);
            try {
                Attribution attribution = new Attribution();
                attribution.setClient("android");
                Preferences preferences = new Preferences();
                preferences.setEmailSmsSubscription(true);
                preferences.setDefaultLanguage("en");
                // signInFragment is whichever instance onCreate or onResume last found. Progress
                // is shown before the request and cancelled in both onNext and onError.
                signInFragment.showProgress();
                authService = App.getInstance().getUserRepository().getService();
                // The request carries the token, platform "ANDROID", attribution client "android",
                // plan "free" and preferences with the email/SMS subscription on and language
                // "en". Network work runs on the io scheduler, and the callbacks run on the main
                // thread so they can touch views.
                authService.sendGoogleSSO(new GoogleSsoRequest(code, "ANDROID", attribution, "free", preferences))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SsoReponse>() {
                            @Override
                            public void onNext(SsoReponse ssoReponse) {
                                signInFragment.cancelProgressDialog();
                                // The Google account is signed out of the fragment's static client
                                // on every response, whether or not it holds a token.
                                com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(SignInFragment2.googleApiClient);
                                signInFragment.finishSignIn();
                                // With a token, the token and userEmail are stored and the profile
                                // fetch is left to the fragment; without one, only a toast is
                                // shown.
                                if (ssoReponse.getToken() != null) {
                                    App.getInstance().getAccountManager().setToken(ssoReponse.getToken());
                                    App.getInstance().getAccountManager().setEmail(userEmail);
                                    signInFragment.fetchUserProfile(ssoReponse.getToken());
                                } else {
                                    Toast.makeText(getApplicationContext(), "Email Address not found", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Errors only hide the progress dialog; no message is shown.
                                signInFragment.cancelProgressDialog();
                            }

                            @Override
                            public void onCompleted() {
                            }
                        });

            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When getFirstTimeLoginActivity returns "yes", back starts SplashActivity before
        // finishing; any other value just finishes. Back does not pop pushed fragments here; only
        // Up does.
        if (App.getInstance().getFirstTimeLoginActivity().equals("yes")) {
            startActivity(new Intent(getBaseContext(), SplashActivity.class));
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The back-stack state is reapplied, and the fragment in R.id.content is taken as the
            // sign-in fragment; if another fragment type sits there, the cast throws, the
            // exception is ignored and the earlier reference stays.
            backStackListener.onBackStackChanged();
            signInFragment = (SignInFragment2) getSupportFragmentManager().findFragmentById(R.id.content);
        } catch (Exception ignored) {
        }
        // Country and state requests are registered again on every resume.
        CountryStateRequests.registerCountriesRequest();
        CountryStateRequests.registerStatesRequest();
    }

    @Override
    public void onSignedIn(SignInFragment fragment) {
        goHome();
    }

    @Override
    public void onSignedUp(SignInFragment fragment, SignUpRequest request, String password) {
        // The top back-stack entry is popped before the SMS validation dialog is shown under its
        // tag.
        getSupportFragmentManager().popBackStack();
        SignUpSmsValidationFragment.newInstance(request).show(
                getSupportFragmentManager(), "fragment_sign_up_sms_validation"
        );
    }

    @Override
    public void onSignInFailed(SignInFragment fragment, Throwable throwable) {
        // "UnverifiedAccount" gets the not-verified fallback, and every other failure shares
        // sign_in_failed_error_msg; either fallback applies only when showError finds no match for
        // the unwrapped throwable.
        if ("UnverifiedAccount".equals(throwable.getMessage())) {
            showError(throwable, R.string.error_sign_in_failed_not_verified);
        } else if ("SignInFailed".equals(throwable.getMessage())) {
            showError(throwable, R.string.sign_in_failed_error_msg);
        } else {
            showError(throwable, R.string.sign_in_failed_error_msg);
        }
    }

    @Override
    public void onBecomeMemberClicked(SignInFragment2 fragment) {
        showSignUp();
    }

    @Override
    public void onForgotPasswordClicked(SignInFragment2 fragment) {
        PasswordResetActivity.start(this, true);
    }

    @Override
    public void onResendVerificationClicked(SignInFragment2 fragment) {
        PasswordResetActivity.start(this, false);
    }

    @Override
    public void onContactUsClicked(SignInFragment2 fragment) {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        SplashActivity.isSuper = true;
        // Contact-us is added on top of the sign-in fragment rather than replacing it, and goes on
        // the back stack so Up removes it; it has no tag, so repeated taps can stack copies.
        fragmentManager.beginTransaction().add(R.id.content, new ContactUsFragment()).addToBackStack((String) null).commit();
    }

    public void showSignUp() {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag check stops a second sign-up fragment from being pushed on repeated taps.
        if (fragmentManager.findFragmentByTag("fragment_sign_up") == null) {
            fragmentManager.beginTransaction().add(R.id.content, new SignUpFragment(), "fragment_sign_up").addToBackStack((String) null).commit();
        }
    }

    @Override
    public void onEmailVerificationResent(SignUpSmsValidationFragment signUpSmsValidationFragment) {
        // The validation dialog is dismissed by its tag before the info dialog opens.
        DialogUtils.dismissDialog(this, "fragment_sign_up_sms_validation");
        showInfoDialog(R.string.signup_successful);
    }

    @Override
    public void onVerifyMobilePinError(SignUpSmsValidationFragment signUpSmsValidationFragment, Throwable throwable) {
        showError(throwable, R.string.error_sign_in_failed);
    }

    @Override
    public void onResendSmsError(SignUpSmsValidationFragment signUpSmsValidationFragment, Throwable throwable) {
        showError(throwable, R.string.error_resend_verification_sms);
    }

    @Override
    public void onResendEmailError(SignUpSmsValidationFragment signUpSmsValidationFragment, Throwable throwable) {
        showError(throwable, R.string.error_resend_verification_email);
    }

    @Override
    public void onSignUpFailed(SignInFragment signInFragment, Throwable throwable) {
        // The order matters: the mobile-number message is checked first, then connectivity
        // whatever the message, then a null message, a "hostname" substring and an exact,
        // case-insensitive "timeout". Anything else shows the raw message; for example, "Unable to
        // resolve hostname" with the network up shows network_error.
        if ("MobileNumberNotAccepted".equals(throwable.getMessage())) {
            Toast.makeText(getBaseContext(), getString(R.string.invalid_mobile), Toast.LENGTH_LONG).show();
        } else if (!isNetworkAvailable(getBaseContext())) {
            Toast.makeText(getBaseContext(), "" + getString(R.string.error_connectivity_problem), Toast.LENGTH_LONG).show();
        } else if (throwable.getMessage() == null) {
            // A typed failure without a message (e.g. UserExists) gets the app's message for its type.
            showError(throwable, R.string.signup_error_msg);
        } else if (throwable.getMessage().contains("hostname")) {
            Toast.makeText(getBaseContext(), "" + getString(R.string.network_error), Toast.LENGTH_LONG).show();

        } else if (throwable.getMessage().equalsIgnoreCase("timeout")) {
            Toast.makeText(getBaseContext(), "" + getString(R.string.network_error), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getBaseContext(), "" + throwable.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is true only when an active network exists and reports itself connected;
        // getActiveNetworkInfo is queried once for each check.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
}
