/*
 * Exposes the app's SQLite tables (countries, states, tags, channels, radio channels, lineups,
 * ads) and a read-only channel guide join through content URIs under one authority. Each CRUD
 * method maps the URI through the shared static UriMatcher to a code, picks a table and where
 * clause from it, and runs the statement on the database from DatabaseHelper.getInstance. The
 * lineup table name always comes from LineupsTable.getTableName(uri). On success the method calls
 * notifyChange for the affected URIs, and query binds each cursor to its request URI, so those
 * notifications reach open cursors. Since the guide is a join rebuilt per query, most writes to
 * channels, radio channels and lineups also notify the guide URIs.
 */
package com.welleren.android.client3.db.content_provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.welleren.android.client3.db.DatabaseHelper;
import com.welleren.android.client3.db.schema.LineupsTable;

public class DataContentProvider extends ContentProvider {

    /**
     * Root of the provider's authority; every table URI below is this authority plus one path
     * segment, and the matcher registers the same segments.
     */
    public static final Uri baseUri = new Uri.Builder().scheme("content").authority("com.welleren.android.client3.db.content_provider").build();
    /**
     * Table URIs serve as notifyChange targets and as the bases for the row URIs that insert
     * returns.
     */
    public static final Uri countriesUri = Uri.parse("content://com.welleren.android.client3.db.content_provider/countries");
    public static final Uri statesUri = Uri.parse("content://com.welleren.android.client3.db.content_provider/states");
    public static final Uri tagsUri = Uri.parse("content://com.welleren.android.client3.db.content_provider/tags");
    public static final Uri channelsUri = Uri.parse("content://com.welleren.android.client3.db.content_provider/channels");
    public static final Uri lineupsUri = Uri.parse("content://com.welleren.android.client3.db.content_provider/lineups");
    public static final Uri adsUri = Uri.parse("content://com.welleren.android.client3.db.content_provider/ads");

    /**
     * The guide has no table of its own and is served only by query; insert, update and delete
     * have no guide case and throw for it.
     */
    public static final Uri guideUri = Uri.parse("content://com.welleren.android.client3.db.content_provider/guide");
    public static final Uri radioChannelsUri = Uri.parse("content://com.welleren.android.client3.db.content_provider/radio_channels");

    /**
     * Codes returned by uriMatcher.match. They must stay distinct, because every switch picks its
     * table and where clause by them; _DIR means the bare table path and _ITEM the same path
     * followed by a numeric id.
     */
    private static final int COUNTRY_DIR = 10;
    private static final int COUNTRY_ITEM = 20;
    private static final int STATE_DIR = 30;
    private static final int STATE_ITEM = 40;
    private static final int TAGS_DIR = 50;
    private static final int TAGS_ITEM = 51;
    private static final int CHANNELS_DIR = 60;
    private static final int CHANNELS_ITEM = 61;
    private static final int LINEUP_DIR = 70;
    private static final int LINEUP_ITEM = 71;
    private static final int ADS_DIR = 80;
    private static final int ADS_ITEM = 81;

    private static final int CHANNEL_GUIDE_DIR = 90;
    private static final int CHANNEL_GUIDE_ITEM = 91;
    private static final int RADIO_CHANNELS_DIR = 92;

    // Channels joined with their lineup shows, used as the table of the guide queries. It is built
    // for each query, so it follows the lineup table and the channel table of that moment.
    private static String channelGuideQuery(Uri uri) {
        // When the lineup table for this URI is LineupsTable.TABLE_NAME the join uses channels,
        // otherwise radio_channels, so each lineup table is paired with its own channel table.
        final String lineups = LineupsTable.getTableName(uri);
        final String channels = LineupsTable.TABLE_NAME.equals(lineups) ? "channels" : "radio_channels";
        // The LEFT OUTER JOIN yields one row per channel and show and keeps channels that have no
        // shows, with null show columns. Both _id columns are renamed so the result has no
        // clashing names. The whole string is parenthesised so db.query can take it as its table.
        return "(SELECT " + channels + "._id AS channel_id_alias, " + channels + ".channel_status, " + channels + ".channel_title, " + channels + ".channel_subscription_plan, " + channels + ".channel_logo_uri, " + channels + ".channel_tags, " + channels + ".channel_chtype, " +
            lineups + "._id AS show_id_alias, " +
            lineups + ".show_channel_id, " +
            lineups + ".show_title, " +
            lineups + ".show_start_time, " +
            lineups + ".show_end_time, " +
            lineups + ".show_ratings, " +
            lineups + ".show_genres, " +
            lineups + ".show_image, " +
            lineups + ".show_description"
            + " FROM " + channels + " LEFT OUTER JOIN " + lineups + " ON " + channels + "._id = " + lineups + ".show_channel_id )";
    }

