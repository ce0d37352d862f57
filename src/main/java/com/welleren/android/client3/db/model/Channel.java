/*
 * Holds one channel row as an object. fromCursor reads a channel from a query result, taking the
 * id from channel_id_alias when that column exists and from _id otherwise. It turns the
 * space-separated channel_tags text into integer ids through parseTagIds. The two constructors
 * fill different fields: the one taking tag text keeps the plan and tags as raw strings, while the
 * one taking a tag list stores the plan as subscription and keeps an unmodifiable copy of the ids.
 */
package com.welleren.android.client3.db.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of a row in the channels table.
 */
public class Channel {

    private final long channelId;
    private final String title, status;
    private final String logo, subscription;
    /**
     * Not final, and the list constructor leaves it null, so only the string constructor sets it.
     */
    private String subscriptionPlan;
    private String chtype;
    private final List<Integer> tagIds;
    private String tagsText;

    /**
     * Keeps the tags unparsed in tagsText, so getTagIds and getSubscription return null for
     * channels built here.
     */
    public Channel(long channelId, String title, String logo, String status,String plan,String tags,String chtype) {

        this.channelId = channelId;
        this.status = status;
        this.title = title;
        this.subscriptionPlan = plan;
        this.logo = logo;
        this.chtype = chtype;
        this.tagsText = tags;
        this.tagIds = null;
        this.subscription = null;
    }


    /**
     * Creates a channel. Does no validation, so be careful.
     *
     * @param channelId    Channel id.
     * @param title        Channel name.
     * @param logo         Channel logo URI.
     * @param status       Channel status.
     * @param tagIds       Tags in the channel.
     */
    public Channel(long channelId, String title, String logo, String status,String plan, List<Integer> tagIds,String chtype) {
        this.channelId = channelId;
        this.status = status;
        this.title = title;
        this.subscription = plan;
        this.logo = logo;
        // Copied so that later changes to the caller's list don't reach the channel; a null list
        // becomes an empty one.
        this.tagIds = (tagIds != null) ? ImmutableList.copyOf(tagIds) : ImmutableList.<Integer>of();
        this.chtype = chtype;
    }

    /* Get an instance from a cursor. */
    public static Channel fromCursor(Cursor cursor) {

        Channel liveChannel = null;
        // Any Throwable raised while reading the columns is swallowed and null is returned, so
        // callers must check the result.
        try {

             liveChannel = new Channel( cursor
                            .getLong((cursor.getColumnIndex("channel_id_alias") >= 0 ?cursor.getColumnIndex("channel_id_alias") : cursor.getColumnIndex("_id")))
                    ,cursor.getString(cursor.getColumnIndex("channel_title"))
                    ,cursor.getString(cursor.getColumnIndex("channel_logo_uri"))
                    ,cursor.getString(cursor.getColumnIndex("channel_status"))
                    ,cursor.getString(cursor.getColumnIndex("channel_subscription_plan"))
                    ,parseTagIds(cursor.getString(cursor.getColumnIndex("channel_tags")))
                    ,cursor.getString(cursor.getColumnIndex("channel_chtype")));
        } catch (Throwable t) {

        }

        return liveChannel;
    }

    /* Private helper for extracting tagIds from a string. */
    private static List<Integer> parseTagIds(String tagIds) {
        List<Integer> parsed = new ArrayList<>();

        if (!TextUtils.isEmpty(tagIds)) {
            // Splits on single spaces. For " 3  7 x" the trimmed text yields 3, an empty token, 7
            // and x; the empty token and x fail to parse and are skipped, leaving [3, 7].
            for (String tagId : tagIds.trim().split(" ")) {
                try {
                    parsed.add(Integer.parseInt(tagId));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return parsed;
    }

    /* Defaults the channel type to TV when it is not set. */
    public String getChtype() {
        if (this.chtype == null) {
            // The default is stored in the field, so toString shows TV only after this getter has
            // run once.
            this.chtype = "TV";
        }
        return this.chtype;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getLogo() {
        return logo;
    }

    public String getSubscription() {
        return subscription;
    }

    public List<Integer> getTagIds() {
        return tagIds;
    }

    public String getSubscriptionPlan() { return subscriptionPlan; }
    public String getTagsText() { return tagsText; }

    @Override
    public String toString() {
        return String.format(
                "Channel: id = %d, title = %s, status = %s, logo = %s, subscription = %s, tags = %s, chtype = %s",
                channelId, title, status, logo, subscription, tagIds, chtype);
    }
}
