/*
 * Two end reasons: a detected end of playback, or the application closing.
 */
package com.akamai.playback;

/**
 * Reasons an analytics session ends with.
 */
public enum AnalyticsEvent {
	Play_End_Detected, Application_Close
}
