/*
 * Adds only the player state S to the metrics, only while current; no time is reported.
 */
package com.akamai.playback;

import java.util.HashMap;

/**
 * State 1: the player was asked to play and is not ready yet.
 */
class StartupState extends StateBase {
	StartupState(int i) {
		super(i);
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
		if (current) {
			put(metrics, MetricKeys.playerstate, "S");
		}
	}
}
