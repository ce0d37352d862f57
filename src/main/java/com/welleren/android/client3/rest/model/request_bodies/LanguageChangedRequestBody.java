/*
 * Analytics request body for a language change, carrying an event name, an id and typed
 * properties.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesLanguageChanged;

public class LanguageChangedRequestBody {

    @SerializedName("analyticsEvent")
    String analyticsEvent;

    /**
     * The value passed as analyticsUserId is sent under the JSON key analyticsAnonymousId. The
     * other analytics bodies send it under analyticsUserId.
     */
    @SerializedName("analyticsAnonymousId")
    String analyticsUserId;

    @SerializedName("analyticsProperties")
    AnalyticsPropertiesLanguageChanged analyticsProperties;

    public LanguageChangedRequestBody(String analyticsEvent, String analyticsUserId,
            AnalyticsPropertiesLanguageChanged analyticsProperties) {
        this.analyticsEvent = analyticsEvent;
        this.analyticsUserId = analyticsUserId;
        this.analyticsProperties = analyticsProperties;
    }
}
