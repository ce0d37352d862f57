/*
 * Plays a stream URL through the platform MediaPlayer drawn onto this SurfaceView, and reports
 * player state to listeners, an optional analytics session and an optional spinner view. A load
 * goes from setStreamUrl or setSegmentUrlWithOffset to loadStream, which checks the license,
 * resets per-stream state and asks listeners (event 13) whether to go ahead. resetAndPlay then
 * either posts playTask or leaves it to surfaceChanged once the surface has a size. playTask
 * prepares the player asynchronously and starts a 500 ms polling loop in playbackHandler, while
 * onPrepared starts playback. The loop, onInfo, onSeekComplete and onCompletion turn player
 * progress into numbered events through fireEvent, which fans each code out to analytics, the
 * spinner handler and every listener. stop releases the player and ends the analytics session, and
 * a later load creates a new player.
 */
package com.akamai.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.analytics.playback.AnalyticsErrorCode;
import com.akamai.playback.AnalyticsEvent;
import com.akamai.playback.AnalyticsSession;
import com.akamai.playback.MediaInfo;
import com.akamai.config.ConfigManager;
import com.akamai.media.hls.VariantItem;
import com.akamai.util.AndroidUtils;
import com.akamai.util.LicenseVerifier;
import com.akamai.util.Logger;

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
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The view implements the MediaPlayer and SurfaceHolder callbacks itself, so one object receives
 * player events, surface size changes and control calls, and all of them read and write the fields
 * below.
 */
