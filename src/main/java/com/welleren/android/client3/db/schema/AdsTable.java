/*
 * Creates the ads table holding each ad's text, image, video and link fields plus a required
 * priority. Inserting a row with an existing _id replaces that row.
 */
package com.welleren.android.client3.db.schema;

import android.database.sqlite.SQLiteDatabase;

public class AdsTable {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        String sql = "create table ads(_id integer primary key ON CONFLICT REPLACE, "
                + "name text, "
                + "ad_text text, "
                + "image_url text, "
                + "video_url text, "
                + "ad_url text, "
                + "ad_url_text text, "
                + "priority integer not null);";

        sqLiteDatabase.execSQL(sql);
    }

}
