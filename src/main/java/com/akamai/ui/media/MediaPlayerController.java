/*
 * A FrameLayout control bar that inflates its own layout and runs a play/pause button, a seek bar
 * with a time label, and a full-screen button for a media player. setVideoPlayerView attaches the
 * player and registers this bar as its playback listener and touch listener. Player states then
 * arrive through onStateChange and are posted to eventHandler, which updates the widgets. User
 * actions go the other way: clicks and seek-bar releases call the player and then pass integer
 * codes to every registered EventListener. A player must be attached before state messages arrive,
 * because the playing and position branches dereference it.
 */
package com.akamai.ui.media;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.playback2.PlayerControl;
import com.akamai.config.ConfigManager;
import com.akamai.media.PlaybackListener;
import com.akamai.media.PlaybackControl;
import com.akamai.ui.UiResources;
import com.akamai.ui.events.EventListener;

import java.util.ArrayList;

/**
 * A class that represents media player UI controls bar
 */
  
public class MediaPlayerController extends FrameLayout
                                    implements View.OnTouchListener,
                                    SeekBar.OnSeekBarChangeListener,
                                    PlaybackListener {
    /**
     * A position update that arrives within this many milliseconds of the last seek release is
     * dropped. Without this, a position reported before the seek takes effect would move the thumb
     * back.
     */
    private final int seekDelayMs = 2000;
    private PlaybackControl videoPlayer = null;
    
    private ImageButton fullScreenButton = null;
    private ImageButton shareButton = null;
    private ImageButton playPauseButton = null;
    private SeekBar seekBar = null;
    private TextView timeText = null;

    /**
     * onStopTrackingTouch sets this value. Its starting value of 0 lets the first position updates
     * through.
     */
    private long lastSeekTime = 0;
    /**
     * Only setMax changes this flag. The playing-state branch asks the player's isLive() directly
     * and leaves this field unchanged.
     */
    private Boolean isLive = false;
    private PlayerControl videoAdsPlayer = null;
    private ArrayList<EventListener> eventListeners = new ArrayList<EventListener>();
    /**
     * While this is true, setControlsVisible(true) does nothing, but hiding the bar still works.
     */
    private Boolean controlsLocked = false;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the controller.
     * Messages posted from player callbacks therefore run there, where the views may be touched.
     * msg.what carries either a raw player state from onStateChange or EVENT_CONTROLS_TIMEOUT.
     */
    public Handler eventHandler = new Handler ()
    {
        @Override
        public void handleMessage (Message msg)
        {
            Log.d("UI","Event="+msg.what);
            switch (msg.what)
            {
                // load requested
                case 13:
                {
                    Log.d("UI","LOAD REQUESTED EVENT");
                    // Seeking stays off until the playing state supplies a range. The button is
                    // enabled and shows the pause icon.
                    seekBar.setEnabled(false);
                    Log.d("UI","LOAD REQUESTED=false");
                    playPauseButton.setEnabled(true);
                    setStatus(true);
                    break;
                }
                // playback finished
                case 1:
                {
                    Log.d("UI","FINISHED=false");
                    setStatus(false);
                    break;
                }
                // playing
                case 2:
                {
                    seekBar.setVisibility(View.VISIBLE);
                    playPauseButton.setEnabled(true);
                    Log.d("UI","PLAYING=true");
                    setStatus(true);
                   
                    // For on-demand media the bar's max becomes getDuration, so its units match
                    // getTimePosition, which the position branch compares against it. For live
                    // media the bar is pinned full at 100 of 100 and disabled.
                    if (! videoPlayer.isLive()) {
                        seekBar.setMax(videoPlayer.getDuration());
                        seekBar.setEnabled(true);
                    } else {
                        seekBar.setMax(100);
                        seekBar.setProgress(100);
                        seekBar.setEnabled(false); 
                    }
                    
                    // The timeout is configured in seconds. A timeout of 5, for example, posts a
                    // hide message 5000 ms later.
                    if (ConfigManager.getInstance().isVerbose() && ConfigManager.getInstance().getTimeout() > 0){
                        eventHandler.sendEmptyMessageDelayed(EVENT_CONTROLS_TIMEOUT, ConfigManager.getInstance().getTimeout()*1000);
                    }
                    break;
                }
                // paused
                case 15:
                {
                    Log.d("UI","PAUSE=false");
                    setStatus(false);
                    break;
                }
                // playback position update
                case 0:
                {
                    int progress = videoPlayer.getTimePosition();
                    
                    // For live media only the time text moves, because the bar stays pinned full.
                    if (isLive) {
                        timeText.setText(formatTime(progress));
                    }
                    else if (!isSeeking()) {
                        // For example, if a seek is released at 10000 ms, an update at 11500 ms is
                        // dropped (1500 ≤ 2000), while one at 12100 ms is applied.
                        if ((System.currentTimeMillis() - lastSeekTime) > seekDelayMs) {
                            // Positions past the bar's max are ignored, and so is the time text
                            // for them.
                            if (progress <= seekBar.getMax()) {
                                seekBar.setProgress(progress);
                                timeText.setText(formatTime(progress));
                            }
                        }
                    }
                    break;
                }
                case EVENT_CONTROLS_TIMEOUT:{
                    // The config is checked again when the message fires, so if verbose mode or
                    // the timeout is switched off meanwhile, the bar is not hidden. While the user
                    // drags, the timer restarts for another full period instead of hiding the bar.
                    if (ConfigManager.getInstance().isVerbose() && ConfigManager.getInstance().getTimeout() > 0){
                        if (isSeeking()){
                            eventHandler.sendEmptyMessageDelayed(EVENT_CONTROLS_TIMEOUT, ConfigManager.getInstance().getTimeout()*1000);
                        }
                        else{
                            setControlsVisible(false);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * This value lies outside the state codes the handler switches on (0, 1, 2, 13 and 15).
     * onStateChange forwards raw states, so a player state equal to 101 would be handled as a
     * timeout.
     */
    private static final int EVENT_CONTROLS_TIMEOUT = 101;
    private Context viewContext = null;

    private Boolean nonFullScreen = false;

    /**
     * Below one hour the result is minutes:seconds, and from 60 minutes up it is hours:minutes
     * with the seconds dropped. For example, 3599 gives "59:59". 3725 gives 62 minutes, which is
     * over 59, so it becomes 1 hour and (3725 % 3600) / 60 = 2 minutes, that is "01:02". %02d pads
     * but never truncates, so 100 hours prints as "100:00".
     */
    private String formatTime(int totalSec) {
        String text = "";
        
        int minutes = totalSec/60;
        
        if (minutes > 59) {
            int hours = totalSec/(60*60);
            minutes = (totalSec%(60*60))/60;
            text = String.format("%02d:%02d", hours, minutes);
        }
        else {
            int seconds = totalSec%60;
            text = String.format("%02d:%02d", minutes, seconds);
        }

        return text;
    }
    
    /**
     * @return 'true' if controls bar is on seeking tack
     */
    public Boolean isSeeking() {
        // This is true only while the seek bar is pressed, that is, while a finger is on it.
        if (seekBar.isPressed()) {
            return true;
        }
        
        return false;
    }

    public void toggleControls(MotionEvent motion) {
        // Only ACTION_DOWN toggles the bar. Any state other than VISIBLE, including GONE, counts
        // as hidden, so the bar is shown.
        if (motion.getAction() == MotionEvent.ACTION_DOWN) {

            if (getVisibility() == View.VISIBLE) {
                setControlsVisible(false);
            } else {
                setControlsVisible(true);
            }
        }
    }
    /**
    * Creates and initializes new UI controls bar
    */ 
    public MediaPlayerController(Context context, AttributeSet attrs) {
        // This constructor serves inflation from XML. The order matters: the layout has to be
        // inflated before findViewById can return its children.
        super(context, attrs);

        this.viewContext = context;
        
        setBackgroundColor(getResources().getColor(UiResources.ColorIds.androidsdk_control_bar_bg));
        
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(UiResources.LayoutIds.androidsdk_mediaplayercontroller, this, true);

        seekBar = (SeekBar)findViewById(UiResources.ViewIds.androidsdk_seekbarCtrl);
        timeText = (TextView)findViewById(UiResources.ViewIds.androidsdk_seekbarTextCtrl);
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(this);
        // This sets the thumb's offset to 20 pixels.
        seekBar.setThumbOffset(20);
        
        playPauseButton = (ImageButton)findViewById(UiResources.ViewIds.androidsdk_playPauseCtrl);
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                
                // While an ads player is attached and started, clicks control only that player and
                // leave the main player alone.
                if ((videoAdsPlayer != null) && (videoAdsPlayer.isStarted())) {
                    if (videoAdsPlayer.isPaused()) {
                        videoAdsPlayer.start();
                    } else {
                        videoAdsPlayer.stop();
                    }
                    
                    setStatus(!videoAdsPlayer.isPaused());
                }
                else if ((videoPlayer != null) && ! videoPlayer.isLoadPaused()) {
                    // When playback has ended and a non-empty URL is known, setting the same URL
                    // again restarts it. Listeners get code 0, the same code a resume sends.
                    if (videoPlayer.isEnded() && (videoPlayer.getStreamUrl() != null) && (videoPlayer.getStreamUrl().length() > 0)) {
                        // reload the stream from its URL
                        videoPlayer.setStreamUrl(videoPlayer.getStreamUrl());
                        notifyListeners(0);
                    } else if (videoPlayer.isPaused()) {
                        videoPlayer.resume();
                        notifyListeners(0);
                    } else {
                        videoPlayer.pause();
                        notifyListeners(1);
                    }
                    
                    // The icon is set from the player's paused state after the action, not from
                    // the branch that ran.
                    setStatus(!videoPlayer.isPaused());
                }
            }
            
        });

        shareButton = (ImageButton)findViewById(UiResources.ViewIds.androidsdk_shareCtrl);
        fullScreenButton = (ImageButton)findViewById(UiResources.ViewIds.androidsdk_fullscreenCtrl);
        // The click only emits code 3 to listeners. The icon changes only when
        // setCurrentFullScreenMode is called.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                notifyListeners(3);
            }
            
        });
    }
    
    /**
     * Hiding uses INVISIBLE, so the bar keeps its layout space. Showing it also arms the auto-hide
     * timeout when the config enables one.
     */
    private void setControlsVisible(boolean visible){
        if (visible){
            if (!controlsLocked) {
                setVisibility(View.VISIBLE);
                if (ConfigManager.getInstance().isVerbose() && ConfigManager.getInstance().getTimeout() > 0){
                    eventHandler.sendEmptyMessageDelayed(EVENT_CONTROLS_TIMEOUT, ConfigManager.getInstance().getTimeout() * 1000);
                }
            }
        }
        else{
            setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Gets the current context which control bar is attached to
     */ 
    public Context getViewContext() {
        return viewContext;
    }

    /**
     * Gets the on-screen coordinates of the "Share" button
     */ 
    public Point getShareControlPos() {
        int[] holder = new int[2];
        // The array receives the x and y of the button's top-left corner in screen coordinates.
        shareButton.getLocationOnScreen(holder);
        
        return new Point(holder[0], holder[1]);
    }

    private void notifyListeners(int event) {
        // Listeners are called in the order they were registered, on the caller's thread, before
        // the method returns.
        for (int i = 0; i < eventListeners.size(); i++) {
            eventListeners.get(i).onEvent(event);
        }
    }
    
    /**
     * Sets the full-screen button icon for the given mode
     */ 
    public void setCurrentFullScreenMode(int currentOrientation) {
        // The value 1 selects the full-screen icon. Any other value selects the non-full-screen
        // icon and sets nonFullScreen.
        if (currentOrientation == 1) {
            nonFullScreen = false;
            fullScreenButton.setImageResource(UiResources.DrawableIds.androidsdk_fullscreen_btn);
        } else {
            nonFullScreen = true;
            fullScreenButton.setImageResource(UiResources.DrawableIds.androidsdk_non_fullscreen_btn);
        }
    }
    
    /**
     * Sets controls bar notification (new event) listener 
     */ 
    public void setEventsListener(EventListener listener) {
        // Listeners are only ever added: none is removed. A listener added twice gets each event
        // twice.
        eventListeners.add(listener);
    }

    /**
     * Sets max control bar value
     */ 
    public void setMax(int maxVal) {
        // A max of 0 marks the media as live: the bar is pinned full and disabled, and only the
        // time text follows the position. setMax(600), for example, gives a range of 0 to 600 with
        // the thumb at 0 and seeking enabled.
        if (maxVal == 0) {
            isLive = true;
            seekBar.setMax(100);
            seekBar.setProgress(100);
            seekBar.setEnabled(false);
        }
        else {
            isLive = false;
            seekBar.setMax(maxVal);
            seekBar.setProgress(0);
            seekBar.setEnabled(true);
        }
    }

    /**
     * Sets controls bar current progress  
     */ 
    public void setProgress(int timePosition) {
        // These rules match the handler's position branch, but the position is passed in here
        // instead of read from the player.
        if (isLive) {
            timeText.setText(formatTime(timePosition));
        }
        else if (! isSeeking()) {
            if ((System.currentTimeMillis() - lastSeekTime) > seekDelayMs) {
                if (timePosition <= seekBar.getMax()) {
                    seekBar.setProgress(timePosition);
                    timeText.setText(formatTime(timePosition));
                }
            }
        }
    }

    /**
     * Sets controls bar current playing state - "Playing" button in the left part of the controls bar  
     */ 
    public void setStatus(Boolean isPlaying) {
        // The Boolean is unboxed here, so a null argument throws a NullPointerException.
        if (isPlaying) {
            playPauseButton.setImageResource(UiResources.DrawableIds.androidsdk_playpausectrl_pause);
        } else {
            playPauseButton.setImageResource(UiResources.DrawableIds.androidsdk_playpausectrl_play);
        }
    }

    /**
     * Sets optional ads player view instance    
     */
    public void setVideoAdsPlayerView(PlayerControl button) {
        // Passing null detaches the ads player, and clicks go back to the main player.
        videoAdsPlayer = button;
    }

    /* (non-Javadoc)
    * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
    */
    @Override
    public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser) {
    }

    /* (non-Javadoc)
    * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
    */
    @Override
    public void onStartTrackingTouch(SeekBar sBar) {
    }

    /* (non-Javadoc)
    * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
    */
    @Override
    public void onStopTrackingTouch(SeekBar sBar) {
        if (videoPlayer != null) {
            // The release time is recorded first, so position updates over the next 2000 ms do not
            // override the new thumb position.
            lastSeekTime = System.currentTimeMillis();
            
            int progress = sBar.getProgress();

            if (videoPlayer.isLive()) {
                // For live media the bar's value counts as a percentage of the DVR window. For
                // example, progress 50 with a DVR length of 3600 gives 50 * 3600 / 100 = 1800.
                int seekTime = progress * (int) videoPlayer.getDVRLength() / 100;
                progress = seekTime;
            }
            
            // Once playback has ended, a seek cannot act on the finished stream, so it reloads
            // from the URL starting at the chosen offset.
            if (videoPlayer.isEnded() && (videoPlayer.getStreamUrl() != null) && (videoPlayer.getStreamUrl().length() > 0)) {
                videoPlayer.setSegmentUrlWithOffset(videoPlayer.getStreamUrl(), progress);
            } else {
                videoPlayer.seekTo3(progress, 0);
            }

            if (! isLive) {
                timeText.setText(formatTime(progress));
            }
            
            notifyListeners(2);
        }
    }
    
    @Override
    /* (non-Javadoc)
    * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
    */
    public boolean onTouch(View view, MotionEvent event) {
        // The bar toggles only on a press on the player view itself. The method returns false so
        // that the event still goes on to the player's own handling.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) && (view == videoPlayer)) {
            toggleControls(event);
        }
        return false;
    }

    /* (non-Javadoc)
    * @see com.akamai.media.PlaybackListener#onStateChange(int)
    */
    @Override
    public boolean onStateChange(int newState) {
        // The state is posted, not handled here, so this callback may come from any thread while
        // the widgets are updated on the handler's thread.
        eventHandler.sendEmptyMessage(newState);
        return true;
    }

    /* (non-Javadoc)
    * @see com.akamai.media.PlaybackListener#onTrackChange(int, int, int)
    */
    @Override
    public boolean onTrackChange(int type, int previousTrack,
            int currentTrack) {
        // The bar does not react to track changes and reports false.
        return false;
    }

    /**
     * Sets main video player view instance  
     */
    public void setVideoPlayerView(PlaybackControl player) {
        // The player must also be a View, or the cast below throws a ClassCastException. A null
        // player throws at the setEventsListener call.
        videoPlayer = player;
        videoPlayer.setEventsListener(this);
        ((View)videoPlayer).setOnTouchListener(this);
    }
    
}
