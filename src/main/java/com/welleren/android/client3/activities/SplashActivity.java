/*
 * Hosts SplashFragment and, when the fragment reports it is done, routes to home or login and
 * finishes itself. newIntent starts a new task and clears the old one, with a flag saying whether
 * a kept session may be resumed. splashVisible follows onResume and onPause.
 */
package com.welleren.android.client3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welleren.android.client3.app.App;
import com.welleren.android.client3.fragments.SplashFragment;

/**
 * The launcher. Shows SplashFragment (with the language choice on first run); when the splash is
 * over it goes on to the home screen if a session is kept, else to the login screen.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String EXTRA_RESUME_SESSION = "resume_session";

    /** True while the splash screen is on screen. */
    public static boolean splashVisible;
    /** True while Contact Us is opened from before sign-in (LoginActivity). */
    public static boolean isSuper;

    /** resumeSession false always goes on to login, even if a session is kept. */
    public static Intent newIntent(Context context, boolean resumeSession) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_RESUME_SESSION, resumeSession);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SplashFragment(), "fragment_splash").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        splashVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        splashVisible = false;
    }

    /**
     * On first run the language choice stays on screen and its Continue button goes on to login.
     */
    public void onSplashFinished(SplashFragment fragment) {
        // Returns without navigating on first run or while already finishing, so a late callback
        // starts no second screen.
        if (App.getInstance().isFirstTime() || isFinishing()) {
            return;
        }
        // A missing extra counts as true, so a plain launch resumes a kept session.
        boolean resumeSession = getIntent().getBooleanExtra(EXTRA_RESUME_SESSION, true);
        if (resumeSession && App.getInstance().getAccountManager().isLoggedIn()) {
            // A kept session starts a channel update before the home screen opens.
            App.getInstance().getChannelManager().updateChannels(null, App.getInstance().getRefreshTracker(), false, true);
            startActivity(HomeActivityV2.newIntent(this));
        } else {
            startActivity(LoginActivity.createIntent(this));
        }
        // Finishing takes the splash off the back stack, so Back from home or login does not
        // return to it.
        finish();
    }
}
