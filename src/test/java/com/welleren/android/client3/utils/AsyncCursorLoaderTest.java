/*
 * Registers a ContentProvider that serves one row numbered by how many queries it has answered,
 * and runs a TitleLoader that turns each cursor into a TitleResult. The test checks that results
 * reach the listener, that a change on a notify URI causes a reload, and that cursors are closed
 * when replaced or reset. waitForResults advances the main looper with short sleeps, because
 * results arrive through it.
 */
package com.welleren.android.client3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncCursorLoaderTest {

    private static final Uri SHOWS = Uri.parse("content://test.shows/lineups");
    private static final Uri GUIDE = Uri.parse("content://test.shows/guide");

    /** Serves one row whose title counts the queries made so far. */
    public static class ShowsProvider extends ContentProvider {
        /**
         * Incremented before each row is built, so the first query returns "show 1" and the second
         * "show 2".
         */
        int queries;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title"});
            c.addRow(new Object[]{1, "show " + (++queries)});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Keeps its own cursor reference so the test can check isClosed after the loader has moved on.
     */
    static class TitleResult extends AsyncCursorLoader.CursorResult {
        final String title;
        final Cursor cursor;

        TitleResult(Cursor cursor, String title) {
            super(cursor);
            this.cursor = cursor;
            this.title = title;
        }
    }

    static class TitleLoader extends AsyncCursorLoader {
        TitleLoader() {
            // The only notify URI is GUIDE, a different URI from the one queried, so the test
            // shows a change there alone triggers a reload.
            super(RuntimeEnvironment.getApplication(), SHOWS, null, null, null, null, new Uri[]{GUIDE});
        }

        @Override
        protected CursorResult convertCursor(Cursor cursor) {
            // A fresh cursor sits before its first row; column 1 is title.
            cursor.moveToFirst();
            return new TitleResult(cursor, cursor.getString(1));
        }
    }

    /**
     * The loader hands the converted row to its listener, reloads when a notify URI changes, and
     * closes the cursor of the result it replaces.
     */
    @Test
    public void deliversConvertedRowsAndReloadsWhenNotifyUriChanges() throws Exception {
        Robolectric.setupContentProvider(ShowsProvider.class, "test.shows");
        final List<TitleResult> results = new ArrayList<>();
        TitleLoader loader = new TitleLoader();
        loader.registerListener(0, new Loader.OnLoadCompleteListener<AsyncCursorLoader.CursorResult>() {
            @Override
            public void onLoadComplete(Loader<AsyncCursorLoader.CursorResult> l, AsyncCursorLoader.CursorResult data) {
                results.add((TitleResult) data);
            }
        });

        loader.startLoading();
        waitForResults(results, 1);
        // A change on GUIDE must cause a second query, which yields "show 2".
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(GUIDE, null);
        waitForResults(results, 2);

        assertEquals("show 1", results.get(0).title);
        assertEquals("show 2", results.get(1).title);
        // The first cursor is closed once its result is replaced, and reset closes the current
        // one.
        assertTrue(results.get(0).cursor.isClosed());
        loader.reset();
        assertTrue(results.get(1).cursor.isClosed());
    }

    private static void waitForResults(List<TitleResult> results, int count) throws InterruptedException {
        // At most 500 turns of 10 ms, about five seconds; the exact count is then asserted, so
        // extra deliveries fail too.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
    }
}
