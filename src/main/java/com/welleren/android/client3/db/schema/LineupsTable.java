/*
 * Defines the two lineup tables, lineups for TV and lineupsradio for radio. They have identical
 * show columns and a foreign key on show_channel_id, pointing at channels or radio_channels
 * respectively. Show.fromCursor uses the column constants to read rows, and getTableName picks
 * which of the two tables a content URI reaches.
 */
package com.welleren.android.client3.db.schema;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welleren.android.client3.app.App;

public class LineupsTable {

    public static String getTableName(Uri uri) {
        // Picks the lineup table for the content type the URI names (?type=TV or Radio, as
        // LineupUpdater's writes do), else for the current content type: lineupsradio for
        // "Radio", lineups for any other value.
        final String type = uri.getQueryParameter("type");
        return ("Radio".equals(type != null ? type : App.contentType) ? LineupsTable.TABLE_NAME_RADIO : LineupsTable.TABLE_NAME);
    }
    /**
     * Start and end times are stored as INTEGER epoch milliseconds, which Show reads with getLong.
     */
    public static final String
            COLUMN_SHOW_KEY = "_id",
            COLUMN_SHOW_CHANNEL_ID = "show_channel_id",
            COLUMN_SHOW_TITLE = "show_title",
            COLUMN_SHOW_START_TIME = "show_start_time",
            COLUMN_SHOW_END_TIME = "show_end_time",
            COLUMN_SHOW_RATINGS = "show_ratings",
            COLUMN_SHOW_GENRES = "show_genres",
            COLUMN_SHOW_DESCRIPTION = "show_description",
            COLUMN_SHOW_IMAGE = "show_image";

    /**
     * The alias the guide queries give the show id. Show.fromCursor prefers it over _id when both
     * are present.
     */
    public static final String
            COLUMN_ALIAS_SHOW_KEY = "show_id_alias";

    public static final String
            TABLE_NAME = "lineups",
            TABLE_NAME_RADIO = "lineupsradio";

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        // Deleting or renumbering a channel row deletes or updates its shows here, but only while
        // foreign keys are on, which DatabaseHelper.onOpen arranges.
        String tvCmd =
                "create table "+TABLE_NAME+"("
                        + COLUMN_SHOW_KEY + " integer primary key autoincrement, "
                        + COLUMN_SHOW_CHANNEL_ID + " integer not null, "
                        + COLUMN_SHOW_TITLE + " text not null,"
                        + COLUMN_SHOW_START_TIME + " INTEGER not null, "
                        + COLUMN_SHOW_END_TIME + "  INTEGER not null,"
                        + COLUMN_SHOW_RATINGS + " text,"
                        + COLUMN_SHOW_GENRES + " text,"
                        + COLUMN_SHOW_DESCRIPTION + " text,"
                        + COLUMN_SHOW_IMAGE + "  text, "
                        + "foreign key (" + COLUMN_SHOW_CHANNEL_ID + ")"
                        + " REFERENCES "
                        + "channels"
                        + "(" + "_id" + ")"
                        + " ON DELETE CASCADE ON UPDATE CASCADE"
                        + ");";
        sqLiteDatabase.execSQL(tvCmd);
        // Same layout as the TV table except for the parent table. SQLite checks a foreign key's
        // parent only when rows change, so this table can be created before radio_channels exists,
        // as DatabaseHelper's create order does.
        String radioCmd =
                "create table "+TABLE_NAME_RADIO+"("
                        + COLUMN_SHOW_KEY + " integer primary key autoincrement, "
                        + COLUMN_SHOW_CHANNEL_ID + " integer not null, "
                        + COLUMN_SHOW_TITLE + " text not null,"
                        + COLUMN_SHOW_START_TIME + " INTEGER not null, "
                        + COLUMN_SHOW_END_TIME + "  INTEGER not null,"
                        + COLUMN_SHOW_RATINGS + " text,"
                        + COLUMN_SHOW_GENRES + " text,"
                        + COLUMN_SHOW_DESCRIPTION + " text,"
                        + COLUMN_SHOW_IMAGE + "  text, "
                        + "foreign key (" + COLUMN_SHOW_CHANNEL_ID + ")"
                        + " REFERENCES "
                        + "radio_channels"
                        + "(" + "_id" + ")"
                        + " ON DELETE CASCADE ON UPDATE CASCADE"
                        + ");";
        sqLiteDatabase.execSQL(radioCmd);
    }

}
