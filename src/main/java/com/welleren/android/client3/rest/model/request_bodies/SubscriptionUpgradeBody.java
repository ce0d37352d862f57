/*
 * Bundles an analytics event name, a user id and a properties object into one body that Gson
 * writes under "analyticsEvent", "analyticsUserId" and "analyticsProperties". The fields are
 * package-private with no getters, and only the constructor sets them.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesUpgradeSubscription;

public class SubscriptionUpgradeBody {

    @SerializedName("analyticsEvent")
    String analyticsEvent;
    @SerializedName("analyticsUserId")
    String analyticsUserId;
    /**
     * Gson writes the nested properties object as a JSON object under this key.
     */
    @SerializedName("analyticsProperties")
    AnalyticsPropertiesUpgradeSubscription analyticsProperties;

    public SubscriptionUpgradeBody( String analyticsEvent,
                                    String analyticsUserId,
                                    AnalyticsPropertiesUpgradeSubscription analyticsProperties) {
        this.analyticsEvent = analyticsEvent;
        this.analyticsUserId = analyticsUserId;
        this.analyticsProperties = analyticsProperties;
    }

}
