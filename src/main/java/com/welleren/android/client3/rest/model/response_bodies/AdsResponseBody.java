/*
 * Holds the ad list and a timer string that Gson reads from "ads" and "timer". Either one stays
 * null when its key is missing from the response.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdsResponseBody {

    @SerializedName("ads")
    private List<Ad> ads;
    @SerializedName("timer")
    private String timer;

    public List<Ad> getAds() {
        return ads;
    }

    public String getTimer() {
        return timer;
    }

    public void setAds(List<Ad> ads) {
        this.ads = ads;
    }

    public void setTimer(String timer) {
        this.timer = timer;
    }
}
