/*
 * Filled by Gson. A key missing from the JSON leaves its field null, so getTags can return null
 * rather than an empty list.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One tag category of get-channel-categories with its tags.
 */
public class Category {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("tags")
    private List<ChannelTag> tags;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ChannelTag> getTags() {
        return tags;
    }
}
