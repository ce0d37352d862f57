/*
 * Picks the first settings screen from the Fragment extra and, when any of its three listener
 * callbacks fires, ends with RESULT_OK and a result string naming the change that finished. The
 * fragment is placed only on first creation; after recreation the fragment manager restores it.
 */
package com.welleren.android.client3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.welleren.android.client3.fragments.CreditCardFragment;
import com.welleren.android.client3.fragments.PreferencesFragment;
import com.welleren.android.client3.fragments.ProfileSettingsFragment;
import com.welleren.android.client3.fragments.UserInfoFragment;

/**
 * Hosts the settings screens. Opened with extra "Fragment" = "upgrade_subscription" it shows the
 * card upgrade; otherwise the profile settings list. A finished change goes back to the caller as
 * "result" = upgrade_subscription_success, change_preference_success or change_user_info_success.
 */
public class SettingsActivity extends AppCompatActivity implements CreditCardFragment.SubscriptionUpgradeListener,
        PreferencesFragment.PreferencesListener, UserInfoFragment.UserInfoListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Comparing from the literal side handles a missing extra, which means the profile
            // settings list.
            Fragment fragment = "upgrade_subscription".equals(getIntent().getStringExtra("Fragment"))
                    ? new CreditCardFragment() : new ProfileSettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    private void finishWith(String result) {
        // Every success path sets RESULT_OK here; leaving without a change keeps the platform
        // default, RESULT_CANCELED.
        setResult(RESULT_OK, new Intent().putExtra("result", result));
        finish();
    }

    @Override
    public void onSubscriptionUpgraded(CreditCardFragment fragment) {
        finishWith("upgrade_subscription_success");
    }

    @Override
    public void onPreferencesSaved(PreferencesFragment fragment) {
        finishWith("change_preference_success");
    }

    @Override
    public void onUserInfoUpdated(UserInfoFragment fragment) {
        finishWith("change_user_info_success");
    }
}
