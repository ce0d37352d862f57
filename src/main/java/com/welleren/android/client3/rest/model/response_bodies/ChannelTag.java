/*
 * Filled by Gson. The int id is 0 when its key is missing, and a non-numeric id fails the parse.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * One channel tag inside a Category of get-channel-categories.
 */
public class ChannelTag {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
