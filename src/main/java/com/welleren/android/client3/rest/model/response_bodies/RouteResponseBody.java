/*
 * Reads the JSON "url" value into the field named routes, alongside a play token.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

public class RouteResponseBody {
    @SerializedName("url")
    public String routes;

    @SerializedName("playToken")
    public String playToken;
}
