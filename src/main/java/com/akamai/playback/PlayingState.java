/*
 * Reports the total clock time spent playing, the open span included, and sets player state P only
 * while this state is current.
 */
package com.akamai.playback;

import java.util.HashMap;

/**
 * State 4: playing.
 */
class PlayingState extends StateBase {
	PlayingState(int i) {
		super(i);
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
		if (current) {
			put(metrics, MetricKeys.playerstate, "P");
		}
		put(metrics, MetricKeys.totalplayclocktime, Integer.toString(timeSpent(currentStreamTime, clockTime)));
	}
}
