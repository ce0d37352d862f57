/*
 * Counts bitrate changes passed to begin and reports the count as switchcount; it never sets
 * current, so no state letter or time is reported.
 */
package com.akamai.playback;

import java.util.HashMap;

/**
 * State 3: not entered; it records the bitrate switches (PlayerStateMachine.switchTo).
 */
class SwitchState extends StateBase {
	private int switches;
	/**
	 * -1 until the first begin; e.g. calls with 800, 800, 1200 count one switch, as equal bitrates
	 * are ignored.
	 */
	private int bitrate = -1;

	SwitchState(int i) {
		super(i);
	}

	/** Records a switch to newBitrate; the first one only sets the starting bitrate. */
	void begin(int newBitrate, int streamTime, int clockTime, float streamHead) {
		if (bitrate != -1 && newBitrate != bitrate) {
			switches++;
		}
		bitrate = newBitrate;
	}

	@Override
	void reset(int streamTime, int clockTime, float streamHead) {
		super.reset(streamTime, clockTime, streamHead);
		// The last bitrate is kept, so the next different one still counts.
		switches = 0;
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
		put(metrics, MetricKeys.switchcount, Integer.toString(switches));
	}
}
