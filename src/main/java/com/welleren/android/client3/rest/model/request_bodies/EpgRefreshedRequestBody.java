/*
 * Analytics request body with only an event name and a user id, sent under analyticsEvent and
 * analyticsUserId. It has no properties object.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class EpgRefreshedRequestBody {

    @SerializedName("analyticsEvent")
    String analyticsEvent;

    @SerializedName("analyticsUserId")
    String analyticsUserId;

    public EpgRefreshedRequestBody(String analyticsEvent, String analyticsUserId) {
        this.analyticsEvent = analyticsEvent;
        this.analyticsUserId = analyticsUserId;
    }
}
