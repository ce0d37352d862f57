/*
 * Describes one ad: image, video and link URLs, priority, name and text, all strings that Gson
 * fills from the snake_case keys. The no-argument constructor gives Gson a constructor to call.
 * The two-argument one sets only the text and image URL and leaves the rest null.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

public class Ad {
    @SerializedName("image_url")
    public String image_url;

    @SerializedName("video_url")
    public String video_url;

    @SerializedName("ad_url")
    public String ad_url;

    /**
     * Priority arrives as a string, so callers must parse it themselves before comparing values.
     */
    @SerializedName("priority")
    public String priority;

    @SerializedName("name")
    public String name;

    @SerializedName("ad_url_text")
    public String ad_url_text;

    @SerializedName("ad_text")
    public String ad_text;

    public Ad(String mText, String imageUrl) {
        setText(mText);
        setImageUrl(imageUrl);
    }

    public Ad() {
    }

    public void setImageUrl(String imageUrl) {
        image_url = imageUrl;
    }

    public void setText(String mText) {
        ad_text = mText;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getAdUrl() {
        return ad_url;
    }

    public String getVideoUrl() {
        return video_url;
    }
}
