// Stand-in for the JW Player Android SDK 2.x (not served): the ad event listeners the app sets.
// The stand-in plays no ads, so these never fire.
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.core.PlayerState;

public interface AdvertisingEvents {
    interface OnAdPlayListener {
        void onAdPlay(String tag, PlayerState oldState);
    }

    interface OnAdPauseListener {
        void onAdPause(String tag, PlayerState oldState);
    }

    interface OnAdCompleteListener {
        void onAdComplete(String tag);
    }

    interface OnAdSkippedListener {
        void onAdSkipped(String tag);
    }

    interface OnAdErrorListener {
        void onAdError(String tag, String message);
    }
}
