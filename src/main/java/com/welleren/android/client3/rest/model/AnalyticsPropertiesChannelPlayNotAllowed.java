/*
 * Gson body with a username and a reason under those keys; a Gson without serializeNulls leaves a
 * null field out.
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPropertiesChannelPlayNotAllowed {
    @SerializedName("username")
    String username;
    @SerializedName("reason")
    String reason;

    public AnalyticsPropertiesChannelPlayNotAllowed(String username, String reason) {
        this.username = username;
        this.reason = reason;
    }
}
