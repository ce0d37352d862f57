/*
 * Gson body holding one channel name, written as {"channel": ...}.
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPropertiesAddedFavouriteChannel {
    @SerializedName("channel")
    private String channel;

    public AnalyticsPropertiesAddedFavouriteChannel(String channel) {
        this.channel = channel;
    }
}
