/*
 * Immutable pair of a channel id and its title, used as one item in a ChannelGroup's list.
 */
package com.welleren.android.client3.db.model;

public final class ChannelEntry {

    private final long channelId;
    private final String title;

    public ChannelEntry(long channelId, String title) {
        this.channelId = channelId;
        this.title = title;
    }

    /**
     * @return Channel id.
     */
    public long getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }
}
