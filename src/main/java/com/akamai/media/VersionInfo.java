/*
 * Holds the SDK version string used in the user agent and the analytics player id.
 */
package com.akamai.media;

public class VersionInfo {
	public static String versionName = ("5.33");
}
