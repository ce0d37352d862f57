package com.welleren.android.client3.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks data items that require a refresh, either manually or automatically,
 * and notifies the registered listeners whenever the set of tracked items
 * changes.
 */
public final class DataRefreshTracker {
    /**
     * The copy-on-write lists let listeners and getItems iterate while other threads add or remove
     * entries.
     */
    private final CopyOnWriteArrayList<DataRefreshRegistration> items = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArraySet<DataRefreshListener> listeners = new CopyOnWriteArraySet<>();

    private void removeItem(DataRefreshRegistration item) {
        final boolean removed;
        synchronized (this) {
            removed = items.remove(item);
        }

        // Listeners are told only when something was actually removed, so an explicit unregister
        // followed by finalize notifies once.
        if (removed) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        AppLog.debugWithTag("DataRefreshTracker",
                "Refreshing items changed: %s", new Object[]{items});

        // Listeners run synchronously on the thread that changed the items.
        for (DataRefreshListener lis : listeners) {
            lis.onDataRefresh(this);
        }
    }

    /**
     * Adds an item for refreshing.
     * <p>
     * It is your responsibility to unregister the item.
     *
     * @param type   The type of item to be refreshed.
     * @param manual If true, the item is for manual refresh. Otherwise, it is for
     *               automatic refresh.
     * @param data   The arbitrary data.
     * @return The registration item that must be held and unregistered.
     */
    public DataRefreshRegistration addItem(final DataRefreshType type, final boolean manual,
                                           final Object data) {

        final DataRefreshItem dataItem = new DataRefreshItem(type, manual, data);
        final DataRefreshRegistration item = new DataRefreshRegistration(
                dataItem);

        // Every add notifies, even when an equal item is already tracked. Registrations compare by
        // identity, so each one is separate.
        items.add(item);
        notifyListeners();

        return item;
    }

    public List<DataRefreshItem> getItems() {
        // This returns a snapshot copy in insertion order. Later adds and removes do not affect
        // it.
        final List<DataRefreshItem> iterable = new LinkedList<>();

        for (DataRefreshRegistration item : items) {
            iterable.add(item.item);
        }

        return iterable;
    }

    public boolean removeListener(final DataRefreshListener listener) {
        return listeners.remove(listener);
    }

    public boolean addListener(final DataRefreshListener listener,
                               final boolean doCallNow) {
        // A listener already present is not called again and gives false.
        if (listeners.add(listener)) {
            if (doCallNow) {
                listener.onDataRefresh(this);
            }
            return true;
        }
        return false;
    }

    public static final class DataRefreshItem {
        public final DataRefreshType type;
        public final boolean manual;
        public final Object payload;

        DataRefreshItem(final DataRefreshType type, final boolean manual,
                        final Object payload) {

            this.type = type;
            this.manual = manual;
            this.payload = payload;
        }

        @Override
        public String toString() {
            // Example: a manual CHANNELS item prints "[DataRefreshItem: CHANNELS, manual]". A null
            // type throws here.
            return String.format("[DataRefreshItem: %s, %s]", type.name(),
                    manual ? "manual" : "automatic");
        }
    }

    public final class DataRefreshRegistration {
        final DataRefreshItem item;

        DataRefreshRegistration(final DataRefreshItem item) {
            this.item = item;
        }

        public void unregister() {
            removeItem(this);
        }

        /**
         * A registration that is dropped without unregister still gets removed when it is
         * collected, though only at an unpredictable later time.
         */
        @Override
        protected void finalize() throws Throwable {
            unregister();
            super.finalize();
        }

        @Override
        public String toString() {
            return item.toString();
        }
    }

    public interface DataRefreshListener {
        public void onDataRefresh(DataRefreshTracker tracker);
    }

    public static enum DataRefreshType {

        CHANNELS,

        LINEUPS,

        TAGS,

        ADS,
    }
}
