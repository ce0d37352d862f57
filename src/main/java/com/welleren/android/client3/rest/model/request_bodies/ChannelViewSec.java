/*
 * Request body that carries a viewing duration as a string under the JSON key seconds. The
 * constructor goes through the setter.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ChannelViewSec {
    @SerializedName("seconds")
    private String seconds;

    public ChannelViewSec(String seconds) {
        setSeconds(seconds);
    }

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }
}
