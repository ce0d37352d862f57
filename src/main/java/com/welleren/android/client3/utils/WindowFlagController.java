/*
 * Keeps the screen awake during content or ad playback and lets it sleep after a pause, completion
 * or error. The constructor subscribes the instance to the player's events, and each callback
 * passes a fixed on or off value to setKeepScreenOn, so whichever event arrived last decides the
 * flag.
 */
package com.welleren.android.client3.utils;

import android.view.Window;
import android.view.WindowManager;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

/**
 * Keeps FLAG_KEEP_SCREEN_ON set only while the most recent callback was onAdPlay or onPlay. Every other registered callback clears it.
 */
public class WindowFlagController implements AdvertisingEvents.OnAdCompleteListener, AdvertisingEvents.OnAdErrorListener,
        AdvertisingEvents.OnAdPauseListener, AdvertisingEvents.OnAdPlayListener,
        AdvertisingEvents.OnAdSkippedListener, VideoPlayerEvents.OnCompleteListener,
        VideoPlayerEvents.OnErrorListener, VideoPlayerEvents.OnPauseListener,
        VideoPlayerEvents.OnPlayListener {

    private Window window;

    /**
     * The player holds the only references to this instance through these registrations, so
     * callers don't need to keep it.
     */
    public WindowFlagController(JWPlayerView player, Window window) {
        player.addOnPlayListener(this);
        player.addOnPauseListener(this);
        player.addOnCompleteListener(this);
        player.addOnErrorListener(this);

        player.addOnAdPlayListener(this);
        player.addOnAdPauseListener(this);
        player.addOnAdCompleteListener(this);
        player.addOnAdErrorListener(this);
        this.window = window;
    }

    /**
     * addFlags and clearFlags change only FLAG_KEEP_SCREEN_ON and leave the window's other flags
     * as they are.
     */
    private void setKeepScreenOn(boolean enabled) {
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause(PlayerState newState) {
        setKeepScreenOn(false);
    }

    @Override
    public void onAdComplete(String s) {
        setKeepScreenOn(false);
    }

    @Override
    public void onAdPause(String oldLevel, PlayerState newState) {
        setKeepScreenOn(false);
    }

    @Override
    public void onAdError(String oldQuality, String newQuality) {
        setKeepScreenOn(false);
    }

    @Override
    public void onComplete() {
        setKeepScreenOn(false);
    }

    @Override
    public void onAdSkipped(String s) {
        setKeepScreenOn(false);
    }

    @Override
    public void onAdPlay(String level, PlayerState newState) {
        // This callback and onPlay are the only ones that turn the flag on.
        setKeepScreenOn(true);
    }

    @Override
    public void onPlay(PlayerState newState) {
        setKeepScreenOn(true);
    }

    @Override
    public void onError(String s) {
        setKeepScreenOn(false);
    }


}
