/*
 * Every 50 ms on one background thread, checks the player's current segment URL. While the player
 * is playing and not buffering, it passes that URL and the milliseconds counted on it to report().
 * A new segment URL cancels the task and schedules a fresh one, which restarts the count. stop()
 * cancels and shuts the executor down, and schedule() builds a new executor when needed, so start
 * can follow stop.
 */
package com.akamai.util;

import com.akamai.media.PlaybackControl;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * PeriodicReporter polls the player at a fixed interval and reports the time
 * accumulated on the current segment.
 */
public class PeriodicReporter {

	private ScheduledExecutorService executor;
	private Future<?> reportTask;
	private long intervalMillis;
	private volatile boolean running;
	private long maxReports;
	private int elapsedMillis;
	private PlaybackControl player;
	private String lastSegmentUrl;

	public PeriodicReporter(PlaybackControl player) {
		maxReports = 0;
		elapsedMillis = 0;
		executor = Executors.newSingleThreadScheduledExecutor();
		reportTask = null;
		intervalMillis = 0;
		running = false;
		this.player = null;
		lastSegmentUrl = "";

		this.player = player;
		this.intervalMillis = 50;
		// -1 disables the limit check below, which needs a positive value.
		this.maxReports = -1;
		elapsedMillis = 0;
	}

	public void stop() {
		cancel();
		executor.shutdown();
		elapsedMillis = 0;
	}

	public void start(String segmentUrl) {
		schedule(segmentUrl);
	}

	public void cancel() {
		if (running) {
			reportTask.cancel(false);
			running = false;
		}
	}

	public void schedule(String segmentUrl) {
		elapsedMillis = -50;
		running = true;
		if (executor.isShutdown()) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
		reportTask = executor.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				String url = player.getCurrentSegmentUrl();

				// A new non-null, non-empty segment URL (case-insensitive) restarts the schedule and resets
				// the elapsed time.
				if (url != null && !url.equals("") && !url.equalsIgnoreCase(lastSegmentUrl)) {
					lastSegmentUrl = url;
					PeriodicReporter.this.cancel();
					// The rest of this run still executes after rescheduling, so with playback
					// active it reports the new URL with elapsedMillis -50 and leaves 0 for the
					// new task's first run.
					PeriodicReporter.this.start(url);
				}

				if (player.isPlaying() && !player.isBuffering()) {
					report();
					elapsedMillis += intervalMillis;

					if (maxReports > 0 && elapsedMillis >= maxReports) {
						onMaxReached();
						reportTask.cancel(false);
					}
				}

			}

		}, 0, intervalMillis, TimeUnit.MILLISECONDS);
	}

	protected void onMaxReached() {
	}

	protected void report() {
		player.switchSegment(lastSegmentUrl, elapsedMillis);
	}
}
