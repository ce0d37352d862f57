/*
 * Creates radio_channels with the same columns as channels, so Channel.fromCursor can read rows
 * from either. It is the parent table for lineupsradio.
 */
package com.welleren.android.client3.db.schema;

import android.database.sqlite.SQLiteDatabase;

public class RadioChannelsTable {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        // An insert that reuses an existing _id replaces the old row rather than failing, so
        // saving a channel again overwrites it by id.
        String command =
                "create table "+"radio_channels("
                        +"_id integer primary key ON CONFLICT REPLACE, "
                        +"channel_order integer not null, "
                        +"channel_status text not null, "
                        +"channel_title text not null, "
                        +"channel_subscription_plan text,"
                        +"channel_logo_uri  text not null,"
                        +"channel_tags  text not null,"
                        +"channel_chtype  text"
                        +");";

        sqLiteDatabase.execSQL(command);
    }

}
