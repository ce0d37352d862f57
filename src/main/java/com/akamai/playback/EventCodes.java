/*
 * Groups the four dispatched events as an enum and the ad event kinds as int constants that
 * AdState compares against.
 */
package com.akamai.playback;

/**
 * Events a PlayerStateMachine dispatches, and the ad events it records.
 */
public class EventCodes {
	public enum EventCode {
		INIT, FIRSTPLAY, STOP, ERROR
	}

	public static final int AD_START = 1;
	public static final int AD_END = 2;
	public static final int AD_ABORT = 3;
}
