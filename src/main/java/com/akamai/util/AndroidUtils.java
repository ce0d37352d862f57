/*
 * Static helpers that report device and app facts used when filling parameters: the Android ID,
 * the app's display name, host-to-IP URL rewriting and OS version checks against API levels. Small
 * string and date comparisons are included as well. Each method works on its arguments and the
 * system alone and keeps no state.
 */
package com.akamai.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.net.InetAddress;
import java.net.URL;
import java.util.Date;

/**
 * Class used to collect information used in parameter inserts.
 */
public class AndroidUtils {

	/**
	 * @param context
	 * @return the Android ID, or "Unknown" if none is available
	 */
	public final static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// An empty secure ID also falls back to the system setting; only null becomes "Unknown",
		// so an empty fallback value is returned as it is.
		if (id == null || id.length() == 0) {
			id = Settings.System.getString(context.getContentResolver(),
					Settings.System.ANDROID_ID);
		}

		if (id == null) {
			id = "Unknown";
		}

		return id;
	}

	public final static URL resolveHostToIp(URL url) throws Exception {

		try {
			// Resolve host name.
			InetAddress address = InetAddress.getByName(url.getHost());
			String ip = address.getHostAddress();
			// String.replace swaps every occurrence of the host text in the full URL string,
			// including any in the path or query, not only the host part.
			String newUrlStr = url.toString().replace(url.getHost(), ip);
			url = new URL(newUrlStr);
		} catch (Exception e) {
			// The failure is logged and then rethrown, so callers still receive the original
			// exception.
			Log.e("Utils", "Error resolving IP address from URL: " + url);
			throw e;
		}

		return url;
	}

	public final static boolean hasHoneycomb() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	public final static boolean containsUnderscore(String stringObj) {
		// A null argument throws NullPointerException.
		return stringObj.contains("_");
	}

	/**
	 * Compares fields down to seconds only, so two dates that differ only in milliseconds count as
	 * the same; if either is null the result is false.
	 */
	public final static boolean isSameDateTime(Date obj1, Date obj2) {
		// Same if all date and time fields match
		return (obj1 != null && obj2 != null && obj1.getYear() == obj2.getYear()
				&& obj1.getMonth() == obj2.getMonth()
				&& obj1.getDate() == obj2.getDate()
				&& obj1.getHours() == obj2.getHours()
				&& obj1.getMinutes() == obj2.getMinutes() && obj1.getSeconds() == obj2
				.getSeconds());
	}

	public static String getAppName(Context context) {
		// labelRes is 0 when the label is not a string resource, so the package manager's label is used then.
		int stringId = context.getApplicationInfo().labelRes;
		return stringId == 0 ? context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString() : context.getString(stringId);
	}

	public final static boolean hasHoneycombMr1() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public final static boolean isHttps(String urlStr) {
		if (urlStr == null) {
			return false;
		} else {
			return urlStr.startsWith("https");
		}
	}

	public final static boolean hasJellyBean() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}

	public final static boolean isBeforeJellyBean() {
		// Same as SDK_INT below JELLY_BEAN, since ICE_CREAM_SANDWICH_MR1 is the API level just
		// before it.
		return android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	public final static boolean hasIceCreamSandwich() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
