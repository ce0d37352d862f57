/*
 * Immutable holder of a channel's four tag values, set once in the constructor. Getter and field
 * names differ: getCategory returns genre, getCountry returns origin and getPackageName returns
 * audience.
 */
package com.welleren.android.client3.model.channel;

/**
 * The tag values of one channel, one per tag category, as ChannelTagManager resolves them:
 * genre, language, origin (country) and audience (package).
 */
public class ChannelDetails {

    private final String genre;
    private final String language;
    private final String origin;
    private final String audience;

    public ChannelDetails(String genre, String language, String origin, String audience) {
        this.genre = genre;
        this.language = language;
        this.origin = origin;
        this.audience = audience;
    }

    public String getCategory() {
        return genre;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return origin;
    }

    public String getPackageName() {
        return audience;
    }
}
