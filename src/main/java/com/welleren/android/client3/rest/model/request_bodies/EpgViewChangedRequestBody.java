/*
 * Analytics request body for a change of EPG view. It carries the event name, the user id and
 * typed properties under their annotated JSON keys.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesEpgViewChanged;

public class EpgViewChangedRequestBody {

    @SerializedName("analyticsEvent")
    String analyticsEvent;

    @SerializedName("analyticsUserId")
    String analyticsUserId;

    @SerializedName("analyticsProperties")
    AnalyticsPropertiesEpgViewChanged analyticsProperties;

    /**
     * Stores all three arguments as given. The class has no accessors, so these values are fixed
     * once built.
     */
    public EpgViewChangedRequestBody(String analyticsEvent, String analyticsUserId,
            AnalyticsPropertiesEpgViewChanged analyticsProperties) {
        this.analyticsEvent = analyticsEvent;
        this.analyticsUserId = analyticsUserId;
        this.analyticsProperties = analyticsProperties;
    }
}
