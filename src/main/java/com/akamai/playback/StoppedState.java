/*
 * While the inherited current flag is set, fillMetrics puts "ST" under the playerstate key;
 * otherwise it adds nothing to the metrics.
 */
package com.akamai.playback;

import java.util.HashMap;

/**
 * State 10: stopped by the host.
 */
class StoppedState extends StateBase {
	StoppedState(int i) {
		super(i);
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
		if (current) {
			put(metrics, MetricKeys.playerstate, "ST");
		}
	}
}
