/*
 * Carries a single favorite channel id that Gson writes under the JSON key "id". The constructor
 * goes through the same setter callers use, so both paths store the same field.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class RemoveFavoriteChannelRequestBody {

    @SerializedName("id")
    private long id;

    public RemoveFavoriteChannelRequestBody(long favoriteChannelId) {
        setFavoriteChannel(favoriteChannelId);
    }

    public long getFavoriteChannel() {
        return id;
    }

    public void setFavoriteChannel(long id) {
        this.id = id;
    }
}
