/*
 * DEBUG is the only level, and AnalyticsSession.log handles every level the same way.
 */
package com.akamai.playback;

/**
 * Levels of AnalyticsSession.log.
 */
public enum LogLevel {
	DEBUG
}
