/*
 * Creates the tags table. Each row pairs a required tag_id with a required category_id and a name,
 * under its own autoincrement _id.
 */
package com.welleren.android.client3.db.schema;

import android.database.sqlite.SQLiteDatabase;

public class TagsTable {


    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        String command =
                "create table tags("
                        +"_id integer primary key autoincrement, "
                        +"name text not null, "
                        +"category_id integer not null,"
                        +"tag_id integer not null"
                        +");";

        sqLiteDatabase.execSQL(command);
    }
}
