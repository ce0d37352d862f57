/*
 * Analytics request body for adding or removing a filter. It holds the event name, the user id and
 * typed properties under their annotated JSON keys.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesFilterAddRemoved;

public class FilterAddRemovedRequestBody {

    @SerializedName("analyticsEvent")
    String analyticsEvent;

    @SerializedName("analyticsUserId")
    String analyticsUserId;

    @SerializedName("analyticsProperties")
    AnalyticsPropertiesFilterAddRemoved analyticsProperties;

    /**
     * Stores each argument unchecked. There are no getters or setters, so the body cannot change
     * after it is built.
     */
    public FilterAddRemovedRequestBody(String analyticsEvent, String analyticsUserId,
            AnalyticsPropertiesFilterAddRemoved analyticsProperties) {
        this.analyticsEvent = analyticsEvent;
        this.analyticsUserId = analyticsUserId;
        this.analyticsProperties = analyticsProperties;
    }
}
