package com.akamai.media.hls;

import java.util.Date;

/**
 * Counts retry attempts. lastLoaded stays null until a load time is recorded.
 */
public class RetryState {

	private int retryCount;
	private Date lastLoaded;

	public RetryState() {
		retryCount = 0;
		lastLoaded = null;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setLastLoaded(Date lastLoaded) {
		this.lastLoaded = lastLoaded;
	}

	public Date getLastLoaded() {
		return lastLoaded;
	}
}
