/*
 * Holds one search result as plain mutable fields: a channel and show, the programme title, a
 * ready-made date-and-time line, a logo URI and a start time. Each value is stored and returned
 * exactly as set, with no checks and nothing derived from another field. A fresh instance has
 * nulls and a start time of zero.
 */
package com.welleren.android.client3.session;

import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.db.model.Show;

/**
 * One search result: a programme (its show, title and start time) on a channel, with the line
 * "day month, year  start - end" and the channel logo that the result row shows.
 */
public class UserSettings {
    /**
     * The channel object and the logo are set separately, so getChannelIcon never reads anything
     * from channel.
     */
    private Channel channel;
    private String channelTitle;
    private Show show;
    private String title;
    private String description;
    /**
     * A finished display string; nothing here builds it from startTime, so the two are set on
     * their own and need not agree.
     */
    private String dateTime;
    private String logo;
    private long startTime;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public Show getShow() {
        return show;
    }

    public void setShow(Show show) {
        this.show = show;
    }

    /** The programme title. */
    public String getProgramName() {
        return title;
    }

    public void setProgramName(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The date and time line. */
    public String getChannelAndTime() {
        return dateTime;
    }

    public void setChannelAndTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /** The channel logo URI. */
    public String getChannelIcon() {
        return logo;
    }

    public void setChannelIcon(String logo) {
        this.logo = logo;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
