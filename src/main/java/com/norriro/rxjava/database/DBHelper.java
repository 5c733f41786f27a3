/*
 * Opens the app's SQLite database at version 1 and, on first open only, creates its single history
 * table.
 */
package com.norriro.rxjava.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "hyh";
    private static final int DATABASE_VERSION = 1;

    /**
     * url is the primary key, so there is at most one row per url, and content may not be null;
     * view_date holds whatever number HistoryDB writes.
     */
    private static final String TABLE_HISTORY_CREATE_SQL = "create table history (url text primary key,content text not null,view_date datetime);";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_HISTORY_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
