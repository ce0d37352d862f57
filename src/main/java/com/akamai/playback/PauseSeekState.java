/*
 * Adds pause-seek intervals on top of StateBase's pause spans, as two parallel lists matched by
 * index. beginPauseSeek and endPauseSeek take no time argument, so they stamp the clock of the
 * latest enter or leave, held in clock. An end is added only while ends are fewer than starts.
 */
package com.akamai.playback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State 6: paused. Within a pause-seek session (seeking while paused) it also records each pause
 * between seeks.
 */
class PauseSeekState extends StateBase {
	private final ArrayList<Integer> pauseSeekStart = new ArrayList<Integer>();
	private final ArrayList<Integer> pauseSeekEnd = new ArrayList<Integer>();
	/**
	 * Clock of the latest enter or leave; it is the only time the pause-seek marks can use.
	 */
	private int clock;

	PauseSeekState(int i) {
		super(i);
	}

	@Override
	int enter(int previousState, int streamTime, int clockTime, float streamHead) {
		clock = clockTime;
		return super.enter(previousState, streamTime, clockTime, streamHead);
	}

	@Override
	int leave(int newState, int streamTime, int clockTime, float streamHead) {
		clock = clockTime;
		// Leaving the pause also ends a pause-seek that the session's end left open.
		endPauseSeek();
		return super.leave(newState, streamTime, clockTime, streamHead);
	}

	void beginPauseSeek() {
		pauseSeekStart.add(clock);
	}

	void endPauseSeek() {
		// Keeps ends no longer than starts, so a second call for the same interval adds nothing.
		if (pauseSeekEnd.size() < pauseSeekStart.size()) {
			pauseSeekEnd.add(clock);
		}
	}

	/** Entries "PS(start-end)" in clock ms, keyed by their start; an open one ends now. */
	ArrayList<Pair2<String, Integer>> listSeekEntries(int currentStreamTime, int clockTime, float streamHead) {
		ArrayList<Pair2<String, Integer>> entries = new ArrayList<Pair2<String, Integer>>();
		for (int i = 0; i < pauseSeekStart.size(); i++) {
			// An interval with no end yet ends at clockTime, e.g. start 500, no end, clockTime 900
			// gives PS(500-900) keyed 500.
			int end = i < pauseSeekEnd.size() ? pauseSeekEnd.get(i) : clockTime;
			entries.add(Pair2.of("PS(" + pauseSeekStart.get(i) + "-" + end + ")", pauseSeekStart.get(i)));
		}
		return entries;
	}

	@Override
	void reset(int streamTime, int clockTime, float streamHead) {
		super.reset(streamTime, clockTime, streamHead);
		pauseSeekStart.clear();
		pauseSeekEnd.clear();
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime, int clockTime, float streamHead,
			int bucketSize, int bitrate, VisitMetrics visitMetrics) {
		if (current) {
			put(metrics, MetricKeys.playerstate, "PS");
		}
		put(metrics, MetricKeys.pausetime, Integer.toString(timeSpent(currentStreamTime, clockTime)));
	}
}
