package com.akamai.media.hls;

/**
 * Filled by the player engine's getCurrentPosition: the playing segment's URL (message) and its sequence number (code).
 */
public class StatusInfo {

	public int code;
	public String message;
}
