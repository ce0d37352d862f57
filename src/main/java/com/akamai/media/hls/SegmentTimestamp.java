/*
 * A mutable holder with no synchronization: the timestamp starts at 0 and lastLoaded at null, and
 * each setter replaces the value as given.
 */
package com.akamai.media.hls;

import java.util.Date;

/**
 * A segment's start time in seconds (its position in the stream) and when it was loaded.
 * lastLoaded stays null until a load time is recorded.
 */
public class SegmentTimestamp {

	private int timestamp;
	/**
	 * The Date is stored and returned as the same object, not copied.
	 */
	private Date lastLoaded;

	public SegmentTimestamp() {
		timestamp = 0;
		lastLoaded = null;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public void setLastLoaded(Date lastLoaded) {
		this.lastLoaded = lastLoaded;
	}

	public Date getLastLoaded() {
		return lastLoaded;
	}
}
