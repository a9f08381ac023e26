/*
 * Stores members of group chats in the t_chat_members table of the main database, each row linking
 * a member jid and role to a chat jid, a group id and a chat uid. Writes and reads use
 * DatabaseProvider's cached handles, and every database method catches exceptions and logs them
 * instead of throwing. getByChatUid is get-or-create: a missing member is built and passed to
 * insert, which also writes the generated row id back into the object.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberStore {

    private static final String TAG = GroupStore.class.getSimpleName();
    private Context context;
    /**
     * Column list passed to every query; the GroupMember(cursor) constructor reads the resulting
     * rows.
     */
    public final String[] COLUMNS = {"m_id", "m_chatjid", "m_memberjid", "m_memberrole",
            "m_member_group_id", "m_member_chat_uid"};

    public GroupMemberStore(Context context) {
        this.context = context;
    }

    /**
     * A null member is ignored; m_id is left out of the values so the database assigns it.
     */
    public void insert(GroupMember member) {
        if (member != null) {
            try {
                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                ContentValues values = new ContentValues();
                values.put("m_chatjid", member.getChatJid());
                values.put("m_member_group_id", member.getGroupId());
                values.put("m_member_chat_uid", member.getMemberChatUid());
                values.put("m_memberrole", member.getRole());
                values.put("m_memberjid", member.getMemberJid());

                long id = db.insert("t_chat_members", null, values);
                // On a failed insert the id set here is -1, which SQLiteDatabase.insert returns
                // instead of throwing.
                member.setId(id);
                Logger.info("DB_INSERT_ID", "MEMBERS_INSERT_ID" + id);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns true once the delete runs, even when no row had that m_id; returns false for a null
     * member, no database or an exception.
     */
    public boolean delete(GroupMember member) {
        if (member != null) {
            try {
                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                if (db != null) {
                    db.delete("t_chat_members", "m_id" + " = " + member.getId(), null);
                    return true;
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                return false;
            }
        }
        return false;
    }

    // creates and stores a new member when none exists for the uid
    public GroupMember getByChatUid(String roomUid) {
        GroupMember member = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db != null) {
                // The uid is bound as a parameter; String.valueOf turns a null roomUid into the
                // text "null".
                String selection = "(" + "m_member_chat_uid" + " = ?)";
                cursor = db.query("t_chat_members", COLUMNS, selection, new String[]{String.valueOf(roomUid)}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        member = new GroupMember(cursor);
                    } else {
                        // With no matching row, the uid fills both chat jid and chat uid before
                        // insert stores the member and sets its id, so a repeat lookup returns
                        // this row.
                        member = new GroupMember();
                        member.setChatJid(roomUid);
                        member.setMemberChatUid(roomUid);
                        insert(member);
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
        return member;
    }


    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            if (db != null) {
                db.delete("t_chat_members", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteByGroupId(Long groupId) {
        if (groupId != null) {
            try {
                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                if (db != null) {
                    // For id 7 the clause reads m_member_group_id = '7'; a null id is skipped
                    // before any query.
                    db.delete("t_chat_members", "m_member_group_id" + " = " + "'" + groupId + "'", null);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns every member of the group in query order, or an empty list when none match or an
     * error occurs; it never returns null.
     */
    public List<GroupMember> getListByGroupId(Long groupId) {
        Cursor cursor = null;
        List<GroupMember> result = new ArrayList<GroupMember>();
        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db != null) {
                String selection = "m_member_group_id" + "='" + groupId + "'";
                cursor = db.query("t_chat_members", COLUMNS, selection, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        GroupMember member = new GroupMember(cursor);
                        result.add(member);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
