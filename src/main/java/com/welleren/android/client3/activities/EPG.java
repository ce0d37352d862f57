/*
 * Shows the EPG channel list fragment under a toolbar whose navigation button goes through
 * onBackPressed. When the fragment reports a picked channel, the activity returns that channel's
 * id to a caller that started it for a result, starts playback through the app's channel manager
 * and finishes.
 */
package com.welleren.android.client3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.db.model.Show;
import com.welleren.android.client3.fragments.EpgChannelListFragmentNew;

/**
 * This Activity houses EPG fragment.
 */

public class EPG extends AppCompatActivity implements EpgChannelListFragmentNew.EpgActionListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);
        com.segment.analytics.Analytics analytics = com.segment.analytics.Analytics.with(getApplicationContext());
        analytics.screen(" ", "EPG Screen", new com.segment.analytics.Properties().putValue("Screen", "opened"));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onChannelSelected(Channel channel) {
        // Only callers that used startActivityForResult get the result extras; playback and finish
        // happen in either case.
        if (getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("result", "epg_channel_result");
            intent.putExtra("channel_id", channel.getChannelId());
            setResult(RESULT_OK, intent);
        }
        App.getInstance().getChannelManager().playChannel(channel, false);
        finish();
    }

    @Override
    public void onSaveProgram(Show show, String error_reminder_save) {

    }

    @Override
    public void onBackPressed() {
        // The fragment is found by its layout id and its search bar is dismissed before the
        // activity finishes, so back never pops anything here.
        EpgChannelListFragmentNew fragment = (EpgChannelListFragmentNew) getSupportFragmentManager().findFragmentById(R.id.epgChannelListFragment);
        fragment.dismissSearchBar();
        finish();
    }
}
