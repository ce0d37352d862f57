/*
 * Analytics request body for a channel-play event. It carries the event name, the user id and a
 * typed properties object under the keys analyticsEvent, analyticsUserId and analyticsProperties.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesChannelPlayStarted;

public class ChannelPlayStartedRequestBody {

    @SerializedName("analyticsEvent")
    String analyticsEvent;

    @SerializedName("analyticsUserId")
    String analyticsUserId;

    @SerializedName("analyticsProperties")
    AnalyticsPropertiesChannelPlayStarted analyticsProperties;

    /**
     * The constructor is the only way to fill the fields, since there are no setters or getters.
     * Values are stored unchecked.
     */
    public ChannelPlayStartedRequestBody(String analyticsEvent, String analyticsUserId,
            AnalyticsPropertiesChannelPlayStarted analyticsProperties) {
        this.analyticsEvent = analyticsEvent;
        this.analyticsUserId = analyticsUserId;
        this.analyticsProperties = analyticsProperties;
    }
}
