/*
 * Analytics request body for a channel-stop event. It has the same three-part layout of event
 * name, user id and typed properties, each under its annotated JSON key.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesChannelPlayStopped;

public class ChannelPlayStoppedRequestBody {

    @SerializedName("analyticsEvent")
    String analyticsEvent;

    @SerializedName("analyticsUserId")
    String analyticsUserId;

    @SerializedName("analyticsProperties")
    AnalyticsPropertiesChannelPlayStopped analyticsProperties;

    /**
     * Each argument is stored unchecked and cannot be read back, because the class exposes no
     * accessors.
     */
    public ChannelPlayStoppedRequestBody(String analyticsEvent, String analyticsUserId,
            AnalyticsPropertiesChannelPlayStopped analyticsProperties) {
        this.analyticsEvent = analyticsEvent;
        this.analyticsUserId = analyticsUserId;
        this.analyticsProperties = analyticsProperties;
    }
}
