/*
 * Registers itself as the player view's full-screen listener when it is constructed, so no other
 * call is needed. Each full-screen change then sets the system UI flags on the player view and
 * toggles the extra view.
 */
package com.welleren.android.client3.utils;

import android.view.View;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

/**
 * Keeps the system bars in step with the player's full screen: hidden while the player is full
 * screen and shown again when it leaves. The optional view (null for none) is hidden in full
 * screen as well.
 */
public class PlayerHelper implements VideoPlayerEvents.OnFullscreenListener {
    private final JWPlayerView playerView;
    private final View hiddenInFullscreen;

    public PlayerHelper(JWPlayerView playerView, View hiddenInFullscreen) {
        this.playerView = playerView;
        this.hiddenInFullscreen = hiddenInFullscreen;
        playerView.addOnFullscreenListener(this);
    }

    @Override
    public void onFullscreen(boolean fullscreen) {
        // Sticky immersive mode lets a swipe show the bars briefly and hide them again without
        // leaving full screen. Setting VISIBLE on leaving clears all three flags.
        playerView.setSystemUiVisibility(fullscreen
                ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_VISIBLE);
        if (hiddenInFullscreen != null) {
            hiddenInFullscreen.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        }
    }
}
