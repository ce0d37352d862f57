/*
 * Receives a channel list and a last-modification value from "channels_list" and
 * "last_modification". A missing list key leaves the list null. The long defaults to 0 in that
 * case, so a 0 can mean either a missing key or a real zero.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.model.channel.Channel;

import java.util.List;

public class ChannelsListResponseBody {

    @SerializedName("last_modification")
    private long last_modification;

    @SerializedName("channels_list")
    private List<Channel> channelList;

    public List<Channel> getChannelList() {
        return channelList;
    }

    public long getLast_modification() {
        return last_modification;
    }

    public void setChannelList(List<Channel> channelList) {
        this.channelList = channelList;
    }

    public void setLast_modification(long last_modification) {
        this.last_modification = last_modification;
    }

}
