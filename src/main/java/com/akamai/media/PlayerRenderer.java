/*
 * Drives a GLSurfaceView renderer whose playback engine lives in the android_player native
 * library. play and resume start the engine once the surface has a size, and onDrawFrame renders
 * each frame and measures frames per second. A Handler polls native state every 400 ms and turns
 * changes into integer events. fireEvent sends each event to analytics, to the progress-view
 * handler and to each PlaybackListener. Flags such as playbackActive, playbackEnded, pluginPaused
 * and the pending fields carry state between the public calls, the surface callbacks and the poll.
 */
package com.akamai.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.akamai.playback.AnalyticsEvent;
import com.akamai.playback.AnalyticsSession;
import com.akamai.playback.MediaInfo;
import com.akamai.config.ConfigManager;
import com.akamai.util.Logger;
import com.akamai.util.NativeLibLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("unused")
class PlayerRenderer implements GLSurfaceView.Renderer {

	/**
	 * playbackActive becomes true when the poll first sees the engine playing; playbackEnded keeps
	 * event 1 from firing twice for one playback.
	 */
	private Boolean playbackActive = false;
	private Boolean playbackEnded = true;
	private ArrayList<PlaybackListener> listeners;
	private AudioController audioController = new AudioController();
	private String currentUrl = ""; // the player doesn't report the current
									// URL. Let's store it here
	private int lastPosition; // did we report this position already?
	/**
	 * frameCount counts frames in the current 15-frame window; fps is the last window's rate, and
	 * fpsSum and fpsSamples feed getAverageFps.
	 */
	private int frameCount = 0; // fps calculation
	private long fps = 0; // fps calculation
	private long fpsSum = 0; // fps calculation
	private long fpsSamples = 0; // fps calculation
	private long lastFrameTime = 0; // fps calculation
	private int surfaceWidth = 0; // surface width
	private int surfaceHeight = 0; // surface height
	private boolean rebuffering = false;
	/**
	 * Set when play arrives before the surface has a size; onSurfaceChanged then starts playback.
	 */
	private boolean pendingSurfaceSetup = false;
	/**
	 * Nonzero after the poll fires event 3; while set, the poll stops checking for a start or an
	 * error until playInternal clears it.
	 */
	private int errorState = 0;
	/**
	 * -1 means not yet sampled, so the first poll records the bitrate without firing event 7.
	 */
	private long lastBitrate = -1;
	private boolean seekPending = false;
	private int seekTarget = 0;
	/**
	 * Set by stop, so the next poll can end playback with event 1 if it has not ended.
	 */
	private boolean stopRequested = false;
	private int startMode = -1;
	private boolean forceReload = false;
	private boolean pluginPaused = false;
	private Hashtable<String, String> requestParams = null;
	private static int pollIntervalMillis = 400;
	private PlayerRenderer self;
	private Date startTime;
	private String baseUrl = null;
	/**
	 * True once a play start or a stop has been reported to analytics; the next play then ends
	 * that session and creates a new one.
	 */
	private boolean playEndPending = false;
	private View progressBar = null;
	private boolean loading = false;
	/**
	 * Queued by setPendingPlay or setPendingStop, then carried out by the poll the next time the
	 * engine reports playing while playbackActive is false.
	 */
	private String pendingUrl = null;
	private boolean pendingForceReload = false;
	private int pendingStartMode = 0;
	private boolean pendingResume = false;


	public AnalyticsSession analytics = null;
	private Context context = null;

	private MediaMetadata metadataReader = null;
	
	/**
	 * Maps event codes to progress-view visibility. Codes 13 and 4 show it, and 13 only when no
	 * listener is holding the load. Codes 2, 3 and 5 hide it, and 14 hides it only while it is
	 * visible and no seek is running.
	 */
	private Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("PlayerRenderer", "SPINNER handleMessage: " + msg.what);
			Log.i("PlayerRenderer", "SPINNER isSeeking: " + isSeeking());

			switch (msg.what) {
			case 13:
				// play requested
                if (progressBar != null && !pluginPaused)
                    progressBar.setVisibility(View.VISIBLE);
                break;
            case 14:
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && (!isSeeking()))
                    progressBar.setVisibility(View.GONE);
                break;
            case 4:
                // rebuffering
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                // playing
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                break;
            case 5: case 3:
                // rebuffering ended or error
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                break;

