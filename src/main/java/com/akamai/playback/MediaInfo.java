/*
 * AnalyticsSession reads the position here on every event, and the stream URL at init to count
 * unique titles.
 */
package com.akamai.playback;

/**
 * What a player view tells its analytics session about the stream being played.
 */
public interface MediaInfo {
	/** Playhead position in ms. */
	float getPositionMs();

	/** Stream duration in ms (0 for live). */
	float length();

	float getFrameRate();

	String getStreamUrl();

	boolean isLive();

	/** "widthxheight". */
	String getResolution();

	long getBytesLoaded();

	/** "ip:port" of the media server. */
	String getServerAddress();

	float getBitrate();

	int getDroppedFrames();

	boolean isPlaying();
}
