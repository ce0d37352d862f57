package com.akamai.ui.events;

/**
 * An interface that is used to notify listeners about events of the media player controls bar
 */
  
    public interface EventListener {
        /**
         * The controller sends 0 or 1 after a play/pause click, 2 after a seek and 3 for full
         * screen.
         */
        void onEvent(int event);
    }
