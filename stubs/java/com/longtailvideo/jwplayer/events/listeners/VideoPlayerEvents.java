// Stand-in for the JW Player Android SDK 2.x (not served): the player event listeners the app sets.
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.core.PlayerState;

public interface VideoPlayerEvents {
    interface OnBufferListener {
        void onBuffer(PlayerState oldState);
    }

    interface OnCompleteListener {
        void onComplete();
    }

    interface OnErrorListener {
        void onError(String message);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface OnPauseListener {
        void onPause(PlayerState oldState);
    }

    interface OnPlayListener {
        void onPlay(PlayerState oldState);
    }

    interface OnSeekedListener {
        void onSeeked();
    }

    interface OnTimeListener {
        void onTime(long position, long duration);
    }
}