public class VideoPlayerView3 extends SurfaceView implements PlaybackControl,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
		SurfaceHolder.Callback {

	/**
	 * Set to this view by initialize, so the anonymous statsSource can reach the view's getters
	 * through it.
	 */
	private VideoPlayerView3 playbackView = null;
	/**
	 * Set to null by stop() after release. Most methods check for null before touching it, and
	 * resetAndPlay creates a new player when it finds none.
	 */
	private MediaPlayer mediaPlayer;

	private SurfaceHolder surfaceHolder;

	/**
	 * Written only by surfaceChanged. While either value is still 0, resetAndPlay defers video
	 * playback through playPending.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	/**
	 * Filled by onPrepared and onVideoSizeChanged. They drive onMeasure, the fixed surface size
	 * and the layout used by setFullScreenMode(1).
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;

	/**
	 * Read from the default display in initialize and used only for the debug log there.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * True when a video load is waiting for a sized surface. It is read and written only inside
	 * blocks that are synchronized on this view, in resetAndPlay and surfaceChanged.
	 */
	private boolean playPending = false;

	/**
	 * Last whole-second position the poll has seen. loadStream sets it to -1, so the first poll
	 * tick while playing always differs from it and fires event 0.
	 */
	private int lastTimePosition;
	/**
	 * -1 means no reference position has been taken yet. The poll records the position on its
	 * first tick while seeking or rebuffering, and ends the wait once the position moves away from
	 * it.
	 */
	private int rebufferStartPosition;
	
    private boolean hasVideoSize = false;

    private boolean live = false;

    /**
     * 1 shows the video at its own pixel size, 2 makes onMeasure fit the video inside the
     * available space keeping its aspect ratio, and setFullScreen(true) selects 3, which fills the
     * parent through the layout params.
     */
    private int fullScreenMode = 2;

    /**
     * Holds the URL actually handed to MediaPlayer, which may have had its scheme rewritten by
     * loadStream.
     */
    private String streamUrl = "";

    /**
     * Both fields are written by the background thread in resolveHost, so they keep their previous
     * values until that lookup finishes.
     */
    private String serverIp = "";
    private int serverPort = 80;

    /**
     * getCurrentBitrate reads variants[bitrateIndex] only when variants is set and the index is
     * below its length; otherwise the bitrate is 0.
     */
    private int bitrateIndex = 0;
    private VariantItem[] variants;

    /**
     * Last percentage passed to onBufferingUpdate; loadStream resets it to 0.
     */
    private int bufferingPercentage = 0;
    
    private boolean detached = false;
    
    /**
     * Filled by onPlaybackStarted from the player's duration in milliseconds divided by 1000, so
     * 125 400 ms becomes 125.
     */
    private int durationSeconds = 0;
    private int dvrLength = 0;
    
    /**
     * Set when prepareAsync starts and on every seek. Only the poll clears it, once the position
     * has moved.
     */
    private boolean rebuffering = false;
    
    /**
     * Total seconds spent waiting after seeks. It only grows when rebufferStartTime is set.
     */
    private double rebufferingTime = 0;
    private int rebufferCount;
    private boolean restartPending =false;
    /**
     * Set only by seekTo3. It is null after a load, so the initial start-up wait is not added to
     * rebufferingTime.
     */
    private Date rebufferStartTime;
    
    /**
     * loadStream resets this to 0. classifyHttpError maps 0 to category 1.
     */
    private int lastHttpErrorCode = 0;
    
    private Context context = null;
    
    /**
     * Listeners are notified in the order they were added. The list does not check for duplicates,
     * so a listener added twice is called twice per event.
     */
    private ArrayList<PlaybackListener> listeners = new ArrayList<PlaybackListener>();    
    
    /**
     * Also the value isBuffering() reports. The spinner handler reads it through isBuffering()
     * before hiding on event 14.
     */
    private boolean seeking = false;
    
	/**
	 * pause() refuses to act while this is true, and fireEvent skips the analytics play-start
	 * block while it is true. loadStream resets it.
	 */
	private boolean userPaused = false;

    private int positionInDvr = 0;
    private Date timePositionDate = null;
    
    private long bytesLoaded = 0;
    
    /**
     * Lets onCompletion fire event 1 only once per load. seekTo3 clears it so a finished stream
     * can end again after a seek back.
     */
    private boolean completed = false;
    /**
     * Offset in seconds applied by startVideoPlayback right after start(). -1 means start from the
     * beginning; for example, offset 90 becomes seekTo(90000).
     */
    private int startSeconds = -1;
    
    /**
     * Template for the report upload. sendReport replaces %DEVICE, %TIME and %ERRORCODE in it and
     * does no upload while it is null.
     */
    private String debugUrl;
    private MediaMetadata feed = null;
    /**
     * Key/value pairs copied into the analytics session at each play start.
     * setMediaAnalyticsConfigUrl fills in defaults for missing keys.
     */
    private Hashtable<String, String> analyticsParams = null;
    
    /**
     * Created in initialize. It checks licenseKey on every load and answers the license expiry and
     * package getters.
     */
    private LicenseVerifier licenseChecker;    
    
    private Boolean debugActive = false;
    private String licenseKey = "";
    private boolean licenseValid = false;

    private boolean audioOnly = false;
    
    /**
     * True while a listener has held the current load by returning false for event 13. resume()
     * clears it and starts the held load.
     */
    private boolean loadPending = false;
    
    /**
     * Stays null until setMediaAnalyticsConfigUrl runs. Until then fireEvent skips every analytics
     * call.
     */
    private AnalyticsSession analytics = null;
    /**
     * Reset on each load. It makes onPlaybackStarted fire event 2 once, and tells the poll whether
     * a finished wait means start (event 2) or buffer end (event 5).
     */
    private boolean started = false;
    
    private boolean autoResume = false;

    private boolean ready = false;

    /**
     * Bound to the main looper, so setBackgroundColor can be called from any thread and still
     * touch the view on the UI thread.
     */
    Handler uiHandler;

	private int lastMeasuredBandwidth;
    
    private int lastErrorIndex = -1;
    
    /**
     * Optional view shown and hidden by spinnerHandler. While it is null, fireEvent queues no
     * spinner messages at all.
     */
    private View progressBar = null;    
    private boolean loading = false;
    
    /**
     * Receives the same codes fireEvent uses, queued with sendEmptyMessage. The no-argument
     * Handler constructor binds it to the looper of the thread that builds the view. Codes 2, 3
     * and 5 hide the spinner, 4 shows it, and 13 and 14 are conditional; every other code leaves
     * it unchanged.
     */
    private Handler spinnerHandler = new Handler() {
    	public void handleMessage(Message msg) {
            Log.i("Android SDK Native Basic - VideoPlayerView", "SPINNER " + "handleMessage: " + msg.what);
            Log.i("Android SDK Native Basic - VideoPlayerView", "SPINNER " + "isSeeking: " + isBuffering());
    		switch (msg.what) {
				case 2:
					if(progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					break;
				case 3:
					if(progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					break;
				case 4:
					if(progressBar != null) {
			            progressBar.setVisibility(View.VISIBLE);
					}
					break;
				case 5:
					if(progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					break;
				// fireEvent only queues this message. When loadStream runs on this handler's
				// thread, the message is handled after loadPending already holds the listeners'
				// answer for the same event 13, so a held load shows no spinner.
				case 13:
					if(progressBar != null && !loadPending) {
			            progressBar.setVisibility(View.VISIBLE);
					}						
					break;
				case 14:
					// Hides only while no seek is in progress, so resuming during a seek keeps the
					// spinner up until the seek ends with event 5.
					if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && !isBuffering()) {
						progressBar.setVisibility(View.GONE);
					}
					break;
    		}
            Log.i("Android SDK Native Basic - VideoPlayerView", "SPINNER " + "mProgressBar.getVisibility: " + progressBar.getVisibility());
    		// Passes the message on to the base Handler after the spinner has been updated.
    		super.handleMessage(msg);
    	}
	};	
	
    /**
     * Positions and lengths are held in seconds and scaled to milliseconds here: 12 s reports
     * 12000.0. Frame rate is always 25 and dropped frames always 0. isPlaying reports the view's
     * isPlaying().
     */
    private MediaInfo statsSource = new MediaInfo() {

		@Override
	    public float getPositionMs() {
			return playbackView.getTimePosition() * 1000.0F;
	    }

	    @Override
	    public float length() {
	        return playbackView.getDuration() * 1000.0F;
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
	        return live;
	    }

	    @Override
	    public String getResolution() {
	        // Reports 0x0 until onPrepared or onVideoSizeChanged has stored a video size.
	        return "" + playbackView.getVideoWidth() + "x" + playbackView.getVideoHeight();        
	    }

	    @Override
	    public long getBytesLoaded() {
	        return playbackView.getBytesLoaded();
	    }

	    @Override
	    public String getServerAddress() {
	        // Until resolveHost's thread finishes this reads the initial empty address with port
	        // 80. When the URL names no port, java.net.URL.getPort() gives -1, so the port part
	        // becomes -1.
	        return playbackView.getServerIp() + ":" + playbackView.getServerPort();
	    }

	    @Override
	    public float getBitrate() {
	        return playbackView.getCurrentBitrate();
	    }

	    @Override
	    public int getDroppedFrames() {
	        return 0;
	    }

		@Override
		public boolean isPlaying() {
			return playbackView.isPlaying();
		}
	};

	/**
	 * Periodically checks the playback position to detect the end of rebuffering
	 */
	private Handler playbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Each tick reposts itself 500 ms later for as long as mediaPlayer is non-null.
				// Once stop() nulls the player, the next tick does not repost and the loop ends.
				case 1:
					if (mediaPlayer != null) {
						if (isPlaying()) {
							// Positions are whole seconds, so event 0 fires at most once for each
							// second the media position advances.
							if (lastTimePosition != getTimePosition()) {
								lastTimePosition = getTimePosition();
								fireEvent(0);
								Logger.logDebug("Android SDK Native Basic - VideoPlayerView", "Duration: " + mediaPlayer.getDuration());
							}
							if (seeking || rebuffering) {
								// Example: a seek to 30 s sets seeking. The first tick records 30,
								// and a later tick that reads 31 ends the wait, adds the elapsed
								// seconds and clears both flags.
								if (rebufferStartPosition == -1) {
									rebufferStartPosition = getTimePosition();
								} else if (rebufferStartPosition != getTimePosition()) {
									if (rebufferStartTime != null) {
										Date now = new Date();
										// Milliseconds divided by 1000 as a long, so a 2 700 ms
										// wait adds 2 seconds.
										rebufferingTime = rebufferingTime + (now.getTime() - rebufferStartTime.getTime()) / 1000L;
									}
									rebuffering = false;
									// The first wait after a load ends through onPlaybackStarted,
									// which fires event 2. Later waits fire event 5.
									if (started) {
										fireEvent(5);
									} else {
										onPlaybackStarted();
									}
									seeking = false;
									rebufferStartPosition = -1;
								}
								Logger.logDebug("Android SDK Native Basic - VideoPlayerView", "Out of rebuffering. Is this ok?");
							}
						}
						sendMessageDelayed(obtainMessage(1), 500L);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Sets the data source and prepares the media player
	 */
	private Runnable playTask = new Runnable() {
		@Override
		public void run() {
			// A task posted before the view was detached may still run afterwards. This check
			// keeps it from touching the released player.
			if (!detached) {
				if (mediaPlayer == null) {
					Logger.logError("Android SDK Native Basic - VideoPlayerView", "mPlayTask.run() found a NULL mMediaPlayer.");
				} else {
					try {
						// setDataSource needs a player in its idle state, which resetAndPlay
						// ensures by creating a new player or calling reset() before posting this
						// task.
						mediaPlayer.setDataSource(streamUrl);
						// Audio-only loads never waited for a surface, so they are given no
						// display.
						if (!audioOnly) {
							mediaPlayer.setDisplay(surfaceHolder);
						} else {
							mediaPlayer.setDisplay(null);
						}
						mediaPlayer.setScreenOnWhilePlaying(true);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// Returns at once; onPrepared is called later and starts playback.
						mediaPlayer.prepareAsync();
						// Marks start-up as a wait, so the poll started next fires the start event
						// once the position begins to move.
						rebuffering = true;
						Message msg = playbackHandler.obtainMessage(1);
						playbackHandler.sendMessage(msg);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

    /**
     * (Constructor)
     */
    public VideoPlayerView3(Context context) {
        // initialize runs after the SurfaceView constructor, so getHolder() is already available
        // to it.
        super(context);
        initialize(context);
    }

    /**
     * Initialize video player
     */   
    private void initialize(Context context) {
        this.context = context;

        // Uses the context's main looper rather than the calling thread's looper.
        uiHandler=new Handler(this.context.getMainLooper());        
        playbackView = this;

        surfaceHolder = getHolder();
        // Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed; only
        // surfaceChanged does any work.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        licenseChecker=new LicenseVerifier(this.context);
        
        // Determine display dimensions
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    if (wm != null) {
	        Display display = wm.getDefaultDisplay();
	        if(display!=null) {
	        	screenWidth = display.getWidth();	            
	            screenHeight = display.getHeight();
	            
	            DisplayMetrics displayMetrics = new DisplayMetrics();
	            display.getMetrics(displayMetrics);
	        }
	        Logger.logDebug("Android SDK Native Basic - VideoPlayerView","Display dimensions " + screenWidth + "x" + screenHeight);
	    }        
        
        // Makes the view focusable, including in touch mode, and asks for focus straight away.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        // Creates the player before any load, so the first resetAndPlay only needs to reset it.
        createMediaPlayer();
    }
    
    /**
     * Handle loadStream/loadSegment requests
     * 
     * @param streamUrl stream url to be played
     * @param audioOnly true if stream only contains audio
     */
    private void loadStream(String streamUrl, boolean audioOnly) {    	
        Log.d("Android SDK Native Basic - VideoPlayerView", "Android SDK " + VersionInfo.versionName + ". Url: " + streamUrl);
        Log.d("Android SDK Native Basic - VideoPlayerView", "Using Native Basic Decoding Module");
        
        // Clears logcat at each load, so a report sent by stop() holds only this session's log
        // lines.
        if(debugActive) {
        	clearLogcat();
        }

		// Checks the key stored by setLicense again on every load. A failed check ends the load
		// with event 3 and leaves the previous stream's state untouched.
		licenseValid = licenseChecker.verifyLicense(licenseKey);

		if (!licenseValid) {
			Logger.logError("AkamaiPlayer", "There was an error while checking the license");
			fireEvent(3);
		} else {
			if (!AndroidUtils.hasHoneycombMr1() && streamUrl.contains(".m3u8")) {				
				this.streamUrl = streamUrl.replace("http://", "httplive://");						
			} else {
				this.streamUrl = streamUrl;
			}
	
			// Clears all per-stream counters and flags, so statistics and events from the previous
			// stream do not carry over to this one.
			hasVideoSize = false;
			
			bufferingPercentage = 0;
			rebuffering = false;
			rebufferCount = 0;
			rebufferingTime = 0;
			restartPending = false;
			seeking = false;
			userPaused = false;
	        bytesLoaded = 0;
	        completed = false;
	        lastMeasuredBandwidth = 0;
	        lastTimePosition = -1;
	        started = false;
	        lastHttpErrorCode = 0;
			rebufferStartPosition = -1;
			rebufferStartTime = null;
	        
	        this.audioOnly = audioOnly;
	        
	        // A listener that returns false for event 13 holds the load. The stream stays unplayed
	        // until resume() sees loadPending and calls resetAndPlay. isLoadPaused() reports this held
	        // state.
	        loadPending = !fireEvent(13);
			if (! loadPending) {
		        resetAndPlay();
			}
			// Cleared once the load has been handed on, or held, no matter which branch was taken.
			loading = false;
		}
    }

    /**
     * Fire event to player listeners
     * 
     * @param eventCode event code to be fired
     * @return true if all listeners return success
     */
	private boolean fireEvent(int eventCode) {
        Log.d("Android SDK","Fire event: " + eventCode);
        
        // Analytics calls are made only when a session exists, and before the spinner and
        // listeners are told.
        if(analytics != null) {
        	switch(eventCode) {
	    		case 1: // play end
	    			analytics.endSession(AnalyticsEvent.Play_End_Detected.toString());
	    			break;
	    		case 2: // play start
	    			// A play-start event caused by a seek or while user-paused does not open a new
	    			// analytics session.
	    			if(!seeking && !userPaused) {	    			
	    				analytics.handleSessionInit(statsSource, false);
	    				// Add custom parameters
	    				if(analyticsParams != null) {
	        				Set<Entry<String, String>> params = analyticsParams.entrySet();
	        				for (Map.Entry<String, String> entry : params) {
	        					analytics.setData(entry.getKey().toString(), entry.getValue().toString());
	        				}	    					
	    				}
	    				
				        // Add stream infos
				        Hashtable<String, String> props = ConfigManager.getInstance().getProperties();
				        if(props!=null) {
				            Set<Entry<String,String>> set = props.entrySet();
				            Iterator<Entry<String,String>> it = set.iterator();
				            while(it.hasNext()){
				                Entry<String,String> entry = it.next();
				                String key = entry.getKey();				                
					            // Each configured value is passed through resolvePlaceholders with
					            // this view's context and current feed before it is sent.
					            String value=ConfigManager.getInstance().resolvePlaceholders(context, feed, entry.getValue().toString());
					            analytics.setData(key, value);
				            }
				        }
	    				// Delivery type is "O" when isLive() is true, otherwise "L".
	    				analytics.setData("deliveryType", isLive() ? "O" : "L");
	    				analytics.handlePlayStart();
	    			}
	    			break;
		    	case 3: // play failure
		    		analytics.handleError(AnalyticsErrorCode.Stream_Not_Found.toString());
	    			break;
				case 4: // seek start
					analytics.handleBufferStart();
					break;
				case 5: // seek end or rendering start
					analytics.handleBufferEnd();
					break;
				case 7: // bitrate change
					// The cast keeps only the whole part of the long bitrate from
					// getCurrentBitrate.
					analytics.handleBitrateSwitch((int)getCurrentBitrate());
					break;
	    		case 11: // scale mode change
	    			analytics.handleScreenModeChange(isScaled());
	    			break;
        	}
        }
        
        // Only queues the code. The spinner changes later, on spinnerHandler's looper.
        if(progressBar != null) {
            spinnerHandler.sendEmptyMessage(eventCode);
        }
        
        // Every listener is notified; once a listener fails, the result is false
        boolean succ = true;
        for(int i = 0; i < listeners.size(); i++) {
            // The listener is called before succ is read, so one false result does not stop later
            // listeners. Example: answers true, false, true give false. With no listeners the
            // result is true, so a load goes ahead.
            succ = listeners.get(i).onStateChange(eventCode) && succ;
        }
        
		return succ;
	}

	/**
	 * Classify error
	 * 
	 * @param errorCode Http Error Code
	 * @return 1 = unkown error; 2 = Http error; 3 = authorization error
	 */
	private int classifyHttpError(int errorCode) {
        // Examples: 403 gives 3, 404 or 500 gives 2, and 0, 302 or 600 give 1.
        int ret = 1;
        if (errorCode == 403) {
           ret = 3;
        }
        else if(errorCode >= 400 && errorCode < 600) {
        	ret = 2;
        }
        return ret;
	}

	/**
	 * Create media player
	 */
	private void createMediaPlayer() {    
		// Registers this view for the prepared, size-change, error, info, completion and buffering
		// callbacks on the new player.
		mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
               
        mediaPlayer.setScreenOnWhilePlaying(true);
        // Keeps the screen on for as long as this view is visible, on top of the player's own
        // setting made while playing.
        setKeepScreenOn(true);
	}
    
	/**
	 * Reset player state and start playback
	 */
	private void resetAndPlay() {
		// Event 8 reaches the listeners before the player is reset.
		fireEvent(8);
		
		// The host lookup runs on its own thread and reads streamUrl, which loadStream set just
		// before this call.
		resolveHost();
		if (mediaPlayer == null ) {
			createMediaPlayer();
		} else {
			// Returns the existing player to its idle state, so playTask can call setDataSource on
			// it again.
			mediaPlayer.reset();
		}

		// surfaceChanged locks the same object, so playPending is tested and set as one step with
		// respect to it.
		synchronized (VideoPlayerView3.this) {
			// The surface dimensions are unknown. The video playback will be
			// delayed until the surface is created, and has dimensions.
			if (!audioOnly && (surfaceWidth == 0 || surfaceHeight == 0)) {
				playPending = true;
			}
			// The surface is set, all sizes are known. It is safe to start video play.
			else {
				playPending = false;
				// playTask runs on playbackHandler's looper 50 ms later, instead of inside this
				// call.
				playbackHandler.postDelayed(playTask, 50);
			}
		}
	}

	/**
	 * @return all log lines generated by the player from the logcat
	 */
	private String getLogLines() {
	    StringBuilder log = new StringBuilder();
	    BufferedReader reader = null;
		try {
		    // logcat -d dumps the current buffer and exits. The filter keeps AndroidRuntime errors
		    // and every level of the player's own tag, and silences all other tags.
		    Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S" });
		    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	
		    String line;
		    String separator = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
			    log.append(line);
			    log.append(separator);
		    }
		} catch (IOException e) {
		} finally {
			if (reader != null) try {
				reader.close();
			} catch (IOException e) {
			}
		}
	
	    return log.toString();
	}

	/**
	 * Resolve hostname
	 */
	private void resolveHost() {
		// The name lookup can block on the network, which Android does not allow on the main
		// thread, so it runs on a new thread. Its results reach the fields with no
		// synchronization.
		Thread dns = new Thread() {
	        @Override
	        public void run() {
	            try {
	                URL url = new URL(streamUrl);
	                InetAddress IP = InetAddress.getByName(url.getHost());
	                serverIp = IP.getHostAddress();

	                serverPort = url.getPort();
	            }
	            catch(UnknownHostException ex) {
	                ex.printStackTrace();
	            }
	            catch(MalformedURLException mal) {
	                mal.printStackTrace();
	            }
	            catch(Exception e) {
	                e.printStackTrace();
	            }
	        }
	    };
	    
	    dns.start();
	}
	
	/**
	 * Start player
	 */
	private void startVideoPlayback() {
        Log.v("Android SDK Native Basic - VideoPlayerView", "startVideoPlayback");
        // Fixes the surface buffer to the video size, which is still 0x0 for a stream without
        // video.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        mediaPlayer.start();
        
       	// The seek is made after start(), so playback begins and then jumps to the requested
       	// offset.
       	if(startSeconds != -1) {
       		mediaPlayer.seekTo(startSeconds * 1000);
		}
    }

	/**
	 * Reset surface
	 */
	private void applyFixedSize() {
        // Skips the call while either dimension is unknown, so the surface is never fixed to 0
        // pixels.
        if (videoWidth != 0 && videoHeight != 0) {
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
        }
    }

	/**
	 *  Clear logcat logs
	 */
	private void clearLogcat() {
		try {
			// logcat -c empties the log buffer. A failure to run it is ignored.
			Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
		} catch (IOException e) {
		}
	}
	
	/**
	 * Send error report
	 */
	private void sendReport() {
		// The report is built and uploaded on its own thread, because it reads logcat and opens a
		// network connection.
		Thread report = new Thread() {
	        @Override
	        public void run() {
	        	String androidId=AndroidUtils.getAndroidId(context);
		        String logLine=String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d", 
		        		androidId, 
		        		android.os.Build.DEVICE, 
		        		android.os.Build.MODEL, 
		        		android.os.Build.VERSION.RELEASE,
		        		android.os.Build.CPU_ABI,
		        		getWidth(), 
		        		getHeight(), 
		        		getAvgFPS(),
		        		streamUrl, 
		        		getStreamsInfo(), getLastHttpErrorCode());
		        Logger.logDebug("Android Player Report", logLine);

                // Without a debug URL the report is only written to the log.
                if (debugUrl != null) {
                	String urlStr = debugUrl;
			        urlStr = urlStr.replace("%DEVICE", androidId);
			        // Example: %TIME becomes the current time in milliseconds, and %ERRORCODE
			        // becomes the last HTTP status, which is 0 when none was recorded.
			        urlStr = urlStr.replace("%TIME", "" + System.currentTimeMillis());
			        urlStr = urlStr.replace("%ERRORCODE", "" + getLastHttpErrorCode());
	
	                try{
	                    String lineEnd = "\r\n";
	                    String twoHyphens = "--";
	                    String boundary =  "*****";
	                    DataOutputStream dos;
	                    
	                    URL url = new URL(urlStr);
	                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	                    conn.setDoInput(true);
	                    conn.setDoOutput(true);
	                    conn.setUseCaches(false);
	                    conn.setRequestMethod("POST");
	                    conn.setRequestProperty("Connection", "Keep-Alive");
	                    // The body is one form part between "--*****" lines: the report text, then
	                    // a LOG heading and the full logcat dump from getLogLines().
	                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
	
	                    dos = new DataOutputStream( conn.getOutputStream() );
	                    dos.writeBytes(twoHyphens + boundary + lineEnd);
	                    dos.writeBytes(lineEnd);
	                    dos.writeBytes(logLine);
	                    dos.writeBytes(lineEnd);
	                    dos.writeBytes("\n\n\n********* LOG **********\n");
	                    dos.writeBytes(getLogLines());
	                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	                    dos.flush();
	                    
	                    // Reading the response message finishes the POST and waits for the
	                    // server's reply before the stream is closed.
	                    Logger.logDebug("Android Player Report",conn.getResponseMessage());
	                    Logger.logDebug("Android Player Report","" + conn.getResponseCode());
	
	                    dos.close();
	                }catch(MalformedURLException ex){
	                    ex.printStackTrace();
	                }catch(IOException ioe){
	                    ioe.printStackTrace();
	                }
	                
                }
	        }
	    };
	    
	    report.start();
	}	
	
	/**
	 * @param eventsListener listener to be notified of player events
	 */
	public void addListener(PlaybackListener eventsListener) {
    	// A null listener is only logged and is never added, so fireEvent does not have to check
    	// for it.
    	if(eventsListener != null) {
    		listeners.add(eventsListener);
    	}
    	else {
    		Log.e("Android SDK Native Basic - VideoPlayerView", "IPlayerEventsListener Error: Listener cannot be null");
    	}
    }

	/**
	 * @see com.akamai.media.PlaybackControl#getTimePosition()
	 */
	@Override
	public int getTimePosition() {
		// Whole seconds, truncated: 12 999 ms gives 12. Returns -1 once stop() has released the
		// player.
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition()/1000 : -1;
	}
	
	
	/**
	 * @see com.akamai.media.PlaybackControl#setStreamUrl(java.lang.String)
	 */
	@Override
	public void setStreamUrl(String streamUrl) {		
		// Keeps the feed's source name in step with the URL, so later placeholder resolution for
		// analytics sees the new stream.
		if(feed != null) {
			feed.setSourceName(streamUrl);
		}
		// Clears any offset left by an earlier segment load, so this stream starts from its
		// beginning.
		startSeconds = -1;
		loadStream(streamUrl, false);
	}
	
	/**
	 * @see com.akamai.media.PlaybackControl#setSegmentUrlWithOffset(java.lang.String, int)
	 */
	@Override
	public void setSegmentUrlWithOffset(String streamUrl, int offset) {
		if(feed != null) {
			feed.setSourceName(streamUrl);
		}
		// The offset is in seconds; startVideoPlayback turns it into a seek right after start.
		startSeconds = offset;
		loadStream(streamUrl, false);
	}
	
	/**
	 * @see com.akamai.media.PlaybackControl#seekTo3(int, int)
	 */
	@Override
	public void seekTo3(int position, int accTime) {
        Logger.logDebug("Android SDK Native Basic - VideoPlayerView","seek");

        // position is in seconds and MediaPlayer takes milliseconds: 45 becomes 45000.
        mediaPlayer.seekTo(position * 1000);
        fireEvent(4);
        // Starts the wait timer that the poll adds to rebufferingTime once the position moves.
        rebufferStartTime = new Date();

        if(analytics != null) {
        	analytics.handleSeekStart(position * 1000.0F);
        }
        // After the end, resume() starts the stopped player again. Clearing completed lets
        // onCompletion fire event 1 once more.
        if (completed) {
        	resume();
        	completed = false;
        }
		// Both flags are set after the seek call, so the poll treats the seek as a wait and ends
		// it when the position changes.
		rebuffering = true;
		seeking = true;
	}
	

	
	/**
	 * @return true unless the video is shown at its own size
	 */
	public boolean isScaled() {
		// Modes 2 and 3, and any other value, count as scaled. Only mode 1 does not.
		return fullScreenMode != 1;
	}

	/**
	 * @see com.akamai.media.PlaybackControl#getCurrentSegmentUrl()
	 */
	@Override
	public String getCurrentSegmentUrl() {
		return null;
	}
	
	/**
	 * @see com.akamai.media.PlaybackControl#switchSegment(java.lang.String, int)
	 */
	@Override
	public void switchSegment(String newSegmentUrl, int accTime) {
	}
	
    /**
     * Call the proper event to notify that playback has started
     */
    void onPlaybackStarted() {
    	// Reads the duration again on every call, so it can update after start, while event 2
    	// stays limited to one per load.
    	durationSeconds = mediaPlayer.getDuration() / 1000;    	

        if (!started) {
        	fireEvent(2);
        	started = true;
        }
    }
    
	@Override
	public String getStreamUrl() {
		return streamUrl;
	}
	
	@Override
	public void stop() {
        Logger.logDebug("Android SDK Native Basic - VideoPlayerView","stop");

        if (mediaPlayer != null) {
            try {
                // stop() can throw in some player states. The exception is discarded so that
                // release still happens.
                mediaPlayer.stop();
            }
            catch (Exception e) {
            }
            finally {
                mediaPlayer.release();
                mediaPlayer = null;
                // Event 1 makes analytics end the session as a detected play end, and the
                // Application_Close call further down ends it once more.
                fireEvent(1);
            }
        }
        
        // The report thread reads the fields that are current when it runs, after the player has
        // been released.
        if(debugActive) {
        	sendReport();
        }
		if(analytics != null) {
			analytics.endSession(AnalyticsEvent.Application_Close.toString());
		}
	}

	@Override
	public void pause() {
        Logger.logDebug("Android SDK Native Basic - VideoPlayerView","Calling pause");
        
        // Does nothing when not playing, during a seek or while already user-paused, so events 15
        // and analytics pauses are not repeated.
        if (mediaPlayer != null && isPlaying() && !seeking && ! userPaused) {
            mediaPlayer.pause();
            fireEvent(15);
            if(analytics != null) {
                analytics.handlePause();
        	}
        }
	}
	
	@Override
	public void resume() {
		// resume() has two roles. It releases a load held by a listener, and otherwise restarts a
		// player that is not playing and fires event 14.
		if (loadPending) {
	        Logger.logDebug("Android SDK Native Basic - VideoPlayerView","Calling resume after plugin paused load request. Intializing playback...");
			loadPending = false;
			resetAndPlay();
		} else {
	        Logger.logDebug("Android SDK Native Basic - VideoPlayerView","Calling resume");
	        
	        // A player that is already playing is left alone and no event 14 is fired.
	        if (mediaPlayer != null && !isPlaying()) {
	            mediaPlayer.start();
	            fireEvent(14);
	            if(analytics != null) {
	            	analytics.handleResume(false);
	        	}
	        }
	    }
	}
	
	public long getAvgFPS() {
		return 0;
	}
	
	public int getBitratesCount() {
		// 0 while no variant list is set.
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

	public long getCurrentBitrate() {
		// Out-of-range index or no variant list gives 0 instead of an exception.
		return variants != null  && bitrateIndex < variants.length ? variants[bitrateIndex].getBitrate() : 0;
	}

	/**
	 * @see com.akamai.media.PlaybackControl#getDVRLength()
	 */
	@Override
	public long getDVRLength() {
		return dvrLength;
	}

	@Override
	public int getDuration() {
		return durationSeconds;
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

	/**
	 * @return 1 = unkown error; 2 = Http error; 3 = authorization error
	 */
	public int getLastErrorCode() {
		// Passes the stored HTTP status through classifyHttpError, so 403 gives 3.
		return classifyHttpError(getLastHttpErrorCode());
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
		return licenseChecker.getExpiryDate();
	}
	
	public String getLicensePackageName() {
		return licenseChecker.getLicensedPackage();
	}
	
	/**
	 * @see com.akamai.media.PlaybackControl#getLocationOnScreen()
	 */
	@Override
	public int[] getLocationOnScreen() {
		// Fills a two-element array with the view's x and y on screen. Any exception returns {0,
		// 0}.
		try {
			int[] location = new int[2];
			super.getLocationOnScreen(location);
			return location;
		} catch (Exception e) {
			Log.w("Android SDK Native Basic - VideoPlayerView", "getLocationOnScreen: " + e.getMessage());
			return new int[2];
		}
	}

	public int getPositionInDVR() {
		return positionInDvr;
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
		return rebufferCount;
	}
	
	public String getServerIp() {
		return serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}	

	public String getStreamsInfo() {
		String ret = "";

		if(variants != null) {
			for(int i = 0; i < variants.length; i++) {
				// Adds each variant's string form in turn, each followed by " Kbps; ".
				ret += "Bandwidth: " + variants[i] + " Kbps; ";
			}
		}

		return ret;
	}
	
	public Date getTimePositionAsDate() {
		return timePositionDate;
	}

	public long getTimePositionMS() {
		// Milliseconds, unlike getTimePosition; -1 when there is no player.
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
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
	 * @see com.akamai.media.PlaybackControl#isPlaying()
	 */
	@Override
	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}

	/**
     * @see com.akamai.media.PlaybackControl#isPaused()
     */
	@Override
	public boolean isPaused() {
		// True whenever isPlaying() is false, including when the player is released.
		return !isPlaying();
	}
	
	/**
	 * @see com.akamai.media.PlaybackControl#isEnded()
	 */
	@Override
	public boolean isEnded() {
		// True after onCompletion, or when the position exactly equals the duration. Always false
		// once the player is released.
		return mediaPlayer != null ? (completed || mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration()) : false;
	}
    	
	/**
	 * @see com.akamai.media.PlaybackControl#isBuffering()
	 */
	@Override
	public boolean isBuffering() {
		// Reports only seeks. Start-up waits, tracked by rebuffering, are not counted.
		return seeking;
	}	
	
	/**
	 * @see com.akamai.media.PlaybackControl#isLive()
	 */
	@Override
	public boolean isLive() {
		return live;
	}

	/**
	 * @see com.akamai.media.PlaybackControl#isLoadPaused()
	 */
	@Override
	public boolean isLoadPaused() {
		return loadPending;
	} 	
	
	/**
	 * @see android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(MediaPlayer, int)
	 */
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		Logger.logDebug("Android SDK Native Basic - VideoPlayerView", "MediaPlayerEvent - OnBuffering: " + percent);
		// Only stored; nothing else reacts to the percentage here.
		bufferingPercentage = percent;
	}

	/**
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(MediaPlayer)
	 */
	public void onCompletion(MediaPlayer arg0) {
		// Completion before playback has started, or a second completion, fires no event.
		if(started && !completed) {
			completed = true;
			Logger.logDebug("Android SDK Native Basic - VideoPlayerView", "OnCompletion");
			fireEvent(1);
		}			
	}

	/**
	 * Call when view is detached from window
	 */
    @Override
    protected void onDetachedFromWindow() {
        Logger.logDebug("Android SDK Native Basic - VideoPlayerView", "View Detached");
        // Set before stop() so a queued playTask does nothing once the player is gone.
        detached = true;
        stop();
        super.onDetachedFromWindow();
    }
	
	/**
	 * @see android.media.MediaPlayer.OnErrorListener#onError(MediaPlayer, int, int)
	 */
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        // With only the first argument used, the second argument does not change which event
        // fires.
        String errorCodeStr = "Unknown";
        switch (arg1) {
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            errorCodeStr = "Media not valid for progressive playback";
            fireEvent(3);
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            errorCodeStr = "Server died";            
            fireEvent(3);
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            errorCodeStr = "Unknown media error";
            fireEvent(3);
            break;
        }
        Logger.logError("Android SDK Native Basic - VideoPlayerView", "Error while playing. Error code: " + errorCodeStr);
        
        // Returning false makes MediaPlayer go on to call OnCompletionListener, so a started
        // stream also receives event 1 through onCompletion.
        return false;
	}

	/**
	 * @see android.media.MediaPlayer.OnInfoListener#onInfo(MediaPlayer, int, int)
	 */
	public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
        String infoStr = "Unknown";
        switch(arg1) {
        // The value 1 is the platform's unknown-info code.
        case 1:
        	// Unspecified info events are ignored
        	return true;
        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
        	// A media will have a bad interleaving if its .mdat atom is followed by the .moov atom. This can turn out to be quite a common problem when media container is not fast started.
            infoStr = "Bad interleaving";
            break;
        // Only logged. Waits are tracked by the seeking and rebuffering flags and the poll, not by
        // this event.
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            Logger.logDebug("Android SDK Native Basic - VideoPlayerView","Rebuffering start event received");
            infoStr = "Start Buffering";
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            infoStr = "End Buffering";
        	// The end of a start-up buffer counts as playback started; duration is refreshed and
        	// event 2 fires if it has not yet.
        	onPlaybackStarted();
            break;
        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
            // A new set of metadata is available.
            infoStr = "Metadata update";
            break;
        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
            // A media is not seekable. If this is case, then no seek operation possible for the media.
            infoStr = "Media not seekable";
            break;
        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            // The player just pushed the very first video frame for rendering.
            infoStr = "Media Info rendering start";
        	// On the first rendered frame, analytics receives a buffer end (event 5) and then,
        	// once per load, the play start.
        	fireEvent(5);
            onPlaybackStarted();
            break;
        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            // The video is too complex for the decoder to decode frames fast enough.
            infoStr = "Video track lagging";
            break;
        }

        Logger.logDebug("Android SDK Native Basic - VideoPlayerView", "MediaPlayerEvent: " + infoStr + " Code: " + arg1);        
        // false is returned for every handled code except the unknown one.
        return false;
	}

	/**
	 * @see android.view.View#onMeasure(int, int)
	 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the measure spec's size unless the spec is UNSPECIFIED, in which
        // case it falls back to the video size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        
        if (fullScreenMode == 2) {
            if (videoWidth > 0 && videoHeight > 0) {
                    
                    // Comparing cross products avoids division. Example: a 1280x720 video in a
                    // 1000x1000 space gives 1280*1000 > 720*1000, so height = 720*1000/1280 = 562
                    // and the view measures 1000x562.
                    if (videoWidth * height  > videoHeight * width) {
                        height = videoHeight * width / videoWidth;
                    } else if (videoWidth * height  < videoHeight * width) {
                        width = videoWidth * height / videoHeight;
                    } 
            }
        }else if(fullScreenMode == 1) {
        	// Mode 1 ignores the measure specs and uses the video size, which is 0x0 before it is
        	// known.
        	width = videoWidth;
        	height = videoHeight;
        }

        Log.i("Android SDK Native Basic - VideoPlayerView", "Setting size: " + width + "x" + height);
        setMeasuredDimension(width, height);
        // The surface buffer is fixed to the measured size, which replaces the video-sized buffer
        // set earlier.
        surfaceHolder.setFixedSize(width, height);
    }

	/**
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(MediaPlayer)
	 */
	@Override
    public void onPrepared(MediaPlayer mediaplayer) {        
        Logger.logDebug("Android SDK Native Basic - VideoPlayerView","onPrepared called");
        
        // Reads the size from the player this view holds, not from the callback argument.
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
                
		if (videoWidth != 0 && videoHeight != 0) {
			surfaceHolder.setFixedSize(videoWidth, videoHeight);
		}
		
		Logger.logDebug("Android SDK Native Basic - VideoPlayerView","Starting video from onPrepared - " + this.hasVideoSize);
		Logger.logDebug("Android SDK Native Basic - VideoPlayerView","Duration: " + mediaPlayer.getDuration());
		
		// Playback starts as soon as preparation finishes; listeners get no event at this point.
		startVideoPlayback();
    }

	/**
	 * @see android.media.MediaPlayer.OnSeekCompleteListener#onSeekComplete(MediaPlayer)
	 */
	@Override
	public void onSeekComplete(MediaPlayer arg0) {
		Logger.logDebug("Android SDK Native Basic - VideoPlayerView", "MediaPlayerEvent. Seeking completed");    		
		// Clears seeking only; rebuffering stays set until the poll sees the position move.
		seeking = false;
		fireEvent(5);            
	}

	/**
	 * Touch events are not handled by this view
	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Returning false leaves touch handling to views behind or around this one.
    	return false;
    }

	/**
	 * Apply fixed size when video size changes
	 * 
	 * @see android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged(MediaPlayer, int, int)
	 */
	public void onVideoSizeChanged(MediaPlayer arg0, int newWidth, int newHeight) {
        Logger.logDebug("Android SDK Native Basic - VideoPlayerView","onVideoSizeChanged called: " + "width(" + newWidth + "), height(" + newHeight + ")");

        // A zero dimension, as with an audio-only stream, is only logged and the stored size stays
        // as it was.
        if (newWidth != 0 && newHeight != 0) {
            applyFixedSize();

        	Log.i("Android SDK Native Basic - VideoPlayerView", "Video Widht: " + newWidth + " Video Height: " + newHeight);

            videoWidth = newWidth;
            videoHeight = newHeight;
            hasVideoSize = true;

            // Re-applies the current mode so that mode 1's layout params take the new size, and
            // fires event 11 again.
            setFullScreenMode(fullScreenMode);
        } 
        else {
            Logger.logError("Android SDK Native Basic - VideoPlayerView", "invalid video width(" + newWidth + ") or height(" + newHeight + ")");
        }
	}    	

	
	/**
	 * Notify event to all listeners when surface changes
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(SurfaceHolder, int, int, int)
	 */
	@Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        Logger.logDebug("Android SDK Native Basic - VideoPlayerView","Surface Change!");

        // j and k are the new width and height. Event 12 fires only when they actually differ from
        // the stored values.
        if(surfaceWidth != j || surfaceHeight != k)  {
        	surfaceWidth = j;
        	surfaceHeight = k;
        	fireEvent(12);        	
        }

        synchronized (VideoPlayerView3.this) {
            if (playPending) {
                playPending = false;
                // Starts a load that resetAndPlay deferred for lack of a sized surface, 200 ms
                // later on playbackHandler.
                playbackHandler.postDelayed(playTask, 200);
            }
            else {
                Logger.logDebug("OnSurfaceChanged","Updating surface");
            }
        }
	}

	/**
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * @param autoResume whether playback should resume automatically
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * @param callbackColor background color for the video player
	 */
	@Override
	public void setBackgroundColor(final int callbackColor) {
		Runnable r=new Runnable() {
			
			@Override
			public void run() {
				// Calls the SurfaceView version directly, because calling this override again
				// would only post another runnable.
				VideoPlayerView3.super.setBackgroundColor(callbackColor);				
			}
		};
		uiHandler.post(r);
	}

    /**
	 * Not available in hardware decoding mode
	 */
	public void setUseMultiThread(boolean enableAudioOnly) {
        Logger.logError("Android SDK Native Basic - VideoPlayerView","setUseMultiThread not available in hardware decoding mode");
	}

    /**
	 * @param debugUrl URL for sending the logs and diagnostic info
	 */
    public void setDebugUrl(String debugUrl) {
    	this.debugUrl = debugUrl;
	}

    /**
   	 * @param enableDebugging If true, logcat output is collected and a report is sent when playback stops
   	 */
      public void setDebugingActive(Boolean enableDebugging) {
    	  this.debugActive = enableDebugging;
    }

	public void setDisableDynamicAudioFeature(boolean arg0) {
		// Not implemented
	}
	
	/**
 	 * Not implemented in this decoding mode
	 */
	public void setDropFrames(boolean dropFrames) {
        Logger.logError("Android SDK Native Basic - VideoPlayerView","SetDropFrames not implemented");	
	}

	public void setDropWrongTimestampPacketsMode(int mode) {
		// Not implemented
	}

    /**
	 * @param clientStateChangeListener Listener for playback message events
	 */
	@Override
	@Deprecated
	public void setEventsListener(PlaybackListener clientStateChangeListener) {
		this.addListener(clientStateChangeListener);
	}

	public void setForceFormatChange(boolean formatChange){
		// Not implemented
	}
	
	public void setForceOMXdecoding(boolean forceDecoding) {
		// Not implemented
	}
	
	/**
	 * @param fullScreen Whether video is playing in full screen
	 */
	public void setFullScreen(boolean fullScreen) {
        if(fullScreen) {
            // true selects mode 3, which fills the parent; false selects mode 1, the video's own
            // size.
            setFullScreenMode(3);
        } 
        else {                               
            setFullScreenMode(1);            
        }
	}

    /**
     * @param mode Mode in which to display video
     */
    public void setFullScreenMode(int mode) {
        Log.i("Android SDK Native Basic - VideoPlayerView", "Calling setFullScreen: " + mode);
        fullScreenMode = mode;

        // Mode 1 sizes the layout to the video, which is 0x0 before a size is known. Every other
        // mode uses -1, the value of MATCH_PARENT, for both dimensions.
        if(mode == 1) {
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            lp.width = videoWidth;
            lp.height = videoHeight;
            this.setLayoutParams(lp);       		
        }
        else {
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            lp.width = -1;
            lp.height = -1;
            this.setLayoutParams(lp);       
        }
        
        // Event 11 sends analytics the new isScaled() value.
        fireEvent(11);    
    }
    
	public void setHLSStartingAlgorithm(int algorithm) {
		// Not implemented
	}

	public void setHardwareSeekingProtection(boolean enabledHardwareSeekingProtection) {
		// Not implemented
	}

	public void setInitialSeekingPosition(int position) {
		// Not implemented
	}

	/**
  	 * @param license Set player licence string
	 */
	public void setLicense(String license) {
		// A null license is ignored. The stored key is verified again on every load anyway.
		if(license != null) {
			licenseKey = license;
			licenseValid = licenseChecker.verifyLicense(license);
			}
		}
	
	/**
  	 * @param logEnabled Whether the library should output logs or not
	 */
	public void setLogEnabled(boolean logEnabled) {
		Logger.setEnabled(logEnabled);
	}

	/**
	 * Not available in hardware decoding mode
	 */
	public void setManualSwitching(boolean manualSwitches){
        Logger.logError("Android SDK Native Basic - VideoPlayerView","setManualSwitching not available in hardware decoding mode");
	}
	
	public void setMaxBitrate(int maxBandwidthKbps) {
		// Not implemented
	}

	
	/**
  	 * @param config Media analytics config url
	 */	
	public void setMediaAnalyticsConfigUrl(String config) {
		// Each call replaces any earlier analytics session with a new one.
		analytics = new AnalyticsSession(context, config);
        if (analyticsParams==null) {
        	analyticsParams = new Hashtable<String, String>();
        }     		        
        
        // Defaults are added only for missing keys, so values already present are kept when this
        // is called again.
        if (!analyticsParams.containsKey("device")) {
        	analyticsParams.put("device", "Android SDK");
        }
        
        if (!analyticsParams.containsKey("format")) {
        	analyticsParams.put("format", "L");
        }

        if(!analyticsParams.containsKey("os")) {
        	analyticsParams.put("os", "Android");
        }    
        
        if (!analyticsParams.containsKey("playerId")) {
        	analyticsParams.put("playerId", "Akamai Android SDK "+ VersionInfo.versionName +" player");
        }
	}
	
	/**
  	 * @param viewerDiagnosticId ViewerDiagnostic Id
	 */ 
	public void setMediaAnalyticsViewerDiagnosticsId(String viewerDiagnosticId) {
		// Set through a static call on AnalyticsSession, not on this view's session object.
		AnalyticsSession.setViewerDiagnosticsId(viewerDiagnosticId);
	}
	
	/**
 	 * @param viewerId Viewer Id
	 */
    public void setMediaAnalyticsViewerId(String viewerId) {
    	AnalyticsSession.setViewerId(viewerId);
    }
	
	public void setNetSessionMode(int netSessionModeMethod) {
		// Not implemented
	}
	
	/**
	 * @param progressBarControl Progress bar control
	 */
    public void setProgressBarControl(View progressBarControl) {
    	// Until this is set, fireEvent queues no spinner messages.
    	this.progressBar = progressBarControl;
    }
	
	/**
	 * Not implemented in this decoding mode
	 */
	public void setRebufferingMode(int arg0) {
        Logger.logError("Android SDK Native Basic - VideoPlayerView","setRebufferingMode not implemented");
	}
	
	/**
	 * Not implemented in this decoding mode
	 */
	public void setRebufferingSize(int rebufferSize) {
        Logger.logError("Android SDK Native Basic - VideoPlayerView","setRebufferingSize not implemented");
	}
	
	public void setSegmentInfoListener(DataSink arg0) {
		// Not implemented
	}
	
	public void setStartingBitrateIndex(int startingIndex) {
		// Not implemented
	}	
	
	public void setAkamaiAlgorithmValue(int value) {
		// Not implemented
	}		

	/**
  	 * Not available in hardware decoding mode
	 */
	public void setVideoQuality(int quality) {
        Logger.logError("Android SDK Native Basic - VideoPlayerView","setVideoQuality not available in hardware decoding mode");
	}
	
	/**
  	 * Not available in hardware decoding mode
	 */
	public void setUseBufferingWhenStarting(boolean enableManualAudioManagement){
        Logger.logError("Android SDK Native Basic - VideoPlayerView","setUseBufferingWhenStarting not available in hardware decoding mode");
	}
	
	/**
  	 * Not available in hardware decoding mode
	 */
	public void setAvoidAudioOnlyStreams(boolean filter) {
        Logger.logError("Android SDK Native Basic - VideoPlayerView","setAvoidAudioOnlyStreams not available in hardware decoding mode");	
	}

	public void setAvoidIncompatibleVideoProfiles(
			boolean avoidIncompatibleVideoProfiles) {
		// Not implemented
	}

	public void setAdjustTimestamps(boolean adjustAudioTimestamps) {
		// Not implemented
	}

	public void setAvoidIncompatibleVideoResolutions(boolean filter) {
		// Not implemented
	}

	public void setBitrateToPlay(int arg0) throws Exception {
		// Not implemented
	}

}
