/*
 * Keeps per-recipient status rows for messages in t_msg_status, one per message id and user id
 * pair, and announces changes with a broadcast limited to this app's package. insert and update
 * write first and then call sendStatusBroadcast with type 0 or 1. Exceptions from either are
 * logged and swallowed, so the broadcast goes out only if nothing before it threw. The lookup by
 * user and both writes synchronize on a per-instance lock; the status query and the deletes do
 * not. fromCursor maps rows back by column name.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MsgStatusDao {

    private Context context;

    public MsgStatusDao(Context context) {
        this.context = context;
    }

    private final String tag = MsgStatusDao.class.getSimpleName();
    private final Object lock = new Object();

    public final String[] columns = new String[]{
            "t_msg_status_conv_jid",
            "t_msg_status_msg_id",
            "t_msg_status_user_id",
            "t_msg_status_msg_status",
            "t_msg_status_time"};

    /**
     * Both ids must be non-empty, because TextUtils.isEmpty treats null and "" alike; otherwise
     * null is returned without a query.
     */
    public MessageStatusInfo findByMsgIdAndUser(String msgId, String userId) {
        synchronized (lock) {
            Cursor cursor = null;
            MessageStatusInfo info = null;
            if (!TextUtils.isEmpty(msgId) && !TextUtils.isEmpty(userId)) {
                try {
                    SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
                    if (db == null) return null;
                    String args = "(t_msg_status_msg_id = ? and t_msg_status_user_id = ?)";

                    cursor = db.query("t_msg_status", columns, args, new String[]{msgId, userId}, null, null, null);
                    if (cursor == null) return null;
                    if (cursor.moveToFirst()) {
                        info = fromCursor(cursor);
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            return info;
        }
    }

    /**
     * Returns the rows for msgId with the given status, oldest first by t_msg_status_time. A null
     * msgId gives an empty list, but an unavailable database or a null cursor gives null, so
     * callers must handle both. An empty msgId is still queried.
     */
    public List<MessageStatusInfo> findByMsgIdAndStatus(String msgId, int status) {
        Cursor cursor = null;
        List<MessageStatusInfo> list = new ArrayList<>();
        if (msgId == null) return list;

        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db == null) return null;
            // status is an int, so only digits and a minus sign enter the SQL text; status 3
            // yields "(t_msg_status_msg_id = ? and t_msg_status_msg_status = 3)".
            String args = "(t_msg_status_msg_id = ? and t_msg_status_msg_status = " + status + ")";

            cursor = db.query("t_msg_status", columns, args, new String[]{msgId}, null, null, "t_msg_status_time");
            if (cursor == null) return null;
            if (cursor.moveToFirst()) {
                do {
                    list.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing, so the
     * type-0 broadcast is sent even then. A null info throws in the debug line, and that exception
     * is caught and logged.
     */
    public void insert(MessageStatusInfo info) {
        synchronized (lock) {
            try {
                Logger.debug(tag, "__MSG_STATUS_INFO__  insert()  info = " + info.toString());
                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                db.insert("t_msg_status", null, toContentValues(info));
                sendStatusBroadcast(info.getConvJid(), info.getMsgId(), 0);
            } catch (Exception e) {
                Logger.error(tag, "__MSG_STATUS_INFO__  insert()  e = " + e.toString());
            }
        }
    }

    private ContentValues toContentValues(MessageStatusInfo info) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("t_msg_status_msg_id", info.getMsgId());
        contentValues.put("t_msg_status_conv_jid", info.getConvJid());
        contentValues.put("t_msg_status_user_id", info.getUserId());
        contentValues.put("t_msg_status_msg_status", info.getMsgStatus());
        contentValues.put("t_msg_status_time", info.getStatusTime());
        return contentValues;
    }

    /**
     * Indices are looked up by name, so the order of columns in the projection does not matter;
     * the status time is read as a long.
     */
    private MessageStatusInfo fromCursor(Cursor cursor) {
        int msgIdIndex = cursor.getColumnIndex("t_msg_status_msg_id");
        int convJidIndex = cursor.getColumnIndex("t_msg_status_conv_jid");
        int userIdIndex = cursor.getColumnIndex("t_msg_status_user_id");
        int statusIndex = cursor.getColumnIndex("t_msg_status_msg_status");
        int timeIndex = cursor.getColumnIndex("t_msg_status_time");

        String msgId = cursor.getString(msgIdIndex);
        String convJid = cursor.getString(convJidIndex);
        String userId = cursor.getString(userIdIndex);
        int msgStatus = cursor.getInt(statusIndex);
        long statusTime = cursor.getLong(timeIndex);

        return new MessageStatusInfo(msgId, convJid, userId, msgStatus, statusTime);
    }

    /**
     * Matches on message id plus user id and rewrites all five columns, conversation jid included.
     * The affected-row count is ignored, so the type-1 broadcast is sent even when no row matched.
     */
    public void update(MessageStatusInfo info) {
        synchronized (lock) {
            try {
                Logger.debug(tag, "__MSG_STATUS_INFO__  update()  info = " + info.toString());
                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                db.update("t_msg_status", toContentValues(info), "t_msg_status_msg_id=? and t_msg_status_user_id=?",
                        new String[]{String.valueOf(info.getMsgId()), String.valueOf(info.getUserId())});
                sendStatusBroadcast(info.getConvJid(), info.getMsgId(), 1);
            } catch (Exception e) {
                Logger.error(tag, "__MSG_STATUS_INFO__  update()  e = " + e.toString());
            }
        }
    }

    /**
     * Removes every status row for one message and logs how many rows went.
     */
    public void deleteByMsgId(String msgId) {
        if (msgId == null || msgId.isEmpty()) return;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            if (db == null) return;
            String args = "t_msg_status_msg_id = ?";
            int count = db.delete("t_msg_status", args, new String[]{msgId});
            Logger.debug(tag, "__MSG_STATUS_INFO__deleteMessageStatusInfo() count = " + count);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    public void deleteByConvJid(String convJid) {
        if (convJid == null || convJid.isEmpty()) return;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            if (db == null) return;
            String args = "t_msg_status_conv_jid = ?";
            int count = db.delete("t_msg_status", args, new String[]{convJid});
            Logger.debug(tag, "__MSG_STATUS_INFO__deleteConversationMessageStatusInfo() count = " + count);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * updateType is 0 after an insert and 1 after an update. setPackage limits delivery to
     * receivers inside this app.
     */
    private void sendStatusBroadcast(String convJid, String messageId, int updateType) {
        Intent intent = new Intent("com.zalrebex.wispapp.GROUP_MSG_STATUS_CHANGE");
        intent.putExtra("com.zalrebex.wispapp.MSG_STATUS_TYPE", updateType);
        intent.putExtra("com.zalrebex.wispapp.c_jid", convJid);
        intent.putExtra("com.zalrebex.wispapp.msg_id", messageId);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

}
