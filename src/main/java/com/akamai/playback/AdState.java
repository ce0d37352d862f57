/*
 * Counts ad starts and abandons and sums the clock time spent in ads; fillMetrics writes the three
 * totals.
 */
package com.akamai.playback;

import java.util.HashMap;

/**
 * State 11: records ads. An ad runs from AD_START to AD_END; AD_ABORT while one runs counts as
 * abandoned. Events without a running ad are ignored.
 */
class AdState extends StateBase {
	private int starts;
	private int abandons;
	private int adTime;
	/**
	 * -1 means no ad is running; any other value is the clock time at which the running ad began.
	 */
	private int adStartClock = -1;

	AdState(int i) {
		super(i);
	}

	void setAdEvent(int adType, int streamTime, int clockTime, float streamHead) {
		if (adType == EventCodes.AD_START) {
			// A second AD_START while an ad runs is ignored: it is not counted and does not
			// restart the timer.
			if (adStartClock < 0) {
				starts++;
				adStartClock = clockTime;
			}
		} else if (adStartClock >= 0) {
			// Any event other than a start closes the ad; an ad started at clock 5000 and ended at
			// 12000 adds 7000.
			adTime += clockTime - adStartClock;
			adStartClock = -1;
			if (adType == EventCodes.AD_ABORT) {
				abandons++;
			}
		}
	}

	@Override
	void reset(int streamTime, int clockTime, float streamHead) {
		super.reset(streamTime, clockTime, streamHead);
		starts = 0;
		abandons = 0;
		adTime = 0;
		adStartClock = -1;
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
		put(metrics, MetricKeys.adstartcount, Integer.toString(starts));
		put(metrics, MetricKeys.adabandoncount, Integer.toString(abandons));
		put(metrics, MetricKeys.adplayclocktime, Integer.toString(adTime));
	}
}
