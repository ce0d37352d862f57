/*
 * While this is the current state it marks the player state B. It always reports the stall count
 * as the size of seekStartClock and the stall time from timeSpent.
 */
package com.akamai.playback;

import java.util.HashMap;

/**
 * State 7: stalled (rebuffering).
 */
class BufferingState extends StateBase {
	BufferingState(int i) {
		super(i);
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
		if (current) {
			put(metrics, MetricKeys.playerstate, "B");
		}
		put(metrics, MetricKeys.rebuffercount, Integer.toString(seekStartClock.size()));
		put(metrics, MetricKeys.rebuffertime, Integer.toString(timeSpent(currentStreamTime, clockTime)));
	}
}
