/*
 * Shows no screen of its own: onCreate shows the signup toast, starts a channel update, opens the
 * home screen and finishes at once, so Back from home does not return here.
 */
package com.welleren.android.client3.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;

/**
 * Shown once a new account is verified and signed in (its token is already kept): says so, starts
 * the session and opens the home screen.
 */
public class SsoSuccessSignup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, R.string.signup_successful, Toast.LENGTH_LONG).show();
        App.getInstance().getChannelManager().updateChannels(null, App.getInstance().getRefreshTracker(), false, true);
        startActivity(HomeActivityV2.newIntent(this));
        finish();
    }
}
