package com.akamai.playback;

/**
 * The owner of a PlayerStateMachine (an AnalyticsSession).
 */
public interface PlayerHost {
}
