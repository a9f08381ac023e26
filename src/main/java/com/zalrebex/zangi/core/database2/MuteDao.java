/*
 * Saves mute settings in mute_items, identified by the item's string id. save acts as an upsert:
 * it looks for an existing row with the same string id on the read database, then hands off to
 * updateMute or insertMute on the write database. MuteItem supplies the conversion both ways
 * through toContentValues and its Cursor constructor. No method locks, and failures are logged and
 * turned into false, null or partial results.
 */
package com.zalrebex.zangi.core.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MuteDao {

    private Context context;

    public MuteDao(Context context) {
        this.context = context;
    }

    private static final String tag = MuteDao.class.getSimpleName();

    /**
     * Includes mute_id, the row id that insertMute writes back into the item.
     */
    public final String[] columns = new String[]{
            "mute_id",
            "mute_item_strid",
            "mute_item_convid",
            "mute_item_znumid",
            "mute_type",
            "mute_time",
            "mute_delta"};

    /**
     * Returns the result of whichever write ran; a null muteItem throws inside the try and yields
     * false. For example, if a row with string id "abc" exists, it is updated; otherwise a new row
     * is inserted.
     */
    public boolean save(MuteItem muteItem) {
        Cursor cursor = null;
        boolean result = false;
        try {

            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db == null) return false;
            String args = "(mute_item_strid = ?)";

            // A null string id becomes the text "null" through String.valueOf, so it matches only
            // rows storing that text.
            cursor = db.query("mute_items", columns, args, new String[]{String.valueOf(muteItem.getItemStrId())}, null, null, null);
            if (cursor == null) return false;
            // Reports the result of the update or insert
            if (cursor.moveToFirst()) {
                result = updateMute(muteItem);
            } else {
                result = insertMute(muteItem);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public boolean insertMute(MuteItem muteItem) {
        if (muteItem == null) return false;
        boolean result = false;
        try {
            // insert returns -1 on failure, and that -1 is still stored as the mute id. A null
            // write database throws here and is caught below.
            long id = DatabaseProvider.getMainWriteDatabase(context).insert("mute_items", null, MuteItem.toContentValues(muteItem));
            muteItem.setMuteId(id);
            // SQLite row ids start at 1, so only a real new row counts as success.
            result = id > 0;
            Logger.info(tag, "MUTE_INSERT id = " + id);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
        return result;
    }

    /**
     * Returns true whenever no exception is thrown, even if no row had that string id.
     */
    public boolean updateMute(MuteItem muteItem) {
        boolean result = false;
        try {
            DatabaseProvider.getMainWriteDatabase(context).update("mute_items", MuteItem.toContentValues(muteItem), "mute_item_strid=?", new String[]{String.valueOf(muteItem.getItemStrId())});
            result = true;
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
        return result;
    }

    public boolean deleteMute(MuteItem muteItem) {
        boolean result = false;
        if (muteItem == null || muteItem.getItemStrId() == null) return result;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            if (db == null) return false;
            String whereClause = "mute_item_strid = ?";
            int row = db.delete("mute_items", whereClause, new String[]{muteItem.getItemStrId()});
            // True only when at least one row was actually removed.
            if (row > 0) result = true;
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
        return result;
    }

    public MuteItem findByStrId(String strId) {
        MuteItem result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db == null) return null;
            String clause = "mute_item_strid=?";
            // A null strId is queried as the text "null".
            cursor = db.query("mute_items", columns, clause, new String[]{String.valueOf(strId)}, null, null, null);
            if (cursor == null) return null;
            if (cursor.moveToFirst()) {
                // Walks every match and keeps the last one; with two matching rows, the second is
                // returned.
                do {
                    result = new MuteItem(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Returns an empty list when no database is available. If an exception is thrown partway
     * through, the rows read so far are returned.
     */
    public List<MuteItem> getAll() {
        List<MuteItem> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db == null) return result;
            cursor = db.query("mute_items", columns, null, null, null, null, null);
            if (cursor == null) return result;
            if (cursor.moveToFirst()) {
                do {
                    result.add(new MuteItem(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

}
