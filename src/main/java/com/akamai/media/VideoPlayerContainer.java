package com.akamai.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.akamai.util.AndroidUtils;
import com.akamai.util.Logger;

/**
 * Name: VideoPlayerContainer 
 * Class description: 
 *    Container for the video player 
 */
public class VideoPlayerContainer extends FrameLayout { 

	/** Playback control object: hardware, software or native basic */
	private PlaybackControl playerView = null;
	
	/** Video player current mode (0 = none) */
	private int mode = 0;

	/** Constructor of the class
	 * @param context Current activity
	 */
	public VideoPlayerContainer(Context context) {
		super(context);
	}

	/** Constructor of the class
	 * @param context Current activity
	 * @param attrs Attribute set to send when creating the class in the layout xml file
	 */
	public VideoPlayerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Removes player views from the container
	 */
	private void removeOldPlayers(){
		for (int i = this.getChildCount() - 1; i >= 0; --i){
			if (this.getChildAt(i) instanceof PlaybackControl){
				this.removeViewAt(i);
			}
		}
	}

	/**
	 * Creates Software player and adds it to the container
	 */
	private void createSoftwarePlayer() {
		mode = 1;
		playerView = new AkamaiVideoView(this.getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		this.addView((AkamaiVideoView) playerView, lp);
		Log.d("VideoPlayerContainer", "Created Software version of the player");
	}
	
	/**
	 * Creates Hardware player and adds it to the container
	 */
	private void createHardwarePlayer() {
		mode = 2;
		playerView = new VideoPlayerView(this.getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		this.addView((VideoPlayerView) playerView, lp);
		Log.d("VideoPlayerContainer", "Created Hardware version of the player");
	}

	/**
	 * Creates Native Basic player and adds it to the container
	 */
	private void createNativeBasicPlayer() {
		mode = 4;
		playerView = new VideoPlayerView3(this.getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		this.addView((VideoPlayerView3) playerView, lp);
		Log.d("VideoPlayerContainer", "Created Native Basic version of the player");
	}

	/**
	 * Creates Hardware Advanced player and adds it to the container
	 */
	private void createHardwareAdvancedPlayer() {
		mode = 3;
		playerView = new VideoPlayerView2(this.getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		this.addView((VideoPlayerView2) playerView, lp);
		Log.d("VideoPlayerContainer", "Created Hardware Advanced version of the player");
	}

	/**
	 * Returns the playback control used for audio-only playback
	 * 
	 * @return Playback control component
	 */
	public PlaybackControl getAudioPlayer(){
		// The first call creates a player using automatic selection.
		if(mode == 0){
			this.setMode(10);
		}
		// Before Jelly Bean, hardware advanced is swapped for hardware in audio-only use, which
		// replaces the current view.
		if((mode == 3) && (AndroidUtils.isBeforeJellyBean())){
			Log.w("VideoPlayerContainer", "Hardware Advanced audio-only mode is not compatible with SDKs 14 & 15: setting HARDWARE mode");
			this.setMode(2);
		}
		return playerView;
	}
	
	/**
	 * Gets player engine mode
	 * 
	 * @return Player engine mode
	 */
	public int getMode(){
		return mode;
	}
	
	/**
	 * Gets current playback control, creating one if no mode has been selected yet
	 * 
	 * @return Playback control component
	 */
	public PlaybackControl getVideoPlayer(){
		if(mode == 0){
			this.setMode(10);
		}
		return playerView;
	}

	/**
	 * Selects the best mode of player engine and creates the new player view
	 * 
	 * @param bestMode Requested player engine mode; the mode actually used may differ depending on the device
	 */
	public void setMode(int bestMode){
		// NONE (0) falls back to AUTOMATIC (10)
		if(bestMode == 0){
			Logger.logErrorWithDefaultTag("Incorrect NONE mode selected: setting to AUTOMATIC");
			bestMode = 10;
		}
		
		// Modes: 1 software, 2 hardware, 3 hardware advanced, 4 native basic. 10 (automatic) is
		// only a request and resolves to 3 on Ice Cream Sandwich and later. Below that, 3 falls
		// back to 2, and automatic picks 1 on multicore devices, else 2.
		if((bestMode == 10) || (bestMode == 3)){
			if (AndroidUtils.hasIceCreamSandwich()){
				bestMode = 3;
			}else{
				// Can't be Hardware Advanced mode in this point -> check HARDWARE and SOFTWARE
				if(bestMode == 3){
					bestMode = 2;
				}
				else if (Runtime.getRuntime().availableProcessors() > 1) {
					// If multicore we use software
					bestMode = 1;
				} else {
					// Else we use hardware
					bestMode = 2;
				}
			}
		}
		// The comparison runs after resolution, so requesting automatic again on the same device
		// keeps the current view.
		if (bestMode == mode){
			// If the player is already running in the selected mode, we don't need to create a new player view
			Log.d("VideoPlayerContainer", "Player already running in the selected mode");
		} else {
			// The old view is stopped before it is removed.
			if (playerView != null){
				playerView.stop();
				removeOldPlayers();
				playerView = null;
			}
			
			// Any other value creates no view: playerView stays null and mode keeps its old value.
			if(bestMode == 1){
				createSoftwarePlayer();
			}
			else if(bestMode == 2){
				createHardwarePlayer();
			}
			else if(bestMode == 4){
				createNativeBasicPlayer();
			}
			else if(bestMode == 3){
				createHardwareAdvancedPlayer();
			}
			// requestLayout schedules a layout pass, and forceLayout marks this container so it
			// lays out the new child.
			this.requestLayout();
			this.forceLayout();
		}
	}
}