    // Same join restricted to one channel; %s is the channel id
    private static String channelGuideByIdQuery(Uri uri) {
        // Relies on " )" occurring once, at the close of the subquery, so the WHERE lands just
        // before it. For guide/3, after String.format the end reads "show_channel_id WHERE
        // channel_id_alias=3 )". No other % may appear in the query, or the later String.format
        // would misread it.
        return channelGuideQuery(uri).replace(" )", " WHERE channel_id_alias=%s )");
    }

    /**
     * Built once in the static block and shared by all calls. A URI that is not registered returns
     * NO_MATCH and reaches each method's default branch, which throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;

    static {

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "countries", COUNTRY_DIR);
        // "#" matches only numeric segments, so item handlers can treat the last path segment as a
        // number.
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "countries/#", COUNTRY_ITEM);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "states", STATE_DIR);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "states/#", STATE_ITEM);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "tags", TAGS_DIR);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "tags/#", TAGS_ITEM);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "channels", CHANNELS_DIR);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "channels/#", CHANNELS_ITEM);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "lineups", LINEUP_DIR);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "lineups/#", LINEUP_ITEM);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "ads", ADS_DIR);
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "ads/#", ADS_ITEM);

        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "guide", CHANNEL_GUIDE_DIR);
        // The number in guide/# is a channel id, compared against channel_id_alias in the join.
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "guide/#", CHANNEL_GUIDE_ITEM);
        // radio_channels has only a directory code. It is served by insert, query and delete,
        // while update throws for it.
        uriMatcher.addURI("com.welleren.android.client3.db.content_provider", "radio_channels", RADIO_CHANNELS_DIR);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed. Notifications go out only when that number is above
        // zero, so a delete that matches nothing leaves observers alone.
        int count;
        SQLiteDatabase db;
        db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
        ContentResolver cr;
        cr = getContext().getContentResolver();
        String rowId;

        // Directory cases pass a null where clause and clear the whole table, whatever the
        // selection. Item cases build "_id=<id>" and append " and " plus the selection only when
        // it is non-empty, passing selectionArgs only then; countries/5 with "code=?" gives "_id=5
        // and code=?".
        switch (uriMatcher.match(uri)) {
            case COUNTRY_DIR:
                count = db.delete("country", null, null);
                if(count > 0) {
                    cr.notifyChange(countriesUri, null);
                }
                break;
            case COUNTRY_ITEM:
                rowId = uri.getLastPathSegment();
                count = db.delete("country",
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ?
                                " and " + selection : ""), TextUtils.isEmpty(selection) ? null : selectionArgs);
                if(count > 0) {
                    cr.notifyChange(countriesUri, null);
                    // Both the table URI and the row URI are notified, since observers may be
                    // registered on either.
                    cr.notifyChange(uri, null);
                }
                break;
            case STATE_DIR:
                count = db.delete("state", null, null);
                if(count > 0) {
                    cr.notifyChange(statesUri, null);
                }
                break;
            case STATE_ITEM:
                rowId = uri.getLastPathSegment();
                count = db.delete("state",
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ?
                                " and " + selection : ""), TextUtils.isEmpty(selection) ? null : selectionArgs);
                if(count > 0) {
                    cr.notifyChange(statesUri, null);
                    cr.notifyChange(uri, null);
                }
                break;
            case TAGS_DIR:
                count = db.delete("tags", null, null);
                if(count > 0) {
                    cr.notifyChange(tagsUri, null);
                }
                break;
            case TAGS_ITEM:
                rowId = uri.getLastPathSegment();
                count = db.delete("tags",
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ?
                                " and " + selection : ""), TextUtils.isEmpty(selection) ? null : selectionArgs);
                if(count > 0) {
                    cr.notifyChange(tagsUri, null);
                    cr.notifyChange(uri, null);
                }
                break;
            case CHANNELS_DIR:
                count = db.delete("channels", null, null);
                if(count > 0) {
                    cr.notifyChange(channelsUri, null);
                    // The guide join reads channels, so open guide cursors must also hear about
                    // channel changes.
                    cr.notifyChange(DataContentProvider.guideUri, null);
                }
                break;
            case CHANNELS_ITEM:
                rowId = uri.getLastPathSegment();
                count = db.delete("channels",
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ?
                                " and " + selection : ""), TextUtils.isEmpty(selection) ? null : selectionArgs);
                if(count > 0) {
                    cr.notifyChange(channelsUri, null);
                    cr.notifyChange(uri, null);
                    cr.notifyChange(DataContentProvider.guideUri, null);
                    // guide/<id> uses the same channel id, so the single-channel guide for this
                    // channel is notified too; Long.valueOf parses the digits that "#" matched.
                    cr.notifyChange(ContentUris.withAppendedId(guideUri, Long.valueOf(rowId)), null);
                }
                break;
            case LINEUP_DIR:
                // Clears whichever lineup table the URI maps to.
                count = db.delete(LineupsTable.getTableName(uri), null, null);
                if(count > 0) {
                    cr.notifyChange(lineupsUri, null);
                }
                break;
            case LINEUP_ITEM:
                // For lineups the number is a channel id: lineups/7 removes every show with
                // show_channel_id 7, narrowed by the selection if one is given, not the row whose
                // _id is 7.
                rowId = uri.getLastPathSegment();
                count = db.delete(LineupsTable.getTableName(uri),
                        "show_channel_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ?
                                " and " + selection : ""), TextUtils.isEmpty(selection) ? null : selectionArgs);
                if(count > 0) {
                    cr.notifyChange(lineupsUri, null);
                    cr.notifyChange(uri, null);
                }
                break;
            case RADIO_CHANNELS_DIR:
                count = db.delete("radio_channels", null, null);
                if(count > 0) {
                    cr.notifyChange(radioChannelsUri, null);
                    cr.notifyChange(DataContentProvider.guideUri, null);
                }
                break;
            case ADS_DIR:
                count = db.delete("ads", null, null);
                if(count > 0) {
                    cr.notifyChange(adsUri, null);
                }
                break;
            case ADS_ITEM:
                rowId = uri.getLastPathSegment();
                count = db.delete("ads",
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ?
                                " and " + selection : ""), TextUtils.isEmpty(selection) ? null : selectionArgs);
                if(count > 0) {
                    cr.notifyChange(adsUri, null);
                    cr.notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri.toString());

        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedRowUri;
        long rowId;
        SQLiteDatabase db;
        db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        ContentResolver cr;
        cr = getContext().getContentResolver();

        switch (uriMatcher.match(uri)) {
            // lineups/# is rejected outright; the other item URIs have no case and reach the
            // default branch.
            case LINEUP_ITEM:
                throw new SQLException("Failed to insert row into " + uri);
            case LINEUP_DIR:
                rowId = db.insert(LineupsTable.getTableName(uri), null, values);
                if (-1 != rowId) {
                    insertedRowUri = ContentUris.withAppendedId(DataContentProvider.lineupsUri, rowId);
                    cr.notifyChange(insertedRowUri, null);
                    cr.notifyChange(uri, null);
                    cr.notifyChange(DataContentProvider.guideUri, null);
                    // values must hold show_channel_id, because its value is unboxed into
                    // guide/<id> so that the single-channel guide of the show's channel reloads.
                    cr.notifyChange(ContentUris.withAppendedId(DataContentProvider.guideUri, values.getAsLong("show_channel_id")), null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case ADS_DIR:
                rowId = db.insert("ads", null, values);
                if (-1 != rowId) {
                    insertedRowUri = ContentUris.withAppendedId(DataContentProvider.adsUri, rowId);
                    cr.notifyChange(insertedRowUri, null);
                    cr.notifyChange(uri, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case CHANNELS_DIR:
                // A new channel shows up in the guide at once, as a row with null show columns
                // from the left join, so guideUri is notified as well.
                rowId = db.insert("channels", null, values);
                if (-1 != rowId) {
                    insertedRowUri = ContentUris.withAppendedId(channelsUri, rowId);
                    cr.notifyChange(insertedRowUri, null);
                    cr.notifyChange(uri, null);
                    cr.notifyChange(guideUri, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case TAGS_DIR:
                rowId = db.insert("tags", null, values);
                if (-1 != rowId) {
                    insertedRowUri = ContentUris.withAppendedId(tagsUri, rowId);
                    cr.notifyChange(insertedRowUri, null);
                    cr.notifyChange(uri, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case COUNTRY_DIR:
                rowId = db.insert("country", null, values);
                if (-1 != rowId) {
                    insertedRowUri = ContentUris.withAppendedId(DataContentProvider.countriesUri, rowId);
                    cr.notifyChange(insertedRowUri, null);
                    cr.notifyChange(uri, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case STATE_DIR:
                rowId = db.insert("state", null, values);
                if (-1 != rowId) {
                    insertedRowUri = ContentUris.withAppendedId(DataContentProvider.statesUri, rowId);
                    cr.notifyChange(insertedRowUri, null);
                    cr.notifyChange(uri, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case RADIO_CHANNELS_DIR:
                rowId = db.insert("radio_channels", null, values);
                if (-1 != rowId) {
                    insertedRowUri = ContentUris.withAppendedId(DataContentProvider.radioChannelsUri, rowId);
                    cr.notifyChange(insertedRowUri, null);
                    cr.notifyChange(uri, null);
                    // Radio channels feed the guide join when the lineup table is not the default
                    // one, so guide cursors are notified here as for channels.
                    cr.notifyChange(guideUri, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri.toString());

        }
        return insertedRowUri;
    }

    @Override
    public boolean onCreate() {
        // Opens the database through the shared helper when the provider is created; returning
        // true reports that the provider loaded.
        DatabaseHelper.getInstance(getContext()).getReadableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String rowId;
        Cursor retCursor;
        SQLiteDatabase db;
        db = DatabaseHelper.getInstance(getContext()).getReadableDatabase();

        switch (uriMatcher.match(uri)) {
            case COUNTRY_DIR:
                retCursor = db.query("country", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case COUNTRY_ITEM:
                rowId = uri.getLastPathSegment();
                retCursor = db.query("country",
                        projection,
                        "_id = ?",
                        new String[]{rowId}, null, null,
                        sortOrder);
                break;
            case STATE_DIR:
                retCursor = db.query("state", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case STATE_ITEM:
                rowId = uri.getLastPathSegment();
                retCursor = db.query("state",
                        projection,
                        "_id = ?",
                        new String[]{rowId}, null, null,
                        sortOrder);
                break;
            case TAGS_DIR:
                retCursor = db.query("tags", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TAGS_ITEM:
                rowId = uri.getLastPathSegment();
                retCursor = db.query("tags",
                        projection,
                        "_id = ?",
                        new String[]{rowId}, null, null,
                        sortOrder);
                break;
            case CHANNELS_DIR:
                retCursor = db.query("channels", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CHANNELS_ITEM:
                rowId = uri.getLastPathSegment();
                retCursor = db.query("channels",
                        projection,
                        "_id = ?",
                        new String[]{rowId}, null, null,
                        sortOrder);
                break;
            case LINEUP_DIR:
                retCursor = db.query(LineupsTable.getTableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // lineups/# returns all shows of one channel, matched on show_channel_id rather than
            // _id.
            case LINEUP_ITEM:
                rowId = uri.getLastPathSegment();
                retCursor = db.query(LineupsTable.getTableName(uri),
                        projection,
                        "show_channel_id = ?",
                        new String[]{rowId}, null, null,
                        sortOrder);
                break;
            case ADS_DIR:
                retCursor = db.query("ads", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ADS_ITEM:
                rowId = uri.getLastPathSegment();
                retCursor = db.query("ads",
                        projection,
                        "_id = ?",
                        new String[]{rowId}, null, null,
                        sortOrder);
                break;
            case CHANNEL_GUIDE_DIR:
                // The guide subquery is the FROM of this query, so the selection and sort work on
                // the aliased join columns such as channel_id_alias or show_start_time.
                retCursor = db.query(channelGuideQuery(uri), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CHANNEL_GUIDE_ITEM:
                rowId = uri.getLastPathSegment();
                // String.format puts the channel id into the subquery's WHERE. The caller's
                // selection then filters that channel's joined rows, for example by show times.
                retCursor = db.query(String.format(channelGuideByIdQuery(uri), rowId), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case RADIO_CHANNELS_DIR:
                retCursor = db.query("radio_channels", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri.toString());
        }
        // Binds the cursor to the request URI, so the notifyChange calls made by the write methods
        // reach it.
        if (null != retCursor) {
            retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return retCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String rowId;
        // Returns the count of changed rows, and notifies only when it is above zero.
        int count;
        SQLiteDatabase db;
        db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        ContentResolver cr;
        cr = getContext().getContentResolver();
        // Country, tags and ads items bind the id as "_id = ?" and ignore the selection. State,
        // channels and lineup items put "_id=<id>" (show_channel_id for lineups) before " AND "
        // plus the selection when there is one; channels/4 with "channel_status=?" gives "_id=4
        // AND channel_status=?". Guide and radio_channels URIs have no case here and throw.
        switch (uriMatcher.match(uri)) {
            case COUNTRY_DIR:
                count = db.update("country",
                        values,
                        selection,
                        selectionArgs);
                if(count > 0) {
                    cr.notifyChange(countriesUri, null);
                }
                break;
            case COUNTRY_ITEM:
                rowId = uri.getLastPathSegment();
                count = db.update("country", values, "_id = ?", new String[]{rowId});
                if(count > 0) {
                    cr.notifyChange(countriesUri, null);
                    cr.notifyChange(uri, null);
                }
                break;
            case STATE_DIR:
                count = db.update("state",
                        values,
                        selection,
                        selectionArgs);
                if(count > 0) {
                    cr.notifyChange(statesUri, null);
                }
                break;
            case STATE_ITEM:
                rowId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = db.update("state",
                            values,
                            "_id=" + rowId,
                            null);
                } else {
                    count = db.update("state",
                            values,
                            "_id=" + rowId
                                    + " AND "
                                    + selection,
                            selectionArgs);
                }
                if(count > 0) {
                    cr.notifyChange(statesUri, null);
                    cr.notifyChange(uri, null);
                }
                break;
            case TAGS_DIR:
                count = db.update("tags",
                        values,
                        selection,
                        selectionArgs);
                if(count > 0) {
                    cr.notifyChange(tagsUri, null);
                }
                break;
            case TAGS_ITEM:
                rowId = uri.getLastPathSegment();
                count = db.update("tags",
                        values,
                        "_id = ?",
                        new String[]{rowId});
                if(count > 0) {
                    cr.notifyChange(tagsUri, null);
                    cr.notifyChange(uri, null);
                }
                break;
            case CHANNELS_DIR:
                count = db.update("channels",
                        values,
                        selection,
                        selectionArgs);
                if(count > 0) {
                    cr.notifyChange(channelsUri, null);
                    cr.notifyChange(guideUri, null);
                }
                break;
            case CHANNELS_ITEM:
                rowId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = db.update("channels",
                            values,
                            "_id=" + rowId,
                            null);
                } else {
                    count = db.update("channels",
                            values,
                            "_id=" + rowId
                                    + " AND "
                                    + selection,
                            selectionArgs);
                }
                if(count > 0) {
                    cr.notifyChange(channelsUri, null);
                    cr.notifyChange(uri, null);
                    cr.notifyChange(guideUri, null);
                    // Any change to a channel row also changes its guide rows, so both guideUri
                    // and guide/<id> are notified.
                    cr.notifyChange(ContentUris.withAppendedId(guideUri, Long.valueOf(rowId)), null);
                }
                break;

            case LINEUP_DIR:
                count = db.update(LineupsTable.getTableName(uri),
                        values,
                        selection,
                        selectionArgs);
                if(count > 0) {
                    cr.notifyChange(lineupsUri, null);
                    cr.notifyChange(guideUri, null);
                }
                break;
            case LINEUP_ITEM:
                rowId = uri.getLastPathSegment();
                // lineups/<channel id> updates every show of that channel. Without a selection,
                // null args are passed, since the where clause then has no placeholders.
                if (TextUtils.isEmpty(selection)) {
                    count = db.update(LineupsTable.getTableName(uri),
                            values,
                            "show_channel_id=" + rowId,
                            null);
                } else {
                    count = db.update(LineupsTable.getTableName(uri),
                            values,
                            "show_channel_id=" + rowId
                                    + " AND "
                                    + selection,
                            selectionArgs);
                }
                if(count > 0) {
                    cr.notifyChange(lineupsUri, null);
                    cr.notifyChange(uri, null);
                    cr.notifyChange(guideUri, null);
                    // The guide joins these shows, so the channel's single-channel guide URI is
                    // notified alongside the full guide.
                    cr.notifyChange(ContentUris.withAppendedId(guideUri, Long.valueOf(rowId)), null);
                }
                break;
            case ADS_DIR:
                count = db.update("ads",
                        values,
                        selection,
                        selectionArgs);
                if(count > 0) {
                    cr.notifyChange(adsUri, null);
                }
                break;
            case ADS_ITEM:
                rowId = uri.getLastPathSegment();
                count = db.update("ads",
                        values,
                        "_id = ?",
                        new String[]{rowId});
                if(count > 0) {
                    cr.notifyChange(adsUri, null);
                    cr.notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri.toString());
        }
        return count;
    }


    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int returnCount = 0;
        SQLiteDatabase db;
        db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
        ContentResolver cr = getContext().getContentResolver();
        // Only LINEUP_DIR is batched here. Any other URI is passed to the base class, which
        // inserts each row through insert().
        switch (uriMatcher.match(uri)) {
            case LINEUP_DIR:
                // All rows share one transaction. Any exception skips setTransactionSuccessful, so
                // endTransaction in finally rolls back every row of the batch instead of leaving
                // part of it.
                db.beginTransaction();
                try {
                    int i = 0;
                    ContentValues cv;
                    for (i = 0, returnCount = 0; i < values.length; i++, returnCount++) {
                        cv = values[i];
                        long _id = db.insertOrThrow(LineupsTable.getTableName(uri), null, cv);
                        // insertOrThrow already throws on a failed row; this check also turns a
                        // non-positive id into an SQLException and so aborts the batch.
                        if (_id <= 0) {
                            throw new SQLException("Failed to insert row into " + uri);
                        }
                    }
                    db.setTransactionSuccessful();
                    // Notifications go out once for the whole batch instead of once per row; an
                    // empty array commits nothing, still notifies, and returns 0.
                    cr.notifyChange(uri, null);
                    cr.notifyChange(guideUri, null);
                    // Sets the result to the batch size; it is returned only when every row went
                    // in.
                    returnCount = values.length;
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                // The base implementation calls insert for each row, so these URIs follow insert's
                // rules and notifications, and stop at the first row that throws.
                return super.bulkInsert(uri, values);
        }

        return returnCount;

    }
}
