/*
 * Analytics request body for adding a favourite channel. It carries the event name, the user id
 * and typed properties, each written under its annotated JSON key.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesAddedFavouriteChannel;

public class FavouriteChannelRequestBody {

    @SerializedName("analyticsEvent")
    String analyticsEvent;

    @SerializedName("analyticsUserId")
    String analyticsUserId;

    @SerializedName("analyticsProperties")
    AnalyticsPropertiesAddedFavouriteChannel analyticsProperties;

    /**
     * The constructor is the only place these fields are set, and none are checked.
     */
    public FavouriteChannelRequestBody(String analyticsEvent, String analyticsUserId,
            AnalyticsPropertiesAddedFavouriteChannel analyticsProperties) {
        this.analyticsEvent = analyticsEvent;
        this.analyticsUserId = analyticsUserId;
        this.analyticsProperties = analyticsProperties;
    }
}
