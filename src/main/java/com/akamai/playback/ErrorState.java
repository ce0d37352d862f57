/*
 * Writes ER and any error reason only while this is the current state; once the state is left it
 * writes nothing, though errorReason keeps its value.
 */
package com.akamai.playback;

import java.util.HashMap;

/**
 * State 9: the player failed. onError sets errorReason before it is entered.
 */
class ErrorState extends StateBase {
	String errorReason;

	ErrorState(int i) {
		super(i);
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
		if (current) {
			put(metrics, MetricKeys.playerstate, "ER");
			if (errorReason != null) {
				put(metrics, MetricKeys.errorreason, errorReason);
			}
		}
	}
}
