/*
 * Holds an id, a position and a separate "_id" value, all strings with getters and setters, read
 * by Gson from those three keys.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VODposition {

    @SerializedName("id")
    @Expose
    String id;
    @SerializedName("position")
    @Expose
    String position;
    /**
     * This JSON key differs from "id", so both values can arrive in one object and are stored
     * apart.
     */
    @SerializedName("_id")
    @Expose
    String _id;

    public String getId() {
        return id;
    }

    public String getPosition() {
        return position;
    }

    public String get_id() {
        return _id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
