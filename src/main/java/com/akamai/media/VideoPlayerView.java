/*
 * Android view that plays an HLS stream by passing the playlist URL to a bound local service and
 * pointing a platform MediaPlayer at a fixed loopback RTSP address that the service serves. init
 * binds the service and creates the player. A load call resets session state and may be held back
 * by listeners. It then waits for surface dimensions and a bound service before startPlayback
 * sends the playlist request. The service answers through IncomingHandler with the variant list,
 * readiness, buffer counts, bandwidth and position updates, and errors. From those replies the
 * view drives MediaPlayer preparation, rebuffer pauses, seeks and bitrate switches, while
 * notifyState sends each state change to the analytics session, an optional spinner view and the
 * registered PlaybackListener objects.
 */
package com.akamai.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.playback.AnalyticsEvent;
import com.akamai.playback.AnalyticsSession;
import com.akamai.playback.MediaInfo;
import com.akamai.config.ConfigManager;
import com.akamai.media.errors.PlayerException;
import com.akamai.media.hls.HlsService;
import com.akamai.media.hls.SampleWindow;
import com.akamai.media.hls.VariantItem;
import com.akamai.util.AndroidUtils;
import com.akamai.util.LicenseVerifier;
import com.akamai.util.Logger;
import com.akamai.util.PeriodicReporter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/** Class that provides a Hardware Hls Player view that can be used into user layouts
 */
public class VideoPlayerView extends SurfaceView implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlaybackControl, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener
{
	
	/**
	 * Bound to the main looper in init; setBackgroundColor posts through it so callers on other
	 * threads can change the background.
	 */
	Handler uiHandler;
	
	private MediaPlayer mediaPlayer;
	/**
	 * Self reference used by the anonymous playbackInfo adapter to reach the view's getters.
	 */
	private VideoPlayerView videoPlayer;
	private SurfaceHolder surfaceHolder;
	/**
	 * Surface size recorded by surfaceChanged; for a video session both values must be non-zero
	 * before prepareSession starts playback.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	/**
	 * Decoded video size taken from MediaPlayer; it stays 0 until onPrepared or onVideoSizeChanged
	 * reports it, and onMeasure and fitsScreenResolution treat 0 as unknown.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * densityDpi of the default display, read once in init; it stays 0 when no display was
	 * available, which turns the resolution check off.
	 */
	private int screenDensity = 0;
	/**
	 * Set by prepareSession when playback must wait for the surface; surfaceChanged clears it and
	 * starts playback. Both sides touch it under synchronized(this).
	 */
	private boolean pendingSurfaceStart = false;
	private boolean videoSizeKnown =false;
	private boolean isLive = false;
	/**
	 * Per onMeasure, 2 keeps the aspect ratio and 1 uses the video's own size; any other value
	 * keeps the size returned by getDefaultSize.
	 */
	private int fullScreenMode = 2;
	private LicenseVerifier licenseManager;
	private String streamUrl = "";
	private String serverIp = "";
	/**
	 * Filled asynchronously by resolveServerAddress; URL.getPort gives -1 when the stream URL has
	 * no explicit port.
	 */
	private int serverPort = 80;
	/**
	 * Sent to the service as StartPositionKey; loads made through setStreamUrl pass -1.
	 */
	private int startPosition = -1;
	private Messenger serviceMessenger = null;
	private boolean serviceBound = false;
	/**
	 * Set as replyTo on every outgoing message so the service's answers reach IncomingHandler.
	 */
	final Messenger replyMessenger = new Messenger(new IncomingHandler());
	/**
	 * Index, after sorting, of the variant the playlist listed first; it is -1 before a playlist
	 * arrives or when no sorted entry matches.
	 */
	private int cachedBitrateIndex = -1;
	/**
	 * Index into variants of the bitrate in use; getCurrentBitrate and restartPlayer read it.
	 */
	private int bitrateIndex = 0;
	private int bufferingPercentage = 0;
	private SampleWindow bandwidthEstimator;
	private boolean detached = false;
	private int duration = 0;
	private int dvrLength = 0;
	private boolean rebuffering = false;
	/**
	 * processedBuffers count recorded when a rebuffer starts; the rebuffer ends once more than 3
	 * further buffers have been processed.
	 */
	private int rebufferProcessedCount = 0;
	private Date rebufferStartTime;
	private int rebuffers;
	/**
	 * Accumulated rebuffer time in whole seconds, because each interval is divided with long
	 * arithmetic before it is added.
	 */
	private double rebufferingTime = 0;
	/**
	 * Upper bound in bit/s for the starting-bitrate scan and for setBitrateToPlay.
	 */
	private int maxBitrate = 8000000;
	private int startingBitrateIndex = -1;
	private boolean playbackStarted = false;
	private int lastMeasuredBandwidth;
	private int lastTimePosition;
	private String debugUrl;
	private int lastHttpErrorCode = 0;
	private int lastErrorCode = 0;
	/**
	 * MediaPlayer position in ms, saved just before a seek tears the player down; the position
	 * getters return it while the seek runs.
	 */
	private long seekPosition = -1;
	/**
	 * Seconds added to the reported position; it is updated from each position message (case 17)
	 * and cleared when a seek begins.
	 */
	private int startOffset = 0;
	private Context context = null;
	private ArrayList<PlaybackListener> playerEventsListeners = new ArrayList<PlaybackListener>();
	private ArrayList<DataSink> segmentInfoListeners = new ArrayList<DataSink>();
    /**
     * Seconds of stream time that come before the current MediaPlayer session, set from seek and
     * bitrate-switch replies and added to MediaPlayer's own position.
     */
    private int timeOffset = 0;
    private boolean seeking = false;
    /**
     * When true, startVideoPlayback prepares the new player after a seek but leaves it unstarted.
     */
    private boolean pausedWhileSeeking = false;
    private boolean switchingBitrate = false;
    private int positionInDVR = 0;
	private Date timePositionDate = null;
	private long bytesLoaded = 0;
	/**
	 * Set before a player is stopped or replaced so that onError ignores errors from the closing
	 * session; it is cleared when a new data source is set.
	 */
	private boolean sessionClosing = false;
	private boolean playbackFinished = false;
	private boolean audioOnly = false;
	private boolean loadPaused = false;
	private Hashtable<String, String> analyticsParams = null;
    private String mediaAnalyticsConfigUrl = null;	
    /**
     * True once a session has started or stop has ended one; startPlayback then closes it and
     * builds a fresh AnalyticsSession before initializing.
     */
    private boolean analyticsPlayEndDetected = false;
    private String currentSegmentUrl = "";
    /**
     * Ceiling in bit/s for selectStartingBitrate's scan when no explicit or cached index applies;
     * setAkamaiAlgorithmValue ignores negative values.
     */
    private int akamaiAlgorithmValue = 300000;
    private Boolean debugActive = false;
    private String license = "";
    private boolean licenseValid = false;
    /**
     * Whole seconds of MediaPlayer position at the first position read of a session, subtracted so
     * that reported time starts from timeOffset; startVideoPlayback resets it to -1.
     */
    private int initialTime = -1;
    /**
     * Variant list from the last playlist reply, sorted with Arrays.sort; it stays null until a
     * playlist arrives.
     */
    private VariantItem[] variants;
    /**
     * The value 1 lets selectStartingBitrate reuse cachedBitrateIndex; any other value uses the
     * bitrate scan.
     */
    private int hlsStartingAlgorithm = 1;
    private AnalyticsSession analytics = null;
    private int netSessionMode = 0;
    private Boolean avoidIncompatibleProfiles = false;
	private Boolean avoidIncompatibleResolutions = false;
	private boolean autoResume = false;
	private boolean bufferingWhenStarting = false;
	private int selectedBitrateIndex = -1;
	private View progressBar = null;
	private MediaMetadata feed = null;
	private boolean playbackPrepared = false;

	public VideoPlayerView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Also rerun by loadInternal after stop() has released the player, which rebuilds the player,
	 * the service binding and the reporter. The display size and density are read here once for
	 * the resolution check.
	 */
	private void init(Context ctx) {
		context = ctx;
		uiHandler = new Handler(context.getMainLooper());
		videoPlayer = this;
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		licenseManager = new LicenseVerifier(context);
		bandwidthEstimator = new SampleWindow();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null){
        	Display display = wm.getDefaultDisplay();
        	if(display != null)
        	{
        		screenWidth = display.getWidth();
        		screenHeight = display.getHeight();
        		DisplayMetrics metrics= new DisplayMetrics();
        		display.getMetrics(metrics);
        		screenDensity = metrics.densityDpi;
        	}
        	Logger.logDebug("Android SDK HW - VideoPlayerView", "Display dimensions "  + screenWidth + "x" + screenHeight);
        }
		
        // Takes focus so key events reach the view; onTouchEvent returns false, so touches still
        // pass on.
        this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();
		
		createMediaPlayer();
		
		// Binding is asynchronous: serviceBound and serviceMessenger stay unset until
		// onServiceConnected runs, which is why playWhenReady polls.
		if(!context.bindService(new Intent(context, HlsService.class), serviceConnection, Context.BIND_AUTO_CREATE))
		{
			Logger.logError("Android SDK HW - VideoPlayerView", "Failed to bind a service");
		}

