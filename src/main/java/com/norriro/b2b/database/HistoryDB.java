/*
 * Records visited URLs in the history table, with a content string and the time of viewing, one
 * row per url. addHistory inserts or updates by checking getHistory first. getAllHistories hands
 * back an open cursor sorted newest first; the caller closes that cursor and then calls
 * closeDbHelper.
 */
package com.norriro.b2b.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class HistoryDB {

    private static final String TABLE_NAME = "history";
    private static final String KEY_URL = "url";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_VIEW_DATE = "view_date";

    private DBHelper dbHelper;

    public HistoryDB(Context context) {
        dbHelper = new DBHelper(context);
    }

    public synchronized void addHistory(String content, String url, Date viewDate) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CONTENT, content);
        values.put(KEY_URL, url);
        // viewDate must not be null, since getTime is called on it directly.
        values.put(KEY_VIEW_DATE, viewDate.getTime());
        // getHistory is used only as a presence test here; a non-null result updates that url's
        // row.
        if (getHistory(url) != null) {
            db.update(TABLE_NAME, values, KEY_URL + "=?", new String[]{url});
        } else {
            db.insert(TABLE_NAME, null, values);
        }
        dbHelper.close();
    }

    /**
     * Returns the url column itself, so a hit simply echoes the argument and a miss gives null;
     * the content column is not read.
     */
    public synchronized String getHistory(String url) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_URL}, KEY_URL + "=?", new String[]{url}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String history = cursor.getString(0);
            cursor.close();
            return history;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public synchronized void cleanHistory() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        dbHelper.close();
    }

    /**
     * Neither the cursor nor the helper is closed here. Closing the helper before the caller is
     * done with the cursor would close the database it reads from.
     */
    public synchronized Cursor getAllHistories() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_URL, KEY_CONTENT}, null, null, null, null, KEY_VIEW_DATE + " desc");
        return cursor;
    }

    public synchronized void closeDbHelper() {
        dbHelper.close();
    }

}
