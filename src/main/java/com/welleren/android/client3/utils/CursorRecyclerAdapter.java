package com.welleren.android.client3.utils;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

/**
 * Adapts a Cursor to a RecyclerView. Each row is the cursor row at the same position, and its
 * stable id comes from the "_id" column. Subclasses fill in rows through bindView.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
        implements Filterable, CursorFilter.CursorFilterOwner {

    private Cursor cursor;

    private boolean dataValid;
    private int idColumn;
    private CursorContentObserver contentObserver;
    private DataSetObserver dataSetObserver;

    private FilterQueryProvider filterQueryProvider;
    private CursorFilter filter;

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     * @param cursor The cursor from which to get the data.
     */
    public CursorRecyclerAdapter(Cursor cursor) {
        setCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // dataValid turns false when the cursor is invalidated, so the list then reports 0 items
        // while the cursor reference is still kept.
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // This gives 0 both when the data is invalid and when the position cannot be reached, so 0
        // is not a reliable id on its own.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        } else {
            return 0;
        }
    }

    /**
     * <p>Runs a query with the specified constraint. This query is requested
     * by the filter attached to this adapter.</p>
     * <p>
     * The query is provided by a
     * {@link android.widget.FilterQueryProvider}.
     * If no provider is specified, the current cursor is not filtered and is
     * returned.
     * </p>
     * <p>
     * <p>If a provider is used, this method does not close the current
     * cursor, nor does it call {@link #setCursor(android.database.Cursor)}.</p>
     *
     * @param constraint the constraint with which the query must be filtered
     * @return a Cursor representing the results of the new query
     * @see #getFilter()
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        // With no provider, the current cursor comes back unchanged, and CursorFilter then skips
        // changeCursor because the result is the cursor already in use.
        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        }
        return cursor;
    }

    /**
     * <p>Sets the initial Cursor, creates the observers and registers them
     * on the cursor if one is given.</p>
     *
     * @param newCursor The new cursor to be used.
     */
    void setCursor(Cursor newCursor) {
        final boolean cursorPresent = newCursor != null;
        cursor = newCursor;
        dataValid = cursorPresent;
        // This throws IllegalArgumentException if the cursor has no "_id" column. -1 marks the
        // absence of a cursor.
        idColumn = cursorPresent ? newCursor.getColumnIndexOrThrow("_id") : -1;

        boolean registerObservers = cursorPresent;

        // Both observers are created even for a null cursor, so that a later swapCursor has them
        // ready to register.
        this.contentObserver = new CursorContentObserver();
        this.dataSetObserver = new CursorDataSetObserver();

        if (registerObservers) {
            if (contentObserver != null)
                newCursor.registerContentObserver(contentObserver);

            if (dataSetObserver != null)
                newCursor.registerDataSetObserver(dataSetObserver);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // The cursor is repositioned for every bind, so bindView must read the current row and
        // must not move the cursor itself.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindView(holder, cursor);
    }

    /**
     * Bind an existing view to the data pointed to by cursor
     * 
     * @param holder
     *            The ViewHolder to bind
     * @param cursor
     *            The cursor to bind
     */
    public abstract void bindView(VH holder, Cursor cursor);

    /**
     * <p>
     * Returns the cursor.
     * </p>
     * 
     * @return the cursor.
     */
    @Override
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing
     * cursor it will be closed.
     * 
     * @param cursor
     *            The new cursor to be used
     */
    @Override
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor. returns the old Cursor.
     * 
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Returning null for the same cursor stops changeCursor from closing the cursor that is
        // still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        final int oldCount = getItemCount();
        // The observers are detached from the old cursor before they are attached to the new one,
        // so they never listen to both. The old cursor is not closed here; the caller owns it.
        if (oldCursor != null) {
            if (contentObserver != null) {
                oldCursor.unregisterContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (contentObserver != null) {
                newCursor.registerContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                newCursor.registerDataSetObserver(dataSetObserver);
            }
            // This throws if the new cursor lacks "_id". By then the cursor and observers have
            // already been switched.
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            // notify the observers about the data set change
            dataValid = true;
            notifyDataSetChanged();

        } else {
            idColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyItemRangeRemoved(0, oldCount);
        }
        return oldCursor;
    }

    /**
     * Called when the {@link ContentObserver} on the cursor receives a change
     * notification. The default implementation does nothing, but may be
     * overridden by sub classes.
     * 
     * @see ContentObserver#onChange(boolean)
     */
    protected void onContentChanged() {
    }

    /**
     * new Handler() binds to the Looper of the thread that builds the adapter, and onChange is
     * delivered on that thread, so construction needs a Looper thread.
     */
    private class CursorContentObserver extends ContentObserver {
        public CursorContentObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private class CursorDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // A requery or refill makes the data usable again, and the whole list is redrawn.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // Once invalidated, getItemCount reports 0, and onBindViewHolder would throw until
            // onChanged runs again.
            final int count = getItemCount();
            dataValid = false;
            notifyItemRangeRemoved(0, count);
        }
    }

    /**
     * <p>Converts the cursor into a CharSequence. Subclasses should override this
     * method to convert their results. The default implementation returns an
     * empty String for null values or the default String representation of
     * the value.</p>
     *
     * @param cursor the cursor to convert to a CharSequence
     * @return a CharSequence representing the value
     */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        // For a null cursor this returns "". Otherwise it returns Object-style text rather than
        // column data.
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * <p>Returns a filter that can be used to query the underlying data.
     * The filter is created on the first call and reused afterwards.</p>
     *
     * @return a Filter that can be used to filter on the data of the cursor
     * @see #convertToString(android.database.Cursor)
     * @see #runQuery(CharSequence)
     * @see #getCursor()
     */
    @Override
    public Filter getFilter() {
        // Created lazily, and the same instance is reused on every later call.
        if (filter == null) {
            filter = new CursorFilter(this);
        }
        return filter;
    }
}
