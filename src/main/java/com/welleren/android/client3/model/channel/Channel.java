/*
 * Holds one channel record that Gson fills from JSON keys such as id, status, title and tags_ids.
 * It exposes the raw strings through getters, plus numeric conversions of the status and the id.
 */
package com.welleren.android.client3.model.channel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class Channel {

    @SerializedName("id") private String channelId;

    @SerializedName("status") private String status;

    @SerializedName("title") private String title;

    @SerializedName("subscriptionPlan") private String subscriptionPlan;

    @SerializedName("logoUri") private String logoUri;

    @SerializedName("tags_ids") private List<String> tagIds;

    @SerializedName("chtype")
    private String chtype;

    public String getChtype() {
        return chtype;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Unlike getChannelIdLong there is no fallback here: a null or non-numeric status makes
     * Integer.valueOf throw NumberFormatException, while "2" gives 2.
     */
    public int getStatusCode(){
        return Integer.valueOf(status);
    }

    public String getTitle() {
        return title;
    }

    public String getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public List<String> getTagIds() {
        return tagIds;
    }

    // Parses the channel id; falls back to 0 when it is not a number
    public Long getChannelIdLong(){
        // Starting at 0 means a null id, which makes Long.parseLong throw, also ends as 0. For
        // example, "42" gives 42 and "abc" gives 0 after the stack trace prints.
        Long res=0L;
        try{
            res=Long.parseLong(getChannelId());
        } catch (Throwable t){
            t.printStackTrace();
        }
        return res;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, so this never fails on a partly filled record.
        return String.format(
                "[Channel: id: %s, title: %s, logo: %s, " +
                        "status: %s, subscription: %s, tags: %s, chtype: %s]",
                channelId,
                title,
                logoUri,
                status,
                subscriptionPlan,
                tagIds,
                chtype
        );
    }
}
