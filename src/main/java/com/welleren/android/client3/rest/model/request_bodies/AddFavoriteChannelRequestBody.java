/*
 * Request body that Gson writes as {"id": ...} for the channel being added.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class AddFavoriteChannelRequestBody {
    @SerializedName("id")
    private long id;

    public AddFavoriteChannelRequestBody(Long favoriteChannel) {
        setFavoriteChannel(favoriteChannel);
    }

    public long getFavoriteChannel() {
        return id;
    }

    public void setFavoriteChannel(Long favoriteChannel) {
        // The Long is unboxed into a primitive long, so a null argument throws
        // NullPointerException here and in the constructor.
        id = favoriteChannel;
    }
}
