/*
 * Methods a playback consumer implements: accepting buffer limits and segment bytes with playback
 * flags, and reporting queued buffers, readiness, a mode and bandwidth.
 */
package com.akamai.media.hls;

public interface PlaybackListener {

	void setBufferLimits(int max, int min);

	boolean deliverSegment(
		String url, 
		byte[] data, 
		int bandwidth,
		boolean ended, 
		boolean startTime, 
		int startKbps, 
		int playbackRate, 
		boolean doKBpsOverride);

	int getBuffersInQueue();

	boolean isReady();

	int getNetsessionMode();

	int getBandwidth();
}
