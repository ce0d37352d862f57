/*
 * Adapts Android's Filter to any CursorFilterOwner. Filtering runs the owner's query on the
 * filter's worker thread and packs the resulting cursor and its row count into FilterResults.
 * Publishing then hands that cursor back to the owner to swap in.
 */
package com.welleren.android.client3.utils;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filter that delegates querying and cursor changes to a {@link CursorFilterOwner}.
 */
class CursorFilter
        extends Filter {

    CursorFilterOwner adapter;

    CursorFilter(CursorFilterOwner adapter) {
        this.adapter = adapter;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return adapter.convertToString((Cursor)resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = adapter.runQuery(constraint);

        FilterResults results = new FilterResults();
        // A null cursor becomes zero results with no values, which publishResults then ignores.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = adapter.getCursor();

        // Skipping a cursor identical to the current one avoids handing the owner the cursor it
        // already holds, and a null result leaves the existing cursor in place.
        if (results.values != null && results.values != oldCursor) {
            adapter.changeCursor((Cursor) results.values);
        }
    }

    /**
     * runQuery is used by performFiltering, getCursor and changeCursor by publishResults, and
     * convertToString by convertResultToString.
     */
    interface CursorFilterOwner {
        Cursor runQuery(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);

        CharSequence convertToString(Cursor cursor);
    }
}
