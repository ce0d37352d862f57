/*
 * Keeps one shared configuration object and expands #{...} placeholders in strings. getInstance
 * creates the object on its first call and returns that same object afterwards.
 * resolvePlaceholders finds each placeholder with a regex and asks resolveVariable for its value.
 * media.* names come from the given metadata, player.mode and player.version give fixed player
 * labels, app.name gives the application label from AndroidUtils, and any other name is returned
 * as it stands.
 */
package com.akamai.config;

import android.content.Context;

import com.akamai.media.MediaMetadata;
import com.akamai.media.VersionInfo;
import com.akamai.util.AndroidUtils;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ConfigManager is used to manage global configuration variables that are
 * shared by other classes.
 */
public class ConfigManager {

	//
	// Static members
	//

	private static ConfigManager instance = null;

	//
	// Instance members
	//

	private boolean initialized = false;

	private String userAgent = null;

	private boolean secure = false;
	private String host = null;
	private String apiKey = null;
	private String appId = null;
	private String sessionId = null;
	private boolean retryEnabled = true;
	private String proxy = null;
	private String username = null;
	private String password = null;
	private boolean cacheEnabled = true;

	// Additional parameters
	private boolean verbose = false;
	/**
	 * Assigned only here, so getTimeout returns 5000.
	 */
	private int timeout = 5000;
	private String region = null;
	// Table with all config properties.
	private Hashtable<String, String> properties = new Hashtable<String, String>();

	//
	// Auxiliary methods
	//

	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	//
	// Accessors
	//

	public boolean isVerbose() {
		return verbose;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Returns the live table rather than a copy, so changes made by one caller are seen by every
	 * user of the shared instance.
	 */
	public Hashtable<String, String> getProperties() {
		return properties;
	}

	private String resolveVariable(Context context, MediaMetadata metadata,
			String group) {

		String var = null;

		// media.[XXX]
		if (group.startsWith("media.") && metadata != null) {
			if (group.startsWith("media.title")) {
				var = metadata.getMetadataValue(group);
			} else {
				var = metadata.getMetadataValue(group);
			}
		} else if (group.startsWith("player.mode")) { // player.mode
			var = "Android SDK";
		} else if (group.startsWith("player.version")) { // player.version
			var = "Akamai Android SDK " + VersionInfo.versionName + " player";
		} else if (group.startsWith("app.name")) { // app.name
			var = AndroidUtils.getAppName(context);
		}

		if (var != null) {
			return var;
		}

		return group;
	}

	/**
	 * Resolves variables delimited by #{...}; unknown variables are replaced
	 * by their own name. Returns an empty string on failure.
	 */
	public String resolvePlaceholders(Context context, MediaMetadata metadata,
			String anyVal) {

		String s = "";

		try {
			if (anyVal.indexOf("#{") < 0) {
				return anyVal;
			}

			Pattern patt = java.util.regex.Pattern
					.compile("(\\#\\{)(\\D+?)(\\})");
			Matcher m = patt.matcher(anyVal);
			StringBuffer sb = new StringBuffer();

			while (m.find()) {
				String group = m.group(2);
				String r = resolveVariable(context, metadata, group);
				// quoteReplacement keeps dollar signs and backslashes in resolved values literal
				// instead of letting them be read as group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(r));
			}
			m.appendTail(sb);
			// For "Mode #{player.mode} / #{foo}" the result is "Mode Android SDK / foo".
			anyVal = sb.toString();
			return anyVal;
		} catch (Exception e) {
			return s;
		}
	}

}
