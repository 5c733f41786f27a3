/*
 * Opens the app's SQLite database at version 1 and, on first creation, builds two tables. The
 * cookie table is keyed by cookie_key and the history table by url; each has a non-null text
 * column and a date column. CookieDB and HistoryDB each build their own helper instance over this
 * same database.
 */
package com.norriro.b2b.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "hyh";
    /**
     * When this number rises, onUpgrade runs instead of onCreate, and as written onUpgrade leaves
     * the tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The callers write Date.getTime() millisecond longs into the datetime columns; SQLite stores
     * them as integers.
     */
    private static final String TABLE_COOKIE_CREATE_SQL = "create table cookie (" +
            "cookie_key text primary key, " +
            "cookie_value text not null," +
            "expire_date datetime);";
    private static final String TABLE_HISTORY_CREATE_SQL = "create table history (" +
            "url text primary key," +
            "content text not null," +
            "view_date datetime);";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_COOKIE_CREATE_SQL);
        db.execSQL(TABLE_HISTORY_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
