/*
 * Reads and writes rows of the blocked_numbers table in the main app database, mapping each row to
 * and from a ZangiBlockNumber. Reads use the cached readable handle from DatabaseProvider and
 * writes use the cached writable one, both opened through AppDatabaseHelper. Query methods close
 * their cursor in finally, while write methods catch any exception and only log its message.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BlockedNumberStore {

    private static final String TAG = BlockedNumberStore.class.getSimpleName();
    private Context context;

    /**
     * Projection used for every query here; fromCursor looks columns up by name, so the order only
     * matters in that all three names must be present.
     */
    public final String[] COLUMNS = {"id", "ext_field", "number"};

    public BlockedNumberStore(Context context) {
        this.context = context;
    }

    /**
     * Builds one ZangiBlockNumber from the cursor's current row; the caller must already have
     * positioned the cursor on a valid row.
     */
    private ZangiBlockNumber fromCursor(Cursor cur) {
        ZangiBlockNumber result = new ZangiBlockNumber();
        int idIndex = cur.getColumnIndex("id");
        int exFieldIndex = cur.getColumnIndex("ext_field");
        int numberIndex = cur.getColumnIndex("number");
        result.setId(cur.getLong(idIndex));
        result.setBlockedExField(cur.getString(exFieldIndex));
        result.setBlockedNumber(cur.getString(numberIndex));
        return result;
    }

    public List<ZangiBlockNumber> getAll() {
        List<ZangiBlockNumber> result = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
        Cursor cur = null;
        try {
            cur = db.query("blocked_numbers", COLUMNS, null, null, null, null, null);
            result = readRows(result, cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Returns the single matching row, or null when the id is null, equals the literal checked
     * below ignoring case, is not numeric, or no row matches.
     */
    public ZangiBlockNumber getById(String id) {
        ZangiBlockNumber result = null;
        if (id == null)
            return result;

        if (id.equalsIgnoreCase("Wisp"))
            return result;

        // only numeric ids are put into the selection
        if (!ContactsHelper.isNumeric(id))
            return result;

        // The id is concatenated into the selection, which is why the numeric check comes first;
        // for id "42" this yields "(id = 42)".
        String selection = "(" + "id" + " = " + id + ")";
        SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
        Cursor cur = null;

        try {
            cur = db.query("blocked_numbers", COLUMNS, selection, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                result = fromCursor(cur);
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Appends every row of the cursor to the given list and returns that same list; a null or
     * empty cursor leaves it unchanged.
     */
    private List<ZangiBlockNumber> readRows(List<ZangiBlockNumber> result, Cursor cur) {
        if (cur != null && cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                ZangiBlockNumber number = fromCursor(cur);
                result.add(number);
                cur.moveToNext();
            }
        }
        return result;
    }

    public void insert(ZangiBlockNumber blockNumber) {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            ContentValues values = toContentValues(blockNumber);
            // SQLiteDatabase.insert returns -1 on a constraint failure instead of throwing, and
            // that result is not checked here.
            db.insert("blocked_numbers", null, values);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    private ContentValues toContentValues(ZangiBlockNumber blockNumber) {
        ContentValues values = new ContentValues();
        values.put("id", blockNumber.getId());
        values.put("number", blockNumber.getBlockedNumber());
        values.put("ext_field", blockNumber.getBlockedExField());
        return values;
    }

    public void deleteByNumber(String number) {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            if (db != null) {
                // Deletes every row whose number matches exactly, bound as a parameter; zero
                // matches is not an error.
                db.delete("blocked_numbers", "number = ?", new String[]{number});
                Logger.error(TAG, "!!!!!Delete Recent" + number);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            if (db != null) {
                db.delete("blocked_numbers", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
