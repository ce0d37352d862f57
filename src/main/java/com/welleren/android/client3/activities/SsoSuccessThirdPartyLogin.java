/*
 * Shows nothing itself: onCreate starts the same channel update the splash runs for a kept
 * session, opens the home screen and finishes at once, so it never stays on the back stack.
 */
package com.welleren.android.client3.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welleren.android.client3.app.App;

/**
 * Opened after a Google, Facebook or Twitter sign-in whose profile asks for the free-or-upgrade
 * choice: starts the session and opens the home screen, where a free account is offered the
 * upgrade.
 */
public class SsoSuccessThirdPartyLogin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getChannelManager().updateChannels(null, App.getInstance().getRefreshTracker(), false, true);
        startActivity(HomeActivityV2.newIntent(this));
        finish();
    }
}
