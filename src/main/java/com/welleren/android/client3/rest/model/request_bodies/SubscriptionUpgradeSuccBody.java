/*
 * Bundles an analytics event name, a user id and an AnalyticsPropertiesUpgradeSubscriptionSucc
 * object under the same three keys as SubscriptionUpgradeBody; only the properties type differs.
 * The fields are set only through the constructor.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesUpgradeSubscriptionSucc;

public class SubscriptionUpgradeSuccBody {

    @SerializedName("analyticsEvent")
    String analyticsEvent;
    @SerializedName("analyticsUserId")
    String analyticsUserId;
    /**
     * Gson nests the properties object's own serialized fields under this key.
     */
    @SerializedName("analyticsProperties")
    AnalyticsPropertiesUpgradeSubscriptionSucc analyticsProperties;

    public SubscriptionUpgradeSuccBody(String analyticsEvent,
                                       String analyticsUserId,
                                       AnalyticsPropertiesUpgradeSubscriptionSucc analyticsProperties) {
        this.analyticsEvent = analyticsEvent;
        this.analyticsUserId = analyticsUserId;
        this.analyticsProperties = analyticsProperties;
    }

}
