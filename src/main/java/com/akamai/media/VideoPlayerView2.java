/*
 * Plays an HLS stream on a SurfaceView. playUrl resets per-stream state, and resetState waits
 * until the surface has a size. playInternal then checks the license, creates the native decoder
 * and runs a background task that loads the master playlist and starts the HlsClient, which hands
 * segments back through deliverSegment. deliverSegment enqueues each segment into the
 * PlayerEngine, starts playback on the first accepted one, and schedules bitrate switches and
 * deferred seeks on timer threads. Seeks, stops and new URLs that arrive at the wrong moment are
 * parked in fields (pendingSeekPosition, pendingUrl, stopRequested) and replayed later. Every
 * state change goes through notifyListeners, which feeds the analytics session, the spinner
 * handler and the registered PlaybackListeners; seekLock serializes seeking with segment delivery,
 * and syncLock guards play, stop and decoder teardown.
 */
package com.akamai.media;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.playback.AnalyticsEvent;
import com.akamai.playback.AnalyticsSession;
import com.akamai.playback.MediaInfo;
import com.akamai.config.ConfigManager;
import com.akamai.media.hls.Attribute;
import com.akamai.media.hls.HlsClient;
import com.akamai.media.hls.HlsClientListener;
import com.akamai.media.hls.SegmentTimestamp;
import com.akamai.media.hls.SampleWindow;
import com.akamai.media.hls.StatusInfo;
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
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoPlayerView2 extends SurfaceView implements SurfaceHolder.Callback, StreamPropertiesListener,
        HlsClientListener, PlaybackControl {

    /**
     * Tracks one bitrate switch. deliverSegment sets SWITCH_REQUESTED when it schedules a switch,
     * and the timer task sets SWITCH_PROCESSED just before applying it. The next delivered segment
     * resets it to NO_SWITCH after passing the processed flag to the decoder.
     */
    private enum BitrateSwitchState {

        NO_SWITCH, SWITCH_REQUESTED, SWITCH_PROCESSED;

        /**
         * seekTo3 checks this to hold a seek back while an applied switch has not yet been
         * consumed by a delivered segment.
         */
        public boolean isProcessed() {
            return this == SWITCH_PROCESSED;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------------------------------------
    // Static attributes
    // ----------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////
    private enum PlayerState {
        /**
         * playUrl starts from IS_INITIALIZED or IS_STOPPED. loadMasterPlaylist moves through
         * IS_MAIN_PLAY_LIST_OBTAINED to IS_WAITING_FOR_START, and the first accepted buffer moves
         * to IS_PLAYING. stop() and playlist failures set IS_STOPPED. deliverSegment drops every
         * segment unless the state is IS_WAITING_FOR_START or IS_PLAYING.
         */
        IS_INITIALIZED, IS_STOPPED, IS_MAIN_PLAY_LIST_OBTAINED, IS_WAITING_FOR_START, IS_PLAYING
    };

    ///////////////////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------------------------------------
    // Attributes
    // ----------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<PlaybackListener> playerEventListeners = new ArrayList<PlaybackListener>();
    /**
     * Listener results are combined with &&, after every listener is called. Once any listener
     * returns false, the result is false. The same rule applies to
     * playerEventListeners in notifyListeners and notifyProgress.
     */
    private ArrayList<DataSink> segmentInfoListeners = new ArrayList<DataSink>();

    /**
     * Rolling window of per-segment values. deliverSegment adds one value per segment and stores
     * the window's average in lastBitrateIndex, and resetState clears it at the start of each
     * load.
     */
    private SampleWindow segmentCache;
    /**
     * Holds segmentCache's average as computed in deliverSegment. playUrl resets it to 0 and
     * getLastMeasuredBandwidth returns it.
     */
    private int lastBitrateIndex;
    /**
     * Built with this view as its listener, so playlist events come back through deliverSegment,
     * setBufferLimits and switchSegment.
     */
    private HlsClient playlistManager;
    /**
     * Decoder wrapper chosen in initialize and replaced by useOmxDecoder or recreateNativePlayer.
     * onDetachedFromWindow sets it to null, which is why most callers test it before use.
     */
    private PlayerEngine nativePlayer;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by playUrl. retryPlayback, resolveHostAddress, the analytics MediaInfo and the debug
     * report all read it.
     */
    private String streamUrl;
    private boolean paused = false;
    private boolean nativePlayerCreated = false;
    /**
     * Both error fields are reset to 0 by playUrl. setBufferLimits and handlePlaybackError fill
     * them just before reporting state 3, whose analytics message carries both.
     */
    private int lastErrorCode;
    private int lastHttpErrorCode;
    /**
     * True from the first accepted buffer until stopPlayer or onPlaybackFinished. isPlaying
     * additionally requires paused to be false, and the 500 ms position tick re-arms only while
     * this is true.
     */
    private boolean playing = false;
    /**
     * Filled asynchronously by resolveHostAddress and combined with serverPort in the analytics
     * server address.
     */
    private String serverIp = "";
    private int serverPort = 80;
    /**
     * Alias of this, so the anonymous MediaInfo can call the view's getters.
     */
    private VideoPlayerView2 self;
    /**
     * Last VOD position in seconds reported to listeners. playUrl sets it to -1, so the first tick
     * after playback starts always reports state 0.
     */
    private int seekTarget;
    /**
     * Width from the last surfaceChanged. resetState starts playback at once only when this and
     * isFullScreenAllowed are both non-zero.
     */
    private int surfaceWidth = 0;
    /**
     * Receives the height argument of surfaceChanged and is compared with it on every change.
     */
    private int isFullScreenAllowed = 0;
    /**
     * Scaling mode read by onMeasure, set by setFullScreenMode and defaulting to 2. Mode 2 keeps
     * the video aspect ratio inside the measured box, mode 1 uses the raw video size, and any
     * other value keeps the measured size.
     */
    private int forceOmxDecoding = 2;
    private String debugUrl;
    /**
     * Set by resetState when the surface has no size yet. surfaceChanged clears it and posts
     * resumePlaybackRunnable.
     */
    private boolean waitingForSurface = false;
    /**
     * Set in onDetachedFromWindow, so both posted runnables do nothing once the view has left the
     * window.
     */
    private boolean detached = false;

    // -------------------------------------------------------------------------
    // Playback
    // -------------------------------------------------------------------------
    private boolean pendingSurface = false;
    /**
     * Passed to each new BitrateSelector. setMaxBitrate also updates a selector that already
     * exists.
     */
    private int maxBitrate = 8000000;
    /**
     * Read only when loadMasterPlaylist builds a BitrateSelector, so a change applies from the
     * next load.
     */
    private int hlsStartingAlgorithm = 1;
    /**
     * Counts delivered segments up to a cap of 10. playUrl and seekInternal reset it to 0.
     */
    private int bufferCount = 0;
    private PlayerState playerState = PlayerState.IS_INITIALIZED;
    /**
     * Variant list from the master playlist. A null or empty result aborts the load with state 3.
     */
    private VariantItem variants[];
    /**
     * Segment returned by playlistManager.seekTo. Non-null means a seek has been resolved but its
     * first segment has not been delivered. deliverSegment takes its weight as the offset reported
     * for the seek and clears it.
     */
    private Attribute seekSegment = null;
    /**
     * Integer.MIN_VALUE means no deferred seek. seekTo3 parks a target here when it cannot seek
     * yet, and deliverSegment's timer task carries it out through applyPendingSwitch or
     * seekInternal.
     */
    private int pendingSeekPosition = Integer.MIN_VALUE;
    /**
     * Null until a master playlist has loaded. It is rebuilt on every load from maxBitrate,
     * hlsStartingAlgorithm, the algorithm value and manualSwitching.
     */
    private BitrateSelector bitrateSwitcher = null;
    private BitrateSwitchState bitrateSwitchState = BitrateSwitchState.NO_SWITCH;

    // -------------------------------------------------------------------------
    // Display info
    // -------------------------------------------------------------------------
    private int netsessionMode;
    /**
     * Read once in initialize from the default display. The values stay 0 when no WindowManager or
     * Display is available.
     */
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int displayDensity = 0;
    /**
     * When true, no surface is given to the decoder, playback starts without waiting for a surface
     * size, and onError stops instead of retrying.
     */
    private boolean localPlayback = false;

    // -------------------------------------------------------------------------
    // Licensing
    // -------------------------------------------------------------------------
    private Context context = null;
    /**
     * Null until setMediaAnalyticsConfigUrl, and every analytics call checks for that. stopPlayer
     * ends its session and sets analyticsClosed, after which playUrl builds a fresh session from
     * mediaAnalyticsConfigUrl.
     */
    private AnalyticsSession analyticsReporter = null;
    /**
     * playInternal verifies this again before every playback, so a key set by setLicense after
     * construction is honoured.
     */
    private String licenseKey = "";
    private boolean licenseValid = false;
    private LicenseVerifier licenseChecker;

    // -------------------------------------------------------------------------
    // Reporting
    // -------------------------------------------------------------------------
    private PeriodicReporter eventReporter;

    // -------------------------------------------------------------------------
    // Times
    // -------------------------------------------------------------------------
    private int startPosition = -1;
    /**
     * Live position in seconds computed by updatePlaybackPosition. It is paired with
     * timePositionDate, the wall-clock time of that position.
     */
    private int positionInDvr = 0;
    private Date timePositionDate = null;
    /**
     * First live position seen after playUrl resets it to -1. updatePlaybackPosition recaptures
     * it, together with initialTimeDate, while it is not positive.
     */
    private int initialTimePosition = -1;
    private Date initialTimeDate = null;

    // -------------------------------------------------------------------------
    // Feature flags
    // -------------------------------------------------------------------------
    private boolean loading = false;
    /**
     * Stored so that a selector created later starts in the same mode. setManualSwitching also
     * forwards it to the current selector.
     */
    private boolean manualSwitching = false;
    /**
     * Set by stop() and onPlaybackFinished and cleared by playUrl. Several error paths skip
     * reporting when it is already set, and the switch task's wait loop exits on it.
     */
    private boolean stopped = false;
    /**
     * Set when seekTo3 had to resume a paused player. deliverSegment pauses again after the seek's
     * first segment and clears it.
     */
    private boolean resumeAfterSeek = false;
    /**
     * Bitrate of the last pushed segment when a switch was scheduled, or -1. The position tick
     * reports state 7 once the current bitrate differs, then resets it to -1.
     */
    private long lastSegmentBitrate = -1;
    /**
     * True when a listener returned false for state 13 in playUrl. The load then waits until
     * resume() clears it and calls resetState.
     */
    private boolean pausedDuringLoad = false;
    /**
     * Decoder timestamp in milliseconds that corresponds to position 0, with 0 meaning not known
     * yet. getTimePositionMS fills it lazily; playUrl and retryPlayback reset it. seekTo3 defers
     * seeks and the switch task waits while it is 0.
     */
    private long segmentTsOffset = 0;
    private long pendingStartTime = -1;
    /**
     * When deliverSegment signals a format update to the decoder, this also marks the segment as a
     * processed switch.
     */
    private boolean forceFormatChange = false;
    /**
     * Makes playUrl swap to NativeMediaPlayerHelper for streamed playback when another decoder is
     * in use.
     */
    private boolean forceOmx = false;
    /**
     * When set, deliverSegment reports seek end and clears seekInProgress on a separate thread
     * after a 3 s sleep, not inline.
     */
    private boolean hardwareSeekingProtection = false;
    /**
     * Set by seekTo3 and cleared when the seek's first segment is handled, when a seek target is
     * rejected, by pause() and by stop(). isBuffering reports it.
     */
    private boolean seekInProgress = false;
    /**
     * Extra key/value pairs sent to the analytics session when playback starts.
     * setMediaAnalyticsConfigUrl fills defaults only for missing keys.
     */
    private Hashtable<String, String> analyticsParams = null;
    private String mediaAnalyticsConfigUrl = null;
    private boolean analyticsClosed = false;
    private boolean autoResume = false;
    private boolean pendingPlay = false;
    private int startingBitrateIndex = -1;
    /**
     * Passed to each new BitrateSelector. setAkamaiAlgorithmValue ignores negative values.
     */
    private int akamaiAlgorithmValue = 300000;
    /**
     * Optional spinner view. When it is set, notifyListeners forwards each state to
     * spinnerHandler, which shows or hides it.
     */
    private View progressBarView = null;
    /**
     * Guards playUrl, stop, recreateNativePlayer and decoder teardown in onDetachedFromWindow
     * against each other.
     */
    private Object syncLock = new Object();
    /**
     * Latest URL requested while loading. deliverSegment replays it once the current load starts
     * playing, and stop() drops it through clearPendingRequest.
     */
    private String pendingUrl = null;
    /**
     * Holds the localPlayback argument of the queued request, and pendingStartOffset holds its
     * start position in seconds.
     */
    private boolean pendingAutoResume = false;
    private int pendingStartOffset = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int encodedFrameRate = 0;
    /**
     * Set when stop() arrives during loading. deliverSegment performs the stop after the first
     * buffer starts playback, or at once when the decoder is already gone.
     */
    private boolean stopRequested = false;
    /**
     * True while retryPlayback restarts a stream. It suppresses states 1, 2 and 8 so listeners do
     * not see the restart, and it is cleared when playback starts or a load fails.
     */
    private boolean retrying = false;
    /**
     * When true, stop() sends a debug report on a background thread.
     */
    private Boolean debugEnabled = false;
    /**
     * When non-null, it receives the source URL in setStreamUrl and setSegmentUrlWithOffset and is
     * used to resolve placeholders in the config properties.
     */
    private MediaMetadata feed = null;
    private boolean pendingQueued = false;
    private Handler mainHandler;

    ///////////////////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------------------------------------
    // Handlers
    // ----------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////
    private Handler spinnerHandler = new Handler() {

        // Bound to the Looper of the thread that constructed the view, so visibility changes run
        // there even when notifyListeners is called from seek or timer threads. States 4 and 13
        // show the spinner, 13 only when the load was not paused by a listener. States 2, 3 and 5
        // hide it. State 14 hides it only when no seek is pending, because isBuffering reports
        // seek state.
        @Override
        public void handleMessage(Message msg) {
            Log.i("VideoPlayerViewHardwareAdvanced", "SPINNER handleMessage: " + msg.what);
            Log.i("VideoPlayerViewHardwareAdvanced", "SPINNER isSeeking: " + isBuffering());
            switch (msg.what) {
            case 2:
                if (progressBarView != null) {
                    progressBarView.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (progressBarView != null) {
                    progressBarView.setVisibility(View.GONE);
                }
                break;
            case 4:
                if (progressBarView != null) {
                    progressBarView.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                if (progressBarView != null) {
                    progressBarView.setVisibility(View.GONE);
                }
                break;
            case 13:
                if ((progressBarView != null) && (!pausedDuringLoad)) {
                    progressBarView.setVisibility(View.VISIBLE);
                }
                break;
            case 14:
                if (progressBarView != null && progressBarView.getVisibility() == View.VISIBLE) {
                    if (!isBuffering()) {
                        progressBarView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            Log.i("VideoPlayerViewHardwareAdvanced", "SPINNER mProgressBar.getVisibility: " + progressBarView.getVisibility());
            super.handleMessage(msg);
        }
    };

    /**
     * Posted by resetState and surfaceChanged once a surface size is known (or none is needed), to
     * start playInternal on the playbackHandler thread.
     */
    private Runnable resumePlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            if (!detached) {
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Playing!!!");
                playInternal(surfaceWidth, isFullScreenAllowed, streamUrl);
            }
        }
    };

    /**
     * Posted by onVideoPropertiesChange, so the surface buffer is resized on the handler's thread
     * to the size the decoder just reported.
     */
    private Runnable surfaceSizeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!detached) {
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "setting Video size!!!");
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Setting size of the video surface");
                surfaceHolder.setFixedSize(videoWidth, videoHeight);
            }
        }
    };

    /**
     * Runs a 500 ms position tick (message 1). deliverSegment starts it when playback begins, and
     * it stops re-arming once playing is false. Live streams refresh positionInDvr; VOD reports
     * state 0 whenever the whole-second position changes. Each tick also reports state 7 once a
     * scheduled switch shows up as a new bitrate.
     */
    private Handler playbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                if (playing) {
                    if (isLive()) {
                        updatePlaybackPosition();
                    }
                    else {
                        // Example: positions of 12.4 s and 12.9 s both truncate to 12, so
                        // listeners get at most one state 0 per second of playback.
                        if (seekTarget != getTimePosition()) {
                            seekTarget = getTimePosition();
                            notifyListeners(0);
                        }
                    }
                    sendMessageDelayed(obtainMessage(1), 500);
                }
                if (lastSegmentBitrate != -1 && lastSegmentBitrate != getCurrentBitrate()) {
                    lastSegmentBitrate = -1;
                    notifyListeners(7);
                }
                break;
            }
        }
    };

    /**
     * Live view of playback for the analytics session. Each getter reads the player when it is
     * called and converts seconds to milliseconds where the session expects them.
     */
    private MediaInfo analyticsData = new MediaInfo() {

        @Override
        public float getPositionMs() {
            return self.getTimePosition() * 1000.0f;
        }

        @Override
        public float length() {
            return self.getDuration() * 1000.0f;
        }

        @Override
        public float getFrameRate() {
            return 25.0f;
        }

        @Override
        public String getStreamUrl() {
            return streamUrl;
        }

        @Override
        public boolean isLive() {
            return self.isLive();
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
            // Joined as ip:port once resolveHostAddress has stored an address.
            String value = self.getServerIp();
            if (value != "") {
                value += (":" + self.getServerPort());
            }
            return value;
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

    };
    /**
     * Held by seekInternal, deliverSegment and the switch timer task, so a seek's buffer clear and
     * segment lookup never interleave with enqueueing a segment or applying a switch.
     */
    private final Lock seekLock = new ReentrantLock();

    ///////////////////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////
    public VideoPlayerView2(Context context) {
        super(context);
        initialize(context);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////
    private void playInternal(final int bitrateIndex, final int segmentSequence, final String serverUrl) {
        // Runs on the playbackHandler thread through resumePlaybackRunnable. On a license failure
        // it reports state 3 and clears loading, so that later playUrl calls start playback and
        // are not queued forever.
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "playInternal");
        licenseValid = licenseChecker.verifyLicense(licenseKey);

        if (!licenseValid) {
            Logger.logError("AkamaiPlayer", "There was an error while checking the license");
            notifyListeners(3);
            loading = false;
        }
        else {
            try {
                // The current surface goes to the decoder before the player is created;
                // surfaceCreated hands over any surface that appears later.
                if (!localPlayback) {
                    Surface currentSurface = surfaceHolder.getSurface();
                    if (currentSurface != null) {
                        nativePlayer.setSurface(currentSurface);
                    }
                }
                // A failed creation is only logged, and the playlist load below still runs.
                nativePlayerCreated = nativePlayer.createStreamingMediaPlayer();
                if (!nativePlayerCreated) {
                    Logger.logError("VideoPlayerViewHardwareAdvanced", "Error while creating the native media player");
                }
                // loadMasterPlaylist does network work, so the AsyncTask runs it on a background
                // thread.
                new PlaylistLoadTask(VideoPlayerView2.this).execute(serverUrl);
            }
            catch (Exception e) {
                Logger.logError("VideoPlayerViewHardwareAdvanced", "Error while creating the native media player: " + e.getMessage());
                notifyListeners(3);
                loading = false;
                retrying = false;
            }
        }

    }

    /**
     * Restarts the same URL after a decoder error. isSeekable is isLive() here: live streams
     * restart from the default start, while VOD restarts 5 s past the failed position, so an error
     * at 42 s resumes at 47 s. retrying is set before stop() so the teardown and restart emit no
     * end or start events.
     */
    private void retryPlayback(int nTimePosition, boolean isSeekable) {
        segmentTsOffset = 0;
        retrying = true;
        stop();
        if (isSeekable) {
            setStreamUrl(streamUrl);
        }
        else {
            setSegmentUrlWithOffset(streamUrl, nTimePosition + 5);
        }
    }

    /**
     * Runs once from the constructor. It registers the surface callback, picks MediaCodecHelper
     * when AndroidUtils.hasJellyBean holds and NativeMediaPlayerHelper otherwise, and creates the
     * playlist client, reporter and sample window. It then caches the display size.
     */
    private void initialize(Context context) {
        this.context = context;
        this.mainHandler = new Handler(this.context.getMainLooper());
        self = this;
        seekSegment = null;
        paused = false;
        playing = false;
        localPlayback = false;
        resumeAfterSeek = false;
        seekInProgress = false;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        if (AndroidUtils.hasJellyBean()) {
            Log.d("VideoPlayerViewHardwareAdvanced", "Using MediaCodec HW Adv decoding module");
            nativePlayer = new MediaCodecHelper();
        }
        else {
            Log.d("VideoPlayerViewHardwareAdvanced", "Using OMX HW Adv decoding module");
            nativePlayer = new NativeMediaPlayerHelper();
        }
        // useOmxDecoder and recreateNativePlayer repeat exactly this setup sequence, so any change
        // here has to be made there too.
        nativePlayer.initEventCallbacks();
        nativePlayer.initNativeEngine();

        nativePlayer.setStreamPropertiesListener(this);
        licenseChecker = new LicenseVerifier(this.context);

        // Init playback buffer
        segmentCache = new SampleWindow();

        // Create the HLS component
        playlistManager = new HlsClient(this);

        // Create the progress reporter
        eventReporter = new PeriodicReporter(this);
        eventReporter.start("");

        // Get the display width and height
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                displayWidth = display.getWidth();
                displayHeight = display.getHeight();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                displayDensity = metrics.densityDpi;
            }
            Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Display dimensions " + displayWidth + "x" + displayHeight);
        }
    }

    /**
     * forceStop also pauses and releases the decoder; without it, only the playlist client stops.
     * In both cases the analytics session is ended with Application_Close and marked closed, so
     * the next playUrl builds a new session.
     */
    private void stopPlayer(boolean forceStop) {
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Stopping player (" + forceStop + ")");
        // Stop the component
        playlistManager.stop(forceStop);
        // Stop the native layer
        if (forceStop) {
            if (nativePlayer != null) {
                nativePlayer.setPlayingPauseState(false);
                nativePlayer.releasePlayer();
            }
        }
        playing = false;

        if (analyticsReporter != null) {
            analyticsReporter.endSession(AnalyticsEvent.Application_Close.toString());
            analyticsClosed = true;
        }
    }

    /**
     * First maps the state to an analytics call, then posts it to spinnerHandler when a spinner
     * view is set, then calls every PlaybackListener. The combined result is false when any
     * listener returned false, and playUrl uses that for state 13 to hold the load.
     */
    private boolean notifyListeners(int state) {
        if (analyticsReporter != null) {
            switch (state) {
            case 1:
                analyticsReporter.endSession(AnalyticsEvent.Play_End_Detected.toString());
                break;
            case 2:
                if (analyticsParams != null) {
                    // At play start, the stored params and then the config manager's properties,
                    // with placeholders resolved against the context and feed, are pushed to the
                    // session before handlePlayStart. deliveryType is O when isLive() and L
                    // otherwise.
                    for (final Map.Entry<String, String> entry : analyticsParams.entrySet()) {
                        analyticsReporter.setData(entry.getKey().toString(), entry.getValue().toString());
                    }

                    Hashtable<String, String> feedCustomParams = ConfigManager.getInstance().getProperties();
                    if (feedCustomParams != null) {
                        for (final Map.Entry<String, String> entry : feedCustomParams.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue().toString();

                            value = ConfigManager.getInstance().resolvePlaceholders(context, feed, value);
                            analyticsReporter.setData(key, value);
                        }
                    }

                }
                analyticsReporter.setData("deliveryType", isLive() ? "O" : "L");

                analyticsReporter.handlePlayStart();
                break;
            case 3:
                analyticsReporter.handleError("SDK:" + lastErrorCode + " HTTP:" + lastHttpErrorCode);
                break;
            case 4:
                analyticsReporter.handleBufferStart();
                break;
            case 5:
                analyticsReporter.handleBufferEnd();
                break;
            case 7:
                analyticsReporter.handleBitrateSwitch((int) getCurrentBitrate());
                break;
            case 11:
                analyticsReporter.handleScreenModeChange(isScaledToFit());
                break;
            }
        }
        if (progressBarView != null) {
            // The state goes through the handler's message queue because callers include seek
            // threads, timer threads and decoder callbacks, which must not touch the view
            // directly.
            spinnerHandler.sendEmptyMessage(state);
        }
        boolean requestedReload = true;
        // The listener call sits left of &&, so every listener runs even after one has returned
        // false.
        for (int i = 0; i < playerEventListeners.size(); i++) {
            requestedReload = playerEventListeners.get(i).onStateChange(state) && requestedReload;
        }
        return requestedReload;
    }

    /**
     * switchSegment forwards the playlist client's skip notifications here with type 2.
     */
    private boolean notifySegmentInfo(final int aType, final String aName, final int aOffset) {
        boolean requestedReload = true;
        for (int i = 0; i < segmentInfoListeners.size(); i++) {
            requestedReload = segmentInfoListeners.get(i).onSegmentQueued(aType, aName, aOffset) && requestedReload;
        }
        return requestedReload;
    }

    /**
     * deliverSegment passes each segment's raw bytes here with type 1. After a seek, this is
     * delayed until the seek end has been reported.
     */
    private boolean notifySegmentData(final int aType, final String aName, final byte[] aData) {
        boolean requestedReload = true;
        for (int i = 0; i < segmentInfoListeners.size(); i++) {
            requestedReload = segmentInfoListeners.get(i).onDataQueued(aType, aName, aData) && requestedReload;
        }
        return requestedReload;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------------------------------------
    // Overriden methods
    // ----------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int onBufferingStarted() {
        // Decoder underflow uses state 4, the same state as seek buffering, so the spinner appears
        // and analytics starts a buffering period.
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "onStartBuffering java called!");
        notifyListeners(4);
        return 0;
    }

    @Override
    public int onAudioPropertiesChange(final int channels, final int sampleRate, final int bitsPerSample) {
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "onAudioPropertiesChange java called!");
        return 0;
    }

    @Override
    public int onVideoPropertiesChange(final int width, final int height, final int bitDepth, final int frameRate) {
        // Stores the new video size, posts surfaceSizeRunnable to resize the surface on the
        // handler thread, and reports state 12. onMeasure and setFullScreenMode use the same size
        // fields.
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "onVideoPropertiesChange java called!");
        videoWidth = width;
        videoHeight = height;
        encodedFrameRate = bitDepth;
        playbackHandler.post(surfaceSizeRunnable);
        notifyListeners(12);
        return 0;
    }

    /**
     * Only one seek runs at a time. seekInProgress stays true until the seek's first segment is
     * delivered, an invalid target is handled, or pause() clears it.
     */
    @Override
    public void seekTo3(int nTimePosition, @Deprecated int step) {
        // The target is in seconds. If a switch was just processed, the player is still loading,
        // or the timestamp offset is not known yet, the target goes to pendingSeekPosition and
        // deliverSegment's timer task performs it later. Otherwise a paused player is resumed,
        // with resumeAfterSeek re-pausing it after the seek's first segment, and the seek runs on
        // its own thread.
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Seek operation received: " + nTimePosition);

        // Ignore seek when seeking
        if (seekInProgress || seekSegment != null) {
            Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Seek operation ignored: processing a previous seek");
            return;
        }

        // The decoder is paused only once playback has fixed a timestamp offset. deliverSegment
        // restarts it when the seek's segment arrives.
        if (nativePlayer != null && segmentTsOffset != 0) {
            nativePlayer.setPlayingPauseState(false);
        }
        // Set before the branch, so a second seekTo3 is rejected even while this seek is only
        // parked.
        seekInProgress = true;

        // Delay the seek until the bitrate switch is processed or player is not
        // loading
        BitrateSwitchState switchState = getBitrateSwitchState();
        if (switchState.isProcessed() || loading || segmentTsOffset == 0) {
            Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Delaying the seek: " + nTimePosition + ", state=" + switchState
                    + ", mIsLoading=" + loading + ", mSegmentTSoffset=" + segmentTsOffset);
            pendingSeekPosition = nTimePosition;
            // State 4 shows the spinner and starts analytics buffering while the seek waits.
            notifyListeners(4);
        }
        else {
            if (isPaused()) {
                resumeAfterSeek = true;
                resume();
            }
            Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Doing the seek: " + nTimePosition);
            seekAsync(nTimePosition);

            if (analyticsReporter != null) {
                // Analytics gets the seek start in milliseconds, and notifyProgress closes it with
                // handleSeekEnd when the seek's segment arrives.
                analyticsReporter.handleSeekStart((float) nTimePosition * 1000);
            }

        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////
    public void addEventsListener(final PlaybackListener aEventsListener) {
        // Duplicates are not checked, so a listener added twice is called twice for each event.
        if (aEventsListener != null) {
            playerEventListeners.add(aEventsListener);
            Log.i("VideoPlayerViewHardwareAdvanced", "addEventsListener: " + aEventsListener + ", mListeners size: " + playerEventListeners.size());
        }
        else {
            Log.e("VideoPlayerViewHardwareAdvanced", "IPlayerEventsListener Error: Listener cannot be null");
        }
    }

    /**
     * 403 maps to 3, any other 4xx or 5xx code to 2, and anything else to 1. For example, 404
     * gives 2, while 301 or 0 gives 1.
     */
    private int mapHttpErrorCode(int nErrorCode) {
        return (nErrorCode == 403) ? 3
                : (nErrorCode >= 400 && nErrorCode < 600) ? 2 : 1;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------------------------------------
    // Implementation of PlaybackControl
    // ----------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public long getDVRLength() {
        // seekToLive seeks to this value to reach the end of the window.
        return playlistManager.getDuration();
    }

    @Override
    public int getBuffersInQueue() {
        return (nativePlayer != null) ? nativePlayer.getBufferInQueue() : 0;
    }

    /**
     * The cast applies before the division, so the millisecond value is truncated to whole
     * seconds: 12345 gives 12, and the -1 returned when not playing gives 0.
     */
    @Override
    public int getTimePosition() {
        return (int) getTimePositionMS() / 1000;
    }

    public long getCurrentBitrate() {
        return (nativePlayer != null) ? nativePlayer.getBitrateOfLastSegmentPushed() : 0;
    }

    @Override
    public String getCurrentSegmentUrl() {
        StatusInfo status = new StatusInfo();
        // Returns an empty string when the decoder reports a non-zero status.
        return (nativePlayer.getCurrentPosition(status) == 0) ? status.message : "";
    }

    @Override
    public int getDuration() {
        // Live streams report 0. VOD reports the playlist client's getSegmentCount value.
        return isLive() ? 0 : playlistManager.getSegmentCount();
    }

    @Override
    public boolean isPlaying() {
        return playing && !paused;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isLive() {
        // Decides position tracking in the tick, retry behaviour in onError, deliveryType in
        // analytics, and the fallback in seekAfterInvalid.
        return playlistManager.isDvr();
    }

    @Override
    public boolean isEnded() {
        // stop() and onPlaybackFinished set stopped, and playUrl clears it.
        return stopped;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isBuffering() {
        // Reflects only seek state, not decoder underflow reported through onBufferingStarted.
        return (seekSegment != null || seekInProgress);
    }

    @Override
    public boolean isLoadPaused() {
        return pausedDuringLoad;
    }

    @Override
    public void setStreamUrl(String url) {
        // -1 becomes startPosition, which goes to playlistManager.start and makes seekAfterInvalid
        // fall back to 0.
        if (feed != null) {
            feed.setSourceName(url);
        }
        playUrl(url, false, -1);
    }
    
    @Override
    public void setSegmentUrlWithOffset(String url, int offset) {
        if (feed != null) {
            feed.setSourceName(url);
        }
        // The offset is in seconds, as retryPlayback uses it.
        playUrl(url, false, offset);
    }

    @Override
    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * Also cancels any parked or resolved seek, so the seek's first segment will not restart
     * decoder output. Listeners get state 15 and analytics records a pause.
     */
    @Override
    public void pause() {
        paused = true;
        if (nativePlayer != null)
            nativePlayer.setPlayingPauseState(false);
        pendingSeekPosition = Integer.MIN_VALUE;
        seekSegment = null;
        seekInProgress = false;
        notifyListeners(15);
        if (analyticsReporter != null)
            analyticsReporter.handlePause();
    }

    /**
     * When a listener held the load, resume starts the deferred playback through resetState, and
     * paused is left as it was. Otherwise it restarts decoder output and reports state 14.
     */
    @Override
    public void resume() {
        if (pausedDuringLoad) {
            Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Calling resume after plugin paused load request. Intializing playback...");
            pausedDuringLoad = false;
            resetState();
        }
        else {
            paused = false;
            if (nativePlayer != null)
                nativePlayer.setPlayingPauseState(true);
            notifyListeners(14);
            if (analyticsReporter != null)
                analyticsReporter.handleResume(false);
        }
    }

    /**
     * During loading, stop only drops any queued URL and sets stopRequested, and deliverSegment
     * performs the real stop later. Otherwise it runs once: a second call finds IS_STOPPED and
     * does nothing.
     */
    @Override
    public void stop() {
        synchronized (syncLock) {
            if (loading) {
                Log.d("VideoPlayerViewHardwareAdvanced", "Media is loading: delaying stop");
                clearPendingRequest();
            }
            else if (playerState != PlayerState.IS_STOPPED) {
                stopped = true;
                playerState = PlayerState.IS_STOPPED;
                stopPlayer(true);
                pendingSeekPosition = Integer.MIN_VALUE;
                seekSegment = null;
                seekInProgress = false;
                playerState = PlayerState.IS_STOPPED;
                if (debugEnabled)
                    sendDebugReport();
                // A retry stops the old stream without reporting its end to listeners.
                if (!retrying) {
                    notifyListeners(1);
                }
            }
        }
    }

    /**
     * The seek runs off the caller's thread because seekInternal may block on seekLock while a
     * segment is being enqueued. State 4 is reported first so the spinner shows during the wait.
     */
    private void seekAsync(final int nTimePosition) {
        // Seek on a different thread
        new Thread(new Runnable() {
            int targetPosition = nTimePosition;

            @Override
            public void run() {
                notifyListeners(4);
                seekInternal(targetPosition);
            }
        }).start();
    }

    /**
     * Clears the decoder buffers, resets bufferCount and asks the playlist client for the segment
     * at the target. On success the segment stays in seekSegment for deliverSegment. On failure
     * all seek state is cleared and seekAfterInvalid retries at the live edge, the start position
     * or 0.
     */
    private void seekInternal(final int nTimePosition) {
        try {
            seekLock.lock();

            if (nativePlayer != null) {
                nativePlayer.clearBuffer();
            }
            bufferCount = 0;

            seekSegment = playlistManager.seekTo(nTimePosition);
            if (seekSegment == null) {
                Log.e("VideoPlayerViewHardwareAdvanced", "seekTo() operation not valid, index " + nTimePosition);
                seekInProgress = false;
                seekSegment = null;
                pendingSeekPosition = Integer.MIN_VALUE;
                // seekInProgress and seekSegment must both be clear before this call, because
                // seekTo3 ignores new seeks while either is set.
                seekAfterInvalid();
            }
            else {
                Log.i("VideoPlayerViewHardwareAdvanced", "Seek result. Offset: " + seekSegment.weight + ". Url: " + seekSegment.name);
                pendingSeekPosition = Integer.MIN_VALUE;
            }
        } finally {
            seekLock.unlock();
        }
    }

    /**
     * Only SWITCH_REQUESTED reports an event, state 6, which reaches the spinner handler and the
     * listeners but has no analytics mapping.
     */
    private void setBitrateSwitchState(final BitrateSwitchState state) {
        bitrateSwitchState = state;
        if (state == BitrateSwitchState.SWITCH_REQUESTED) {
            notifyListeners(6);
        }
    }

    /**
     * Picks the highest variant index whose bandwidth plus 10% stays below the measured value, and
     * 0 if none qualify. The scan stops at the first variant that fails. Example: with variants
     * 500000, 1000000 and 2000000 and a measured value of 1200000, 550000 and 1100000 pass and
     * 2200000 fails, so the result is 1.
     */
    private int calculateBestBitrate(final int measuredBandwidth) {
        int idx = 0;
        int bestIdx = 0;
        if (variants == null) {
            Log.e("VideoPlayerViewHardwareAdvanced", "calculateBestBitrate - mAvailableBandwidths == null");
        }
        while (idx < variants.length && (variants[idx].getBandwidth() * 1.1) < measuredBandwidth) {
            bestIdx = idx;
            idx++;
        }
        return bestIdx;
    }

    /**
     * Runs on the AsyncTask thread. If no variants load, or the new selector returns a negative
     * starting bitrate, it reports state 3 and moves to IS_STOPPED unless already stopped, and
     * clears loading so queued requests are not stuck. Otherwise it starts the client at
     * startPosition and enters IS_WAITING_FOR_START, the state in which deliverSegment begins
     * accepting segments.
     */
    private void loadMasterPlaylist(final String streamUrl) {

        int startBitrate;
        Log.i("VideoPlayerViewHardwareAdvanced", "Loading the master playlist " + streamUrl);
        variants = playlistManager.loadMainPlaylist(streamUrl);

        if (variants != null) {
            for (VariantItem param : variants)
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Bitrate: " + param.getBandwidth());
        }

        if (variants == null || variants.length == 0) {
            Log.e("VideoPlayerViewHardwareAdvanced", "There was an error while trying to load the master playlists or the playlist was empty");
            if (!stopped) {
                playerState = PlayerState.IS_STOPPED;
                notifyListeners(3);
            }
            loading = false;
            return;
        }

        playerState = PlayerState.IS_MAIN_PLAY_LIST_OBTAINED;

        // setMaxBitrate and setManualSwitching update this object later, while
        // hlsStartingAlgorithm and the algorithm value only take effect at the next load.
        bitrateSwitcher = new BitrateSelector(playlistManager, variants, maxBitrate, hlsStartingAlgorithm, akamaiAlgorithmValue);
        bitrateSwitcher.setManualSwitching(manualSwitching);
        startBitrate = bitrateSwitcher.getCurrentBitrate();
        if (startBitrate < 0) {
            Log.e("VideoPlayerViewHardwareAdvanced", "There was an error while trying to set the starting bitrate (" + startBitrate + ")");
            if (!stopped) {
                playerState = PlayerState.IS_STOPPED;
                notifyListeners(3);
            }
            loading = false;
            return;
        }

        Log.i("VideoPlayerViewHardwareAdvanced", "Starting playing bitrate: " + startBitrate);
        playerState = PlayerState.IS_WAITING_FOR_START;
        playlistManager.start(startBitrate, -1, -1, startPosition, true);
    }

    /**
     * Only the latest request is kept: a second call while loading overwrites the first. Clearing
     * stopRequested lets a play that follows a pending stop win.
     */
    private void queuePlayback(final String url, final boolean localPlayback, final int startPositionSecs) {
        pendingUrl = url;
        pendingAutoResume = localPlayback;
        pendingStartOffset = startPositionSecs;
        stopRequested = false;
    }

    /**
     * While loading, the request is queued, and deliverSegment replays it once the current load
     * starts playing. Otherwise any running player is torn down, all per-stream state is reset,
     * analytics is re-initialised and listeners get state 13. If any listener returns false, the
     * load waits for resume().
     */
    public void playUrl(String url, boolean localPlayback, int startPositionSecs) {
        synchronized (syncLock) {
            Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Android SDK " + VersionInfo.versionName + ". URL: " + url);
            if (loading) {
                Log.d("VideoPlayerViewHardwareAdvanced", "Media is loading: delaying playback");
                queuePlayback(url, localPlayback, startPositionSecs);
            }
            else {
                pendingUrl = null;
                // The old stream is torn down with stopPlayer and not stop(), so listeners get no
                // end event for it.
                if (playerState != PlayerState.IS_INITIALIZED && playerState != PlayerState.IS_STOPPED) {
                    Logger.logDebug("VideoPlayerViewHardwareAdvanced", "playInternalUrl: Invalid service state: " + playerState);
                    stopPlayer(true);
                }
                // Do playback
                loading = true;
                stopped = false;
                paused = false;
                streamUrl = url;
                this.localPlayback = localPlayback;
                lastHttpErrorCode = 0;
                lastErrorCode = 0;
                initialTimePosition = -1;
                initialTimeDate = null;
                playing = false;
                bufferCount = 0;
                videoWidth = 0;
                videoHeight = 0;
                encodedFrameRate = 0;
                seekTarget = -1;
                lastBitrateIndex = 0;
                resumeAfterSeek = false;
                pendingSeekPosition = Integer.MIN_VALUE;
                startPosition = startPositionSecs;
                pendingStartTime = -1;
                segmentTsOffset = 0;

                // The swap happens before the load so the new decoder receives the surface in
                // playInternal.
                if (forceOmx && !this.localPlayback && !(nativePlayer instanceof NativeMediaPlayerHelper)) {
                    useOmxDecoder();
                }

                if (analyticsReporter != null) {
                    // stopPlayer ended the previous session, so a new AnalyticsSession is built
                    // from the saved config URL before handleSessionInit.
                    if (analyticsClosed) {
                        setMediaAnalyticsConfigUrl(mediaAnalyticsConfigUrl);
                    }
                    analyticsReporter.handleSessionInit(analyticsData, false);
                }

                // play
                pausedDuringLoad = !notifyListeners(13);
                if (!pausedDuringLoad) {
                    resetState();
                }
                pendingQueued = false;
            }
        }
    }

    /**
     * Fallback after playlistManager.seekTo rejects a target: the live edge for live streams, else
     * startPosition when a start was given, else 0. It calls seekTo3 again, which only proceeds
     * because seekInternal has already cleared the seek state.
     */
    private void seekAfterInvalid() {
        if (isLive()) {
            Log.e("VideoPlayerViewHardwareAdvanced", "Invoking seekToLive() after invalid seekTo()");
            seekToLive();
        }
        else if (startPosition != -1) {
            Log.e("VideoPlayerViewHardwareAdvanced", "Invoking seek(mStartPosition) after invalid seekTo(), mStartPosition is " + startPosition);
            seekTo3(startPosition, 0);
        }
        else {
            Log.e("VideoPlayerViewHardwareAdvanced", "Invoking seek(0, 0) after invalid seekTo()");
            seekTo3(0, 0);
        }
    }

    private BitrateSwitchState getBitrateSwitchState() {
        return bitrateSwitchState;
    }

    public void setUseBufferingWhenStarting(boolean value) {
    }

    public int getBufferingPercentage() {
        return 0;
    }

    public double getEncodedFPS() {
        return encodedFrameRate;
    }

    /**
     * aValue is stored as the HTTP status. An aType of -1 gives lastErrorCode 4; any other aType
     * gives mapHttpErrorCode of that status, so aType 0 with aValue 404 gives 2. Nothing is
     * reported when the player is already stopped.
     */
    @Override
    public void setBufferLimits(int aType, int aValue) {
        lastHttpErrorCode = aValue;
        if (aType == -1) {
            lastErrorCode = 4;
        }
        else {
            lastErrorCode = mapHttpErrorCode(lastHttpErrorCode);
        }
        if (!stopped) {
            notifyListeners(3);
            loading = false;
            retrying = false;
        }
    }

    public int getPositionInDVR() {
        return positionInDvr;
    }

    public Date getTimePositionAsDate() {
        return timePositionDate;
    }

    /**
     * Returns -1 unless playing. The first call with a non-zero decoder time fixes segmentTsOffset
     * at that time minus getBufferedSegments times 1000: a decoder time of 90000 with 3 buffered
     * gives an offset of 87000 and a position of 3000 ms. Callers such as the position tick and
     * analytics fill the offset that seekTo3 and the switch task wait for.
     */
    public long getTimePositionMS() {
        long currentTimestamp = -1;

        if (playerState == PlayerState.IS_PLAYING && nativePlayer != null) {
            if (segmentTsOffset == 0) {
                segmentTsOffset = nativePlayer.getTimePosition();
                if (segmentTsOffset != 0) {
                    segmentTsOffset -= (long) (playlistManager.getBufferedSegments() * 1000);
                }
            }
            currentTimestamp = nativePlayer.getTimePosition() - segmentTsOffset;
        }
        return currentTimestamp;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * detached is set first so posted runnables skip their work. Playback is then stopped, and the
     * decoder is shut down and dropped under syncLock, so playUrl and recreateNativePlayer cannot
     * run against it at the same time.
     */
    @Override
    protected void onDetachedFromWindow() {
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "View Detached");
        detached = true;
        stop();
        if (nativePlayer != null) {
            synchronized (syncLock) {
                nativePlayer.shutdownNativeMediaEngine();
                nativePlayer.close();
                nativePlayer = null;
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Starts from the layout's default size for the video dimensions. Mode 2 shrinks one side to
     * keep the video aspect: a 1920x1080 video in a 1000x1000 box has 1920*1000 > 1080*1000, so
     * the height becomes 1000*1080/1920 = 562. Mode 1 uses the raw video size. The surface buffer
     * is then fixed to the measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Log.i("VideoPlayerViewHardwareAdvanced", "VideoPlayerHardwareAdv - onMeasure. Width: " + widthMeasureSpec + " Height: " + heightMeasureSpec + " FullScreen: "
                + this.forceOmxDecoding);
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        Log.i("VideoPlayerViewHardwareAdvanced", "VideoPlayerHardwareAdv - onMeasure 2. Width: " + width + " Height: " + height + " mVideoWidth: "
                + this.videoWidth + " mVideoHeight: " + this.videoHeight);

        if (forceOmxDecoding == 2) {
            // Get values from video
            if (videoWidth > 0 && videoHeight > 0) {
                if (videoWidth * height > videoHeight * width) {
                    // trim vertical
                    height = (width * videoHeight) / videoWidth;
                }
                else if (videoWidth * height < videoHeight * width) {
                    // trim horizontal
                    width = (height * videoWidth) / videoHeight;
                }
            }
        }
        else if (forceOmxDecoding == 1) {
            width = videoWidth;
            height = videoHeight;
        }

        setMeasuredDimension(width, height);

        // Set the size of the surface where the video will be displayed
        surfaceHolder.setFixedSize(width, height);

        Log.i("VideoPlayerViewHardwareAdvanced", "onMeasure - Setting size: " + width + "x" + height);
    }

    public String getVersionDescription() {
        String version = "Java Lib Version: " + VersionInfo.versionName;
        return version;
    }

    /**
     * Stored for the next selector and applied to the current one, if any.
     */
    public void setManualSwitching(boolean manual) {
        if (bitrateSwitcher != null)
            bitrateSwitcher.setManualSwitching(manual);
        manualSwitching = manual;
    }

    /**
     * Stored for the next selector and applied to the current one, if any.
     */
    public void setMaxBitrate(int maxBitrate) {
        if (bitrateSwitcher != null)
            bitrateSwitcher.setMaxBitrate(maxBitrate);
        this.maxBitrate = maxBitrate;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setForceOMXdecoding(final boolean forceOMXdecoding) {
        forceOmx = forceOMXdecoding;
    }

    public void setHardwareSeekingProtection(final boolean enabled) {
        hardwareSeekingProtection = enabled;
    }

    public void setDropWrongTimestampPacketsMode(final int dropMode) {
    }

    public void setUseMultiThread(final boolean useMultiThread) {
    }

    public void setInitialSeekingPosition(final int timestamp) {
    }

    public void setAdjustTimestamps(final boolean duplicateEnabled) {
    }

    public void setAvoidIncompatibleVideoProfiles(final boolean avoid) {
    }

    public void setDisableDynamicAudioFeature(final boolean disableDynamicAudio) {
    }

    public void setNetSessionMode(int aMode) {
    }

    @Override
    public int getNetsessionMode() {
        return netsessionMode;
    }

    public void setDebugingActive(final Boolean debug) {
        debugEnabled = debug;
    }

    public void setDropFrames(boolean dropFlag) {
    }

    public void setRebufferingSize(final int rebufferSize) {
    }

    public void setRebufferingMode(final int algorithm) {
    }

    public void setAvoidIncompatibleVideoResolutions(final boolean avoidIncompatibleResolutions) {
    }

    public int getBitratesCount() {
        return variants == null ? 0 : variants.length;
    }

    @Override
    public int getBandwidth() {
        // The current index is the starting one until a switch. Returns 0 before the master
        // playlist is loaded or when there is no start variant.
        if (variants != null && bitrateSwitcher != null) {

            int idx = bitrateSwitcher.getCurrentIndex();
            if (idx >= 0 && idx < variants.length) {
                return variants[idx].getBandwidth();
            }
        }
        return 0;
    }

    /**
     * Returns the sample-window average from deliverSegment, which is 0 right after playUrl.
     */
    public int getLastMeasuredBandwidth() {
        return lastBitrateIndex;
    }

    /**
     * Example: two variants of 500000 and 1000000 give "Bandwidth: 500000 Kbps; Bandwidth: 1000000
     * Kbps; ", with the raw value printed as is.
     */
    public String getStreamsInfo() {
        String streamInfoString = "";

        if (variants != null) {
            for (int i = 0; i < variants.length; ++i) {
                streamInfoString += "Bandwidth: " + variants[i].getBandwidth() + " Kbps; ";
            }
        }
        return streamInfoString;
    }

    public int getBitratesSwitchesDown() {
        return 0;
    }

    public int getBitratesSwitchesUp() {
        return 0;
    }

    public long getAvgFPS() {
        return 0;
    }

    public long getFPS() {
        return 0;
    }

    public double getRebufferingTime() {
        return 0;
    }

    public int getRebuffers() {
        return 0;
    }

    public long getLastPTS() {
        return 0;
    }

    public long getBytesLoaded() {
        return playlistManager.getPositionMillis();
    }

    public void setStartingBitrateIndex(final int index) {
    }

    /**
     * Negative values are ignored and the previous value is kept. The value takes effect at the
     * next playlist load.
     */
    public void setAkamaiAlgorithmValue(final int newAkamaiAlgorithmValue) {
        akamaiAlgorithmValue = (newAkamaiAlgorithmValue >= 0) ? newAkamaiAlgorithmValue : akamaiAlgorithmValue;
    }

    /**
     * Reads the device log once through the filter, without following it, and joins the lines with
     * the platform line separator. An IOException returns whatever was read so far, possibly
     * nothing.
     */
    private String getLogLines() {
        StringBuilder log = new StringBuilder();
        Process process = null;
        BufferedReader reader = null;
        String line;
        String separator;
        final String filter = "AndroidRuntime:E AkamaiPlayer:V *:S";

        try {
            process = Runtime.getRuntime().exec(new String[] {
                    "logcat", "-d", filter
            });
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            separator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }
        }
        catch (IOException e) {

        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException e) {

            }
        }

        return log.toString();
    }

    public void setDebugUrl(String debugUrl) {
        this.debugUrl = debugUrl;
    }

    public void setForceFormatChange(boolean forceFormatChange) {
        this.forceFormatChange = forceFormatChange;
    }

    /**
     * On a background thread, builds a device and stream summary and logs it. If debugUrl is set,
     * it replaces the %DEVICE, %TIME and %ERRORCODE tokens in that URL and POSTs the summary plus
     * the log dump as one multipart body. Failures are only printed.
     */
    private void sendDebugReport() {
        new Thread() {
            @Override
            public void run() {
                String androidId = AndroidUtils.getAndroidId(context);
                String deviceString = String.format(
                        "Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d",
                        androidId, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE, Build.CPU_ABI,
                        getWidth(), getHeight(), getAvgFPS(), streamUrl, getStreamsInfo(), getLastHttpErrorCode());

                Logger.logDebug("Android Player Report", deviceString);
                String urlDebug = debugUrl;
                if (urlDebug != null) {
                    try {
                        urlDebug = urlDebug.replace("%DEVICE", androidId);
                        urlDebug = urlDebug.replace("%TIME", "" + System.currentTimeMillis());
                        urlDebug = urlDebug.replace("%ERRORCODE", "" + getLastHttpErrorCode());
                        URL url = new URL(urlDebug);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        // The same boundary string has to appear in the Content-Type header and in
                        // both delimiters written below, or the body cannot be split.
                        String MULTIPART_BOUNDARY = "*****";
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MULTIPART_BOUNDARY);

                        DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                        request.writeBytes("--" + MULTIPART_BOUNDARY + "\r\n");
                        request.writeBytes("\r\n");
                        request.writeBytes(deviceString);
                        request.writeBytes("\r\n");
                        request.writeBytes("\n\n\n********* LOG **********\n");
                        request.writeBytes(getLogLines());
                        request.writeBytes("--" + MULTIPART_BOUNDARY + "--" + "\r\n");

                        request.flush();
                        Logger.logDebug("Android Player Report", connection.getResponseMessage());
                        Logger.logDebug("Android Player Report", connection.getResponseCode() + "");
                        request.close();

                    }
                    catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();

    }

    /**
     * Live-only tick work. It captures an initial position and date on first use, then asks the
     * decoder for its current segment and maps it to a playlist timestamp. Listeners get state 0
     * only when the position or date changes, and not while a seek is pending.
     */
    private void updatePlaybackPosition() {
        if (initialTimePosition <= 0) {
            initialTimePosition = getTimePosition();
            initialTimeDate = new Date();
            Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Time - Initial time position: " + initialTimePosition);
            Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Time - Initial time date: " + initialTimeDate);
        }
        if (isPlaying()) {
            int calculatedPosition;
            Date calculatedDate;

            StatusInfo status = new StatusInfo();
            if (nativePlayer != null) {
                nativePlayer.getCurrentPosition(status);
            }
            SegmentTimestamp playlistState = playlistManager.getSegmentInfo(status.message, status.code);
            if (playlistState != null) {
                calculatedPosition = playlistState.getTimestamp();
                calculatedDate = new Date();
                // The wall-clock date is set back by the distance to the live edge: a duration of
                // 600 s and a timestamp of 540 s put the date 60 s before now.
                calculatedDate.setTime(calculatedDate.getTime() - ((playlistManager.getDuration() - calculatedPosition) * 1000));
            }
            else {
                // Without a matching segment, the position is taken as the live edge and the date
                // as now.
                calculatedPosition = playlistManager.getDuration();
                calculatedDate = new Date();
            }

            if ((calculatedPosition != positionInDvr) || !AndroidUtils.isSameDateTime(calculatedDate, timePositionDate)) {
                positionInDvr = calculatedPosition;
                timePositionDate = calculatedDate;
                if (!isBuffering()) {
                    notifyListeners(0);
                }
            }
        }
    }

    /**
     * Only logged. The decoder keeps its old surface until surfaceCreated hands over a new one.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.v("VideoPlayerViewHardwareAdvanced", "surfaceDestroyed");
    }

    /**
     * Stores the new size under the view's monitor, which resetState also uses. If resetState was
     * waiting for a size, playback is posted to start 200 ms later.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "surfaceChanged format=" + format + ", width=" + width + ", height=" + height);
        boolean dimensionsChanged;
        synchronized (this) {
            dimensionsChanged = (surfaceWidth != width || isFullScreenAllowed != height);
            if (dimensionsChanged) {
                surfaceWidth = width;
                isFullScreenAllowed = height;
            }
            if (waitingForSurface) {
                waitingForSurface = false;
                playbackHandler.postDelayed(resumePlaybackRunnable, 200);
            }
        }
    }

    /**
     * Gives each new surface to the decoder unless playback is local. A surface that appears while
     * no decoder exists is only logged.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        if (!localPlayback) {
            if (nativePlayer != null) {
                nativePlayer.setSurface(holder.getSurface());
            }
            else {
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Surface could not be set. Native Media player not created");
            }
        }
    }

    public String getProtocol() {
        return "HLS";
    }

    /**
     * A null license is ignored. playInternal re-verifies the key anyway before each playback.
     */
    public void setLicense(String license) {
        if (license != null) {
            licenseKey = license;
            licenseValid = licenseChecker.verifyLicense(license);
        }
    }

    /**
     * Seeks to the DVR length, the end of the window. It does nothing for VOD.
     */
    public void seekToLive() {
        if (isLive()) {
            seekTo3((int) getDVRLength(), 0);
        }
    }

    public void setLogEnabled(boolean enable) {
        Logger.setEnabled(enable);
    }

    public Date getLicenseExpirationDate() {
        return licenseChecker.getExpiryDate();
    }

    public String getLicensePackageName() {
        return licenseChecker.getLicensedPackage();
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public int getLastHttpErrorCode() {
        return lastHttpErrorCode;
    }

    /**
     * Returns the mode last set by setFullScreenMode, 2 until one is set.
     */
    public int getFullScreenMode() {
        return forceOmxDecoding;
    }

    /**
     * stop() sets stopped, so the error is reported once per stream.
     */
    private void handlePlaybackError() {
        if (!stopped) {
            // Error code 6 is reported before stop() so listeners see the error, and stop() then
            // releases the player and reports the end.
            lastErrorCode = 6;
            notifyListeners(3);
            loading = false;
            stop();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // -----------------------------------------------------------------------------
    // Callbacks
    // -----------------------------------------------------------------------------
    ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean deliverSegment(final String name, final byte[] buffer, int version, final boolean isNewSignal, boolean isCertificate, final int offset,
            final int length, final boolean hasFormatChanged) {
        // Handles each segment from the playlist client while holding seekLock throughout. The
        // return value is the enqueue result, forced to false when a bitrate switch is scheduled
        // on this segment.
        boolean queueResult = false;
        boolean formatUpdated = false;
        boolean switchProcessed = false;
        boolean seekRequested;
        int currentOffset = 0;

        try {
            seekLock.lock();
            Log.d("VideoPlayerViewHardwareAdvanced", "processBuffer start: " + name);
            // After onDetachedFromWindow the decoder is gone. A stop requested during loading is
            // completed here, so the player still ends stopped.
            if (nativePlayer == null) {
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Process Buffer returning. mNativeMediaPlayer is null");
                if (stopRequested) {
                    loading = false;
                    stop();
                    stopRequested = false;
                }
                return false;
            }
            // If the player is not in play state
            if (playerState != PlayerState.IS_PLAYING && playerState != PlayerState.IS_WAITING_FOR_START) {
                // Segments arriving before loadMasterPlaylist reaches IS_WAITING_FOR_START, or
                // after a stop, are dropped.
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Process Buffer returning. State: " + playerState);
                return false;
            }

            // If the format has changed and the decoding system is MediaCodec,
            // flush the codec
            if (hasFormatChanged && (nativePlayer instanceof MediaCodecHelper)) {
                nativePlayer.clearBuffer();
                if (!paused) {
                    nativePlayer.setPlayingPauseState(true);
                }
            }
            // A resolved seek is consumed here. Its weight becomes the offset reported to
            // listeners, and decoder output restarts unless paused.
            seekRequested = (seekSegment != null);
            if (seekRequested) {
                if (!paused) {
                    nativePlayer.setPlayingPauseState(true);
                }
                currentOffset = seekSegment.weight;
                seekSegment = null;
            }
            // A processed switch is consumed by exactly this segment, and the flag reaches
            // enqueueBuffer2.
            switchProcessed = (getBitrateSwitchState() == BitrateSwitchState.SWITCH_PROCESSED);
            if (switchProcessed) {
                setBitrateSwitchState(BitrateSwitchState.NO_SWITCH);
            }
            // formatUpdated marks a discontinuity for the decoder. It is set after a seek that did
            // not coincide with a switch, or when isCertificate is set, and forceFormatChange also
            // reports it as a processed switch.
            if (seekRequested && !switchProcessed) {
                formatUpdated = true;
            }
            if (isCertificate) {
                formatUpdated = true;
            }
            if (formatUpdated && forceFormatChange) {
                switchProcessed = true;
            }
            // While a seek is pending, segments without a format change are not enqueued but count
            // as accepted.
            if (this.seekInProgress && !hasFormatChanged) {
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Enqueue buffer: ignoring segment while seek is requested");
                queueResult = true;
            }
            else {
                queueResult = nativePlayer.enqueueBuffer2(name, buffer, formatUpdated, switchProcessed, version, isNewSignal, offset, length);
            }
            // The counter stops at 10, so it never grows past that however long playback runs.
            if (bufferCount < 10) {
                bufferCount++;
            }

            // After the seek's segment, state 5 ends buffering, and then seek end (event 10 with
            // the offset), the segment data and the clearing of seekInProgress follow. With
            // hardwareSeekingProtection, those last steps run on a new thread after 3 s, and
            // isBuffering stays true meanwhile.
            if (seekRequested) {

                // Notify seek end
                notifyListeners(5);

                if (!hardwareSeekingProtection) {
                    notifyProgress(10, currentOffset, 0);
                    notifySegmentData(1, name, buffer);
                    seekInProgress = false;
                }
                else {
                    final int finalOffset = currentOffset;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            }
                            catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            seekInProgress = false;
                            notifyProgress(10, finalOffset, 0);
                            notifySegmentData(1, name, buffer);
                        }
                    }).start();
                }

                // A seek started while paused had resumed playback, so the player returns to
                // paused once the seek's segment is queued.
                if (resumeAfterSeek) {
                    resumeAfterSeek = false;
                    pause();
                }
            }
            else {
                notifySegmentData(1, name, buffer);
            }

            // If we queued the first buffer, start playing
            if (queueResult && playerState == PlayerState.IS_WAITING_FOR_START) {
                // The first accepted segment starts playback: IS_PLAYING, state 2 unless retrying,
                // and loading cleared. A URL or stop that was queued during loading is handled
                // now, returning before the position tick and the bitrate logic.
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Starting playback");
                nativePlayer.setPlayingPauseState(true);
                playerState = PlayerState.IS_PLAYING;
                playing = true;
                if (!retrying) {
                    notifyListeners(2);
                }
                retrying = false;
                loading = false;

                // loading was cleared above, so playUrl starts the queued URL here and does not
                // queue it again.
                if (pendingUrl != null) {
                    playUrl(pendingUrl, pendingAutoResume, pendingStartOffset);
                    return true;
                }
                else if (stopRequested) {
                    stopRequested = false;
                    stop();
                    return true;
                }
                // Starts the 500 ms position tick on playbackHandler.
                Message message = playbackHandler.obtainMessage(1);
                playbackHandler.sendMessage(message);
            }

            // The value fed to the window is the client's getSequenceNumber times 1000. The window
            // average becomes lastBitrateIndex, and calculateBestBitrate turns it into the index
            // reported with event 9.
            int bandwidth = playlistManager.getSequenceNumber() * 1000;
            Log.d("VideoPlayerViewHardwareAdvanced", "processBuffer: Current bandwidth: " + bandwidth);
            segmentCache.add(bandwidth);
            lastBitrateIndex = segmentCache.average();
            int idx = calculateBestBitrate(lastBitrateIndex);
            notifyProgress(9, lastBitrateIndex, idx);

            boolean switchNeeded = bitrateSwitcher.isBitrateSwitchNeeded(name, bandwidth);
            Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Bitrate switch needed: " + switchNeeded);
            // A timer task runs 200 ms later on its own thread. It takes seekLock, so it waits for
            // this call to finish, and polls every 20 ms until the timestamp offset is known or
            // the player stops. It then applies the switch, passing any pending seek position, or
            // performs the pending seek.
            if (switchNeeded || pendingSeekPosition != Integer.MIN_VALUE) {
                final boolean switchNeededThis = switchNeeded;
                // Force switch on a different thread
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            seekLock.lock();
                            while (segmentTsOffset == 0 && !stopped) {
                                try {
                                    Thread.currentThread().sleep(20);
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (switchNeededThis) {
                                setBitrateSwitchState(BitrateSwitchState.SWITCH_PROCESSED);
                                if (pendingSeekPosition != Integer.MIN_VALUE) {
                                    Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Doing bitrate switch with position (" + pendingSeekPosition + "): "
                                            + name);
                                    bitrateSwitcher.applyPendingSwitch(name, pendingSeekPosition);
                                }
                                else {
                                    Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Doing bitrate switch: " + name);
                                    bitrateSwitcher.applyPendingSwitch(name, -1);
                                }
                            }
                            else if (pendingSeekPosition != Integer.MIN_VALUE) {
                                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Doing async seek");
                                seekInternal(pendingSeekPosition);
                            }
                        } finally {
                            seekLock.unlock();
                        }
                    }
                }, 200);
                // lastSegmentBitrate lets the position tick report state 7 once the new bitrate
                // reaches the decoder. SWITCH_REQUESTED is set, reporting state 6, for a switch or
                // a parked seek alike. This segment is rejected only when a switch is needed.
                lastSegmentBitrate = getCurrentBitrate();
                setBitrateSwitchState(BitrateSwitchState.SWITCH_REQUESTED);
                Logger.logDebug("VideoPlayerViewHardwareAdvanced", "Process Buffer returning. Bitrate: " + switchNeeded);
                queueResult = !switchNeeded;
            }
        } finally {
            seekLock.unlock();
        }

        return queueResult;
    }

    /**
     * Decoder recovery from underflow maps to state 5, hiding the spinner and ending analytics
     * buffering.
     */
    @Override
    public int onBufferingEnded() {
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "onEndBuffering java called!");
        notifyListeners(5);
        return 0;
    }

    /**
     * For streamed playback with NativeMediaPlayerHelper.initialized set, the decoder is rebuilt
     * as NativeMediaPlayerHelper and the stream restarted through retryPlayback. Without that
     * flag, or if rebuilding throws, the error is reported and playback stops. Local playback
     * always stops.
     */
    @Override
    public int onError() {
        if (!localPlayback) {
            boolean isSeekable = isLive();
            // The VOD position is read before the decoder is replaced, because the new decoder
            // knows nothing of the old timeline.
            int timePosition = (!isSeekable) ? getTimePosition() : 0;

            if (!NativeMediaPlayerHelper.initialized) {
                handlePlaybackError();
            }
            else {
                Log.d("VideoPlayerViewHardwareAdvanced", "onError MediaCodec: using NativeMediaPlayerHelper");
                try {
                    recreateNativePlayer();
                }
                catch (Exception e) {
                    Log.e("VideoPlayerViewHardwareAdvanced", "onError: " + e.getMessage());
                    handlePlaybackError();
                    return 0;
                }
                retryPlayback(timePosition, isSeekable);
            }
        }
        else {
            Log.d("VideoPlayerViewHardwareAdvanced", "onError MediaCodec: stopping playback");
            handlePlaybackError();
        }
        return 0;
    }

    @Override
    public void switchSegment(String source, int itemToSkip) {
        notifySegmentInfo(2, source, itemToSkip);
    }

    /**
     * Sets stopped without touching playerState, so a later stop() still releases the player and
     * reports state 1 again.
     */
    @Override
    public int onPlaybackFinished() {
        Logger.logDebug("VideoPlayerViewHardwareAdvanced", "onPlaybackFinished java called!");
        playing = false;
        stopped = true;
        notifyListeners(1);
        return 0;
    }

    /**
     * Adds to the list and never replaces an earlier listener.
     */
    public void setSegmentInfoListener(DataSink aDataListener) {
        segmentInfoListeners.add(aDataListener);
    }

    public MediaMetadata getFeed() {
        return feed;
    }

    public View getProgressBarControl() {
        return progressBarView;
    }

    public void setProgressBarControl(View aNewProgressBarControl) {
        progressBarView = aNewProgressBarControl;
    }

    /**
     * True for every mode except 1, which uses the raw video size.
     */
    public boolean isScaledToFit() {
        return (forceOmxDecoding != 1);
    }

    /**
     * true selects mode 3, which keeps the measured size in onMeasure; false selects mode 1, the
     * raw video size.
     */
    public void setFullScreen(boolean aScaleToFill) {
        if (aScaleToFill) {
            setFullScreenMode(3);
        }
        else {
            setFullScreenMode(1);
        }
    }

    public void setFullScreenMode(int aFullScreenMode) {
        Log.i("VideoPlayerViewHardwareAdvanced", "Calling setFullScreen: " + aFullScreenMode);
        forceOmxDecoding = aFullScreenMode;

        // Mode 1 sizes the layout to the current video size. Any other mode sets both sides to -1,
        // the value of ViewGroup.LayoutParams.MATCH_PARENT. State 11 then sends isScaledToFit to
        // analytics.
        if (aFullScreenMode == 1) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = videoWidth;
            params.height = videoHeight;
            setLayoutParams(params);
        }
        else {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = -1;
            params.height = -1;
            setLayoutParams(params);
        }
        notifyListeners(11);
    }

    /**
     * Creates a new session on every call and fills default params only for missing keys, so
     * values set earlier survive. playUrl calls this again after a session has been closed.
     */
    public void setMediaAnalyticsConfigUrl(String aConfigUrl) {
        mediaAnalyticsConfigUrl = aConfigUrl;
        analyticsReporter = new AnalyticsSession(context, mediaAnalyticsConfigUrl);

        if (analyticsParams == null) {
            analyticsParams = new Hashtable<String, String>();
        }
        if (!analyticsParams.containsKey("device")) {
            analyticsParams.put("device", "Android SDK");
        }
        if (!analyticsParams.containsKey("format")) {
            analyticsParams.put("format", "L");
        }
        if (!analyticsParams.containsKey("os")) {
            analyticsParams.put("os", "Android");
        }
        if (!analyticsParams.containsKey("playerId")) {
            analyticsParams.put("playerId", "Akamai Android SDK " + VersionInfo.versionName + " player");
        }

    }

    @Override
    @Deprecated
    public void setEventsListener(PlaybackListener listener) {
        addEventsListener(listener);
    }

    public void setMediaAnalyticsViewerId(String id) {
        AnalyticsSession.setViewerId(id);
    }

    public void setMediaAnalyticsViewerDiagnosticsId(String id) {
        AnalyticsSession.setViewerDiagnosticsId(id);
    }

    public void setAvoidAudioOnlyStreams(boolean avoid) {
    }

    public void setHLSStartingAlgorithm(int algorithm) {
        hlsStartingAlgorithm = algorithm;
    }

    /**
     * Needs a loaded master playlist, because variants and bitrateSwitcher are used here without
     * null checks.
     */
    public void setBitrateToPlay(int index) {
        for (VariantItem param : variants)
            Log.d("VideoPlayerViewHardwareAdvanced", "Bitrate:" + param);
        bitrateSwitcher.requestBitrateSwitch(index);
    }

    public void setVideoQuality(int algorithm) {
    }

    /**
     * The change is posted to the main looper, so this can be called from any thread.
     */
    @Override
    public void setBackgroundColor(final int color) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                VideoPlayerView2.super.setBackgroundColor(color);
            };
        };
        mainHandler.post(myRunnable);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////
    private void resetState() {
        // Starts a load: clears the window, reports state 8 unless retrying, and resolves the host
        // in the background. It then either posts playback after 50 ms, when the surface has a
        // size or local playback needs none, or sets waitingForSurface so that surfaceChanged
        // starts it.
        segmentCache.clear();

        if (!retrying) {
            notifyListeners(8);
        }

        // Resolve the server address on a different thread
        resolveHostAddress();

        synchronized (this) {
            if ((surfaceWidth != 0 && isFullScreenAllowed != 0) || localPlayback) {
                waitingForSurface = false;
                playbackHandler.postDelayed(resumePlaybackRunnable, 50);
            }
            else {
                // Playback starts once the surface has its size
                waitingForSurface = true;
            }
        }
    }

    /**
     * URL.getPort returns -1 when the URL names no port, and that value is stored as is. A failure
     * leaves the previous address and port.
     */
    private void resolveHostAddress() {
        new Thread() {
            @Override
            public void run() {
                try {
                    URL darwinUrl = new URL(streamUrl);
                    InetAddress address = InetAddress.getByName(darwinUrl.getHost());
                    serverIp = address.getHostAddress();
                    serverPort = darwinUrl.getPort();
                }
                catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Installs a NativeMediaPlayerHelper with the same setup sequence as initialize.
     */
    private void useOmxDecoder() {
        Log.d("VideoPlayerViewHardwareAdvanced", "Forcing OMX HW Adv decoding module");
        nativePlayer = new NativeMediaPlayerHelper();
        nativePlayer.initEventCallbacks();
        nativePlayer.initNativeEngine();
        nativePlayer.setStreamPropertiesListener(this);
    }

    /**
     * Drops the queued URL and leaves the stop to deliverSegment.
     */
    private void clearPendingRequest() {
        pendingUrl = null;
        stopRequested = true;
    }

    /**
     * Runs under syncLock so it cannot overlap playUrl, stop or the teardown in
     * onDetachedFromWindow.
     */
    private void recreateNativePlayer() {
        synchronized (syncLock) {
            nativePlayer = new NativeMediaPlayerHelper();
            nativePlayer.initEventCallbacks();
            nativePlayer.initNativeEngine();
            nativePlayer.setStreamPropertiesListener(this);
        }
    }

    /**
     * Event 10 (seek end) also closes the analytics seek, with the offset in milliseconds, so an
     * offset of 30 gives 30000. Listener results combine with the same && rule as notifyListeners.
     */
    private boolean notifyProgress(int eventType, int eventValue1, int eventValue2) {
        if (eventType == 10) {
            if (analyticsReporter != null) {
                analyticsReporter.handleSeekEnd(((float) eventValue1 * 1000));
            }
        }
        boolean requestedReload = true;
        for (int i = 0; i < playerEventListeners.size(); i++) {
            requestedReload = playerEventListeners.get(i).onTrackChange(eventType, eventValue1, eventValue2) && requestedReload;
        }
        return requestedReload;
    }

    /**
     * Runs loadMasterPlaylist off the main thread and passes the URL through unchanged.
     * onPostExecute does nothing beyond the default.
     */
    private class PlaylistLoadTask extends AsyncTask<String, Void, String> {

        private VideoPlayerView2 owner = null;

        public PlaylistLoadTask(VideoPlayerView2 view) {
            owner = view;
        }

        @Override
        protected String doInBackground(String... params) {
            String serverUrl = params[0];

            owner.loadMasterPlaylist(serverUrl);

            return serverUrl;
        }

        @Override
        protected void onPostExecute(String result) {
            finishLoad(result);
        }

        protected void finishLoad(String result) {
            super.onPostExecute(result);
        }
    };

    /**
     * Always returns a new two-element array, left as zeros when the platform call throws.
     */
    @Override
    public int getLocationOnScreen()[] {
        int[] location;
        try {
            location = new int[2];
            super.getLocationOnScreen(location);
        }
        catch (Exception e) {
            Log.w("VideoPlayerViewHardwareAdvanced", "getLocationOnScreen: " + e.getMessage());
            location = new int[2];
        }
        return location;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

}
