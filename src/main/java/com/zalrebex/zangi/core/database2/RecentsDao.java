/*
 * Stores and reads call-history rows in the "recents" table of the main database, mapping each row
 * to a RecentItem. saveRecentCall writes one row per item. getRecentCalls and getMissedRecentCalls
 * return rows at or after a time cutoff, newest first. getRecentCallByNumber, deleteRecentCall and
 * clearRecentCalls act on rows matched by e164number, or on the whole table. Every read goes
 * through readRecentCall, so its column-to-field mapping must stay mirrored with the writes in
 * saveRecentCall. Exceptions raised inside each method's try block are logged and turned into an
 * empty list, null or false.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RecentsDao {

    private static final String TAG = RecentsDao.class.getSimpleName();
    /**
     * Projection used by every query here. readRecentCall finds columns by name, so their order
     * does not matter. Each name it reads must appear here, or getColumnIndex returns -1 for that
     * column.
     */
    public final String[] COLUMNS = new String[]{"id", "startTime", "endTime", "status", "number", "e164number", "call_traffic", "call_id"};

    private Context context;

    public RecentsDao(Context context) {
        this.context = context;
    }


    /**
     * Reads the row the cursor is already positioned on. The two number columns are swapped
     * against the field names: e164number fills contactName and number fills note. This matches
     * saveRecentCall, which writes note to number and contactName to e164number. call_traffic
     * becomes duration and call_id becomes extra.
     */
    private RecentItem readRecentCall(Cursor c) {

        RecentItem recentItem = new RecentItem();
        int index_ID = c.getColumnIndex("id");
        int index_TYPE = c.getColumnIndex("status");
        int index_START_TIME = c.getColumnIndex("startTime");
        int index_END_TIME = c.getColumnIndex("endTime");
        int index_ZANGI_NUMBER = c.getColumnIndex("number");
        int index_E164NUMBER = c.getColumnIndex("e164number");
        int index_CALL_TRAFFIC = c.getColumnIndex("call_traffic");
        int index_CALL_ID = c.getColumnIndex("call_id");

        long rowId = c.getLong(index_ID);
        long startTime = c.getLong(index_START_TIME);
        long endTime = c.getLong(index_END_TIME);
        int type = c.getInt(index_TYPE);
        String contactName = c.getString(index_E164NUMBER);
        String note = c.getString(index_ZANGI_NUMBER);
        int traffic = c.getInt(index_CALL_TRAFFIC);
        String callId = c.getString(index_CALL_ID);

        recentItem.setRecordId(rowId);
        recentItem.setType(RecentType.fromCode(type));
        recentItem.setStartTime(startTime);
        recentItem.setEndTime(endTime);
        recentItem.setNote(note);
        recentItem.setContactName(contactName);
        recentItem.setDuration(traffic);
        recentItem.setExtra(callId);

        return recentItem;
    }

    /**
     * Returns true only when insert yields a positive row id; SQLiteDatabase.insert returns -1 on
     * failure. A null item returns false without opening the database. A null type makes getCode
     * throw, which is caught, logged and reported as false.
     */
    public boolean saveRecentCall(RecentItem recentItem) {
        boolean success = false;
        if (recentItem == null) {
            return success;
        }

        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            ContentValues values = new ContentValues();
            values.put("status", recentItem.getType().getCode());
            values.put("startTime", recentItem.getStartTime());
            values.put("endTime", recentItem.getEndTime());
            values.put("number", recentItem.getNote());
            // Falls back to the note when the contact name is null or empty, so lookups and
            // deletes by e164number still find the row. For example, note "+100" with an empty
            // name stores "+100" in both number and e164number.
            values.put("e164number", recentItem.getContactName() == null || "".equals(recentItem.getContactName()) ? recentItem.getNote() : recentItem.getContactName());
            values.put("call_traffic", recentItem.getDuration());
            // A null extra is stored as an empty string, so call_id is never written as SQL NULL
            // here.
            values.put("call_id", recentItem.getExtra() != null ? recentItem.getExtra() : "");
            long id = db.insert("recents", null, values);
            if (id > 0) {
                success = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        return success;
    }

    public List<RecentItem> getRecentCalls() {
        Cursor c = null;
        List<RecentItem> items = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db == null) return items;
            // The cutoff is measured from the current wall-clock time in milliseconds. The
            // startTime filter only makes sense if startTime is stored on the same millisecond
            // epoch scale.
            long lastMonth = System.currentTimeMillis() - 2629746000L;
            String where = "startTime >= " + lastMonth;
            String orderBy = "startTime DESC";
            c = db.query("recents", COLUMNS, where, null, null, null, orderBy);
            if (c == null) return items;
            // moveToFirst returns false on an empty cursor, so no rows leave the list empty
            // instead of reading an unpositioned cursor.
            if (c.moveToFirst()) {
                do {
                    RecentItem item = readRecentCall(c);
                    items.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            // Runs on the early returns and on exceptions too, so the cursor is closed on every
            // path once it has been opened.
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    /**
     * Same cutoff and newest-first ordering as getRecentCalls. Both the MISSED status code and the
     * time condition must hold, joined by AND inside parentheses.
     */
    public List<RecentItem> getMissedRecentCalls() {
        Cursor c = null;
        List<RecentItem> items = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db == null) return items;
            long lastMonth = System.currentTimeMillis() - 2629746000L;
            StringBuilder where = new StringBuilder();
            where.append("(");
            where.append("status").append(" = ").append(RecentType.MISSED.getCode()).append(" AND ");
            where.append("startTime").append(" >= ").append(lastMonth);
            where.append(")");
            String orderBy = "startTime DESC";
            c = db.query("recents", COLUMNS, where.toString(), null, null, null, orderBy);
            if (c == null) return items;
            if (c.moveToFirst()) {
                do {
                    RecentItem item = readRecentCall(c);
                    items.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return items;
    }

    /**
     * Adds a leading "+" when it is missing before matching, so "100" and "+100" look up the same
     * stored value. The loop overwrites the result for each matching row, so the last row in
     * cursor order wins. There is no orderBy, so SQLite decides that order. Returns null when
     * nothing matches, when the database is unavailable, or when an error is caught.
     */
    public RecentItem getRecentCallByNumber(String e164Number) {
        RecentItem recentItem = null;
        String userE164Number = e164Number;
        if (!e164Number.startsWith("+")) {
            userE164Number = "+" + e164Number;
        }
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            String selection = "e164number=?";
            if (db != null) {
                c = db.query("recents", COLUMNS, selection, new String[]{userE164Number}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            recentItem = readRecentCall(c);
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
        return recentItem;
    }

    /**
     * Deletes every row whose e164number equals the argument exactly. No "+" is added here, unlike
     * in getRecentCallByNumber, so the caller must pass the form that was stored.
     */
    public void deleteRecentCall(String number) {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            if (db != null) {
                String whereClause = "e164number = ?";
                db.delete("recents", whereClause, new String[]{number});
                Logger.error(TAG, "!!!!!Delete Recent" + number);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

    }

    /**
     * Passing a null where clause to delete removes every row in the table.
     */
    public void clearRecentCalls() {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            if (db != null) {
                db.delete("recents", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
