/*
 * Stores and reads link-preview rows in table_links, looking them up and updating them by URI and
 * deleting them by message id or conversation jid. Each call fetches a database from
 * DatabaseProvider: the read database for lookups and the write database for changes. findByUri
 * and both deletes synchronize on a per-instance lock, so they exclude each other only on the same
 * LinksDao object; insert and update take no lock. Rows become LinkInfo through its Cursor
 * constructor and go back through toContentValues.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.links.LinkInfo;
import com.zalrebex.zangi.core.util.Logger;

public class LinksDao {

    private Context context;

    public LinksDao(Context context){
        this.context = context;
    }

    private final String tag = LinksDao.class.getSimpleName();
    private final Object lock = new Object();

    /**
     * Projection used by findByUri, so the cursor handed to the LinkInfo constructor holds exactly
     * these seven columns.
     */
    public final String[] columns = new String[]{
            "table_links_msg_id",
            "table_links_conv_jid",
            "table_links_uri",
            "table_links_uri_status",
            "table_links_title",
            "table_links_description",
            "table_links_image_name"
    };

    /**
     * Returns the first row whose URI equals uri exactly, or null when uri is null, no database is
     * available or nothing matches; with no ordering given, which duplicate comes first is up to
     * SQLite.
     */
    public LinkInfo findByUri(String uri) {
        synchronized (lock) {
            Cursor cursor = null;
            LinkInfo result = null;

            if (uri != null) {
                try {
                    SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
                    // Returning here still runs the finally block, where the cursor is still null
                    // and is skipped.
                    if (db == null) return null;
                    String clause = "(table_links_uri = ?)";

                    cursor = db.query("table_links", columns, clause, new String[]{uri}, null, null, null);
                    if (cursor == null) return null;
                    if (cursor.moveToFirst()) {
                        result = fromCursor(cursor);
                    }

                } finally {
                    // Closing in finally also releases the cursor when the LinkInfo constructor
                    // throws.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            return result;
        }
    }

    /**
     * Takes no lock and does not check for a null database; the row id returned by insert is
     * discarded.
     */
    public void insert(LinkInfo info) {
        SQLiteDatabase database = DatabaseProvider.getMainWriteDatabase(context);
        database.insert("table_links", null, toContentValues(info));
    }

    private ContentValues toContentValues(LinkInfo info) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("table_links_msg_id", info.getMsgId());
        contentValues.put("table_links_conv_jid", info.getConvJid());
        // Stores the state's code rather than the state itself, so getState() must be non-null
        // here.
        contentValues.put("table_links_uri_status", info.getState().getCode());
        contentValues.put("table_links_uri", info.getUri());
        contentValues.put("table_links_title", info.getTitle());
        contentValues.put("table_links_description", info.getDescription());
        contentValues.put("table_links_image_name", info.getImageName());
        return contentValues;
    }

    private LinkInfo fromCursor(Cursor cursor) {
        return new LinkInfo(cursor);
    }

    /**
     * Matches on URI, so every row sharing that URI gets the same status, title, description and
     * image; message id and conversation jid stay unchanged. A null URI becomes the text "null"
     * and so matches only rows storing that text.
     */
    public void update(LinkInfo info) {
        SQLiteDatabase database = DatabaseProvider.getMainWriteDatabase(context);
        ContentValues values = new ContentValues();
        values.put("table_links_uri", info.getUri());
        values.put("table_links_uri_status", info.getState().getCode());
        values.put("table_links_title", info.getTitle());
        values.put("table_links_description", info.getDescription());
        values.put("table_links_image_name", info.getImageName());
        database.update("table_links", values, "table_links_uri=?", new String[]{String.valueOf(info.getUri())});
    }

    public void deleteByMsgId(String msgId) {
        synchronized (lock) {
            // Null or empty ids return before any database access.
            if (msgId == null || msgId.isEmpty()) return;

            try {
                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                if (db == null) return;

                String args = "table_links_msg_id = ?";
                db.delete("table_links", args, new String[]{msgId});
            } catch (Exception e) {
                Logger.error(tag, e.getMessage());
            }
        }
    }

    public void deleteByConvJid(String convJid) {
        synchronized (lock) {
            if (convJid == null || convJid.isEmpty()) return;

            try {
                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                if (db == null) return;

                String args = "table_links_conv_jid = ?";
                db.delete("table_links", args, new String[]{convJid});
            } catch (Exception e) {
                Logger.error(tag, e.getMessage());
            }
        }
    }

}
