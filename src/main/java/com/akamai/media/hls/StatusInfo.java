package com.akamai.media.hls;

/**
 * Plain holder that pairs a numeric status code with its message text.
 */
public class StatusInfo {

	public int code;
	public String message;
}