		reporter = new PeriodicReporter(this);
		reporter.schedule("");
	}
	
	/**
	 * Handles the service's replies on the looper of the thread that creates the view; each case
	 * keys on msg.what and reads arg1, arg2 and the data bundle.
	 */
	class IncomingHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what)
			{
			case 4: // playlist received
			{
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Playlist received");
				// arg1 of 0 means the playlist loaded; any other value comes with an HTTP status
				// in arg2, which is mapped to an error code.
				if(msg.arg1 == 0)
				{
					variants = (VariantItem[]) msg.getData().getParcelableArray("Bandwidths");
					
					// The first variant's bitrate is captured before sorting so that its new
					// position can become cachedBitrateIndex. Example: listed as 800000, 400000,
					// 1500000 and sorted to 400000, 800000, 1500000, it gives cachedBitrateIndex
					// 1.
					int currentBitrate = -1;
					if(variants.length > 0)
						currentBitrate = variants[0].getBitrate();
						
					Arrays.sort(variants);
					for(int i = 0; i < variants.length; i++)
					{
						if(currentBitrate == variants[i].getBitrate())
						{
							cachedBitrateIndex = i;
							break;
						}
					}
					
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Number of bitrates: " + variants.length);
					// After the starting index is chosen, message 5 asks the service for that
					// variant's bitrate in bit/s.
					bitrateIndex = selectStartingBitrate();
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Playing bitrate: " +  variants[bitrateIndex]);
					sendServiceMessage(5, variants[bitrateIndex].getBitrate(), 0);
				}
				else
				{
					lastHttpErrorCode = msg.arg2;
					lastErrorCode = mapHttpErrorToCode(lastHttpErrorCode);
					notifyState(3);
				}
				break;
			}
			case 6: // media service ready
			{
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Media service ready. Result: " + msg.arg1);
				// arg1 of -1 is a failure. A value of 0 marks a live stream, with arg2 as the DVR
				// window length; any other value marks VOD, with arg2 as its duration.
				if(msg.arg1 != -1)
				{
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Service is started successfully. Calling play method");
					lastErrorCode = 0;
					
					if(msg.arg1 == 0)
					{
						isLive = true;
						duration = 0;
						dvrLength = msg.arg2;
					}
					else
					{
						isLive = false;
						duration = msg.arg2;
						dvrLength = 0;
					}
					try
					{
						Logger.logDebug("Android SDK HW - VideoPlayerView", "Starting playback");
						sessionClosing = false;
						// MediaPlayer reads the service's local RTSP output, not streamUrl;
						// prepareAsync leads to onPrepared and then to startVideoPlayback.
						mediaPlayer.setDataSource(getMediaServerPath());
						if(audioOnly)
						{
							// Audio-only sessions play with no display attached, which is also why
							// surfaceDestroyed leaves them running.
							mediaPlayer.setDisplay(null);
						}
						else
						{
							mediaPlayer.setDisplay(surfaceHolder);
						}
						mediaPlayer.setScreenOnWhilePlaying(true);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.prepareAsync();
					}
					catch (Exception e)
					{
						Logger.logError("Android SDK HW - VideoPlayerView", "error: " + e.getMessage());
						// Any exception during player setup is reported as error code 5 through
						// state 3.
						lastErrorCode = 5;
						notifyState(3);
					}
				}
				else
				{
					lastHttpErrorCode = msg.arg2;
					// A status of 0, 200 or 206 means the HTTP request itself worked, so the
					// failure is reported as code 4 instead of being mapped. Example: 404 maps to
					// 2.
					if(lastHttpErrorCode == 0 || lastHttpErrorCode == 200 || lastHttpErrorCode == 206)
						lastErrorCode = 4;
					else
						lastErrorCode = mapHttpErrorToCode(lastHttpErrorCode);
					
					notifyState(3);
					
					Logger.logError("Android SDK HW - VideoPlayerView", "Failed to launch service");
				}
				break;
			}
			case 8: // pending buffers count
				// Buffer counts are ignored during seeks and bitrate switches, when the player is
				// being rebuilt and an empty buffer is expected.
				if(!seeking && !switchingBitrate)
				{
					int buffersInMemory = msg.arg1;
					int processedBuffers = msg.arg2;
					int buffersToDownload = msg.getData().getInt("BuffersToDownloadPositionKey");
					long lastPts = msg.getData().getLong("LastPtsPositionKey");
	
					if(rebuffering)
						Logger.logDebug("Android SDK HW - VideoPlayerView", "NotifyNumberOfPendingBuffers. In Memory: " + buffersInMemory + ". Processed: " + processedBuffers + " (" + (processedBuffers - rebufferProcessedCount) + "). Total to download: " + buffersToDownload);
					
					// A rebuffer starts only while the player is playing and holds no buffers in
					// memory.
					if(!rebuffering && isPlaying() && buffersInMemory == 0)
					{
						long currentPlaybackTime = timeOffset;
						// lastPts is divided by 90000, the MPEG transport stream clock rate, to
						// give seconds, then shifted by timeOffset to match getTimePosition.
						long bufferLastTimePosition = (lastPts / 90000) + currentPlaybackTime;
						
						// VOD pauses only when segments remain to download. Live pauses when the
						// buffered end is less than 15 seconds ahead of the position. Example:
						// buffered end 115 and position 105 give 10, so live playback pauses.
						if((!isLive() && buffersToDownload > 0) || 
								(isLive() && (bufferLastTimePosition - getTimePosition()) < 15))
						{
							rebufferStartTime = new Date();
							rebuffering = true;
							// The processed count is saved so the resume test below measures
							// progress from this point.
							rebufferProcessedCount = processedBuffers;
							rebuffers++;
							mediaPlayer.pause();
							notifyState(4);
							Logger.logDebug("Android SDK HW - VideoPlayerView", "Rebuffering starts. Buffers in Memory: " + buffersInMemory + ". Processed: " + processedBuffers + ". Total to download: " + buffersToDownload);
							sendServiceMessage(12, 0, 0);
						}
					}
					else if(rebuffering && (processedBuffers - rebufferProcessedCount) > 3)
					{
						Logger.logDebug("Android SDK HW - VideoPlayerView", "Finishing rebuffering situation");	
						sendServiceMessage(13, 0, 0);
						Date rebufferEndTime= new Date();
						rebufferingTime += (rebufferEndTime.getTime() - rebufferStartTime.getTime())/1000;
						rebuffering = false;
						mediaPlayer.start();
						notifyState(5);
					}
				}
				break;
			case 14: // bandwidth measure
			{
				// The service reports kbit/s; the variants' bitrates are in bit/s.
				int estimatedClientBandwidth = msg.arg1 * 1000;
				bandwidthEstimator.add(estimatedClientBandwidth);
				lastMeasuredBandwidth = bandwidthEstimator.average();
				// calculateBestBitrate picks the highest index whose bitrate is below the average.
				// The result only goes to listeners as event 9; no switch is made here.
				int bandwidthIndex = calculateBestBitrate(lastMeasuredBandwidth);
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Client Bandwidth: " + lastMeasuredBandwidth + ' ' + "bps" + ". Recommended Index: " + bandwidthIndex);
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Instant Bandwidth measure: " + msg.arg1);
				
				// Running byte total reported by the service, returned by getBytesLoaded and by
				// the analytics adapter.
				bytesLoaded = msg.getData().getLong("BytesLenPositionKey");
				
				notifyPlayerEvent(9, lastMeasuredBandwidth, bandwidthIndex);
				break;
			}
			case 17: // position in stream changed
			{
				if(isLive())
				{
					int newPosition = msg.getData().getInt("DVRPositionKey");
					Date newTimePosition = new Date(msg.getData().getLong("DatePositionKey"));
					// For live streams, state 0 goes out only while playing and only when the DVR
					// position or the wall-clock date has changed, which avoids repeat
					// notifications.
					if(mediaPlayer != null && mediaPlayer.isPlaying() && (newPosition != positionInDVR || !AndroidUtils.isSameDateTime(newTimePosition, timePositionDate)))
					{
						positionInDVR = newPosition;
						timePositionDate = newTimePosition;
						notifyState(0);
					}
				}
				// startOffset and the segment URL update for live and VOD alike.
				startOffset = msg.getData().getInt("StartOffsetPositionKey");
				currentSegmentUrl = msg.getData().getString("CurrentSegmentUrlKey");
				Log.d("--- Test", String.valueOf(startOffset));
				break;
			}
			case 23: // segment downloaded
			{
				byte[] segmentData = msg.getData().getByteArray("SegmentDownloadedDataKey");
				String segmentUri = msg.getData().getString("SegmentDownloadedUrlKey");
				// Forwards the downloaded segment bytes to each DataSink as event 1.
				notifySegmentDownloaded(1, segmentUri, segmentData);
				break;
			}
			case 22: // playback error
			{
				lastHttpErrorCode = msg.arg1;
				// arg2 of -1 sets code 4. arg2 of 6 keeps the previous lastErrorCode and leaves
				// the session running. Any other value maps the HTTP status and stops playback.
				if(msg.arg2 == -1)
					lastErrorCode = 4;
				else if(msg.arg2 != 6)
					lastErrorCode = mapHttpErrorToCode(lastHttpErrorCode);
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Playback error message detected. Error: " + lastErrorCode + ". Http error code: " + lastHttpErrorCode);	
				notifyState(3);
				
				if(msg.arg2 != 6)
					stop();
				break;
			}
			case 18: // bitrate changed
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Bitrate changed successfully. New bitrate: " + msg.arg1/1000 + " kbps. Time Offset: " + msg.arg2);
				// Negative offsets are ignored, so the previous timeOffset stays.
				if(msg.arg2 >= 0)
					timeOffset = msg.arg2;
				break;
			case 11: // seek result
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Seeking Result: " + msg.arg1);
				// For VOD, the service's new start second becomes timeOffset; live keeps its
				// offset. The player that seekTo3 created is then pointed at the local stream
				// again and prepared, and onPrepared completes the seek in startVideoPlayback.
				if(!isLive() && msg.arg1 != -1)
					timeOffset = msg.arg1;
			try{
				mediaPlayer.reset();
				sessionClosing = false;
				mediaPlayer.setDataSource(getMediaServerPath());
				if(audioOnly)
				{
					mediaPlayer.setDisplay(null);
				}
				else
				{
					mediaPlayer.setDisplay(surfaceHolder);
				}
				mediaPlayer.setScreenOnWhilePlaying(true);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepareAsync();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
				break;
			case 19: // playback finished
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Playback finished event received");
				// Makes the position getters return the duration and lets onCompletion report the
				// stop for VOD.
				playbackFinished = true;
				lastHttpErrorCode = msg.arg1;
				// On Honeycomb and later, state 1 is sent here; onCompletion also sends it when it
				// sees playbackFinished.
				if(AndroidUtils.hasHoneycomb())
				{
					notifyState(1);
				}
				break;
			case 20:
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}	
	}
	
	/**
	 * Bound in init and unbound in stop; right after connecting, message 1 registers
	 * replyMessenger with the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Logger.logDebug("Android SDK HW - VideoPlayerView", "onServiceConnected");
			
			serviceMessenger = new Messenger(service);
			serviceBound = true;
			
			Logger.logDebug("Android SDK HW - VideoPlayerView", "Sending MSG_REGISTER_CLIENT message");
			sendServiceMessage(1, 0, 0);
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			Logger.logDebug("Android SDK HW - VideoPlayerView", "onServiceDisconnected");
			serviceMessenger = null;
			serviceBound = false;
		}
	};
	
	/**
	 * Returns the last index whose bitrate is still below the target, or 0. Example: 400000,
	 * 800000 and 1500000 with a target of 1000000 stop at index 2 and return 1; a target of 300000
	 * returns 0.
	 */
	private int calculateBestBitrate(int bitrate){
		if(variants == null)
			Log.e("Android SDK HW - VideoPlayerView", "calculateBestBitrate - mAvailableBandwidths == null");
		int index = 0;
		for(int i = 0; i < variants.length && variants[i].getBitrate() < bitrate; i++)
		{
			index = i;
		}
		return index;
	}

	// Only large videos on non-hdpi screens are checked against the screen size
	private Boolean fitsScreenResolution(VariantItem bitrate){
		// Returns true whenever the density or the video size is unknown. It reads the current
		// videoWidth and videoHeight fields. Example: density 320, video 1920x1080 and screen
		// 720x1280 make the limit 1280x720; since 1920 > 1280, the result is false.
		if(screenDensity != 0 && videoHeight != 0 && videoWidth != 0)
		{
			if(screenDensity != 240 && (videoWidth > 800 || videoHeight > 600))
			{
				int maxWidth;
				int maxHeight;
				// The limit is oriented landscape, longer side as width, so a portrait screen is
				// not compared against a landscape video the wrong way round.
				if(screenWidth > screenHeight)
				{
					maxWidth = screenWidth;
					maxHeight = screenHeight;
				}
				else
				{
					maxWidth = screenHeight;
					maxHeight = screenWidth;
				}
				return videoWidth <= maxWidth && videoHeight <= maxHeight;
			}
		}
		return true;
	}
	
	/**
	 * Starts the session once the service is bound and retries every 300 ms until then; a detached
	 * view ends the retry loop.
	 */
	private Runnable playWhenReady = new Runnable() {
		@Override
		public void run() {
			if(!detached)
			{
				if(serviceBound == true)
				{
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Playing!!!");
					startPlayback(surfaceWidth, surfaceHeight, streamUrl, startPosition);
				}
				else
				{
					messageHandler.postDelayed(this, 300);
				}
			}
		}
	};

	
	/**
	 * Results are ANDed after every listener is called, so one false makes the result false.
	 * With no listeners the result is true.
	 */
	private boolean notifyPlayerEvent(int eventType, int param1, int param2)
	{
		// event 10: seek finished
		if(eventType == 10 && analytics != null)
			analytics.handleSeekEnd(param1 * 1000.0F);
		
		boolean result = true;
		for(int i = 0; i < playerEventsListeners.size(); i++)
		{
			// The listener call comes before && result, so every listener runs even after an
			// earlier one returned false.
			result = playerEventsListeners.get(i).onTrackChange(eventType, param1, param2) && result;
		}
		return result;
	}
	
	private boolean notifySegmentInfo(int eventType, String string, int bitRateIndex)
	{
		boolean result = true;
		for(int i = 0; i < segmentInfoListeners.size(); i++)
		{
			// Uses the same rule: every DataSink is called, and a single false makes the result
			// false.
			result = segmentInfoListeners.get(i).onSegmentQueued(eventType, string, bitRateIndex) && result;
		}
		return result;
	}
	
	private boolean notifySegmentDownloaded(int eventType, String url, byte[] data)
	{
		boolean result = true;
		for(int i = 0; i < segmentInfoListeners.size(); i++)
		{
			result = segmentInfoListeners.get(i).onDataQueued(eventType, url, data) && result;
		}
		return result;
	}

	private Boolean isSupportedProfile(VariantItem bitrate){
		// An empty profile string counts as supported; any other profile except "Baseline" does
		// not.
		if(bitrate.getProfile().length() > 0 && !bitrate.getProfile().equals("Baseline"))
			return false;
		else
			return true;
	}
	
	/**
	 * Feeds analytics, then the spinner, then listeners. The listener result is ANDed as in
	 * notifyPlayerEvent; loadInternal uses it to hold a load back.
	 */
	private boolean notifyState(int newState)
	{
		// Analytics gets the state first; states with no case here, such as 0, 8, 12, 13, 14 and
		// 15, go straight to the spinner and the listeners.
		if(analytics != null)
        {
			switch(newState)
			{
			case 1: // playback stopped
				analytics.endSession(AnalyticsEvent.Play_End_Detected.toString());
				break;
			case 2: // playback started
				// Analytics data and the play start are skipped while a seek or bitrate switch is
				// in progress.
				if(!seeking && !switchingBitrate)
				{
					if(analyticsParams != null)
					{
						// Caller and default parameters go in first, then config properties with
						// placeholders resolved against context and feed; config is read only when
						// analyticsParams exists.
						for(Map.Entry<String, String> entry : analyticsParams.entrySet())
						{
							analytics.setData(entry.getKey().toString(), entry.getValue().toString());
						}
						
						Hashtable<String, String> config = ConfigManager.getInstance().getProperties();
						if(config != null)
						{
							for(Map.Entry<String, String> entry : config.entrySet())
							{
								analytics.setData(entry.getKey().toString(), ConfigManager.getInstance().resolvePlaceholders(context, feed, entry.getValue().toString()));
							}
						}
					}
					// "O" is sent for live streams and "L" otherwise.
					analytics.setData("deliveryType", isLive() ? "O" : "L");					
					analytics.handlePlayStart();
					// Marks an open analytics session so that the next startPlayback closes it
					// first.
					analyticsPlayEndDetected = true;
				}
				break;
			case 3: // error
				analytics.handleError("SDK:" + String.valueOf(lastErrorCode) + " HTTP:" + String.valueOf(lastHttpErrorCode));
				break;
			case 4: // buffering started
				analytics.handleBufferStart();
				break;
			case 5: // buffering finished
				analytics.handleBufferEnd();
				break;
			case 7: // bitrate in use
				analytics.handleBitrateSwitch((int)getCurrentBitrate());
				break;
			case 11: // screen mode changed
				analytics.handleScreenModeChange(isAutoFit());
				break;
			}
        }	
		
		// Spinner updates go through spinnerHandler only when a progress view was supplied.
		if(progressBar != null)
			spinnerHandler.sendEmptyMessage(newState);
		
		boolean result = true;
		for(int i = 0; i < playerEventsListeners.size(); i++)
		{
			result = playerEventsListeners.get(i).onStateChange(newState) && result;
		}
		return result;
	}

	/**
	 * Sends the message with replyTo set and does not wait for an answer. It returns false only
	 * when the remote send throws, and callers set seeking or switchingBitrate only on true.
	 */
	private boolean sendServiceMessage(int type, int arg1, int arg2)
	{
		boolean sentOK = true;
		Message toSend = Message.obtain(null, type);
		toSend.arg1 = arg1;
		toSend.arg2 = arg2;
		toSend.replyTo = replyMessenger;
		try
		{
			serviceMessenger.send(toSend);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			sentOK = false;
		}
		return sentOK;
	}
	
	/**
	 * 403 maps to 3, any other 4xx or 5xx status to 2, and anything else, including 0, to 1.
	 * Example: 404 gives 2 and 302 gives 1.
	 */
	private int mapHttpErrorToCode(int errorCode)
	{
		if(errorCode == 403)
		{
			return 3; 
		}
		else if(errorCode >= 400 && errorCode < 600)
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Registers this view for every MediaPlayer callback; it runs again whenever a seek, bitrate
	 * switch or restart replaces the player.
	 */
	private void createMediaPlayer()
	{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setScreenOnWhilePlaying(true);
		this.setKeepScreenOn(true);
	}
	
	/**
	 * Clears the bandwidth samples, signals state 8, starts the host lookup and resets the player,
	 * then either starts playback after 50 ms or waits for surfaceChanged.
	 */
	private void prepareSession()
	{
		bandwidthEstimator.clear();
		notifyState(8);
		resolveServerAddress();
		mediaPlayer.reset();
		synchronized(this)
		{
			// Audio-only sessions do not need a surface size.
			if(audioOnly || (surfaceWidth != 0 && surfaceHeight != 0))
			{
				pendingSurfaceStart = false;
				messageHandler.postDelayed(playWhenReady, 50);
			}
			else
			{
				pendingSurfaceStart = true;
			}
		}
	}
	
	/**
	 * Sends message 3 with the playlist URL and start position. The analytics session is
	 * initialized first with playbackInfo, and the net-session mode is sent right after the
	 * playlist request.
	 */
	private void startPlayback(int width, int height, String url, int position)
	{
		Logger.logDebug("Android SDK HW - VideoPlayerView", "playInternal");
		Message toSend = Message.obtain(null, 3);
		Bundle data = new Bundle();
		data.putString("HlsServerUrl", url);
		data.putInt("StartPositionKey", position);
		toSend.setData(data);
		toSend.replyTo = replyMessenger;
		
		if(analytics != null)
		{
			// A previous analytics session is ended, and setMediaAnalyticsConfigUrl runs again to
			// build a fresh AnalyticsSession while keeping analyticsParams.
			if(analyticsPlayEndDetected)
			{
				analyticsPlayEndDetected = false;
				analytics.endSession(AnalyticsEvent.Play_End_Detected.toString());
				setMediaAnalyticsConfigUrl(mediaAnalyticsConfigUrl);
			}
			analytics.handleSessionInit(playbackInfo, false);
		}
		
		try
		{
			Logger.logDebug("Android SDK HW - VideoPlayerView", "Sending MSG_LOAD_MAIN_PLAYLIST message");
			serviceMessenger.send(toSend);	
		} catch (RemoteException e)
		{
			Logger.logError("Android SDK HW - VideoPlayerView", "Failed to send MSG_LOAD_MAIN_PLAYLIST message to the remote server.");
		}
		sendNetSessionConfig();
	}
	
	/**
	 * Dumps the current log buffer with logcat -d, keeping error-level runtime lines and one
	 * verbose tag. A failure to start or read the process returns whatever text was collected,
	 * possibly empty.
	 */
	private String getLogLines(){
	    Process process = null;
	    BufferedReader reader = null;
	    StringBuilder log = new StringBuilder();
	    try{
	        process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S"});
	        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

	        String newLine = System.getProperty("line.separator");
	        String line = "";
	        while ((line = reader.readLine()) != null){
	            log.append(line).append(newLine);
	        }
	    } catch (IOException ex){

	    } finally {
	        if (reader != null){
	            try{
	                reader.close();
	            } catch (IOException ex){ }
	        }
	    }
	    return log.toString();
	}
	
    /**
     * Clears the log buffer at load time when debugging is active, so that sendReport's log covers
     * only this session; failures are ignored.
     */
    private void clearLogcat()
    {
        try 
        {
			Runtime.getRuntime().exec(new String[] {"logcat", "-c"});
		} catch (IOException e) {
		}
    }
    
    private PeriodicReporter reporter;
	/**
	 * Fixed loopback RTSP address; streamUrl reaches the service separately in startPlayback.
	 */
	private String getMediaServerPath()
	{
		return String.format("rtsp://localhost:7655/hls_stream.mp4");
	}
	
	/**
	 * The host lookup runs on its own thread because DNS can block. serverIp and serverPort keep
	 * their previous values until it finishes, and failures only print a trace.
	 */
	private void resolveServerAddress()
	{
		Thread RopServer = new Thread(){
			public void run(){
				try {
					URL tmpUrl = new URL(streamUrl);
					InetAddress address = InetAddress.getByName(tmpUrl.getHost());
					serverIp = address.getHostAddress();
					serverPort = tmpUrl.getPort();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		RopServer.start();
	}
	
	/**
	 * Local handler bound to the constructing thread's looper. Message 1 is a position poll that
	 * reschedules itself every 500 ms; message 2 reports an error and stops the session.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 1: // periodic position update
			{
				if(mediaPlayer != null)
				{
					if(isPlaying())
					{
						// While playing, each tick asks the service for a fresh position with
						// message 16.
						requestTimeUpdate();
						// Live streams get state 0 from the service's position messages (case 17)
						// instead.
						if(!isLive() && lastTimePosition != getTimePosition())
						{
							lastTimePosition = getTimePosition();
							notifyState(0);
						}
						
						// If playback is running again while still flagged as rebuffering, the
						// rebuffer is closed here as well, and its whole seconds are added.
						if(rebuffering)
						{
							Date rebufferEnd = new Date();
							rebufferingTime += (rebufferEnd.getTime() - rebufferStartTime.getTime()) / 1000;
							rebuffering = false;		
							notifyState(5);
							Logger.logDebug("Android SDK HW - VideoPlayerView", "Out of rebuffering. Is this ok?");	
						}
						
					}
					// The poll goes on while a player exists; stop() nulls it, which ends the loop
					// at the next tick.
					sendMessageDelayed(obtainMessage(1), 500);
				}
			}
			break;
			case 2: // playback error
			{
				if(mediaPlayer != null)
				{
					notifyState(3);
					Logger.logError("Android SDK HW - VideoPlayerView", "There was an error while playing the stream. Closing...");			
					stop();
				}
			}
			break;
			}
		}
	};
	
    /**
     * Called from onPrepared for first starts, seeks and bitrate switches alike; after a seek or
     * switch, state 5 closes the state 4 that was sent when it began.
     */
    private void startVideoPlayback() 
    {
        Log.v("Android SDK HW - VideoPlayerView", "startVideoPlayback");
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
    	rebufferProcessedCount = 0;
    	// A new session needs a new initialTime, so positions are recalculated from the new
    	// timeOffset.
    	initialTime = -1;
    	if(!pausedWhileSeeking)
    	{
    		mediaPlayer.start();
    	}
        
        if(!seeking && !switchingBitrate)
        {
        	notifyState(2);
        	notifyState(7);
        }
        else
        {
        	notifyState(5);
        }
        
        if(seeking)
        {
        	// Event 10 carries timeOffset as the second the seek landed on; notifyPlayerEvent also
        	// passes it to analytics in ms.
        	notifyPlayerEvent(10, timeOffset, 0);
        	seeking = false;
        }
        
        if(switchingBitrate)
        {
    		notifyState(7);
        	switchingBitrate = false;
        }
        
		// Starts the 500 ms position poll.
		Message msg = messageHandler.obtainMessage(1);
		messageHandler.sendMessage(msg);
    }
	
	public void onBufferingUpdate(MediaPlayer player, int percent) {
		bufferingPercentage  = percent;
	}
	
	/**
	 * For live streams, completion is unexpected: unless a close is under way, restartPlayer
	 * reloads the current bitrate. For VOD, state 1 goes out only if the service has already sent
	 * message 19.
	 */
	public void onCompletion(MediaPlayer player) {
		if(isLive())
		{
			Logger.logError("Android SDK HW - VideoPlayerView", "OnCompletion received for a live stream!");
	    	if(!sessionClosing && mediaPlayer != null)
	    	{
	    		Logger.logDebug("Android SDK HW - VideoPlayerView", "Trying to recover...");
	    		restartPlayer();
	    	}
		}
		else
		{
			sessionClosing = false;
	    	if(mediaPlayer != null && playbackFinished)
	    	{
	    		Logger.logDebug("Android SDK HW - VideoPlayerView", "OnCompletion");
	        	notifyState(1);
	    	}
	    	else
	    	{
	    		Logger.logDebug("Android SDK HW - VideoPlayerView", "OnCompleting called but ignored");
	    	}
		}
	}

	/**
	 * Detaching stops the session and sets detached, so a pending playWhenReady stops retrying.
	 */
	@Override
	protected void onDetachedFromWindow() {
		Logger.logDebug("Android SDK HW - VideoPlayerView", "View Detached");
		detached = true;
		stop();
		super.onDetachedFromWindow();
	}

	/**
	 * Returns true (handled) for errors during a close or once playback has stopped. It returns
	 * false when the player was playing; under MediaPlayer's contract, onCompletion is then
	 * called, and live streams attempt a restart there.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		if(sessionClosing)
		{
			Logger.logError("Android SDK HW - VideoPlayerView", "Error while closing the previous session");
			return true;
		}
		else
		{
			boolean returnValue = true;
			if(mediaPlayer != null && mediaPlayer.isPlaying())
			{
				String whatError = "";
				switch (what)
				{
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					whatError = "Media not valid for progressive playback";
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					whatError = "Server died";
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					whatError = "Unknown media error";
					break;
				default:
					whatError = "Unknown";
					break;
				}
				notifyState(3);
				Logger.logError("Android SDK HW - VideoPlayerView", "Error while playing. Error code: " + whatError);
				returnValue = false;
			}
			else
			{
				Logger.logError("Android SDK HW - VideoPlayerView", "Error - Session already stopped");
				notifyState(3);
			}
			return returnValue;
		}
	}

	/**
	 * Only MEDIA_INFO_UNKNOWN returns true; every other code is logged and returns false, and
	 * buffering end also sends state 5.
	 */
	public boolean onInfo(MediaPlayer mp, int what, int extra) 
	{
		if(what == MediaPlayer.MEDIA_INFO_UNKNOWN)
		{
			return true;
		}
		else
		{
			String whatInfo = "";
			switch (what)
			{
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				whatInfo = "Bad interleaving";
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				notifyState(5);
				whatInfo = "End Buffering";
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Rebuffering start event received");
				whatInfo = "Start Buffering";
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				whatInfo = "Metadata update";
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				whatInfo = "Media not seekable";
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				whatInfo = "Video track lagging";
				break;
			default:
				whatInfo = "Unknown";
				break;
			}
			Logger.logError("Android SDK HW - VideoPlayerView", "Media Info: " + whatInfo + " Code: " + what);
			return false;
		}
	}

	/**
	 * Example for mode 2: a 1280x720 video in a 1000x1000 space gives 1280*1000 = 1280000 >
	 * 1000*720 = 720000, so the height becomes 1000*720/1280 = 562 and the view is 1000x562.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		// mode 2 keeps the aspect ratio, mode 1 uses the original video size
		if(fullScreenMode == 2)
		{
			if (videoWidth > 0 && videoHeight > 0) 
			{

			    // Comparing cross products tests the two aspect ratios without division or
			    // rounding.
			    if ( videoWidth * height  > width * videoHeight ) 
			        height = width * videoHeight / videoWidth;
			    else if ( videoWidth * height  < width * videoHeight )
			        width = height * videoWidth / videoHeight;
			}
		}
		else if(fullScreenMode == 1)
		{
			width = videoWidth;
			height = videoHeight;
		}
		Log.i("Android SDK HW - VideoPlayerView", "Setting size: " + width + "x" + height);
		setMeasuredDimension(width, height);
		// The surface buffer takes the measured size, replacing the video-size buffer set in
		// onPrepared.
		surfaceHolder.setFixedSize(width, height);
		Log.i("Android SDK HW - VideoPlayerView", "Setting size: " + width + "x" + height);
	}

	/**
	 * For audio the reported size can be 0, and then setFixedSize is skipped; playback starts
	 * directly from here.
	 */
	public void onPrepared(MediaPlayer player) {
		Logger.logDebug("Android SDK HW - VideoPlayerView", "onPrepared called");
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        if(videoWidth != 0 && videoHeight != 0)
        	surfaceHolder.setFixedSize(videoWidth, videoHeight);	
        Logger.logDebug("Android SDK HW - VideoPlayerView", "Starting video from onPrepared - " + videoSizeKnown);
        startVideoPlayback();
	}

	public boolean onTouchEvent(MotionEvent m)
	{
		return false;
	}

	/**
	 * Zero sizes are only logged. Valid sizes run setFullScreenMode again, so the layout params
	 * and analytics follow the new size.
	 */
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		Logger.logDebug("Android SDK HW - VideoPlayerView", "onVideoSizeChanged called: width(" + width + "), height(" + height + ")");
		if(width != 0 && height != 0)
		{
			applyFixedSize();
	        Log.i("Android SDK HW - VideoPlayerView", "Video Widht: " + width + " Video Height: " + height);
	        videoSizeKnown =true;
	        videoWidth = width;
	        videoHeight = height;
	        setFullScreenMode(fullScreenMode);
		}
		else
		{
			Logger.logError("Android SDK HW - VideoPlayerView", "invalid video width(" + width + ") or height(" + height + ")");
		}
	}

	private void applyFixedSize()
	{
		if(videoWidth != 0 && videoHeight != 0)
			surfaceHolder.setFixedSize(videoWidth, videoHeight);
	}
	
	/**
	 * State 12 is sent only when the size actually changed. A start deferred by prepareSession
	 * runs 200 ms later.
	 */
	public void surfaceChanged(SurfaceHolder suraceHolder, int i, int j, int k) {
		Logger.logDebug("Android SDK HW - VideoPlayerView", "Surface Change! Width: " + j + ", Height: " + k);
		if(surfaceWidth != j || surfaceHeight != k)
		{
			surfaceWidth = j;
			surfaceHeight = k;
			notifyState(12);
		}
		
		synchronized(this)
		{
			if(pendingSurfaceStart)
			{
				pendingSurfaceStart = false;
				messageHandler.postDelayed(playWhenReady, 200);
			}
			else
			{
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Updating surface");
			}
		}
	}

	public void surfaceCreated(SurfaceHolder suraceHolder) {
		Logger.logDebug("Android SDK HW - VideoPlayerView", "Surface created");			
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Logger.logDebug("Android SDK HW - VideoPlayerView", "Surface destroyed");
		// in audio mode playback goes on without a surface
		if(mediaPlayer != null && !audioOnly)
			stop();
	}
     
    /**
     * Builds a device and stream summary on a background thread and logs it. When debugUrl is set,
     * it also posts the summary with the logcat output, after replacing the %DEVICE, %TIME (epoch
     * ms) and %ERRORCODE placeholders in the URL.
     */
    private void sendReport()
    {
		Thread SendReportThread = new Thread()
		{
			public void run()
			{
				String androidId = AndroidUtils.getAndroidId(context);
				String report = String.format(
						"Id: %s\r\n" +
						"Device: %s\r\n" +
						"Model: %s\r\n" +
						"Android Os: %s\r\n" +
						"Cpu Abi: %s\r\n" +
						"Screen: %dx%d\r\n" +
						"Avg FPS: %d\r\n" +
						"Url: %s\r\n" +
						"Streams:\r\n" +
						"%s\r\n" +
						"Error: %d",
						androidId,
						android.os.Build.DEVICE,
						android.os.Build.MODEL,
						android.os.Build.VERSION.RELEASE,
						android.os.Build.CPU_ABI,
						getWidth(),
						getHeight(),
						getAvgFPS(),
						streamUrl,
						getStreamsInfo(),
						getLastHttpErrorCode());
				
				Logger.logDebug("Android Player Report", report);
				if(debugUrl != null)
				{
					try
					{
						// Example: with a last HTTP error of 404, every %ERRORCODE in the URL
						// becomes 404.
						String finalUrl = debugUrl.replace("%DEVICE", androidId).replace("%TIME", "" + System.currentTimeMillis()).replace("%ERRORCODE", "" + getLastHttpErrorCode());
						URL url = new URL(finalUrl);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						
						String crlf = "\r\n";
						String twoHyphens = "--";
						String boundary =  "*****";
						String contentType = "multipart/form-data";
						
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Connection", "Keep-Alive");
						conn.setRequestProperty("Content-Type", contentType + ";boundary=" + boundary);
						
						DataOutputStream requestStream = new DataOutputStream(conn.getOutputStream());
					
						// The body is a single multipart part: an opening boundary line, a blank
						// line, the report, the log text, then the closing boundary with trailing
						// hyphens.
						requestStream.writeBytes(twoHyphens + boundary + crlf);
						requestStream.writeBytes(crlf);
					
						requestStream.writeBytes(report);
						requestStream.writeBytes(crlf);	
						
						requestStream.writeBytes("\n\n\n********* LOG **********\n");
						requestStream.writeBytes(getLogLines());
						
						requestStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
						requestStream.flush();
						
						// Reading the response message makes the connection send the request and
						// wait for the reply.
						Logger.logDebug("Android Player Report", conn.getResponseMessage());
						Logger.logDebug("Android Player Report", "" + conn.getResponseCode());
						
						requestStream.close();
					} 
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		};
		SendReportThread.start();
    }
	
	/**
	 * Order: an explicit index that is in range; otherwise the cached index under algorithm 1,
	 * returned at once without the profile and resolution checks; otherwise a scan for the highest
	 * index below both akamaiAlgorithmValue and maxBitrate, or 0. Example: 200000, 400000 and
	 * 800000 with the default 300000 ceiling give 0.
	 */
	private int selectStartingBitrate()
	{
		int index = 0;
		if(startingBitrateIndex >= 0 && startingBitrateIndex < variants.length)
			index = startingBitrateIndex;
		else
		{
			if(hlsStartingAlgorithm == 1 && cachedBitrateIndex != -1)
			{
				index = cachedBitrateIndex;
				return index;
			}
			else
			{
				for(int i = 0; i < variants.length && variants[i].getBitrate() < akamaiAlgorithmValue && variants[i].getBitrate() < maxBitrate; i++)
				{
					index = i;
				}
			}
		}
		
		// Walks down from the chosen index to the first variant that passes every enabled check;
		// if none passes, the original index is kept.
		if(avoidIncompatibleProfiles || avoidIncompatibleResolutions)
		{
			for(int i = index; i >= 0; i--)
			{
				VariantItem selectedBitrate = variants[i];
				
				if(avoidIncompatibleProfiles && !isSupportedProfile(selectedBitrate))
				{
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Video Profile of the starting bitrate (bitrate: " + selectedBitrate.getBitrate() + ") not supported. Selected bitrate profile: " + selectedBitrate.getProfile());
				}
				else if(avoidIncompatibleResolutions && !fitsScreenResolution(selectedBitrate))
				{
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Bitrate of the starting bitrate (bitrate: " + selectedBitrate.getBitrate() + ") has a resolution bigger than the screen size. Video: " + selectedBitrate.getWidth() + "x" + selectedBitrate.getHeight() + " Screen: " + screenWidth + "x" + screenHeight + ". Density: " + screenDensity);
				}
				else
				{
					return i;
				}
			}
		}
		return index;
	}
	
	/**
	 * Sent only when a service connection exists.
	 */
	private void sendNetSessionConfig()
	{
		if(serviceMessenger != null)
			sendServiceMessage(21, netSessionMode, 0); 
	}
	
	/**
	 * Shows the supplied progress view for state 4, and for state 13 unless the load is held back.
	 * It hides the view for states 2, 3 and 5, and for state 14 only when no seek is running.
	 */
	private Handler spinnerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Log.i("Android SDK HW - VideoPlayerView", "SPINNER handleMessage: " + msg.what);
			Log.i("Android SDK HW - VideoPlayerView", "SPINNER isSeeking: " + isBuffering());
			switch(msg.what)
			{
			case 2:
				if (progressBar != null)
				{
					progressBar.setVisibility(View.GONE);
				}
				break;
			case 3:
				if (progressBar != null)
				{
					progressBar.setVisibility(View.GONE);
				}
				break;
			case 4:
				if (progressBar != null)
				{
					progressBar.setVisibility(View.VISIBLE);
				}
				break;
			case 5:
				if (progressBar != null)
				{
					progressBar.setVisibility(View.GONE);
				}
				break;
			case 13:
				if (progressBar != null && !loadPaused)
					progressBar.setVisibility(View.VISIBLE);
				break;
			case 14:
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
				{
					if (!isBuffering())
					{	
						progressBar.setVisibility(View.GONE);
					}
				}
				break;
			}
			Log.i("Android SDK HW - VideoPlayerView", "SPINNER mProgressBar.getVisibility: " + progressBar.getVisibility());
			super.handleMessage(msg);
		}
	};

	public long getAvgFPS() {
		return 0;
	}

	public int getBitratesCount() {
		return variants != null ? variants.length : 0;
	}

	public int getBitratesSwitchesDown() {
		return 0;
	}

	public int getBitratesSwitchesUp() {
		return 0;
	}

	public int getBufferingPercentage() {
		return bufferingPercentage;
	}

	public long getBytesLoaded() {
		return bytesLoaded;
	}

	/**
	 * Returns 0 until a playlist has arrived.
	 */
	public long getCurrentBitrate() {
		return variants != null && bitrateIndex < variants.length ? variants[bitrateIndex].getBitrate() : 0;
	}

	@Override
	public String getCurrentSegmentUrl() {
		return currentSegmentUrl;
	}

	@Override
	public long getDVRLength() {
		return dvrLength;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	public double getEncodedFPS() {
		return 0;
	}

	public long getFPS() {
		return 0;
	}

	public MediaMetadata getFeed() {
		return feed;
	}

	public int getFullScreenMode() {
		return fullScreenMode;
	}

	public int getLastErrorCode() {
		return lastErrorCode;
	}

	public int getLastHttpErrorCode() {
		return lastHttpErrorCode;
	}

	public int getLastMeasuredBandwidth() {
		return lastMeasuredBandwidth;
	}

	public long getLastPTS() {
		return 0;
	}

	public Date getLicenseExpirationDate() {
		return licenseManager.getExpiryDate();
	}

	public String getLicensePackageName() {
		return licenseManager.getLicensedPackage();
	}

	/**
	 * Returns the view's screen coordinates in a new two-element array, or {0, 0} if the lookup
	 * throws.
	 */
	@Override
	public int[] getLocationOnScreen() {
		int[] dim = null;
		try{
			dim = new int[2];
			super.getLocationOnScreen(dim);
		}
		catch (Exception e) {
			Log.w("Android SDK HW - VideoPlayerView", "getLocationOnScreen: " + e.getMessage());
			dim = new int[2];
		}
		return dim;
		
	}

	public int getPositionInDVR() {
		return positionInDVR;
	}

	public View getProgressBarControl() {
		return progressBar;
	}

	public String getProtocol() {
		return "HLS";
	}

	public double getRebufferingTime() {
		return rebufferingTime;
	}

	public int getRebuffers() {
		return this.rebuffers;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	@Override
	public String getStreamUrl() {
		return streamUrl;
	}
	
    /**
     * Concatenates each variant's string form followed by " Kbps; "; without a playlist the text
     * is empty.
     */
    public String getStreamsInfo()
    {
    	String formats = "";
    	if(variants != null)
    	{
    		for(int index = 0; index < variants.length; index ++)
    		{
    			formats += "Bandwidth: " + variants[index] + ' ' + "Kbps" + "; ";
    		}
    		return formats;
    	}
    	else
    	{
    		return formats;
    	}
    }

	/**
	 * Result is in seconds: -1 without a player, and the duration once the service has reported
	 * the end. Example: a first read of 2500 ms sets initialTime to 2; a later read of 12500 ms
	 * with timeOffset 60 and startOffset 0 gives 12 + 60 - 2 = 70.
	 */
	@Override
	public int getTimePosition() {
		int result = 0;
		if(mediaPlayer != null)
		{
			if(playbackFinished)
				result = getDuration();
			else
			{
				// During a seek the player has been replaced, so the position saved before the
				// seek is used.
				int pos = isBuffering() ? (int)seekPosition : mediaPlayer.getCurrentPosition();
				if(initialTime < 0)
				{
					initialTime = pos / 1000;
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Initial Time: " + initialTime);
				}
				
				try
				{				
					pos = (pos / 1000) + timeOffset - initialTime + startOffset;
					result = pos;
				}
				catch(Exception e)
				{
					Logger.logError("Android SDK HW - VideoPlayerView", "Error trying to get current position");
					e.printStackTrace();
					result = lastTimePosition;
				}
			}
		}
		else
		{
			result = -1;
		}
		return result;
	}

	public Date getTimePositionAsDate() {
		return timePositionDate;
	}
	
	/**
	 * Same formula as getTimePosition but in ms, and both getters share initialTime, so whichever
	 * reads first sets it. Example: 12500 + (60 - 2 + 0) * 1000 = 70500.
	 */
	public long getTimePositionMS() {
		long result = 0;
		if(mediaPlayer != null)
		{
			if(playbackFinished)
				result = getDuration() * 1000;
			else
			{
				int pos = isBuffering() ? (int)seekPosition : mediaPlayer.getCurrentPosition();
				if(initialTime < 0)
				{
					initialTime = pos / 1000;
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Initial Time: " + initialTime);
				}
				
				try
				{
					result = pos + ((timeOffset - initialTime + startOffset) * 1000);
				}
				catch(Exception e)
				{
					Logger.logError("Android SDK HW - VideoPlayerView", "Error trying to get current position");
					e.printStackTrace();
					result = lastTimePosition;
				}
			}
		}
		else
		{
			result = -1;
		}
		return result;
	}

	public String getVersionDescription() {
		return "Java Lib Version: " + VersionInfo.versionName;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	/**
	 * True for every mode except 1, the original-size mode.
	 */
	public boolean isAutoFit() {
		return fullScreenMode != 1;
	}

	public void requestTimeUpdate() {
		sendServiceMessage(16, 0, 0);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying() && !isEnded();
	}

	@Override
	public boolean isPaused() {
		return !rebuffering && !seeking && !switchingBitrate && !isEnded() && !isPlaying();
	}
	
	/**
	 * Also true when the current position equals MediaPlayer's duration, which includes both being
	 * 0 before any media is prepared; seekTo3 checks for a non-zero duration for that reason.
	 */
	@Override
	public boolean isEnded() {
		return mediaPlayer != null && (playbackFinished || mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration());
	}

	/**
	 * Only a pending seek counts as buffering; rebuffers and bitrate switches do not.
	 */
	@Override
	public boolean isBuffering() {
		return seeking;
	}

	@Override
	public boolean isLive() {
		return isLive;
	}

	@Override
	public boolean isLoadPaused() {
		return loadPaused;
	}
	
	/**
	 * sessionClosing is set first so that errors from the teardown are ignored. Then the player is
	 * released, the service unregistered and unbound, the optional report sent, the analytics
	 * session closed as an application close, and state 1 announced. Because mediaPlayer is now
	 * null, the next load runs init again.
	 */
	@Override
    public void stop() 
    {
    	Logger.logDebug("Android SDK HW - VideoPlayerView", "stop");
    	sessionClosing = true;
		if(mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		mediaPlayer = null;
		if(serviceBound)
		{
			Logger.logDebug("Android SDK HW - VideoPlayerView", "Sending MSG_UNREGISTER_CLIENT message");
			sendServiceMessage(2, 0, 0);
			context.unbindService(serviceConnection);
			serviceBound = false;
		}
		
		if(debugActive)
		{
			sendReport();
		}
		
		if(analytics != null)
		{
			analytics.endSession(AnalyticsEvent.Application_Close.toString());
			analyticsPlayEndDetected = true;
		}
		
		notifyState(1);
    }
	
	/**
	 * Ignored when not playing or during a seek or switch; live streams also send message 12.
	 * pausedWhileSeeking records a pause asked for during a seek, so playback stays paused after
	 * the seek lands.
	 */
	@Override
	public void pause()
	{
		Logger.logDebug("Android SDK HW - VideoPlayerView", "Calling pause");
		if(mediaPlayer != null && isPlaying() && !seeking && !switchingBitrate)
		{
			if(isLive())
				sendServiceMessage(12, 0, 0);
			mediaPlayer.pause();
			if(analytics != null)
				analytics.handlePause();
			notifyState(15);
		}
		pausedWhileSeeking = seeking;
	}

	/**
	 * A load held back by listeners starts here. Otherwise a player that is not playing restarts;
	 * live streams also send message 13, and then state 14 and the analytics resume go out.
	 */
	@Override
	public void resume()
	{
		if(loadPaused)
		{
			Logger.logDebug("Android SDK HW - VideoPlayerView", "Calling resume after plugin paused load request. Intializing playback...");
			loadPaused = false;
			prepareSession();
		}
		else
		{
			Logger.logDebug("Android SDK HW - VideoPlayerView", "Calling resume");
			if(mediaPlayer != null && !isPlaying())
			{
				if(isLive())
					sendServiceMessage(13, 0, 0);
				mediaPlayer.start();
				notifyState(14);
				if(analytics != null)
					analytics.handleResume(false);
			}
			pausedWhileSeeking = false;
		}
	}

	public void setAdjustTimestamps(boolean adjustTimestamps) {
	}


	public void setAkamaiAlgorithmValue(int value) {
		if(value >= 0)
			akamaiAlgorithmValue = value;
	}
	
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}


	public void setAvoidAudioOnlyStreams(boolean avoidAudioOnlyStreams) {
		Logger.logError("Android SDK HW - VideoPlayerView", "setAvoidAudioOnlyStreams not available in hardware decoding mode");	
	}


	public void setAvoidIncompatibleVideoProfiles(
			boolean avoidIncompatibleVideoProfiles) {
		this.avoidIncompatibleProfiles = avoidIncompatibleVideoProfiles;
	}
	
	public void setAvoidIncompatibleVideoResolutions(
			boolean aVAvoidIncompatibleVideoResolutions) {
		this.avoidIncompatibleResolutions = aVAvoidIncompatibleVideoResolutions;
	}
	
	/**
	 * Posts the change to the main looper so that it can be called from any thread.
	 */
	@Override
	public void setBackgroundColor(int color) {
		Runnable draw = new Runnable() {
			
			@Override
			public void run() 
			{
				VideoPlayerView.super.setBackgroundColor(color);				
			}
		};
		uiHandler.post(draw);
		
	}


	/**
	 * Out-of-range indices and calls made during a seek or switch are ignored, and a same or
	 * above-maxBitrate choice is only logged. A failed profile or resolution check throws
	 * PlayerException with reason 0 or 1 and the index. Otherwise the player is replaced, state 4
	 * is sent and message 15 requests the new bitrate; switchingBitrate is set only if the send
	 * worked.
	 */
	public void setBitrateToPlay(int index) throws Exception {
		Logger.logDebug("Android SDK HW - VideoPlayerView", "setBitrateToPlay");
		if(index >= 0 && index < variants.length)
		{
			if(!seeking && !switchingBitrate)
			{
				VariantItem selectedBitrate  = variants[index];
				if(getCurrentBitrate() == selectedBitrate.getBitrate() || selectedBitrate.getBitrate() > maxBitrate)
				{
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Bitrate switching not allowed. Current Bitrate: " + getCurrentBitrate() + ", bitrate: " + selectedBitrate.getBitrate() + ", Max: " + maxBitrate);
				}
				else
				{
					if(avoidIncompatibleProfiles && !isSupportedProfile(selectedBitrate))
					{
						Logger.logDebug("Android SDK HW - VideoPlayerView", "Video Profile not supported. Selected bitrate profile: " + selectedBitrate.getProfile());
						throw new PlayerException("Video Profile not supported. Selected bitrate profile: " + selectedBitrate.getProfile(), 0, index);
					}
					else if(avoidIncompatibleResolutions && !fitsScreenResolution(selectedBitrate))
					{
						Logger.logDebug("Android SDK HW - VideoPlayerView", "Bitrate selected has a resolution bigger than the screen size. Video: " + selectedBitrate.getWidth() + "x" + selectedBitrate.getHeight() + " Screen: " + screenWidth + "x" + screenHeight + ". Density: " + screenDensity);
						throw new PlayerException("Bitrate selected has a resolution bigger than the screen size. Video: " + selectedBitrate.getWidth() + "x" + selectedBitrate.getHeight() + " Screen: " + screenWidth + "x" + screenHeight + ". Density: " + screenDensity, 1, index);
					}
					else
					{
						sessionClosing = true;
				    	if(mediaPlayer != null)
				    	{
				    		mediaPlayer.stop();
				    		mediaPlayer.release();
				    		mediaPlayer = null;
				    	}
				    	createMediaPlayer();
				    	notifyState(4);
						bitrateIndex = index;
						Logger.logDebug("Android SDK HW - VideoPlayerView", "setBitrateToPlay. Index: " + index + " Bitrate: " + selectedBitrate.getBitrate());
						if(sendServiceMessage(15, selectedBitrate.getBitrate(), 0))
							switchingBitrate = true;
						
						Logger.logDebug("Android SDK HW - VideoPlayerView", "SetBitrateToPlay finished");
					}
				}
			}
			else
			{
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Bitrate switching not allowed at this time");
			}
		}
	}
	
	public void setDebugUrl(String url) {
		this.debugUrl = url;
	}
	
	public void setDebugingActive(Boolean debugging) {
		debugActive = debugging;
	}

	public void setDisableDynamicAudioFeature(boolean disableDynamicAudioFeature) {
	}
	
    public void setDropFrames(boolean iDF) {
		Logger.logError("Android SDK HW - VideoPlayerView", "SetDropFrames not implemented");
	}
    
    public void setDropWrongTimestampPacketsMode(int mode) {
	}

	@Override
	@Deprecated
	public void setEventsListener(PlaybackListener listener) {
		addEventsListener(listener);
	}
	
	/**
	 * Null listeners are rejected with a log. Adding the same listener twice adds it twice, and it
	 * is then notified twice.
	 */
	public void addEventsListener(PlaybackListener listener) {
		if(listener != null)
			playerEventsListeners.add(listener);
		else
			Log.e("Android SDK HW - VideoPlayerView", "IPlayerEventsListener Error: Listener cannot be null");
	}
	
	public void setForceFormatChange(boolean forceFormatChange) {
	}
	
	public void setForceOMXdecoding(boolean forceOMXCodecs) {
	}
	
	/**
	 * true selects mode 3, which fills the parent without aspect-ratio correction; false selects
	 * the video's own size.
	 */
	public void setFullScreen(boolean full) {
		if(full)
			setFullScreenMode(3);
		else
			setFullScreenMode(1);
	}
	
	/**
	 * Mode 1 sizes the layout to the current video size, and every other mode fills the parent;
	 * state 11 reports the change to analytics through isAutoFit.
	 */
	public void setFullScreenMode(int fullScreenMode)
	{
		Log.i("Android SDK HW - VideoPlayerView", "Calling setFullScreen: " + fullScreenMode);
		this.fullScreenMode = fullScreenMode;
		if(fullScreenMode == 1)
		{
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = videoWidth;
			params.height = videoHeight;
			setLayoutParams(params);
		}
		else
		{
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = ViewGroup.LayoutParams.FILL_PARENT;
			params.height = ViewGroup.LayoutParams.FILL_PARENT;
			setLayoutParams(params);
		}
		notifyState(11);
	}
	
	public void setHLSStartingAlgorithm(int algorithm) {
		hlsStartingAlgorithm = algorithm;
	}
	
	public void setHardwareSeekingProtection(boolean hwProtection)
	{
	}
	
	public void setInitialSeekingPosition(
			int initialSeekingPosition) {
	}
	
	/**
	 * null keeps the stored license; loadInternal verifies it again on every load.
	 */
	public void setLicense(String license) {
		if(license != null)
		{
			this.license = license;
			licenseValid = licenseManager.verifyLicense(license);
		}
	}
	
	/**
	 * Activates or deactivates the logging
	 * @param enable If true, activates the debug logging
	 */
	public void setLogEnabled(boolean enable)
	{
		Logger.setEnabled(enable);
	}
	
	public void setManualSwitching(boolean manualSwitching) {
		Logger.logError("Android SDK HW - VideoPlayerView", "setManualSwitching not available in hardware decoding mode");
	}
	
	public void setMaxBitrate(int maxBitrate) {		
		this.maxBitrate = maxBitrate;
	}
	
	/**
	 * Replaces the analytics session. The default device, format, os and playerId entries fill
	 * only keys the caller has not already set.
	 */
	public void setMediaAnalyticsConfigUrl(String url) {
		mediaAnalyticsConfigUrl = url;
        analytics = new AnalyticsSession(context, this.mediaAnalyticsConfigUrl);
        if(analyticsParams == null)
        	analyticsParams = new Hashtable<String, String>();
        
        if(!analyticsParams.containsKey("device"))
        	analyticsParams.put("device", "Android SDK");
        
        if(!analyticsParams.containsKey("format"))
        	analyticsParams.put("format", "L");
        
        if(!analyticsParams.containsKey("os"))
        	analyticsParams.put("os", "Android");
        
        if(!analyticsParams.containsKey("playerId"))
        	analyticsParams.put("playerId", "Akamai Android SDK " + VersionInfo.versionName + " player");
	}
	
    public void setMediaAnalyticsViewerDiagnosticsId(String adobeHDSID)
    {
    	AnalyticsSession.setViewerDiagnosticsId(adobeHDSID);
    }

    public void setMediaAnalyticsViewerId(String adobeViewerId)
    {
    	AnalyticsSession.setViewerId(adobeViewerId);
    }
	
	/**
	 * Sent at once while playing; otherwise it goes out with the next startPlayback.
	 */
	public void setNetSessionMode(int mode) {
		netSessionMode = mode;
		if(isPlaying())
			sendNetSessionConfig();
	}

	public void setProgressBarControl(View progressBar) {
		this.progressBar = progressBar;
	}

	public void setRebufferingMode(int mode) {
		Logger.logError("Android SDK HW - VideoPlayerView", "setRebufferingMode not implemented");		
	}

	public void setRebufferingSize(int size) {
		Logger.logError("Android SDK HW - VideoPlayerView", "setRebufferingSize not implemented");
	}

	/**
	 * Sinks accumulate; each one receives the segment-queued and data-queued events.
	 */
	public void setSegmentInfoListener(DataSink dataSink) {
		segmentInfoListeners.add(dataSink);
	}
	
	/**
	 * Loads from the stream's default start by passing -1 as the position; the feed's source name
	 * follows the URL.
	 */
	@Override
	public void setStreamUrl(String url) {
		if(feed != null)
			feed.setSourceName(url);
		loadInternal(url, false, -1);	
	}
	
	/**
	 * The offset in seconds reaches the service as StartPositionKey.
	 */
	@Override
	public void setSegmentUrlWithOffset(String url, int videoTimeOffsetInSeconds) {
		if(feed != null)
			feed.setSourceName(url);
		loadInternal(url, false, videoTimeOffsetInSeconds);
	}

	public void setStartingBitrateIndex(int index) {
		this.startingBitrateIndex = index;
	}
	
	public void setUseBufferingWhenStarting(boolean bufferingWhenStarting) {
		Logger.logError("Android SDK HW - VideoPlayerView", "setUseBufferingWhenStarting not available in hardware decoding mode");
	}
	
	public void setUseMultiThread(boolean useMultiThread) {
		Logger.logError("Android SDK HW - VideoPlayerView", "setUseMultiThread not available in hardware decoding mode");
	}
	
	public void setVideoQuality(int videoQuality) {
		Logger.logError("Android SDK HW - VideoPlayerView", "setVideoQuality not available in hardware decoding mode");	
	}

	/**
	 * Runs init again after a stop, then checks the license; a failed check sends state 3 and
	 * loads nothing. Otherwise it resets the per-session counters and asks listeners through state
	 * 13, and any false answer holds the load until resume().
	 */
	private void loadInternal(String url, boolean audio, int position) {
		if(mediaPlayer == null)
			init(context);
		
		Log.d("Android SDK HW - VideoPlayerView", "Android SDK " + VersionInfo.versionName + ". Url: " + url);
		Log.d("Android SDK HW - VideoPlayerView", "Using Hardware Decoding Module");
		if(debugActive)
        {
        	clearLogcat();
        }
		
		licenseValid = licenseManager.verifyLicense(license);
		if(!licenseValid)
		{
			Logger.logError("AkamaiPlayer", "There was an error while checking the license");
			notifyState(3);
		}
		else
		{
			streamUrl = url;
			startPosition = position;
			
			videoSizeKnown = false;
	        bufferingPercentage = 0;
	        rebuffering = false;
	        rebuffers = 0;
	    	rebufferingTime = 0;
	    	playbackStarted = false;
		    timeOffset = 0;
		    seeking = false;
		    switchingBitrate = false;
		    bytesLoaded = 0;
		    playbackFinished = false;
		    lastMeasuredBandwidth = 0;
		    lastTimePosition = -1;
		    cachedBitrateIndex = -1;
		    lastHttpErrorCode = 0;
		    lastErrorCode = 0;
		    audioOnly = audio;
		    // listeners may hold back the load until resume() is called
		    loadPaused = !notifyState(13);
			if(!loadPaused)
				prepareSession();
			playbackPrepared = false;
		}
	}

	/**
	 * Ignored without a player, after a VOD end with a known duration, and during a bitrate
	 * switch. Otherwise it saves the current position, replaces the player, sends state 4 and
	 * sends message 10 with the target; seeking and the analytics seek start follow only if the
	 * send worked.
	 */
	@Override
	public void seekTo3(int secondsFromStart, @Deprecated int msecFromDate)
	{	
		Logger.logDebug("Android SDK HW - VideoPlayerView", "seek");
		if((mediaPlayer == null))
		{
			Logger.logDebug("Android SDK HW - VideoPlayerView", "seek: MediaPlayer is null");
		}
		else
		{
			if(isEnded() && mediaPlayer.getDuration() != 0)
			{
				Logger.logDebug("Android SDK HW - VideoPlayerView", "Video is finished, seek aborted");			
			}
			else
		    {
				if(switchingBitrate)
				{
					Logger.logDebug("Android SDK HW - VideoPlayerView", "Seek not allowed while switching bitrate");	
				}
				else
				{
					pausedWhileSeeking = isPaused();
					sessionClosing = true;
					playbackFinished = false;
					startOffset = 0;
					if(mediaPlayer != null)
				    {
						seekPosition = mediaPlayer.getCurrentPosition();
				    	mediaPlayer.stop();
				    	mediaPlayer.release();
				    	mediaPlayer = null;
				    }
				    createMediaPlayer();
				    notifyState(4);
	
					// Live targets become offsets from the end of the DVR window: a length of 600
					// and a target of 540 send -60. A VOD seek to exactly the duration moves one
					// second earlier: duration 300 and target 300 send 299.
					if(sendServiceMessage(10, isLive() ? (int)(secondsFromStart - getDVRLength()) : secondsFromStart == getDuration() ? secondsFromStart - 1 : secondsFromStart, 0))
					{
						seeking = true;
						if(analytics != null)
							analytics.handleSeekStart(secondsFromStart * 1000.0F);
					}
				}
		    }
		}
	}

	/**
	 * Passes the URL and marker position to the DataSinks as event 2.
	 */
	@Override
    public void switchSegment(String url, int markerPosition)
    {
        notifySegmentInfo(2, url, markerPosition); 
    }
    
    /**
     * Adapter that the analytics session queries: seconds are multiplied by 1000 to give ms, the
     * frame rate is fixed at 25 and dropped frames at 0.
     */
    private MediaInfo playbackInfo = new MediaInfo(){

		@Override
		public float getPositionMs() {
			return videoPlayer.getTimePosition() * 1000;
		}

		@Override
		public float length() {
			return videoPlayer.getDuration() * 1000;
		}

		@Override
		public float getFrameRate() {
			return 25;
		}

		@Override
		public String getStreamUrl() {
			return streamUrl;
		}

		@Override
		public boolean isLive() {
			return isLive;
		}

		@Override
		public String getResolution() {
			return videoPlayer.getVideoWidth() + "x" + videoPlayer.getVideoHeight();
		}

		@Override
		public long getBytesLoaded() {
			return videoPlayer.getBytesLoaded();
		}

		@Override
		public String getServerAddress() {
			String serverIp = videoPlayer.getServerIp();
			// Holds the resolved address as ip:port once resolveServerAddress has filled serverIp.
			return serverIp != "" ? serverIp + ":" + videoPlayer.getServerPort() : "";
		}
		
		@Override
		public float getBitrate() {
			return videoPlayer.getCurrentBitrate();
		}

		@Override
		public int getDroppedFrames() {
			return 0;
		}

		@Override
		public boolean isPlaying() {
			return videoPlayer.isPlaying();
		}
    };
	
	/**
	 * Repeats the bitrate-switch teardown and requests the current variant's bitrate again with
	 * message 15, restarting the stream at the same quality.
	 */
	private void restartPlayer()
	{
		sessionClosing = true;
    	if(mediaPlayer != null)
    	{
    		mediaPlayer.stop();
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    	createMediaPlayer();
    	notifyState(4);
		if(sendServiceMessage(15, variants[bitrateIndex].getBitrate(), 0))
			switchingBitrate = true;
	}

}
