/*
 * Creates the country table of name and code pairs. Autoincrement keeps the ids of deleted rows
 * from being reused.
 */
package com.welleren.android.client3.db.schema;

import android.database.sqlite.SQLiteDatabase;

public class CountryTable {
    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        String command = "create table country("
                + "_id integer primary key autoincrement, "
                + "name text not null, "
                + "code text not null);";
        sqLiteDatabase.execSQL(command);
    }
}
