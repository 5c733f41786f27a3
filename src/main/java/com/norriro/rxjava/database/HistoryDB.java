/*
 * Stores and reads history rows in the history table through a DBHelper. Every public method is
 * synchronized on the instance, so calls run one at a time; addHistory calls getHistory inside the
 * same lock, which Java's reentrant monitor allows. The write paths close the helper when they
 * finish.
 */
package com.norriro.rxjava.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class HistoryDB {
    private static final String TABLE_NAME = "history";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_URL = "url";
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
        // The date is stored as epoch milliseconds, which is the value the desc ordering in
        // getAllHistories sorts on.
        values.put(KEY_VIEW_DATE, viewDate.getTime());
        // Since url is the primary key, a url that already has a row is updated; inserting it a
        // second time would hit the key constraint.
        if (getHistory(url) != null) {
            db.update(TABLE_NAME, values, KEY_URL + "=?", new String[]{url});//更新
        } else {
            db.insert(TABLE_NAME, null, values);//写入
        }
        dbHelper.close();
    }

    public synchronized String getHistory(String url) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = db.query(TABLE_NAME, new String[]{KEY_URL}, KEY_URL + "=?", new String[]{url}, null,
                null, null);
        String content = null;
        // A null cursor and an empty cursor both lead to null, which addHistory reads as no row
        // for this url.
        if (result != null && result.moveToFirst()) {
            content = result.getString(0);
        }
        if (result != null) {
            result.close();
        }
        return content;
    }

    public synchronized void cleanHistory() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        dbHelper.close();
    }

    /**
     * The returned cursor is left open and belongs to the caller, who must close it; rows come
     * newest view_date first.
     */
    public synchronized Cursor getAllHistories() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_URL, KEY_CONTENT}, null, null, null,
                null, KEY_VIEW_DATE + " desc");
        return cursor;
    }

    public synchronized void closeDbHelper() {
        dbHelper.close();
    }

}
