/*
 * Holds one program's title, image, genres, start and end times, description and ratings as
 * strings filled by Gson.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

public class Program {

    @SerializedName("title")
    public String title;
    @SerializedName("image")
    public String image;
    @SerializedName("genres")
    public String genres;
    @SerializedName("startTime")
    public String startTime;
    @SerializedName("endTime")
    public String endTime;
    @SerializedName("description")
    public String description;
    @SerializedName("ratings")
    public String ratings;

    @Override
    public String toString() {
        // Leaves out description and ratings, and prints any null field as "null".
        return String.format("Title: %s, image: %s, genres: %s, startTime: %s, endTime: %s", title, image, genres, startTime, endTime);
    }

}
