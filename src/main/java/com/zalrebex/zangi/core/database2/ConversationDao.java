package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationDao {

    private final static String TAG = ConversationDao.class.getSimpleName();

    public final String[] columns = {"c_conversation_id", "c_incomplete_text", "c_background", "c_last_message_id",
            "c_last_update_date", "c_group_id", "c_conv_pinned", "c_conv_pin_date", "c_conversation_jid"};

    private Context context;
    private MessageDao messageDao;
    private GroupStore groupDao;
    private GroupMemberStore participantDao;

    public ConversationDao(Context context) {
        this.context = context;
        this.groupDao = new GroupStore(context);
        this.messageDao = new MessageDao(context);
        this.participantDao = new GroupMemberStore(context);
    }

    public ChatConversation loadConversation(String jid, boolean isSinglePerson) {
		ChatConversation conv = null; 	
		Cursor cur = null;
		
		try	{
			SQLiteDatabase database = DatabaseProvider.getMainReadDatabase(context);
			if (database != null) {
			    // Only the first row is used; with the date ordering, the most recently updated
			    // row wins if the jid appears more than once.
			    String sql = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id WHERE c_conversation_jid = ? ORDER BY c_last_update_date DESC ";
		        cur = database.rawQuery(sql, new String[]{String.valueOf(jid)});
				if (cur != null) {
					// When no row exists for the jid, a new conversation is created with an empty
					// background and inserted right away, so this method also writes to the
					// database.
					if (cur.moveToFirst()) {
						conv = new ChatConversation(cur);
						// The group is read with its own lookup here because this path builds the
						// group from a separate call rather than relying on the joined columns
						// alone.
						if (conv.getGroupId() != null) {
							conv.setGroup(groupDao.getByGroupId(conv.getGroupId()));
							conv.getGroup().setMemberList(participantDao.getListByGroupId(conv.getGroupId()));
						}
					} else {
						conv = new ChatConversation();					
						conv.setConversationJid(jid);
						conv.setBackground("");

	                    insertConversation(conv, isSinglePerson);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cur != null) cur.close();
		}

		return conv;
	}

    /**
     * Same lookup-or-create as loadConversation, but on the caller's database handle and reading
     * only the conversation columns, with no group or message join.
     */
    public ChatConversation loadConversationWithDb(String jid, boolean isSinglePerson, SQLiteDatabase database) {
        ChatConversation conv = null;
        Cursor cur = null;

        try {
            if (database != null) {
                final String where = "(c_conversation_jid = ?)";
                cur = database.query("t_conversation", columns, where, new String[]{String.valueOf(jid)}, null, null, null);

                if (cur != null) {
                    if (cur.moveToFirst()) {
                        conv = new ChatConversation(cur);
                        if (conv.getGroupId() != null) {
                            conv.setGroup(groupDao.getByGroupId(conv.getGroupId()));
                        }
                    } else {
                        conv = new ChatConversation();
                        conv.setConversationJid(jid);
                        conv.setBackground("");
                        insertConversation(conv, isSinglePerson, database);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cur != null) cur.close();
        }

        return conv;
    }

    /**
     * Inserts a new conversation row and stores the generated row id back on the object;
     * SQLiteDatabase.insert returns -1 on failure, and that value is stored as the id too.
     */
    public synchronized void insertConversation(ChatConversation conv, boolean isSinglePerson) {
        if (conv != null) {
            try {
                SQLiteDatabase database = DatabaseProvider.getMainWriteDatabase(context);
                // For a single-person chat the group is looked up by the conversation jid and its
                // background is copied over, so the background is set before the values are built.
                if(isSinglePerson) {
                    conv.setGroup(groupDao.getByUid(conv.getConversationJid()));
                    conv.setGroupIdValue(conv.getGroup().getGroupId());
                    conv.setBackground(conv.getGroup().getAvatar());
                }
                ContentValues cv = toContentValues(conv);
                long id = database.insert("t_conversation", null, cv);
                conv.setId(id);
                Logger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + id);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Same insert as above but on the caller's database handle, so it can run inside that caller's
     * transaction.
     */
    public synchronized void insertConversation(ChatConversation conv, boolean isSinglePerson, SQLiteDatabase database) {
        if (conv != null) {
            try {
                if(isSinglePerson) {
                    conv.setGroup(groupDao.getByUid(conv.getConversationJid()));
                    conv.setGroupIdValue(conv.getGroup().getGroupId());
                    conv.setBackground(conv.getGroup().getAvatar());
                }
                ContentValues cv = toContentValues(conv);
                long id = database.insert("t_conversation", null, cv);
                conv.setId(id);
                Logger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + id);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Pinned state and pin date are not written here, so a newly inserted row gets the table
     * defaults for them.
     */
    private ContentValues toContentValues(ChatConversation conv) {
        ContentValues cv = new ContentValues();
        cv.put("c_incomplete_text", conv.getIncompleteText());
        cv.put("c_background", conv.getBackground());
        cv.put("c_last_message_id", conv.getLastMessageId());
        cv.put("c_last_update_date", conv.getLastUpdate());
        cv.put("c_group_id", conv.getGroupId());
        cv.put("c_conversation_jid", conv.getConversationJid());
        return cv;
    }

    /**
     * Returns true for any non-null conversation whose update does not throw; a null argument or
     * a failed update returns false.
     */
    public boolean updateConversation(ChatConversation conversation) {
        if (conversation == null) return false;
        
        try {
            SQLiteDatabase db =	DatabaseProvider.getMainWriteDatabase(context);
            ContentValues cv = new ContentValues();
            cv.put("c_incomplete_text", conversation.getIncompleteText());
            cv.put("c_background", conversation.getBackground());
            cv.put("c_last_message_id", conversation.getLastMessageId());
            cv.put("c_last_update_date", conversation.getLastUpdate());
            cv.put("c_group_id", conversation.getGroupId());
            cv.put("c_conversation_jid", conversation.getConversationJid());
            cv.put("c_conv_pinned", conversation.isPinned());
            cv.put("c_conv_pin_date", conversation.getPinDate());

            // Every column, including the jid and pin fields, is overwritten from the object, so
            // the object must hold the current values of fields it does not mean to change.
            db.update("t_conversation", cv, "c_conversation_id='" + conversation.getId() + "'", null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns false only when the update throws; an id that matches no row still returns true.
     */
    public boolean updateIncompleteText(long id, String incompleteText){
        boolean result = true;
        try {
            SQLiteDatabase db =	DatabaseProvider.getMainWriteDatabase(context);
            ContentValues cv = new ContentValues();
            cv.put("c_incomplete_text", incompleteText);
            db.update("t_conversation", cv, "c_conversation_id='" + id + "'", null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * The in-memory object is changed before the write, so it keeps the new pinned flag and pin
     * date even if the database update fails.
     */
    public boolean updatePinned(ChatConversation conversation, boolean pinned) {
        boolean result = false;
        if (conversation != null) {
            result = true;
            conversation.setPinned(pinned);
            // The pin date is refreshed on both pin and unpin.
            conversation.setPinDate(System.currentTimeMillis());
            try {
                SQLiteDatabase db =	DatabaseProvider.getMainWriteDatabase(context);
                ContentValues cv = new ContentValues();
                // The flag is stored as 1 or 0.
                cv.put("c_conv_pinned", pinned ? 1 : 0);
                cv.put("c_conv_pin_date", conversation.getPinDate());
                db.update("t_conversation", cv, "c_conversation_id='" + conversation.getId() + "'", null);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                result =  false;
            }
        }
        return result;
    }

    /**
     * Unlike updateConversation, this leaves the pinned flag and pin date unchanged in the
     * database.
     */
    public void updateConversationWithDb(ChatConversation conv, SQLiteDatabase database) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("c_incomplete_text", conv.getIncompleteText());
            cv.put("c_background", conv.getBackground());
            cv.put("c_last_message_id", conv.getLastMessageId());
            cv.put("c_last_update_date", conv.getLastUpdate());
            cv.put("c_group_id", conv.getGroupId());
            cv.put("c_conversation_jid", conv.getConversationJid());
            database.update("t_conversation", cv, "c_conversation_id='" + conv.getId() + "'", null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
	
	public void deleteAll() {
		try {
			SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
			if (db != null) {
				db.delete("t_conversation", null, null);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	public List<ChatConversation> getAllConversations() {
		List<ChatConversation> list = new ArrayList<ChatConversation>();
		ChatConversation group = null;
		Cursor cur = null;
		try	{
			SQLiteDatabase database	= DatabaseProvider.getMainReadDatabase(context);

			if (database != null) {
                String zipCode = PhoneUtils.getZipCode();
                // The mute join matches by prefix, so a conversation jid that starts with a mute
                // item's string id picks up that mute row; a conversation matching several mute
                // items yields one row per match, and each row becomes its own list entry.
                String sql = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ";
                cur  = database.rawQuery(sql, null);
				// An empty table gives an empty list, never null.
				if (cur != null && cur.moveToFirst()) {
					do {
						group = new ChatConversation(cur);
						ZangiMessage message = new ZangiMessage(cur);
						MuteItem recipient = new MuteItem(cur);
						group.setRecipient(recipient);
                        group.setLastMessage(message);
						// A row with a joined group is shown with group info; any other row is
						// treated as a one-to-one chat.
						if (group.getGroup() != null) {
                            group.getGroup().setMemberList(participantDao.getListByGroupId(group.getGroupId()));
                            fillGroupInfo(group, zipCode, message);
                        } else {
                            fillContactInfo(group, zipCode, message);
                        }
                        // The unread count is read with a separate query per row, after the cursor
                        // row has been turned into objects, so the cost grows with the number of
                        // conversations.
                        int count = this.messageDao.getUnreadCountForChat(group.getConversationJid());
                        group.setUnreadCount(count);
						list.add(group);
					}while (cur.moveToNext());
				}
			}
			
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cur != null) cur.close();
		}
		
		return list;
	}

    /**
     * Same query as getAllConversations, but only rows that joined a group are kept, and unread
     * counts are not filled in.
     */
    public List<ChatConversation> getConversationsWithGroup(){
        List<ChatConversation> list = new ArrayList<>();
        ChatConversation group = null;
        Cursor cur = null;
        try	{
            SQLiteDatabase database	= DatabaseProvider.getMainReadDatabase(context);

            if (database != null) {
                String zipCode = PhoneUtils.getZipCode();
                String sql = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ";
                cur  = database.rawQuery(sql, null);
                if (cur != null && cur.moveToFirst()) {
                    do {
                        group = new ChatConversation(cur);
                        ZangiMessage message = new ZangiMessage(cur);
                        MuteItem recipient = new MuteItem(cur);
                        group.setRecipient(recipient);
                        group.setLastMessage(message);
                        if (group.getGroup() != null) {
                            group.getGroup().setMemberList(participantDao.getListByGroupId(group.getGroupId()));
                            fillGroupInfo(group, zipCode, message);
                            list.add(group);
                        }
                    }while (cur.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cur != null) cur.close();
        }

        return list;
    }

    /**
     * Builds the display name from the jid: an all-digit name gets a leading plus, and the name
     * "wisp" in any case becomes "Wisp" and marks the conversation ready. For example a jid whose
     * stripped part is 37400000000 shows as +37400000000.
     */
    private void fillContactInfo(ChatConversation conv, String zipCode, ZangiMessage message) {
        String displayName = PhoneUtils.stripDomain(conv.getConversationJid());
        if (StringUtils.parseLongOr(displayName, -1) != -1) {
            displayName = "+" + displayName;
        } else if (displayName.equalsIgnoreCase("wisp")) {
            displayName = "Wisp";
            conv.setReady(true);
        }
        // no contact lookup is done here, so the contact stays null
        ZangiContact contact = null;
        String dName = contact == null ? displayName :  contact.getName();
        String name = contact == null ? displayName : contact.getRealNumber(displayName, zipCode);
        // After the plus is added the name no longer parses as a number, so this branch only runs
        // if the stripped name still parses, e.g. one that already began with a sign.
        if (StringUtils.parseLongOr(displayName,-1) != -1) {
            displayName = dName;
        }
        if(contact != null) {
            contact.getExtId();
        }
        conv.setDisplayName(displayName);
        conv.setDisplayNumber(name);
        // The created date is set only when the last message has a time.
        if (message.getTime() != null) {
            conv.setCreatedDate(new Date(message.getTime().longValue()));
        }
        conv.setNumberSet(true);
    }

    /**
     * The numeric and "wisp" handling only affects the display number here; the display name is
     * taken from the group.
     */
    private void fillGroupInfo(ChatConversation conv, String zipCode, ZangiMessage message) {
        String displayName = PhoneUtils.stripDomain(conv.getConversationJid());
        if (StringUtils.parseLongOr(displayName, -1) != -1) {
            displayName = "+" + displayName;
        } else if (displayName.equalsIgnoreCase("wisp")) {
            displayName = "Wisp";
            conv.setReady(true);
        }
        String dName = conv.getGroup().getTitle();
        ZangiContact contact = null;
        String name = contact == null ? displayName : contact.getRealNumber(displayName, zipCode);
        // a group conversation always shows the group name
        displayName = StringUtils.parseLongOr(displayName, -1) == -1 ? conv.getGroup().getTitle() : dName;
        // Group conversations are given an ext id of -1.
        conv.setExtId(Long.valueOf(-1));
        conv.setDisplayName(displayName);
        conv.setDisplayNumber(name);
        if (message.getTime() != null) {
            conv.setCreatedDate(new Date(message.getTime().longValue()));
        }
        conv.setNumberSet(true);
    }

    /**
     * Inner joins drop any conversation without a group or without a matching last message, so
     * this returns only group conversations that have a last message.
     */
    public List<ChatConversation> getJoinedConversations() {
		List<ChatConversation> list = new ArrayList<ChatConversation>();
		ChatConversation group = null;
		Cursor cur = null;
		
		try	{
			SQLiteDatabase database	= DatabaseProvider.getMainReadDatabase(context);

			if (database != null) {
                String zipCode = PhoneUtils.getZipCode();

				String sql = "SELECT * FROM t_conversation INNER JOIN t_group ON c_group_id = g_group_id INNER JOIN message ON c_last_message_id = message_id ORDER BY c_last_update_date DESC";
				cur  = database.rawQuery(sql, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						group = new ChatConversation(cur);
						ZangiMessage message = new ZangiMessage(cur);
						group.setLastMessage(message);
						if (group.getGroup() != null) {
                            group.getGroup().setMemberList(participantDao.getListByGroupId(group.getGroupId()));
                            fillGroupInfo(group, zipCode, message);
                        } else {
                            fillContactInfo(group, zipCode, message);
                        }

                        list.add(group);
					}while (cur.moveToNext());
				}
			}
			
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cur!= null) cur.close();
		}
		
		return list;
	}
	
	/**
	 * A null or empty jid is ignored without touching the database.
	 */
	public void deleteByJid(String jId) {
		if (jId == null || jId.equals("")) {
			return;
		}
		try	{
			SQLiteDatabase database	= DatabaseProvider.getMainWriteDatabase(context);
			if (database != null) {
				String where = "c_conversation_jid = ?";
				database.delete("t_conversation", where, new String[]{jId});
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} 
	}

    /**
     * Only the most recently updated row is read, so the result is the latest conversation; it is
     * null when no conversation has a matching last message.
     */
    public ChatConversation getLastConversation(){
        ChatConversation conv = null;
        Cursor cur = null;
        try{
            SQLiteDatabase database = DatabaseProvider.getMainReadDatabase(context);
            if (database != null) {
                String zipCode = PhoneUtils.getZipCode();
                String sql = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id INNER JOIN message ON c_last_message_id = message_id ORDER BY c_last_update_date DESC LIMIT 1";
                cur = database.rawQuery(sql, null);
                if (cur != null && cur.moveToFirst()) {
                    do {
                        conv = new ChatConversation(cur);
                        if (conv.getGroup() != null) {
                            conv.getGroup().setMemberList(participantDao.getListByGroupId(conv.getGroupId()));
                        }
                        ZangiMessage message = new ZangiMessage(cur);
                        conv.setLastMessage(message);

                        // The display name here comes from the last message's chat field rather
                        // than the conversation jid.
                        String displayName = PhoneUtils.stripDomain(message.getChat());
                        if (StringUtils.parseLongOr(displayName, -1) != -1) {
                            displayName = "+" + displayName;
                        } else if (displayName.equalsIgnoreCase("wisp")) {
                            displayName = "Wisp";
                            conv.setReady(true);
                        }

                        ZangiContact contact = null;

                        String dName = contact == null ? displayName :  contact.getName();
                        String name = contact == null ? displayName : contact.getRealNumber(displayName, zipCode);

                        if (StringUtils.parseLongOr(displayName,-1) != -1) {
                            displayName = dName;
                        }

                        if(contact != null) {
                            contact.getExtId();
                        }
                        conv.setDisplayName(displayName);
                        conv.setDisplayNumber(name);
                        conv.setCreatedDate(new Date(message.getTime().longValue()));
                    }while (cur.moveToNext());
                }
            }
        }catch (Exception e){
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cur != null) cur.close();
        }
        return conv;
    }

    /**
     * The loop keeps only the last row, which matters when the prefix mute join yields several
     * rows for one jid.
     */
    public ChatConversation getConversationByJid(String jid){
        ChatConversation conv = null;
        Cursor cur = null;
        try{
            SQLiteDatabase database = DatabaseProvider.getMainReadDatabase(context);
            if (database != null) {
                String zipCode = PhoneUtils.getZipCode();
                String sql = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  LEFT OUTER JOIN message ON c_last_message_id = message_id WHERE c_conversation_jid = ?";
                cur = database.rawQuery(sql, new String[]{String.valueOf(jid)});
                if (cur != null && cur.moveToFirst()) {
                    do {
                        conv = new ChatConversation(cur);
                        ZangiMessage message = new ZangiMessage(cur);
                        conv.setLastMessage(message);
                        MuteItem recipient = new MuteItem(cur);
                        conv.setRecipient(recipient);
                        if (conv.getGroup() != null) {
                            conv.getGroup().setMemberList(participantDao.getListByGroupId(conv.getGroupId()));
                            fillGroupInfo(conv, zipCode, message);
                        } else {
                            fillContactInfo(conv, zipCode, message);
                        }
                        // The count uses the jid argument rather than the value read from the row;
                        // both are equal because of the where clause.
                        int count = this.messageDao.getUnreadCountForChat(jid);
                        conv.setUnreadCount(count);
                    } while (cur.moveToNext());
                }
            }
        }catch (Exception e){
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cur != null) cur.close();
        }
        return conv;
    }

    /**
     * The id is concatenated into the SQL text, so a null id gives the text "null" and matches no
     * row, returning null.
     */
    public ChatConversation getConversationById(Long conversationId){
        ChatConversation conv = null;
        Cursor cur = null;
        try{
            SQLiteDatabase database = DatabaseProvider.getMainReadDatabase(context);
            if (database != null) {
                String zipCode = PhoneUtils.getZipCode();
                String sql = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  LEFT OUTER JOIN message ON c_last_message_id = message_id WHERE c_conversation_id =" + conversationId;
                cur = database.rawQuery(sql, null);
                if (cur != null && cur.moveToFirst()) {
                    do {
                        conv = new ChatConversation(cur);
                        ZangiMessage message = new ZangiMessage(cur);
                        conv.setLastMessage(message);
                        MuteItem recipient = new MuteItem(cur);
                        conv.setRecipient(recipient);
                        if (conv.getGroup() != null) {
                            conv.getGroup().setMemberList(participantDao.getListByGroupId(conv.getGroupId()));
                            fillGroupInfo(conv, zipCode, message);
                        } else {
                            fillContactInfo(conv, zipCode, message);
                        }
                        int count = this.messageDao.getUnreadCountForChat(conv.getConversationJid());
                        conv.setUnreadCount(count);
                    } while (cur.moveToNext());
                }
            }
        }catch (Exception e){
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cur != null) cur.close();
        }
        return conv;
    }

    /**
     * Same result as getAllConversations, read through the caller's database handle.
     */
    public List<ChatConversation> getAllConversationsWithDb(SQLiteDatabase database) {
        List<ChatConversation> list = new ArrayList<ChatConversation>();
        ChatConversation conv = null;
        Cursor cur = null;

        try{
            if (database != null) {
                String zipCode = PhoneUtils.getZipCode();
                String sql = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ";
                cur = database.rawQuery(sql, null);
                if (cur != null && cur.moveToFirst()) {
                    do {
                        conv = new ChatConversation(cur);
                        ZangiMessage message = new ZangiMessage(cur);
                        MuteItem recipient = new MuteItem(cur);
                        conv.setRecipient(recipient);
                        conv.setLastMessage(message);
                        if (conv.getGroup() != null) {
                            conv.getGroup().setMemberList(participantDao.getListByGroupId(conv.getGroupId()));
                            fillGroupInfo(conv, zipCode, message);
                        } else {
                            fillContactInfo(conv, zipCode, message);
                        }
                        int count = this.messageDao.getUnreadCountForChat(conv.getConversationJid());
                        conv.setUnreadCount(count);
                        list.add(conv);
                    }while (cur.moveToNext());
                }
            }
        }catch (Exception e){
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cur != null) cur.close();
        }
        return list;
    }

    /**
     * Despite its name, this writes every column like updateConversation, and returns true for any
     * non-null conversation unless the update throws.
     */
    public boolean updatePinnedWithDb(ChatConversation conversation, SQLiteDatabase db) {
        if (conversation == null) return false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("c_incomplete_text", conversation.getIncompleteText());
            cv.put("c_background", conversation.getBackground());
            cv.put("c_last_message_id", conversation.getLastMessageId());
            cv.put("c_last_update_date", conversation.getLastUpdate());
            cv.put("c_group_id", conversation.getGroupId());
            cv.put("c_conversation_jid", conversation.getConversationJid());
            cv.put("c_conv_pinned", conversation.isPinned());
            cv.put("c_conv_pin_date", conversation.getPinDate());
            db.update("t_conversation", cv, "c_conversation_id='" + conversation.getId() + "'", null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns all row ids stored for the jid in ascending order, so more than one entry means the
     * jid has duplicate rows; the result is empty when none match or on error.
     */
    public List<Long> getConversationIdsByJid(String jid, SQLiteDatabase database) {
        List<Long> list = new ArrayList<>();
        Cursor cur = null;

        try{
            if (database != null) {
                PhoneUtils.getZipCode();
                String sql = "SELECT * FROM t_conversation WHERE c_conversation_jid = ? ORDER BY c_conversation_id ASC ";
                cur = database.rawQuery(sql, new String[]{String.valueOf(jid)});
                if (cur != null && cur.moveToFirst()) {
                    do {
                        long c_id =  cur.getLong(cur.getColumnIndex("c_conversation_id"));
                        list.add(c_id);
                    }while (cur.moveToNext());
                }
            }
        }catch (Exception e){
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cur != null) cur.close();
        }
        return list;
    }
}
