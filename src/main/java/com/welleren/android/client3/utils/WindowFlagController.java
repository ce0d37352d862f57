package com.welleren.android.client3.utils;

import android.view.Window;
import android.view.WindowManager;

import com.longtailvideo.jwplayer.JWPlayerView;

/**
 * Keeps FLAG_KEEP_SCREEN_ON set only while the most recent callback was b(String, state) or
 * d(state). Every other registered callback clears it.
 */
public class WindowFlagController implements com.longtailvideo.jwplayer.j.b.a_2.d_2, com.longtailvideo.jwplayer.j.b.a_2.f_2,
        com.longtailvideo.jwplayer.j.b.a_2.i, com.longtailvideo.jwplayer.j.b.a_2.k,
        com.longtailvideo.jwplayer.j.b.a_2.p, com.longtailvideo.jwplayer.j.b.b_2.i,
        com.longtailvideo.jwplayer.j.b.b_2.m, com.longtailvideo.jwplayer.j.b.b_2.v,
        com.longtailvideo.jwplayer.j.b.b_2.w {

    private Window window;

    /**
     * Registers itself on the player and keeps no player reference. The window is stored last,
     * after all registrations.
     */
    public WindowFlagController(JWPlayerView player, Window window) {
        player.a((com.longtailvideo.jwplayer.j.b.b_2.w) this);
        player.a((com.longtailvideo.jwplayer.j.b.b_2.v) this);
        player.a((com.longtailvideo.jwplayer.j.b.b_2.i) this);
        player.a((com.longtailvideo.jwplayer.j.b.b_2.m) this);

        player.a((com.longtailvideo.jwplayer.j.b.a_2.k) this);
        player.a((com.longtailvideo.jwplayer.j.b.a_2.i) this);
        player.a((com.longtailvideo.jwplayer.j.b.a_2.d_2) this);
        player.a((com.longtailvideo.jwplayer.j.b.a_2.f_2) this);
        this.window = window;
    }

    /**
     * Adding a flag that is already set or clearing one that is already absent changes nothing, so
     * repeated callbacks do no harm.
     */
    private void setKeepScreenOn(boolean enabled) {
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void a(com.longtailvideo.jwplayer.g.a_2 newState) {
        setKeepScreenOn(false);
    }

    @Override
    public void a(String s) {
        setKeepScreenOn(false);
    }

    @Override
    public void a(String oldLevel, com.longtailvideo.jwplayer.g.a_2 newState) {
        setKeepScreenOn(false);
    }

    @Override
    public void a(String oldQuality, String newQuality) {
        setKeepScreenOn(false);
    }

    @Override
    public void b() {
        setKeepScreenOn(false);
    }

    @Override
    public void b(String s) {
        setKeepScreenOn(false);
    }

    @Override
    public void b(String level, com.longtailvideo.jwplayer.g.a_2 newState) {
        // This callback and d(state) are the only ones that turn the flag on.
        setKeepScreenOn(true);
    }

    @Override
    public void d(com.longtailvideo.jwplayer.g.a_2 newState) {
        setKeepScreenOn(true);
    }

    @Override
    public void d(String s) {
        setKeepScreenOn(false);
    }


}
