package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Filled by Google Gson: each field takes the JSON value named by its SerializedName key.
 */
public class GetFavoriteChannelsResponse {

    @SerializedName("ids")
    private List<String> channelIds;

    /**
     * The getter name differs from the "ids" key. It returns null when that key is absent.
     */
    public List<String> getFavoriteChannels() {
        return channelIds;
    }
}
