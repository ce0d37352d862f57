/*
 * Gson body describing a channel with either a rating or language, origin and audience values;
 * source is always "Android".
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPropertiesChannelPlayStarted {

	@SerializedName("channel")
	String channel;
	@SerializedName("genre")
	String genre;
	@SerializedName("rating")
	String rating;
	@SerializedName("source")
	String source;

	@SerializedName("language")
	String language;
	@SerializedName("origin")
	String origin;
	@SerializedName("audience")
	String audience;

	/**
	 * Sets rating and leaves language, origin and audience null, the reverse of the other
	 * constructor, so without serializeNulls the written keys depend on which one is used.
	 */
	public AnalyticsPropertiesChannelPlayStarted(String channel, String genre, String rating) {
		this.channel = channel;
		this.genre = genre;
		this.rating = rating;
		this.source = "Android";
	}

	public AnalyticsPropertiesChannelPlayStarted(String channel, String genre, String language, String origin, String audience) {
		this.channel = channel;
		this.genre = genre;
		this.language = language;
		this.origin = origin;
		this.audience = audience;
		this.source = "Android";
	}
}
