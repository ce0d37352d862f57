/*
 * Bridges a player view and a PlayerStateMachine. Each handler stamps the event with
 * System.currentTimeMillis and the playhead from MediaInfo, updates the process-wide VisitMetrics
 * under its lock, and forwards the event to the machine. handleSessionInit must come first,
 * because the other handlers ignore events while no machine exists. The machine calls back
 * onEvent, which loads the config over HTTP on first use, builds the metric map, fills it from the
 * machine and the visit, and posts it. The session's lock guards the machine and its fields; data
 * and visitMetrics.lock are separate locks.
 */
package com.akamai.playback;

import android.content.Context;
import android.util.Log;

import com.akamai.config.ConfigManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The analytics session of one player view: it turns the view's playback events into a
 * PlayerStateMachine and sends a beacon with the metrics for each event the machine dispatches
 * (INIT, FIRSTPLAY, STOP, ERROR).
 * <p>
 * The config URL serves properties: {@code beaconUrl} (placeholders resolved by ConfigManager),
 * optional {@code bucketSize} (s) and {@code metrics} (comma list of MetricKeys, default all). A
 * beacon is a form POST of the metrics, the view's data and {@code eventcode}. Without a config
 * URL the metrics are kept but not sent.
 */
public class AnalyticsSession implements PlayerHost, PlayerStateMachine.EventListener {
	private static final String TAG = "AnalyticsSession";

	/**
	 * Static, so a viewer id, once set, goes into the beacons of every session in the process.
	 */
	private static String viewerId;
	private static String viewerDiagnosticsId;
	/** Counters of the whole visit, shared by the sessions of the process. */
	static final VisitMetrics visitMetrics = new VisitMetrics();

	static {
		// Set once when the class loads, so the visit starts at the first use of the class, not at
		// a session.
		visitMetrics.visitStartTime = System.currentTimeMillis();
	}

	private final Context context;
	private final String configUrl;
	/**
	 * Sorted by key; setData writes it and onEvent copies it into beacons, both under this map's
	 * own lock.
	 */
	private final Map<String, String> data = new TreeMap<String, String>();
	/**
	 * Loaded for the first beacon and kept after that; a failed load leaves it null, so the next
	 * beacon tries again.
	 */
	private Properties config;
	private PlayerStateMachine machine;
	private MediaInfo mediaInfo;
	private boolean paused;
	private boolean played;
	/**
	 * 0 means no stall is open, so handleBufferEnd adds time only after a matching
	 * handleBufferStart.
	 */
	private long bufferStart;
	/**
	 * 0 until the first switch, so no bitrate time is counted before then.
	 */
	private int bitrate;
	private long bitrateSince;

	public AnalyticsSession(Context context, String configUrl) {
		this.context = context;
		this.configUrl = configUrl;
	}

	public static void setViewerId(String id) {
		viewerId = id;
	}

	public static void setViewerDiagnosticsId(String id) {
		viewerDiagnosticsId = id;
	}

	public static void log(LogLevel level, String message) {
		Log.d(TAG, message);
	}

	public static void sendLog(String message) {
		Log.i(TAG, message);
	}

	public static void sendDebugLog(String message) {
		Log.d(TAG, message);
	}

	/** A value sent with every beacon. */
	public void setData(String key, String value) {
		synchronized (data) {
			data.put(key, value);
		}
	}

	/**
	 * Starts the session for a stream; ready tells whether the player is ready already.
	 */
	public synchronized void handleSessionInit(MediaInfo info, boolean ready) {
		mediaInfo = info;
		long now = System.currentTimeMillis();
		// Each init replaces any previous machine, so its state starts over.
		machine = new PlayerStateMachine(this, this, info, now, head());
		synchronized (visitMetrics.lock) {
			visitMetrics.visitAttempts++;
			String title = info != null ? info.getStreamUrl() : null;
			// A title counts as unique only when it differs from the one before it: A, A, B, A
			// counts 3.
			if (title != null && !title.equals(visitMetrics.currentTitle)) {
				visitMetrics.currentTitle = title;
				visitMetrics.uniqueTitles++;
			}
		}
		// The ready flag reaches the machine after the visit counters, with the timestamp the
		// machine was created with.
		machine.onPlayState(now, head(), ready);
	}

