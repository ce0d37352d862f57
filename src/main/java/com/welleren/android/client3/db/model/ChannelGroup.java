/*
 * Immutable group of ChannelEntry items with an id and a name.
 */
package com.welleren.android.client3.db.model;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class ChannelGroup {

    private final long groupId;
    private final String groupName;
    private final List<ChannelEntry> channels;

    public ChannelGroup(long groupId, String groupName, List<ChannelEntry> channels) {
        this.groupId = groupId;
        this.groupName = groupName;
        // Copies the list so the group can't change afterwards; a null list becomes an empty one.
        this.channels = channels != null ? ImmutableList.copyOf(channels) : ImmutableList.<ChannelEntry>of();
    }

    public String getGroupName() {
        return groupName;
    }

    public List<ChannelEntry> getChannels() {
        return channels;
    }
}
