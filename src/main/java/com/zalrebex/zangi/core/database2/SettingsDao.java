/*
 * Key/value storage on the "settings" table of the main database. getSetting reads a value.
 * updateSetting only changes rows that already exist, and insertSetting only adds rows. Neither
 * falls back to the other, so callers must pick the one that matches whether the key is already
 * present.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.util.Logger;

public class SettingsDao {

    private static final String TAG = SettingsDao.class.getSimpleName();
    public final String[] COLUMNS = new String[]{"key", "value"};
    private Context context;

    public SettingsDao(Context context) {
        this.context = context;
    }


    /**
     * Returns the value from the last matching row, or null when there is no match, no database,
     * or a caught error. String.valueOf turns a null key into the text "null", so a null key
     * matches only a row stored under that literal key.
     */
    public String getSetting(String key) {
        Cursor c = null;
        String result = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            String selection = "key=?";
            if (db != null) {
                c = db.query("settings", COLUMNS, selection, new String[]{String.valueOf(key)}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            int index_VALUE = c.getColumnIndex("value");
                            result = c.getString(index_VALUE);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }


    /**
     * Changes only rows that already have this key; a missing key leaves the table untouched and
     * adds nothing. There is no try block, so exceptions from opening the database or from update
     * reach the caller.
     */
    public void updateSetting(String key, String value) {
        Logger.info(TAG, "!!!!!update Setting key=" + key + " value" + value);
        SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("value", value);
            String whereClause = "key=?";
            db.update("settings", values, whereClause, new String[]{String.valueOf(key)});
        }
    }

    /**
     * Adds a new row without checking for an existing key, so any duplicate handling depends on
     * the table's constraints. SQLiteDatabase.insert returns -1 on a database error rather than
     * throwing. Exceptions such as a null database are logged.
     */
    public void insertSetting(String key, String value) {
        Logger.info(TAG, "!!!!!Insert setting key=" + key + " value" + value);
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            db.insert("settings", null, values);
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Can't insert settings");
            Logger.error(TAG, e.getMessage());
        }
    }

}