	public synchronized void handlePlayStart() {
		if (machine == null) {
			return;
		}
		// played is never cleared, so visitPlays counts at most one play per session object.
		if (!played) {
			played = true;
			synchronized (visitMetrics.lock) {
				visitMetrics.visitPlays++;
			}
		}
		machine.onPlayStarted(System.currentTimeMillis(), head());
	}

	public synchronized void handleError(String reason) {
		if (machine == null) {
			return;
		}
		synchronized (visitMetrics.lock) {
			visitMetrics.visitErrors++;
			// An error before the machine reports its first play also counts as a startup error.
			if (!machine.firstPlayDone) {
				visitMetrics.visitStartupErrors++;
			}
		}
		machine.onError(reason, System.currentTimeMillis(), head());
	}

	public synchronized void handleBufferStart() {
		if (machine == null) {
			return;
		}
		bufferStart = System.currentTimeMillis();
		synchronized (visitMetrics.lock) {
			// A rebuffer is counted when it starts, even if no end follows.
			visitMetrics.visitRebufferCount++;
		}
		machine.onStall(bufferStart, head());
	}

	public synchronized void handleBufferEnd() {
		if (machine == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// Without an open stall only the machine is told; a stall from 1000 to 3500 ms adds 2500
		// to visitRebufferTime.
		if (bufferStart > 0) {
			synchronized (visitMetrics.lock) {
				visitMetrics.visitRebufferTime += (int) (now - bufferStart);
			}
			// Cleared so that a repeated end doesn't add the same time twice.
			bufferStart = 0;
		}
		machine.onPauseEnd(now, head());
	}

	public synchronized void handleBitrateSwitch(int newBitrate) {
		if (machine == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// The time at the old bitrate is booked before the new bitrate is set.
		countBitrateTime(now);
		bitrate = newBitrate;
		machine.switchTo(newBitrate, now, head());
	}

	/** Adds the time played at the current bitrate to the visit's bitrate buckets. */
	private void countBitrateTime(long now) {
		if (bitrate > 0) {
			synchronized (visitMetrics.lock) {
				Integer t = visitMetrics.bitrateBucketCounts.get(bitrate);
				// Buckets map a bitrate to ms; 30 s at 800000 followed by a switch adds 30000 to
				// bucket 800000.
				visitMetrics.bitrateBucketCounts.put(bitrate, (t != null ? t : 0) + (int) (now - bitrateSince));
			}
		}
		// Always restarts the interval, including on the first switch, when no time is booked.
		bitrateSince = now;
	}

	/** @param positionMs the seek's start position */
	public synchronized void handleSeekStart(float positionMs) {
		if (machine != null) {
			machine.onSeekStart(System.currentTimeMillis(), positionMs);
		}
	}

	/** @param positionMs the seek's target position */
	public synchronized void handleSeekEnd(float positionMs) {
		if (machine != null) {
			// The pause flag tells the machine whether the seek ended while paused.
			machine.onSeekEnd(System.currentTimeMillis(), positionMs, paused);
		}
	}

	public synchronized void handlePause() {
		paused = true;
		if (machine != null) {
			machine.onPause(head(), System.currentTimeMillis(), head());
		}
	}

	/** @param automatic whether the player resumed by itself rather than on the user's request */
	public synchronized void handleResume(boolean automatic) {
		paused = false;
		if (machine != null) {
			// automatic reaches only the log; the machine gets the same call either way.
			log(LogLevel.DEBUG, "Resume, automatic: " + automatic);
			machine.onResume(head(), System.currentTimeMillis(), head());
		}
	}

	public synchronized void handleScreenModeChange(boolean fullScreen) {
		if (machine != null) {
			machine.setFullscreen(fullScreen, System.currentTimeMillis(), head());
		}
	}

	/** The host went to the background: the pause is recorded and further events are ignored. */
	public synchronized void pause() {
		// The pause is forwarded before enabled goes false, and resume sets it true before
		// forwarding, so neither call is lost to the switch.
		handlePause();
		if (machine != null) {
			machine.enabled = false;
		}
	}

	/** The host came back: events count again from a resume. */
	public synchronized void resume() {
		if (machine != null) {
			machine.enabled = true;
		}
		handleResume(true);
	}

	/** Ends the session; its STOP beacon carries reason as endreasoncode. */
	public synchronized void endSession(String reason) {
		if (machine == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// Books the last stretch at the current bitrate before the session ends.
		countBitrateTime(now);
		// Unless the machine has already stopped, its clock is brought up to now and the time
		// spent in state 4 is added to visitPlayClockTime, all under the visit lock.
		if (!machine.stopped) {
			synchronized (visitMetrics.lock) {
				machine.updateClock(now, head());
				visitMetrics.visitPlayClockTime += machine.states[4].timeSpent(machine.streamTime, machine.clockTime);
			}
		}
		machine.onEnd(reason, now, head());
	}

	private float head() {
		try {
			// A missing MediaInfo or a failure reading the playhead gives 0 instead of an
			// exception in a handler.
			return mediaInfo != null ? mediaInfo.getPositionMs() : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Sends the beacon of a dispatched event; runs on the machine's timer thread. */
	@Override
	public void onEvent(EventCodes.EventCode eventCode, String message) {
		try {
			Properties conf = loadConfig();
			// Without a config URL or a beaconUrl, nothing is sent and the metrics stay in the
			// machine.
			if (conf == null || conf.getProperty("beaconUrl") == null) {
				return;
			}
			HashMap<String, String> metrics = new HashMap<String, String>();
			String names = conf.getProperty("metrics");
			if (names != null) {
				// Names are trimmed, so "startuptime, seekcount" gives two keys; a name no state
				// fills stays empty and is dropped below.
				for (String name : names.split(",")) {
					metrics.put(name.trim(), "");
				}
			} else {
				for (MetricKeys key : MetricKeys.values()) {
					metrics.put(key.toString(), "");
				}
			}
			// A missing bucketSize parses as 0; a value that isn't a number throws, and the beacon
			// is not sent.
			int bucketSize = Integer.parseInt(conf.getProperty("bucketSize", "0"));
			// Holds the session lock so that handlers can't change the machine while it is read.
			synchronized (this) {
				machine.fillValues(metrics, System.currentTimeMillis(), head(), bucketSize, bitrate, visitMetrics);
			}
			synchronized (visitMetrics.lock) {
				visitMetrics.fillVisitMetrics(metrics, System.currentTimeMillis());
			}
			Map<String, String> beacon = new TreeMap<String, String>();
			for (Map.Entry<String, String> e : metrics.entrySet()) {
				// Keys that no state or visit value filled are left out of the beacon.
				if (e.getValue() != null && e.getValue().length() > 0) {
					beacon.put(e.getKey(), e.getValue());
				}
			}
			synchronized (data) {
				// data is copied after the metrics, so a setData key overrides a metric of the
				// same name, and eventcode and the viewer ids override both.
				beacon.putAll(data);
			}
			beacon.put("eventcode", eventCode.toString());
			if (viewerId != null) {
				beacon.put("viewerId", viewerId);
			}
			if (viewerDiagnosticsId != null) {
				beacon.put("viewerDiagnosticsId", viewerDiagnosticsId);
			}
			// Resolved values may hold spaces (e.g. #{player.mode}), which a URL can't.
			String url = ConfigManager.getInstance().resolvePlaceholders(context, null, conf.getProperty("beaconUrl")).replace(" ", "%20");
			post(url, beacon);
		} catch (Exception e) {
			Log.w(TAG, "Beacon " + eventCode + " not sent: " + e);
		}
	}

	/**
	 * synchronized, so beacons sent at the same time load the config only once.
	 */
	private synchronized Properties loadConfig() throws Exception {
		if (config == null && configUrl != null) {
			HttpURLConnection c = (HttpURLConnection) new URL(configUrl).openConnection();
			try {
				InputStream in = c.getInputStream();
				Properties p = new Properties();
				// The body is read as UTF-8 properties text; an HTTP error status makes
				// getInputStream throw and leaves config unset.
				p.load(new StringReader(new String(in.readAllBytes(), "UTF-8")));
				config = p;
			} finally {
				c.disconnect();
			}
		}
		return config;
	}

	private static void post(String url, Map<String, String> beacon) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : beacon.entrySet()) {
			// Pairs are joined by & in the TreeMap's key order, and keys and values are
			// form-encoded, so a space becomes +.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Reading the response code completes the request; the status is only logged, never
			// checked.
			Log.d(TAG, "Beacon sent: " + c.getResponseCode());
		} finally {
			c.disconnect();
		}
	}
}
