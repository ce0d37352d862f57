/*
 * Holds a bitrate in kbps, an auto-switch flag and a reliability count capped at 4.
 * increaseReliability adds to that count, and switchRequested spends one unit per call, returning
 * true only once the count is zero.
 */
package com.akamai.media;

import android.util.Log;

class BitrateInfo {
	
	private int bitrate;
	private final int maxReliability = 4;
	private int reliability = 0;
	private final String tag = "BitrateInfo";
	private boolean autoSwitch;

	public BitrateInfo(int bitrateKbps, boolean autoswitch){
		bitrate = bitrateKbps;
		autoSwitch = autoswitch;
	}
	
	public int getBitrate() {
		return bitrate;
	}
	
	public boolean isAutoSwitch() {
		return autoSwitch;
	}

	public void increaseReliability() {
		if (reliability < maxReliability) {
			reliability++;	
		}
		Log.d(tag, "increaseReliability: " + reliability);
	}
	
	/**
	 * Example: after two increases, calls return false (2 to 1), false (1 to 0), then true.
	 */
	boolean switchRequested() {
		boolean ret;
		if (reliability == 0) {			
			Log.d(tag, "switchRequested: " + reliability);
			ret = true;
		} else {			
			reliability--;
			Log.d(tag, "switchRequested: " + reliability);
			ret = false;
		}
		return ret;
	}
}
