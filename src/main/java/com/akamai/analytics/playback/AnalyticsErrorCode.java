/*
 * Holds one value, Stream_Not_Found; no other error reason is defined here.
 */
package com.akamai.analytics.playback;

/**
 * Error reasons a view reports to its analytics session.
 */
public enum AnalyticsErrorCode {
	Stream_Not_Found
}
