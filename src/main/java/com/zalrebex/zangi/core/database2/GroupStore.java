/*
 * Persists group chats in the t_group table of the main database and keeps their members in
 * t_chat_members through an owned GroupMemberStore. getByUid is get-or-create and falls back to
 * save, which inserts the group row, records its generated id and inserts each listed member.
 * update rewrites the row and replaces the member rows by deleting all of them for the group id
 * and inserting again, while updateBasic touches only the group row. All methods log exceptions
 * rather than throwing them, and deleteAll clears members after groups.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.util.Logger;

import java.util.List;

public class GroupStore {

    private static final String TAG = GroupStore.class.getSimpleName();
    private Context context;
    /**
     * Column list for every query; GroupChat(cursor) reads the row it returns.
     */
    public final String[] COLUMNS = {"g_group_id", "g_name", "g_uid", "g_state", "g_status", "g_members", "g_avatar", "g_type"};
    /**
     * Created once per store with the same context; save, update and deleteAll hand member rows to
     * it.
     */
    private GroupMemberStore memberStore;

    public GroupStore(Context context) {
        this.context = context;
        memberStore = new GroupMemberStore(context);
    }

    // creates and stores a new group when none exists for the uid
    public GroupChat getByUid(String roomUid) {
        GroupChat groupChat = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db != null) {
                String selection = "(" + "g_uid" + " = ?)";
                cursor = db.query("t_group", COLUMNS, selection, new String[]{String.valueOf(roomUid)}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                       groupChat = new GroupChat(cursor);
                    } else {
                        // A missing uid creates a group with only the uid set and saves it, so a
                        // second call with the same uid finds the stored row.
                        groupChat = new GroupChat();
                        groupChat.setRoomUid(roomUid);
                        save(groupChat);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupChat;
    }

    /**
     * Synchronized on this instance so two saves on one store run one after the other; it always
     * inserts a new row and never checks for an existing one with the same uid.
     */
    public synchronized void save(GroupChat groupChat) {
        if (groupChat != null) {
            try {
                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                ContentValues values = new ContentValues();
                values.put("g_name", groupChat.getTitle());
                values.put("g_uid", groupChat.getRoomUid());
                values.put("g_state", groupChat.getFlagBits());
                values.put("g_status", groupChat.getDescription());
                values.put("g_members", groupChat.getMembers());
                values.put("g_avatar", groupChat.getAvatar());
                values.put("g_type", groupChat.getType());
                // Before the insert, the member looked up or created for the room uid is added to
                // the group's member list, so that list includes it when members are inserted
                // below.
                GroupMember member = memberStore.getByChatUid(groupChat.getRoomUid());
                groupChat.addMember(member);
                long id = db.insert("t_group", null, values);
                groupChat.setGroupId(id);
                // Members get the room uid as chat uid and are inserted through memberStore, which
                // sets each one's row id.
                if (groupChat.getMemberList() != null && groupChat.getMemberList().size() > 0) {
                    List<GroupMember> groupMemberList = groupChat.getMemberList();
                    for (GroupMember g : groupMemberList) {
                        g.setMemberChatUid(groupChat.getRoomUid());
                        memberStore.insert(g);
                    }
                }
                Logger.info("DB_INSERT_ID", "GROUP_INSERT_ID" + id);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns true when the statements ran without an exception, whether or not a row matched the
     * group id.
     */
    public boolean update(GroupChat groupChat) {
        boolean result = false;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            ContentValues values = new ContentValues();
            values.put("g_name", groupChat.getTitle());
            values.put("g_uid", groupChat.getRoomUid());
            values.put("g_state", groupChat.getFlagBits());
            values.put("g_status", groupChat.getDescription());
            values.put("g_members", groupChat.getMembers());
            values.put("g_avatar", groupChat.getAvatar());
            values.put("g_type", groupChat.getType());
            // A null member list leaves the stored members alone; a non-null list, even an empty
            // one, replaces them, so an empty list removes every member of the group.
            if (groupChat.getMemberList() != null) {
                memberStore.deleteByGroupId(groupChat.getGroupId());
                List<GroupMember> groupMemberList = groupChat.getMemberList();
                for (GroupMember g : groupMemberList) {
                    g.setGroupId(groupChat.getGroupId());
                    g.setMemberChatUid(groupChat.getRoomUid());
                    memberStore.insert(g);
                }
            }
            // For group id 12 the clause is g_group_id='12'; the member rows are already rewritten
            // before this update runs.
            String whereClause = "g_group_id" + "='" + groupChat.getGroupId() + "'";
            db.update("t_group", values, whereClause, null);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Same row update as update, but the member rows are left untouched.
     */
    public boolean updateBasic(GroupChat groupChat) {
        boolean result = false;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            ContentValues values = new ContentValues();
            values.put("g_name", groupChat.getTitle());
            values.put("g_uid", groupChat.getRoomUid());
            values.put("g_state", groupChat.getFlagBits());
            values.put("g_status", groupChat.getDescription());
            values.put("g_members", groupChat.getMembers());
            values.put("g_avatar", groupChat.getAvatar());
            values.put("g_type", groupChat.getType());
            String whereClause = "g_group_id" + "='" + groupChat.getGroupId() + "'";
            db.update("t_group", values, whereClause, null);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return result;
    }

    public void deleteById(Long groupId) {
        if (groupId != null) {
            try {
                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                if (db != null) {
                    db.delete("t_group", "g_group_id" + " = " + "'" + groupId + "'", null);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns the GroupChat built from the last matching row, or null when none match or an error
     * occurs; the finally block closes the cursor even after the early return.
     */
    public GroupChat getByGroupId(Long groupId) {
        GroupChat groupChat = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db != null) {
                String selection = "g_group_id" + "='" + groupId + "'";
                cursor = db.query("t_group", COLUMNS, selection, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    boolean next;
                    do {
                        groupChat = new GroupChat(cursor);
                        next = cursor.moveToNext();
                    } while (next);
                }
            }
            return groupChat;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupChat;
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            if (db != null) {
                db.delete("t_group", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        // Members are cleared after the group delete, and even when that delete failed, since this
        // call sits outside the try.
        memberStore.deleteAll();
    }
}
