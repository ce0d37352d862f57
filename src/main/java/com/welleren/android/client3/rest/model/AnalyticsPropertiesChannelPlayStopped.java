/*
 * Gson body like the play-start one plus a duration; both constructors set duration and fix source
 * to "Android".
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPropertiesChannelPlayStopped {

  @SerializedName("channel")
  String channel;
  @SerializedName("genre")
  String genre;
  @SerializedName("rating")
  String rating;
  @SerializedName("duration")
  long duration;
  @SerializedName("source")
  String source;
  @SerializedName("language")
  String language;
  @SerializedName("origin")
  String origin;
  @SerializedName("audience")
  String audience;

  /**
   * Rating form: language, origin and audience stay null, while the six-argument form leaves
   * rating null instead.
   */
  public AnalyticsPropertiesChannelPlayStopped(String channel, String genre, String rating, long duration) {
    this.channel = channel;
    this.genre = genre;
    this.rating = rating;
    this.duration = duration;
    this.source = "Android";

  }

  public AnalyticsPropertiesChannelPlayStopped(String channel, String genre, String language, String origin, String audience, long duration) {
    this.channel = channel;
    this.genre = genre;
    this.language = language;
    this.origin = origin;
    this.audience = audience;
    this.duration = duration;
    this.source = "Android";

  }
}
