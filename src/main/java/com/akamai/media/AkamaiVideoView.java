package com.akamai.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.akamai.util.AndroidUtils;
import com.akamai.util.LicenseVerifier;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class AkamaiVideoView extends GLSurfaceView implements PlaybackControl {
	private Context context = null;
	Handler mainHandler;

	private Boolean debugActive = false;
	private String debugUrl;
	private String license = "";
	private LicenseVerifier licenseChecker;
	private boolean licenseValid = false;
	private PlayerRenderer renderer;
	private String streamUrl = "";
	private boolean ended = false;
	private boolean autoResume = false;
	private boolean pausedByLifecycle = false;
	private int resumePosition = -1;
	private MediaMetadata feed = null;
	private boolean resuming = false;
	private Object lock = new Object();
	
	/* Constructor */
	public AkamaiVideoView(Context context) 
	{
		super(context);
		initialize(context);
	}
	
	private void initialize(Context context) {
		this.context = context;
		// The handler is bound to the main looper so view changes can be posted from any thread.
		mainHandler = new Handler(this.context.getMainLooper());
		// This asks for an RGB565 surface with no alpha, depth or stencil. GLSurfaceView requires
		// the config chooser to be set before setRenderer.
		setEGLConfigChooser(5, 6, 5, 0, 0, 0);
		setDebugFlags(0);
		renderer = new PlayerRenderer(this.context);
		setRenderer(renderer);
		licenseChecker = new LicenseVerifier(context);
	}
	
	/**************************************** Public process control methods *****************************************/

	/**
	 * Clear the log.
	 */
	private void clearLogcat()
	{
        // A failure to run logcat is ignored, so the previous log lines stay in place.
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        } catch (IOException e) {
        }
	}
	
	/**
	 * Returns all the log lines.
	 * 
	 * @return All the log lines
	 */
	private String getLogLines()
	{
	    Process process;
	    BufferedReader reader = null;
	    final StringBuilder log = new StringBuilder();

	    try {
	        // If reading fails, the lines read so far are returned, which may be an empty string.
	        process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S"});
		    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line;
	        String separator = System.getProperty("line.separator");

	        while ((line = reader.readLine()) != null) {
	        	log.append(line);
	        	log.append(separator);
	        }
	    } 
	    catch (IOException e) {}
	    finally {
	        // The reader is closed even when reading fails, and an error while closing is ignored.
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {}
	        }
	    }	    
	    
	    return log.toString();
	}	

	/**
	 * Returns the current average FPS.
	 * 
	 * @return The current average FPS.
	 */
	public long getAvgFPS()
	{
		return renderer.getAverageFps();
	}
	
	/**
	 * This method will return the number of detected bitrates.
	 * 
	 * @return the number of detected bitrates detected
	 */
	public int getBitratesCount() {
		return renderer.getBitratesCount();
	}

	/**
	 * This method will return the number of times the player has switched down to a different stream.
	 * 
	 * @return the number of times the player has done switchdowns
	 */
	public int getBitratesSwitchesDown() {
		return renderer.getBitratesSwitchesDown();
	}

	/**
	 * This method will return the number of times the player has done switching up to a different stream.
	 * 
	 * @return the number of times the player has done switchups
	 */
	public int getBitratesSwitchesUp() {
		return renderer.getBitratesSwitchesUp();
	}

	/**
	 * This method will return the percentage that the player buffer is full.
	 * 
	 * @return the percentage of buffer filled
	 */
	public int getBufferingPercentage() {
		// Any fractional part of the percentage is dropped.
		return (int)renderer.getBufferingPercentage();
	}

	/**
	 * Number of bytes loaded; always 0.
	 * 
	 * @return 0
	 */
	public long getBytesLoaded() {
		return 0;
	}

	/**
	 * This method will return the current bitrate.
	 * 
	 * @return the current bitrate
	 */
	public long getCurrentBitrate() {
		return renderer.getCurrentBitrate();
	}
	
	@Override
	public String getCurrentSegmentUrl()
	{
		return null;
	}
	
	/**
	 * Returns the current dvr length
	 * 
	 */
	@Override
	public long getDVRLength() {
		return renderer.getDVRLength();
	}

	/**
	 * This method will return the duration of the media file.
	 * 
	 * @return the duration of the media file
	 */
	@Override
	public int getDuration() {
		return renderer.getDuration();
	}

	/**
	 * Returns the current encoded fps.
	 * 
	 * @return The current encoded fps.
	 */
	public double getEncodedFPS()
	{
		return renderer.getEncodedFPS();
	}
	
	/**
	 * Returns the current FPS.
	 * 
	 * @return The current FPS.
	 */
	public long getFPS()
	{
		return renderer.getFps();
	}

	/**
	 * This method will return the feed metadata.
	 * 
	 * @return the feed metadata, or null if none is set
	 */
	public MediaMetadata getFeed() {
		return feed;
	}

	/**
	 * The player fullscreen mode; always 0.
	 * 
	 * @return 0
	 */
	public int getFullScreenMode() {
		return 0;
	}
	
	public int getLastErrorCode() {
		return renderer.getLastErrorCode();
	}
	
	public int getLastHttpErrorCode() {
		return renderer.getLastHttpErrorCode();
	}

	/**
	 * This method will return the measured bandwidth the player has detected in the last download.
	 * 
	 * @return the last measured bandwidth
	 */
	public int getLastMeasuredBandwidth() {
		return renderer.getLastMeasuredBandwidth();
	}
	
	/**
	 * The last PTS of the buffer; always 0.
	 * 
	 */
	public long getLastPTS()
	{
		return 0;
	}
	
	/**
	 * Returns the expiration date of the license.
	 * 
	 * @return The expiration date of the license.
	 */
	public Date getLicenseExpirationDate()
	{
		return licenseChecker.getExpiryDate();
	}
	
	/**
	 * Returns the package for which the license was generated.
	 * 
	 * @return The package for which the license was generated.
	 */
	public String getLicensePackageName()
	{
		return licenseChecker.getLicensedPackage();
	}	

	/**
	 * Retrieves the location of the video or audio on the screen.
	 * 
	 * @return The location of the video or audio on the screen.
	 */
	@Override
	public int[] getLocationOnScreen()
	{
		int[] position;

		try {
			// A fresh array is returned on every call. If the view cannot report its location, it
			// is {0, 0}.
			position = new int[2];
			super.getLocationOnScreen(position);
		} catch (Exception e) {
			Log.w("", "getLocationOnScreen: " + e.getMessage());
			position = new int[2];
		}
		
		return position;
	}		

	/**
	 * Returns the current time position in the dvr in seconds
	 * 
	 */
	public int getPositionInDVR()
	{
		int returnValue = 0;
		
		// For non-live streams, or when no playback date is known, the result is 0.
		if (isLive()) {
			Date d = getTimePositionAsDate();
			if (d != null) {
				Date now = new Date();
				long nowMS = now.getTime();
				long dvrTimeMillis = d.getTime();
				long delta = nowMS - dvrTimeMillis;
				long deltaSecs = delta / 1000;
		
				// The DVR position is the window length minus how far the playback date lags
				// behind now, rounded to a multiple of 10 s by integer division. For example, a
				// 3600 s window with a 125 s lag gives 3475, and that becomes 3470.
				returnValue = (((int)((getDVRLength() - deltaSecs) / 10)) * 10);
			}
		}
		
		return returnValue;
	}	

	/**
	 * Retrieves the control used for the progress bar and its visibility
	 * 
	 * @return The control used for the progress bar and its visibility
	 */
	public View getProgressBarControl()
	{
		return renderer.getProgressBar();
	}
	
	public String getProtocol() {
		return renderer.getProtocol();
	}
	
	public double getRebufferingTime() {
        return renderer.getRebufferingTime();
    }

	public int getRebuffers() {
        return renderer.getRebuffers();
    }

	/**
	 * This method will return the server ip address the player is connected to.
	 * 
	 * @return the server ip address as string
	 */
	public String getServerIp() {
		return renderer.getServerIp();
	}

	/**
	 * This method will return the server port the player is connected to.
	 * 
	 * @return the server port
	 */
	public int getServerPort() {
		return renderer.getServerPort();
	}

	/**
	 * This method will return the stream url that has been set to play.
	 * 
	 * @return the media file url
	 */
	@Override
	public String getStreamUrl() {
		return streamUrl;
	}

	public String getStreamsInfo() {
		return renderer.getStreamsInfo();
	}

	@Override
	public int getTimePosition() {
		// The fractional part of the position is dropped.
		return (int)renderer.getTimePosition();
	}

	/**
	 * This method will return the time position as a date.
	 * @return the time position as a date, or null
	 */
	public Date getTimePositionAsDate() {
		return renderer.getPlaybackDate();
	}

	/**
	 * returns current time position in MS.
	 * @return time position in MS
	 */
	public long getTimePositionMS() {
		// Seconds become milliseconds and the fraction is truncated, so 12.3456 s gives 12345.
		return (long)(renderer.getTimePosition() * 1000.0);
	}
	
	public String getVersionDescription() {
		String returnValue;
		
		// The text combines the Java library version with the version reported by the renderer's
		// native component.
		returnValue = "Java Lib Version: " + VersionInfo.versionName + " - Native Library Version: " + renderer.getNativeComponentVersion();
		
		return returnValue;
	}

	/**
	 * This method will return the height of the current rendered video.
	 * 
	 * @return the height of the video
	 */
	public int getVideoHeight() {
		return renderer.getVideoHeight();
	}
	
	/**
	 * This method will return the width of the current rendered video.
	 * 
	 * @return the width of the video
	 */
	public int getVideoWidth() {
		return renderer.getVideoWidth();
	}	
	
	/**
	 * This method will return true if the player is playing.
	 * 
	 * @return returns true if the player is playing
	 */
	@Override
	public boolean isPlaying() {
		return renderer.isPlaying();
	}

	/**
	 * This method will return true if the player is paused.
	 * 
	 * @return returns true if the player is paused.
	 */
	@Override
	public boolean isPaused() {
		return renderer.isPaused();
	}

	/**
	 * This method will return true if the playback has finished.
	 * 
	 * @return returns true if the playback has finished.
	 */
	public boolean isFinished() {
		return renderer.isFinished();
	}

	/**
	 * This method returns if the player is seeking.
	 * @return return true if seeking
	 */
	@Override
	public boolean isBuffering() {
		return renderer.isSeeking();
	}

	/**
	 * True while a listener holds the load back; resume() then starts it.
	 */
	@Override
	public boolean isLoadPaused() {
		return renderer.isPluginPaused();
	}		

	/**
	 * Returns if the currently selected stream is a live stream.
	 * 
	 */
	@Override
	public boolean isLive() {
		return renderer.isLive();
	}

	/**
	 * This method will return if the media has been ended.
	 * 
	 * @return true if the media has ended
	 */
	@Override
	public boolean isEnded() {
		return this.ended || isFinished();
	}

    public boolean isFullScreen() {
        return renderer.isFullScreen();
    }
	
    /* Lifecycle */
    @Override
    public void onPause() {
		super.onPause();
		// With auto-resume on, the position is saved and playback is stopped so onResume can
		// restart the same stream there. Media that has ended or finished is not resumed.
		if (autoResume && !ended && !isFinished()) {
			/* autoresume */
			pausedByLifecycle = true;
			// The position is in whole seconds, as returned by getTimePosition.
			resumePosition = getTimePosition();
			stop();
		} else {
			/* reset autoresume */
			resumePosition = -1;
		}
		if(renderer.analytics != null){
			renderer.analytics.pause();
		}
	}
  
    @Override
    public void onResume() {
		super.onResume();
		// A restart happens only if onPause stopped playback for the lifecycle and the media has
		// not ended since.
		if (autoResume && pausedByLifecycle && !ended) {
			resuming = true;
			// When there is no saved position, playback is not restarted here.
			if (resumePosition != -1) {
				/* autoresume: seek */
				setSegmentUrlWithOffset(getStreamUrl(), resumePosition);
			}
		} 
		if(renderer.analytics != null){
			renderer.analytics.resume();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#setBackgroundColor(int)
	 */
	@Override
	public void setBackgroundColor(final int color)
	{
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AkamaiVideoView.super.setBackgroundColor(color);
			}
	    };		
	    
	    // The colour is applied later on the main thread, not before this method returns.
	    this.mainHandler.post(runnable);
	}

	/**
	 * Sets whether the renderer adjusts the timestamps of the streams.
	 * 
	 * @param adjustTimestamps
	 */
	public void setAdjustTimestamps(boolean adjustTimestamps)
	{
		renderer.setAdjustTimestamps(adjustTimestamps);
	}
	
	/**
	 * Sets the algorithm value; negative values are ignored.
	 * @param value the algorithm value
	 */
	public void setAkamaiAlgorithmValue(int value){
		if (value >= 0) {
			renderer.setAkamaiAlgorithmValue(value);
		}
	}

	/**
	 * Sets whether playback is stopped on pause and restarted at the same position on resume.
	 * 	
	 * @param autoResume 
	 */	
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}
	
	/**
	 * Sets whether audio-only streams are avoided.
	 * 
	 * @param value 
	 */	
	public void setAvoidAudioOnlyStreams(boolean value) {
		renderer.setAvoidAudioOnlyStreams(value);
	}

	/**
	 * Has no effect.
	 * 	
	 * @param avoidProfiles 
	 */	
	public void setAvoidIncompatibleVideoProfiles(boolean avoidProfiles) {
	}
	

	/**
	 * Has no effect.
	 * 	
	 * @param avoidResolutions 
	 */	
	public void setAvoidIncompatibleVideoResolutions(boolean avoidResolutions) {
	}
	
	/**
	 * Forces the player to switch to the given bitrate.
	 * 	
	 * @param idx the index you want to set the bitrate to 
	 */		
	public void setBitrateToPlay(int idx) throws Exception {
		renderer.setBitrateToPlay(idx);
	}

	/**
	 * Sets the URL the debug report is sent to. %DEVICE, %TIME and %ERRORCODE are replaced.
	 * 
	 * @param url - the report URL 
	 */		

	public void setDebugUrl(String url)
	{
		this.debugUrl = url;
			
	}

	public void setDebugingActive(Boolean debugActive) 
	{
			this.debugActive = debugActive;
	}
	
	/**
	 * Method to turn on/off the dynamic audio feature.
	 * 
	 * @param disableDynamicAudioFeature - boolean to disable the feature.
	 */		
	public void setDisableDynamicAudioFeature(boolean disableDynamicAudioFeature) {
		renderer.setDisableDynamicAudioFeature(disableDynamicAudioFeature);
	}
	/**
	 * Enable or disable video frame dropping (recommended for low performance devices).
	 * 
	 * @param dropFrames - set to true or false for dropping frames or not 
	 */		
	public void setDropFrames(boolean dropFrames) {
		renderer.setDropFrames(dropFrames);
	}

	/**
	 * This method will recieve a callback every time an event occurs in the player.
	 * 
	 * @param listener the event listener method
	 */
	public void setPlayerEventsListener(PlaybackListener listener)
	{
		// A null listener is logged and not added.
		if (listener != null) {
			renderer.addListener(listener);
		} else {
			Log.e("AkamaiPlayer", "IPlayerEventsListener Error: Listener cannot be null");
		}
	}
	
	/* Start playback */
	private void startPlayback(String streamUrl, boolean cycle, int segmentOffset) 
	{
		// Starting and stopping share this lock so that the loading check and the play or pending
		// call happen as one step.
		synchronized (lock)
		{
			Log.d("AkamaiPlayer", "Android SDK " + VersionInfo.versionName + ". Url: " + streamUrl);
			Log.d("AkamaiPlayer", "Using Software Decoding Module");
	
			// While media is loading, the request is only queued. The license check and the
			// streamUrl update below do not run in this case.
			if (renderer.isLoading()) {
				// Media still loading... delay playback.
				Log.d("Android SDK SW", "Media is loading: delaying playback");
				renderer.setPendingPlay(streamUrl, cycle, segmentOffset);
			} else { 
				/* Clear debug logs */
				if (this.debugActive) {
					clearLogcat();
				}
					
				/* Verify license first */
				licenseValid = licenseChecker.verifyLicense(license);
						
				if (!licenseValid) {
					/* There was an error when verifying the license */
					Log.d("AkamaiPlayer", "There was an error while checking the license");
					renderer.fireEvent(3);
				} else {
					// streamUrl changes only after the license passes, so getStreamUrl keeps the
					// previous URL when the check fails.
					this.streamUrl = streamUrl;
					// Any stored lifecycle resume position is dropped once a new playback starts.
					resumePosition = -1;
					renderer.play(this.streamUrl, cycle, segmentOffset);
					resuming = false;
				}
			}
		}
	}	

	/* Stop playback; sends the debug report when debugging is active */
	@Override
	public void stop()
	{
		synchronized (lock)
		{
			// Stopping goes through the same lock as startPlayback, so a stop cannot interleave
			// with a start. While media is still loading, the stop is handed to the renderer as
			// pending instead of being applied now.
			if (renderer.isLoading()) {
				// Media still loading... delay stop.
				Log.d("Android SDK SW", "Media is loading: delaying stop");
				renderer.setPendingStop();
			} else {
				renderer.stop();
			}
			// The debug report is sent on every stop while debugging is active, whether the stop
			// was applied or left pending.
			if (this.debugActive) {
				sendReport();
			}
		}
	}

	@Override
	public void pause()
	{
		renderer.pause();
	}

	@Override
	public void resume()
	{
		renderer.resume();
	}
	
	/* Send report */
	private void sendReport() {
		// The report is built and sent on its own thread because network I/O is not allowed on the
		// Android main thread.
		Thread thread = new Thread() {
				   @Override
				   public void run()
				   {					
						// Gather error data
						String deviceId = AndroidUtils.getAndroidId(context);
						
						final String errorData = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d", deviceId, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE, Build.CPU_ABI, getWidth(), getHeight(), getAvgFPS(), renderer.getCurrentUrl(), getStreamsInfo(), renderer.getLastErrorCode());
						Log.d("Android Player Report", errorData);
						
						/* Send report */
						if (debugUrl != null) {
							try
							{
								String lineEnd = "\r\n";
								String twoHyphens = "--";
								String boundary =  "*****";
						        // The placeholders in the report URL are replaced with the device
						        // id, the current time in milliseconds and the last error code.
						        URL httpUrl = new URL(debugUrl.replace("%DEVICE", deviceId).replace("%TIME", System.currentTimeMillis() + "").replace("%ERRORCODE", renderer.getLastErrorCode() + ""));
						        HttpURLConnection urlConnection=(HttpURLConnection) httpUrl.openConnection();
						        urlConnection.setDoInput(true);
						        urlConnection.setDoOutput(true);
						        urlConnection.setUseCaches(false);
						        urlConnection.setRequestMethod("POST");
						        urlConnection.setRequestProperty("Connection", "Keep-Alive");
						        // The boundary declared here must match the one written in the
						        // body.
						        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
						         
						        DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream()); 
						         
						        // The multipart body is an opening boundary, a blank line, the
						        // error data, the collected log lines and a closing boundary
						        // ending in "--".
						        request.writeBytes(twoHyphens + boundary + lineEnd); 
						        request.writeBytes(lineEnd);
					        	request.writeBytes(errorData);
						        request.writeBytes(lineEnd);  

						        request.writeBytes("\n\n\n********* LOG **********\n");
					        	request.writeBytes(getLogLines());              
						         
						        request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

						        request.flush();
						        // Reading the response message completes the request.
						        Log.d("Android Player Report", urlConnection.getResponseMessage());
						        Log.d("Android Player Report", urlConnection.getResponseCode() + "");
						        request.close();
						         
							} catch (MalformedURLException ex) { 
								ex.printStackTrace(); 
							} catch (IOException ioe) { 
								ioe.printStackTrace(); 
							} 
						}
				    }
		};
		thread.start();
	}	
	
	/**
	 * Has no effect.
	 * 
	 * @param recommendedSegment Recommended segment in the media
	 * @param offset Position in the media
	 */
	@Override
	public void switchSegment(String recommendedSegment, int offset)
	{
	}

	/**
	 * Seek to a position in the current media. For live streams the position
	 * is counted back from the end of the DVR window.
	 * 
	 * @param offsetInSeconds
	 *            Position to seek to in the media
	 * @param precise
	 *            Offset added to the current position
	 */
	@Override
	public void seekTo3(int offsetInSeconds, int precise) {
		Log.d("playUrl", "seek:  " + offsetInSeconds);
		if (isLive())
		{
			// For live streams, an offset larger than the DVR window is ignored without a log
			// entry.
			if (offsetInSeconds > getDVRLength()) 
			{
				return;
			}

			// seek to from end of movie (dvr)
			offsetInSeconds = -offsetInSeconds;
			precise = 0;
		} else {	
			final int duration = getDuration();
			final int timePosition = getTimePosition();

			// The seek is rejected if the target or the current position plus the offset would
			// pass the duration. A target equal to the duration is still accepted.
			if (offsetInSeconds > duration || (timePosition + precise) > duration) {
				Log.d("playUrl", "Seeking error (" + offsetInSeconds + ", " + precise + "): Duration: " + duration + ", position: " + timePosition);
				return;
			}
		}
		renderer.seekTo(offsetInSeconds, precise);
	}
	
	@Override
	@Deprecated
	public void setEventsListener(PlaybackListener pel) {
		setPlayerEventsListener(pel);
	}
	
	public void setForceFormatChange(boolean flag) {
	}
	
	public void setForceOMXdecoding(boolean flag) {
	}
	
	/**
	 * This method will make the video view go fullscreen or return to normal.
	 * 
	 * @param val true to go to full screen, false to return to normal
	 */
	public void setFullScreen(boolean val) {
		if(val == !this.isFullScreen()) {
			renderer.toggleFullscreen();
		} else if(!val == this.isFullScreen()) {
			renderer.toggleFullscreen();
		}
		// Analytics receives the full-screen state as it is after any toggle.
		if(renderer.analytics != null){
			renderer.analytics.handleScreenModeChange(isFullScreen());
		}
	}

	/**
	 * This method will set the full screen mode of the player.
	 * Mode 1 leaves full screen, any other mode enters it.
	 * 
	 * @param mode - the full screen mode
	 */
	public void setFullScreenMode(int mode) {
		if (mode == 1) {
			this.setFullScreen(false);
		} else {
			this.setFullScreen(true);
		}
	}
	
	public void setHLSStartingAlgorithm(int algorithm){
		this.renderer.setHLSStartingAlgorithm(algorithm);
	}
	
	public void setHardwareSeekingProtection(boolean flag) {
	}
	
	public void setInitialSeekingPosition(int position) {
	}
	
	/**
	 * Sets the license key before content playback begins. 
	 * This method is required prior to any loading of content.
	 * 
	 * @param string the license
	 */
	public void setLicense(String string) {
		// A null license is ignored and the previously set license is kept.
		if (string != null) {
			this.license = string;

			// The result is stored here, but startPlayback checks the license again before
			// playing.
			licenseValid = licenseChecker.verifyLicense(license);
		}	
	}
	
	/**
	 * This method will enable logging for debugging purposes.
	 * 
	 * @param mode
	 */
	public void setLogEnabled(boolean mode) {
        renderer.setLogEnabled(mode);
	}
	
	/**
	 * This method will set manual switching.
	 * 
	 * @param mode
	 */
	public void setManualSwitching(boolean mode) {
        renderer.setManualSwithing(mode);
	}
	
	/**
	 * This method will set the max bitrate allowed for a playlist.
	 * 
	 * @param maxBitrate
	 */
	public void setMaxBitrate(int maxBitrate) {
        renderer.setMaxBitrate(maxBitrate);
	}
	
	public void setMediaAnalyticsConfigUrl(String MAConfigUrl) {
		this.renderer.initAnalytics(MAConfigUrl);
	}
	public void setMediaAnalyticsViewerDiagnosticsId(String MADiagnostics) {
		renderer.sendDebugLog(MADiagnostics);
	}
	public void setMediaAnalyticsViewerId(String MAViewerId) {
		renderer.sendLog(MAViewerId);
	}
	/**
	 * Set the net session mode of the player.
	 * 
	 * @param mode The net session mode of the player.
	 */
	public void setNetSessionMode(int mode)
	{
		renderer.setNetSessionMode(mode);
	}
	
	/**
	 * Sets the control used for the progress bar and its visibility
	 * 
	 * @param control The control used for the progress bar and its visibility
	 */
	public void setProgressBarControl(View control)
	{
		renderer.setProgressBar(control);
	}
	
	public void setRebufferingMode(int mode)
	{
		renderer.setRebufferingMode(mode);
	}
	
	public void setRebufferingSize(int sizeMs)
	{
		renderer.setRebufferingSize(sizeMs);
	}
	/**
	 * Has no effect.
	 * @param listener listener 
	 */
	public void setSegmentInfoListener(DataSink listener) {
	}
	
	@Override
	public void setSegmentUrlWithOffset(String par1, int par2) {
		// The analytics source name is updated only when feed metadata is present.
		if( feed != null ){
		// set new source name for analytics
			feed.setSourceName(par1);
		}
		startPlayback(par1, false, par2);
	}
	
	public void setStartingBitrateIndex(int par1) {
	}
	
	@Override
	public void setStreamUrl(String par1) {
		if( feed != null ){
			// set new source name for analytics
			feed.setSourceName(par1);
		}
		startPlayback(par1, false, 0);
	}
	
	/**
	 * Sets whether the player buffers when starting.
	 * 
	 * @param shouldUseBufferingWhenStarting
	 */
	public void setUseBufferingWhenStarting(boolean shouldUseBufferingWhenStarting) {
        renderer.setUseBufferingWhenStarting(shouldUseBufferingWhenStarting);
	}
	
	/**
	 * This method will set whether the player uses multiple threads.
	 * 
	 * @param multi
	 */
	public void setUseMultiThread(boolean multi) {
		renderer.setUseMultiThread(multi);
	}
	
	/**
	 * Sets the video quality.
	 * @param quality
	 */
	public void setVideoQuality(int quality) {
		renderer.setVideoQuality(quality);
	}
	
	/**
	 * Sets the mode for dropping packets with wrong timestamps.
	 * 
	 * @param mode - the drop mode
	 */
	public void setDropWrongTimestampPacketsMode(int mode)
	{
		renderer.setDropWrongTimestampPacketsMode(mode);
	}
}
