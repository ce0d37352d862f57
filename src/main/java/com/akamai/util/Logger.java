/*
 * Static logging switch: debug and error messages reach the Android log only after
 * setEnabled(true), and it starts disabled.
 */
package com.akamai.util;

import android.util.Log;

public class Logger {

	private static boolean enabled = false;

	public static void logErrorWithDefaultTag(String message) {
		// Also follows the switch, using a fixed default tag.
		Logger.logError("AndroidSDKv2", message);
	}

	public static void logDebug(String TAG, String message) {
		if (enabled)
			Log.d(TAG, message);
	}

	public static void setEnabled(boolean enable) {
		Logger.enabled = enable;
	}

	public static void logError(String TAG, String message) {
		if (enabled)
			Log.e(TAG, message);
	}

}
