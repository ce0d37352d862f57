package com.akamai.playback2;

/**
 * Interface that exposes control capabilities of the media player
 */
public interface PlayerControl {
	/**
	 * @return true if player is started
	 */
	boolean isStarted();

	/**
	 * @return true if player is paused
	 */
	boolean isPaused();

	/**
	 * Starts player
	 */
	void start();

	/**
	 * Stops player
	 */
	void stop();
}
