/*
 * Opens the app's one SQLite database. getInstance hands out a single shared helper. onCreate
 * builds every table through the schema classes when the database file is first created. onOpen
 * turns on foreign key enforcement for each writable connection, so the lineup tables' cascades
 * apply.
 */
package com.welleren.android.client3.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welleren.android.client3.db.schema.AdsTable;
import com.welleren.android.client3.db.schema.ChannelsTable;
import com.welleren.android.client3.db.schema.CountryTable;
import com.welleren.android.client3.db.schema.LineupsTable;
import com.welleren.android.client3.db.schema.RadioChannelsTable;
import com.welleren.android.client3.db.schema.StateTable;
import com.welleren.android.client3.db.schema.TagsTable;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "welleren_databasev2.db";
    private static final int DATABASE_VERSION = 5;
    private static DatabaseHelper instance = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads calling at once can't build two helpers. The application context
     * is kept so that the shared instance never holds on to an Activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        CountryTable.createTable(sqLiteDatabase);
        StateTable.createTable(sqLiteDatabase);
        ChannelsTable.createTable(sqLiteDatabase);
        TagsTable.createTable(sqLiteDatabase);
        LineupsTable.createTable(sqLiteDatabase);
        AdsTable.createTable(sqLiteDatabase);
        RadioChannelsTable.createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // SQLite leaves foreign keys off for each new connection, so this must run on every
            // open. Without it the ON DELETE CASCADE rules in the lineup tables do nothing.
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
