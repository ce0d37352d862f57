/*
 * Pairs a Channel with a mutable selection flag that starts false, so callers can mark and query
 * which channels are selected.
 */
package com.welleren.android.client3.model.criteria;

import com.welleren.android.client3.db.model.Channel;

public class SelectableItem extends Criteria {
    private boolean selected;
    private final Channel item;

    public SelectableItem(
            Channel item

    ) {
        this.item = item;

        setSelected(false);


    }

    public Channel getItem(
    ) {
        return item;
    }

    public void setSelected(
            boolean selected
    ) {
        this.selected = selected;
    }

    public boolean isSelected(
    ) {
        return selected;
    }
}
