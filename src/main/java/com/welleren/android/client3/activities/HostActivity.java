/*
 * Registers a display listener for the activity's lifetime, from onCreate to onDestroy, and turns
 * each display change into a call to onDisplayChanged with the current pixel width and height,
 * which subclasses override. It also shows a long toast from a string resource.
 */
package com.welleren.android.client3.activities;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.Toast;

/**
 * Base of the login, home and channel filter screens: shows short messages and reports changes of
 * the display the activity is on (for example a resize or rotation of that display).
 */
public class HostActivity extends AppCompatActivity {

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Sizes come from the resources' display metrics, not from displayId, so a change on
            // any display reports this activity's current size.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            HostActivity.this.onDisplayChanged(metrics.widthPixels, metrics.heightPixels);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(displayListener, null);
    }

    @Override
    protected void onDestroy() {
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        super.onDestroy();
    }

    /** The display changed to width x height pixels. */
    protected void onDisplayChanged(int width, int height) {
    }

    public void showMessage(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }
}
