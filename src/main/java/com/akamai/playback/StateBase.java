/*
 * enter opens a span and leave closes it, adding its clock length to a running total and logging
 * stream head and clock at both ends in parallel lists. A leave without a prior enter records
 * nothing, since leave checks current. Subclasses fill only keys already in the metrics map.
 */
package com.akamai.playback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One state of a PlayerStateMachine. It keeps the clock time spent in it and the stream and clock
 * positions at which each of its spans began and ended; subclasses report them as metrics.
 */
class StateBase {
	final int index;
	/** True while this is the machine's current state. */
	boolean current;
	/**
	 * Clock time of closed spans only; timeSpent adds the open one.
	 */
	private int totalTime;
	private int enterClock;

	final ArrayList<Float> seekStartStream = new ArrayList<Float>();
	final ArrayList<Float> seekEndStream = new ArrayList<Float>();
	final ArrayList<Integer> seekStartClock = new ArrayList<Integer>();
	final ArrayList<Integer> seekEndClock = new ArrayList<Integer>();

	StateBase(int index) {
		this.index = index;
	}

	/** Writes this state's values into the keys of metrics that are present. */
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
	}

	/** @return the index of this state, which the machine stores as its current state */
	int enter(int previousState, int streamTime, int clockTime, float streamHead) {
		current = true;
		enterClock = clockTime;
		seekStartStream.add(streamHead);
		seekStartClock.add(clockTime);
		return index;
	}

	/** @return the index of this state, which the machine stores as its previous state */
	int leave(int newState, int streamTime, int clockTime, float streamHead) {
		if (current) {
			current = false;
			// Example: entered at clock 1000 and left at 1600 adds 600.
			totalTime += clockTime - enterClock;
			seekEndStream.add(streamHead);
			seekEndClock.add(clockTime);
		}
		return index;
	}

	/** @return the completed spans */
	int seekCount() {
		// Ends are added only on leave, so an open span is not counted.
		return seekEndStream.size();
	}

	/** @return the clock time spent in this state, the current span included */
	int timeSpent(int streamTime, int clockTime) {
		// Example: total 600, current since 2000, clockTime 2300 gives 900.
		return totalTime + (current ? clockTime - enterClock : 0);
	}

	/** Forgets the recorded time and spans; a current span restarts now. */
	void reset(int streamTime, int clockTime, float streamHead) {
		totalTime = 0;
		enterClock = clockTime;
		seekStartStream.clear();
		seekEndStream.clear();
		seekStartClock.clear();
		seekEndClock.clear();
		// A current state keeps an open span, so it gets a start entry again to match the end its
		// next leave adds.
		if (current) {
			seekStartStream.add(streamHead);
			seekStartClock.add(clockTime);
		}
	}

	/** Puts value under key when the key is asked for. */
	static void put(HashMap<String, String> metrics, MetricKeys key, String value) {
		// Absent keys are skipped, so the caller picks the filled metrics by presetting keys.
		if (metrics.containsKey(key.toString())) {
			metrics.put(key.toString(), value);
		}
	}
}