			default:
				break;
			}
			if (progressBar != null)
				Log.i("PlayerRenderer", "SPINNER mProgressBar.getVisibility: "
						+ progressBar.getVisibility());

			super.handleMessage(msg);
		}
	};

	/**
	 * Gives analytics read access to live stats: positions and length are converted from seconds
	 * to milliseconds, a duration of 0 counts as live, and dropped frames are always 0.
	 */
	private MediaInfo statsSource = new MediaInfo() {

		@Override
		public float getFrameRate() {
			return self.getFps();
		}

		@Override
		public String getStreamUrl() {
			return currentUrl;
		}

		@Override
		public boolean isLive() {
			return self.getDuration() == 0;
		}

		@Override
		public String getResolution() {
			return self.getVideoWidth() + "x" + self.getVideoHeight();
		}

		@Override
		public long getBytesLoaded() {
			return self.getBytesLoaded();
		}

		@Override
		public String getServerAddress() {
			return self.getServerIp() + ":" + self.getServerPort();
		}

		@Override
		public float getBitrate() {
			return self.getCurrentBitrate();
		}

		@Override
		public int getDroppedFrames() {
			return 0;
		}

		@Override
		public boolean isPlaying() {
			return self.isPlaying();
		}

		@Override
		public float getPositionMs() {
			return ((float) self.getTimePosition()) * 1000.0f;
		}

		@Override
		public float length() {
			return ((float) self.getDuration()) * 1000.0f;
		}

	};

	private boolean pollScheduled = false;

	/**
	 * Each message runs one poll pass and, while pollScheduled stays true, queues the next pass
	 * pollIntervalMillis later.
	 */
	private Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (stopRequested && !playbackEnded) {
				playbackActive = false;
				playbackEnded = true;
				fireEvent(1);
			}

			if (playbackActive) {
				if (isFinished() == false && isPaused() == false) {
					// Truncated to whole seconds, so event 0 fires once per change of second; for
					// example 4.9 reads as 4.
					int currentPos = (int) getTimePosition();
					if (lastPosition != currentPos) {
						// A drop from above 1 to exactly 1 is only logged, and lastPosition is
						// kept: 37 then 1 is ignored, while 37 then 0 is reported.
						if (lastPosition > 1 && currentPos == 1) {
							Log.d("Android SDK",
									"PTS disadjusment while switching");
						} else {
							lastPosition = currentPos;
							fireEvent(0);
						}
					}
				}
			}

			if (isFinished() && playbackEnded == false) {
				playbackActive = false;
				playbackEnded = true;
				fireEvent(1);
			} else if (playbackActive == false && errorState == 0) {
				if (isPlaying()) {
					// The first poll that sees the engine playing either carries out a queued stop
					// or play, or marks playback active, re-sends the surface size and fires event
					// 2.
					if (pendingResume) {
						stop();
						pendingResume = false;
					} else if (pendingUrl != null) {
						play(pendingUrl, pendingForceReload, pendingStartMode);
						pendingUrl = null;
					} else {
						playbackActive = true;
						loading = false;
						playbackEnded = false;
						onSurfaceChanged(surfaceWidth, surfaceHeight);
						fireEvent(2);
						startTime = new Date();
						lastPosition = -1;
					}
				} else if (isError()) {
					// Latching errorState makes event 3 fire once per failed start.
					errorState = 1;
					loading = false;
					playbackActive = false;
					fireEvent(3);
				}
			}

			// Events 4 and 5 fire only when the native rebuffering flag changes, not on every
			// poll.
			if (isRebuffering()) {
				if (rebuffering == false) {
					rebuffering = true;
					fireEvent(4);
				}
			} else {
				if (rebuffering == true) {
					rebuffering = false;
					fireEvent(5);
				}
			}

			// A seek is reported as event 10 only after the engine stops seeking, with the seek
			// target as the first extended value.
			if (seekPending && !isSeeking()) {
				fireExtendedEvent(10, seekTarget, 0);
				seekPending = false;
				seekTarget = 0;
			}

			// changed bitrate
			long currentBitrate = getCurrentBitrate();
			// Example: readings of 800, 800 and 1200 give one event 7, on the third poll.
			if (lastBitrate == -1) {
				lastBitrate = currentBitrate;
			} else if (lastBitrate != currentBitrate) {
				lastBitrate = currentBitrate;
				fireEvent(7);
			}

			if (pollScheduled) {
				pollHandler.sendEmptyMessageDelayed(0, pollIntervalMillis);
			}
		}
	};

	public View getProgressBar() {
		return progressBar;
	}

	// SEEK FOR PLAYER
	public void seekTo(int seektime, int type) {
		seek(seektime, type);
		// play clears this flag, so a new play drops any seek that was never reported.
		seekPending = true;
		seekTarget = seektime;
	}

	public void setProgressBar(View progressBar) {
		this.progressBar = progressBar;
	}

	public void addListener(PlaybackListener listener){
		// Null listeners are refused here, so fireEvent calls each stored listener without a null
		// check.
		if (listener != null){
			listeners.add(listener);
		}
		else{
			Log.e("PlayerRenderer", "IPlayerEventsListener Error: Listener cannot be null");
		}
	}

	/**
	 * Builds a new AnalyticsSession and adds default request parameters only for keys not already
	 * present, so values set before the call are kept.
	 */
	public void initAnalytics(String baseUrl) {
		this.baseUrl = baseUrl;
		analytics = new AnalyticsSession(context, this.baseUrl);

		if (requestParams == null) {
			requestParams = new Hashtable<String, String>();
		}

		if (!requestParams.containsKey("device"))
			requestParams.put("device", "Android SDK");
		if (!requestParams.containsKey("format"))
			requestParams.put("format", "L");
		if (!requestParams.containsKey("os"))
			requestParams.put("os", "Android");
		if (!requestParams.containsKey("playerId")) {
			requestParams.put("playerId", "Akamai Android SDK "
					+ VersionInfo.versionName + " player");
		}
	}

	/**
	 * Resets seek and stop state and, when an earlier session is pending end, replaces it. It then
	 * asks the listeners through event 13 whether to load now.
	 */
	public void play(String url, boolean forceReload, int startMode) {
		loading = true;
		currentUrl = url;
		seekPending = false;
		seekTarget = 0;
		this.startMode = startMode;
		this.forceReload = forceReload;
		stopRequested = false;

		if (analytics != null) {
			if (playEndPending) {
				playEndPending = false;
				analytics.endSession(AnalyticsEvent.Play_End_Detected.toString());
				initAnalytics(baseUrl);
			}
			analytics.handleSessionInit(statsSource, false);
		}

		// fireEvent returns the AND of all listener answers, so one false answer holds the load
		// until resume.
		pluginPaused = (fireEvent(13) == false);

		if (pluginPaused == false) {
			startPlaybackIfReady();
		}
	}

	private void startPlaybackIfReady() {
		// forceReload starts at once even with a 0x0 surface; otherwise playback waits for
		// onSurfaceChanged.
		if (forceReload || (surfaceWidth != 0 && surfaceHeight != 0)) {
			playInternal(surfaceWidth, surfaceHeight, currentUrl, startMode);
		} else {
			pendingSurfaceSetup = true;
		}
	}

	private void playInternal(int surfaceWidth, int surfaceHeight, String url,
			int startMode) {
		Log.d("playInternal", "Url to play: " + url);
		// An empty URL does nothing: no event 8 and no engine start.
		if (url.length() > 0) {
			fireEvent(8);

			initPlayerEngine(surfaceWidth, surfaceHeight, url, startMode);
			// Clearing playbackActive lets the poll detect the new start and fire event 2 again,
			// and clearing errorState re-enables that check.
			playbackActive = false;
			errorState = 0;
		}
	}

	/**
	 * Analytics gets 3 as an error, 7 as a bitrate switch, 4 and 5 as buffer start and end, 2 as
	 * play start and 1 as end. The progress handler gets the event next, then each listener.
	 * Returns true only if every listener returns true, or if there are none.
	 */
	public boolean fireEvent(int event) {
		Log.d("Android SDK", "Fire event: " + event);

		if (analytics != null) {
			switch (event) {
			case 3:
				analytics.handleError("SDK:" + getLastErrorCode() + " HTTP:"
						+ getLastHttpErrorCode());
				break;
			case 7:
				analytics.handleBitrateSwitch(getCurrentBitrate());
				break;
			case 4:
				analytics.handleBufferStart();
				break;
			case 5:
				analytics.handleBufferEnd();
				break;
			case 2:
				// Before the play-start call, each request parameter and each config property, its
				// placeholders resolved against context and metadataReader, is sent to the
				// session.
				if (requestParams != null) {
					for (Map.Entry<String, String> item : requestParams.entrySet())
						analytics.setData(item.getKey().toString(), item.getValue()
								.toString());

					Hashtable<String, String> configProperties = ConfigManager.getInstance().getProperties();

					if (configProperties != null) {
						for (Map.Entry<String, String> item : configProperties.entrySet())
							analytics.setData(item.getKey().toString(),
									ConfigManager.getInstance().resolvePlaceholders(
											context, metadataReader, item.getValue().toString()));
					}
				}
				// deliveryType is "O" for a live stream and "L" otherwise.
				analytics.setData("deliveryType", isLive() ? "O" : "L");
				analytics.handlePlayStart();
				playEndPending = true;
				break;
			case 1:
				analytics.endSession(AnalyticsEvent.Play_End_Detected.toString());
				break;
			default:
				break;
			}
		}

		if (progressBar != null)
			eventHandler.sendEmptyMessage(event);

		// return false if any listener returns false
		boolean ret = true;
		for (int i = 0; i < listeners.size(); i++) {
			// Every listener is called; a false from any of them makes the result false.
			ret = listeners.get(i).onStateChange(event) && ret;
		}
		return ret;
	}

	private boolean fireExtendedEvent(int event, int extValue1, int extValue2) {
		Log.d("Android SDK", "Fire extended event: " + event);

		if (event == 10 && analytics != null) {
			// Seek end goes to analytics in milliseconds: a target of 12 becomes 12000.0.
			analytics.handleSeekEnd(((float) extValue1) * 1000.0f);
		}

		// return false if any listener returns false
		boolean ret = true;
		for (int i = 0; i < listeners.size(); i++) {
			// As in fireEvent, every listener is called.
			ret = listeners.get(i).onTrackChange(event, extValue1,
					extValue2) && ret;
		}
		return ret;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void sendDebugLog(String msg) {
		AnalyticsSession.sendDebugLog(msg);
	}

	/** True while a listener holds the load back (event 13 answered false). */
	public boolean isPluginPaused() {
		return pluginPaused;
	}

	public void setPendingPlay(String url, boolean forceReload, int startMode) {
		pendingUrl = url;
		pendingForceReload = forceReload;
		pendingStartMode = startMode;
		pendingResume = false;
	}

	public void pause() {
		// Acts only if the engine is not already paused, so repeated calls toggle once and fire
		// event 15 once.
		if (!isPaused()) {
			togglePauseCommand();
			fireEvent(15);
			if (analytics != null) {
				analytics.handlePause();
			}
		}
	}

	public void sendLog(String msg) {
		AnalyticsSession.sendLog(msg);
	}

	public void resume() {
		// Two cases: a load held back by a listener starts now, or a paused engine is toggled back
		// with event 14. Otherwise nothing happens.
		if (pluginPaused) {
			Logger
					.logDebug("AkamaiPlayer",
							"Calling resume after plugin paused load request. "
									+ "Intializing playback...");
			pluginPaused = false;
			startPlaybackIfReady();
		} else if (isPaused()) {
			togglePauseCommand();
			fireEvent(14);

			if (analytics != null) {
				analytics.handleResume(false);
			}
		}
	}

	public void stop() {
		// The analytics session and native engine end here, but event 1 comes from the next poll
		// through stopRequested.
		currentUrl = "";
		Log.d("stop", "Url reset");

		if (analytics != null) {
			analytics.endSession(AnalyticsEvent.Application_Close.toString());
			playEndPending = true;
		}

		this.terminatePlayerEngine();
		loading = false;
		stopRequested = true;
	}

	public Date getPlaybackDate() {
		if (startTime == null)
            return null;

		Date ret = new Date();
		// The position is truncated before scaling: a start time t and position 12.7 give t plus
		// 12000 ms.
		ret.setTime(startTime.getTime() + (long) getTimePosition() * 1000);
		return ret;
	}

	public long getFps() {
		return fps;
	}

	public long getAverageFps() {
		long avg;
		// Integer mean of the per-window rates; 0 before the first window completes.
		if (fpsSamples != 0) {
			avg = fpsSum / fpsSamples;
		} else {
			avg = 0;
		}
		return avg;
	}

	public boolean isLoading() {
		return loading;
	}

	static {
		// Runs when the class initialises, before any native method here can be called.
		NativeLibLoader.tryLoadLibrary("android_player", "PlayerRenderer");
	}

	public native void togglePauseCommand();

	public native void toggleFullscreen();

    public native void setUserAgent(String userAgent);
	protected native int initPlayerEngine(int surfaceWidth, int surfaceHeight,
			String url, int startMode);

	public native int terminatePlayerEngine();

	public native String getStreamsInfo();
	public native String getProtocol();

	public native boolean isLive();

	public native double getTimePosition();

	public native long getDVRLength();
	public native int getVideoHeight();
	public native int getVideoWidth();
	public native String getNativeComponentVersion();
	public native int getBytesLoaded();

	public native void setMaxBitrate(long MaxBitBps);

	public native void setVideoQuality(int vQuality);

	public native int getCurrentBitrate();

	public native int getBitratesCount();

	public native void setAkamaiAlgorithmValue(int value);

	public native void setUseMultiThread(boolean useMultiThreading);

	public native void setRebufferingSize(int rebufferingSize);

	public native void seek(int seekTime, int seekDirection);

	public native boolean isRebuffering();

	public native boolean isSeeking();

	public native String getServerIp();

	public native int getServerPort();

	public native boolean isPlaying();

	public native boolean isPaused();

	public native boolean isFullScreen();

	public native boolean isFinished();

	public native boolean isError();

	public native int getDuration();


	public native int getLastErrorCode();

	public native int getLastHttpErrorCode();
	public native int getLastMeasuredBandwidth();

	public void setPendingStop() {
		// Replaces any queued play; the poll calls stop the next time it sees the engine playing
		// while inactive.
		pendingUrl = null;
		pendingResume = true;
	}

	protected native int renderFrame();

	public native void onSurfaceChanged(int width, int height);

	public native int getRebuffers();

	public native double getRebufferingTime();

	public native double getBufferingPercentage();

	public native void setUseBufferingWhenStarting(boolean buffer);

	public native int getBitratesSwitchesUp();

	public native int getBitratesSwitchesDown();

	public native void setNetSessionMode(int session_mode);

	public native void setRebufferingMode(int rebuffering_mode);

	public native void setLogEnabled(boolean log_enabled);

	public native void setDropFrames(boolean drop_frames);

	public native void setHLSStartingAlgorithm(int hls_starting_algorithm);

	public native void setDisableDynamicAudioFeature(
			boolean disable_dynamic_audio_feature);

	public native void setAvoidAudioOnlyStreams(boolean avoid_audio_only_streams);

	public native void setManualSwithing(boolean manual_switching);

	public native void setBitrateToPlay(int bitrate);

	public native void setAdjustTimestamps(boolean adjust_timestamps);

    public native double getEncodedFPS();

	public native void setDropWrongTimestampPacketsMode(
			int drop_wrong_timestamp_packets_mode);
	


	@Override
	public void onDrawFrame(GL10 gl) {
		
		// Every 15 frames the rate is recomputed from the window's elapsed time. Example: 15
		// frames in 500 ms gives 1000 / (500 / 14) = 28 fps. The first call only starts the clock.
		if ((frameCount % 15) == 0) {
			
			if(frameCount > 1){

				float time = (float) (System.currentTimeMillis() - lastFrameTime);
				if(time > 0.0f){
					fps = (long)(1000.0f /(time / (float)(frameCount-1)));

				
				}
				// Added even when the elapsed time was 0, so the previous rate is counted again.
				fpsSum += fps;
				fpsSamples++;
			}
			
			frameCount = 0;
			lastFrameTime = System.currentTimeMillis();
		}
		renderFrame();
		frameCount++;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d("AkamaiPlayer", "Surface Change!");
		// Stored first, so both playInternal and the native resize below use the new size.
		if (surfaceWidth != width || surfaceHeight != height) {
			surfaceWidth = width;
			surfaceHeight = height;
		}

		// A play that was waiting for a size starts here; otherwise only the native view is
		// resized. Event 12 fires either way.
		if (pendingSurfaceSetup == true) {
			pendingSurfaceSetup = false;
			playInternal(surfaceWidth, surfaceHeight, currentUrl, startMode);
		} else {
			Log.d("AkamaiPlayer", "Updating surface");
			onSurfaceChanged(width, height);
		}
		
		fireEvent(12);
	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public PlayerRenderer(Context context) {
		this.context = context;
		this.listeners = new ArrayList<PlaybackListener>();
		// Native audio callbacks and the user agent are set up before the first poll is queued.
		audioController.initAudioCallbacks();

		// set the user agent
		setUserAgent(buildUserAgent());
		
		schedulePolling();
		self = this;
	}
	
	private String buildUserAgent() {
		String userAgent = "";

		String sdkSwVersion = VersionInfo.versionName;
		String androidVersion = Build.VERSION.RELEASE;
		String deviceName = Build.DEVICE;
		String platformArch = Build.CPU_ABI;

		// Gives "Android SDK SW (" followed by the SDK version, Android release, device name and
		// CPU ABI, separated by semicolons.
		userAgent = String.format("Android SDK SW (%s; %s; %s; %s)", sdkSwVersion, androidVersion, deviceName, platformArch);
		
		return userAgent;
	}
	
	private void schedulePolling() {
		// Synchronized so two calls cannot both start a chain of poll messages.
		synchronized (this) {
			if (!pollScheduled) {
				pollHandler.sendEmptyMessageDelayed(0, pollIntervalMillis);
				pollScheduled = true;
			}
		}
	}
}
