/*
 * Loads a native library by its short name and reports success as a boolean, logging the outcome
 * under the caller's tag instead of throwing.
 */
package com.akamai.util;

import android.util.Log;

public class NativeLibLoader {
	private static String getLibraryFileName(String libName) {
		// Used for log text only: the name foo is shown as libfoo.so, the file System.loadLibrary
		// looks for on Android.
		return "lib" + libName + ".so";
	}

	public static boolean tryLoadLibrary(String libName, String tag) {
		boolean result = false;
		try {
			System.loadLibrary(libName);
			Log.i(tag, "Library <" + getLibraryFileName(libName)
					+ "> was LOADED by " + tag);
			result = true;
		} catch (UnsatisfiedLinkError e) {
			Log.i(tag, "Library <" + getLibraryFileName(libName)
					+ "> FAILED LOADING by " + tag);
			Log.e(tag, e.getLocalizedMessage());
			e.printStackTrace();
		}
		return result;
	}
}
