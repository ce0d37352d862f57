/*
 * Runs a content-resolver query on the loader's background thread and hands the subclass's
 * converted result to the UI. It keeps that result, and the cursor inside it, alive until a newer
 * result arrives or the loader resets. One observer serves both the returned cursor and the
 * optional notify URIs. A change it sees either reloads at once while the loader is started or
 * marks the content changed so that onStartLoading reloads. deliverResult is the single place
 * where the held result is swapped and the old one closed, and onReset releases everything.
 */
package com.welleren.android.client3.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Queries a content URI off the main thread and lets the subclass turn the cursor into its own
 * result in convertCursor, on the same background thread. The result keeps the cursor, which is
 * closed when a newer result replaces it or the loader is reset. A change to the queried URI, or
 * to any of the extra notify URIs, reloads.
 */
public abstract class AsyncCursorLoader extends AsyncTaskLoader<AsyncCursorLoader.CursorResult> {

    /**
     * A single observer is registered both on every loaded cursor and on the notify URIs, so a
     * change reported through either path ends in a reload.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private final Uri[] notifyUris;
    /**
     * Keeps the notify URIs from being registered again on every start; onReset clears the flag so
     * that a later start registers them anew.
     */
    private boolean notifyRegistered = false;
    /**
     * The result last delivered; it owns its cursor and is closed when it is replaced or when the
     * loader resets.
     */
    private CursorResult result;

    public AsyncCursorLoader(Context context, Uri uri, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder) {
        this(context, uri, projection, selection, selectionArgs, sortOrder, null);
    }

    public AsyncCursorLoader(Context context, Uri uri, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder, Uri[] notifyUris) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.notifyUris = notifyUris;
    }

    /**
     * Runs on the loader's background thread with a non-null cursor positioned before the first
     * row.
     */
    protected abstract CursorResult convertCursor(Cursor cursor);

    @Override
    public CursorResult loadInBackground() {
        Cursor cursor = getContext().getContentResolver()
                .query(uri, projection, selection, selectionArgs, sortOrder);
        // A provider that returns no cursor yields a null result; with nothing held, the next
        // onStartLoading forces another load.
        if (cursor == null) {
            return null;
        }
        // The observer is registered before conversion, so a change made while convertCursor runs
        // still triggers a reload.
        cursor.registerContentObserver(observer);
        return convertCursor(cursor);
    }

    @Override
    public void deliverResult(CursorResult data) {
        // A result that arrives after reset has no receiver, so it is closed at once to release
        // its cursor.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        CursorResult old = result;
        result = data;
        // While the loader is stopped, the new result is only held; onStartLoading delivers it
        // again later.
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old result is closed only after the new one has been delivered, so the consumer
        // never holds a closed cursor in between. The identity check keeps the result from being
        // closed when onStartLoading redelivers that same result.
        if (old != null && old != data) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        // Registration happens on the first start rather than in the constructor. Passing true for
        // notifyForDescendants makes changes to URIs below each notify URI count too.
        if (!notifyRegistered && notifyUris != null) {
            ContentResolver resolver = getContext().getContentResolver();
            for (Uri notifyUri : notifyUris) {
                resolver.registerContentObserver(notifyUri, true, observer);
            }
            notifyRegistered = true;
        }
        // Hands the held result straight back on restart, without waiting for a query.
        if (result != null) {
            deliverResult(result);
        }
        // Reloads when a change was seen while stopped, or when nothing is held yet, as on the
        // first start or after a null result.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels a running load; if the cancelled load still produces a result, that result goes
        // to onCanceled and is closed there.
        cancelLoad();
    }

    @Override
    public void onCanceled(CursorResult data) {
        if (data != null) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (notifyRegistered) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            notifyRegistered = false;
        }
        // The held result is closed and the field cleared, so no later redelivery can hand out a
        // closed cursor.
        if (result != null) {
            result.close();
        }
        result = null;
    }

    /**
     * Base of the loaders' results. It holds the cursor the result was read from.
     */
    public static class CursorResult {
        private final Cursor cursor;

        public CursorResult(Cursor cursor) {
            this.cursor = cursor;
        }

        /**
         * Package-private, so only classes in this package, such as the loader, release the
         * cursor. A null cursor or a repeated call does nothing.
         */
        void close() {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
