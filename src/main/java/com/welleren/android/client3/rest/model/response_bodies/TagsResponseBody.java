/*
 * Gson maps the categories key to categoryList. When that key is absent, the getter returns null.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The reply of get-channel-categories.
 */
public class TagsResponseBody {
    @SerializedName("categories")
    private List<Category> categoryList;

    public List<Category> getCategoryList() {
        return categoryList;
    }
}
