/*
 * Stores cookies as key/value rows in the cookie table that DBHelper creates, one row per key.
 * Every public method is synchronized on the instance, and the writers close the helper after each
 * call. getAllCookies joins only the rows with no expiry date into a single "key=value;" string.
 */
package com.norriro.b2b.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norriro.b2b.util.StringUtils;

import java.util.Date;

public class CookieDB {

    private static final String TABLE_NAME = "cookie";
    private static final String KEY_COOKIE_KEY = "cookie_key";
    private static final String KEY_COOKIE_VALUE = "cookie_value";
    private static final String KEY_COOKIE_EXPIRE_DATE = "expire_date";

    private DBHelper dbHelper;

    public CookieDB(Context context) {
        dbHelper = new DBHelper(context);
    }

    public synchronized void saveCookie(String key, String value, Date expireDate) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_COOKIE_VALUE, value);
        // A null expireDate leaves the column out of the values. On insert the column is then
        // null, so getAllCookies includes the cookie; on update the row's earlier expiry is kept.
        if (expireDate != null) {
            values.put(KEY_COOKIE_EXPIRE_DATE, expireDate.getTime());
        }
        // Insert or update is decided by reading the stored value first; null or blank means
        // insert. The key goes into the values only on insert, because the update matches rows by
        // key instead.
        if (StringUtils.isBlank(getCookie(key))) {
            values.put(KEY_COOKIE_KEY, key);
            db.insert(TABLE_NAME, null, values);
        } else {
            db.update(TABLE_NAME, values, KEY_COOKIE_KEY + "=?", new String[]{key});
        }
        dbHelper.close();
    }

    /**
     * Returns the value of the first matching row, or null when no row matches. The helper is left
     * open here, so saveCookie can call this while it holds its own writable handle.
     */
    public synchronized String getCookie(String key) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_COOKIE_VALUE}, KEY_COOKIE_KEY + "=?", new String[]{key}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String value = cursor.getString(0);
            cursor.close();
            return value;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public synchronized void deleteCookie(String key) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, KEY_COOKIE_KEY + "=?", new String[]{key});
        dbHelper.close();
    }

    public synchronized void cleanCookie() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        dbHelper.close();
    }

    public synchronized String getAllCookies() {
        StringBuffer cookieStr = new StringBuffer();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only cookies whose expire_date is null are sent. For example, rows (a,1) and (b,2) give
        // "a=1;b=2;", and an empty table gives "".
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_COOKIE_KEY, KEY_COOKIE_VALUE}, KEY_COOKIE_EXPIRE_DATE + " is null", null, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            cookieStr.append(cursor.getString(0)).append("=").append(cursor.getString(1)).append(";");
        }
        cursor.close();
        dbHelper.close();
        return cookieStr.toString();
    }

}
