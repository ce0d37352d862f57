/*
 * Writes only the player state I, and only while this is the current state; it keeps no counters.
 */
package com.akamai.playback;

import java.util.HashMap;

/**
 * State 2: the player is ready and the first frame is awaited.
 */
class InitState extends StateBase {
	InitState(int i) {
		super(i);
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
		if (current) {
			put(metrics, MetricKeys.playerstate, "I");
		}
	}
}
