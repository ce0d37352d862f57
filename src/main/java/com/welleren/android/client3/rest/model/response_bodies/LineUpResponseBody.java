/*
 * Lists the programs for one channel, along with the channel id and type, read by Gson from
 * "channel_id", "chtype" and "programs" into public fields.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LineUpResponseBody {

    @SerializedName("channel_id")
    public String channel_id;


    @SerializedName("chtype")
    public String chtype;


    @SerializedName("programs")
    public List<Program> programList;


}
