/*
 * Reads and writes rows of the SQLite "message" table that hold chat messages, plus link rows
 * joined from "table_links" and a summary read of "zibil_conversations". Most methods fetch a read
 * or write database from DatabaseProvider on each call, build a selection with bound arguments,
 * turn each cursor row into a ZangiMessage and close the cursor in finally. Exceptions are caught
 * and logged, so callers get an empty or partly filled list, null, 0 or an unchanged table instead
 * of an error. Newest-first queries insert each row at index 0, so those lists come back oldest
 * first. Writes usually key on the msgId string; updateMessageChatInfo instead keys on the row id
 * that insertMessage and saveMessage store on the message.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.enums.MessageStatus;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.LinkInfo;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {
	private static final String TAG = MessageDao.class.getSimpleName();
	/**
	 * Used only to look up a database from DatabaseProvider on each call; no connection is kept
	 * between calls.
	 */
	private Context context;
	
	public MessageDao(Context context) {
		this.context = context;
	}

	/**
	 * Leaves all column reading to ZangiMessage's cursor constructor, so the cursor must already
	 * sit on a row; every caller has selected messageColumns or all columns of a join.
	 */
	private ZangiMessage toMessage(Cursor cursor) {
		return new ZangiMessage(cursor);
	}


	/**
	 * Projection passed to every query() on the message table in this class; the link joins use
	 * SELECT * instead.
	 */
	public final String[] messageColumns = new String[]{"message_id", "chatWith", "date", "msgFrom", "msgTo", "message_msg",
			"extra", "info", "type", "file_size", "file_duration", "msgId", "relID", "message_edit", "isDelivered",
			"isIncoming", "isUnread", "status", "isGroup", "seen", "seenDelivered", "conv_id", "msg_file_transfer_id"};

	/**
	 * Projection for the conversation summary read; toMessageWithDetails reads these columns by
	 * name, and here the text column is "message", not "message_msg".
	 */
	public final String[] conversationColumns = new String[]{"_id", "msgId", "date", "chatWith", "msgFrom", "msgTo", "message",
			"extra", "info", "type", "file_size", "file_duration", "isDelivered", "isUnread", "status", "isIncoming", "isGroup",
			"seen", "seenDelivered"};

	/**
	 * Returns one page of a chat's messages, or null for a null jid; a missing database yields an
	 * empty list. Rows arrive newest first, so offset counts back from the latest message.
	 */
	public List<ZangiMessage> getChatMessages(String jid, int count, int offset) {
		List<ZangiMessage> list = null;
		Cursor cursor = null;
		
		if (jid == null) {
			return list;
		
		} else {
			list = new ArrayList<ZangiMessage>();
		}
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			String selection = "(chatWith = ?)";
			// SQLite's "offset,count" LIMIT form; for example, offset 20 and count 10 give
			// "20,10", which skips the 20 newest rows and takes the next 10.
			String limit = "" + offset + "," + count;
			if (db != null) {
				cursor = db.query("message", messageColumns, selection, new String[]{jid}, null, null, "date DESC", limit);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							ZangiMessage zm = toMessage(cursor);
							// Inserting at index 0 reverses the newest-first cursor order, so the
							// list ends with the latest message.
							list.add(0, zm);
						} while (cursor.moveToNext());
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
		
		return list;
	}

	/**
	 * With maxId at 0 or above, this returns every chat message whose row id is at least maxId,
	 * with no limit. If that yields fewer than count rows, it falls back to the newest
	 * offset,count page of the whole chat. For example, with maxId 500 and count 30: 12 matching
	 * rows trigger the fallback and return the latest 30, while 45 matching rows are all returned.
	 * A negative maxId applies the limit directly.
	 */
	public List<ZangiMessage> getChatMessagesFromId(String jid, int count, int offset, long maxId) {
		List<ZangiMessage> list;
		Cursor cursor = null;
	
		if (jid == null) {
			return null;
		
		} else {
			list = new ArrayList<ZangiMessage>();
		}
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			// maxId is a long, so its decimal text goes straight into the selection; only jid is
			// bound.
			String selectionMessages = "(chatWith = ? AND message_id>= " + maxId + " )";
			String limitMessages = null;
			
			if (maxId < 0) {
				limitMessages = "" + offset + "," + count;
			}
			
			if (db != null) {
				cursor = db.query("message", messageColumns, selectionMessages, new String[]{jid}, null, null, "date DESC", limitMessages);
				
				// too few messages from maxId on: load the latest page of the whole chat instead
				if (cursor != null && maxId >= 0 && cursor.getCount() < count) {
					String selection = "(chatWith = ?)";
					limitMessages = "" + offset + "," + count;
					// The first cursor must be closed before the variable is reassigned, because
					// finally closes only the cursor it holds at the end.
					cursor.close();
					cursor = db.query("message", messageColumns, selection, new String[]{jid}, null, null, "date DESC", limitMessages);
				}
				
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							ZangiMessage zm = toMessage(cursor);
							list.add(0, zm);
						} while (cursor.moveToNext());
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
		
		return list;
	}

	/**
	 * Searches the text of messages in every chat and returns them oldest first, or null for null
	 * input. A message matches when its text starts with msg or has a word starting with msg after
	 * a space. SQLite's LIKE ignores case for ASCII letters.
	 */
	public List<ZangiMessage> searchMessages(String msg) {
		List<ZangiMessage> list;
		Cursor cursor = null;
		
		if (msg == null) {
			return null;
		
		} else {
			list = new ArrayList<ZangiMessage>();
		}
			
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			String like = " like ? ";
			// The escape clause is added only when a wildcard is present. Without ESCAPE, '!' is
			// an ordinary character, so input without % or _ needs no rewriting.
			if (msg.contains("%") || msg.contains("_")) {
				like += " escape '!' ";
				// '!' must be doubled first, so the '!' added before % and _ is not doubled again;
				// for example, "50%_off!" becomes "50!%!_off!!".
				msg = msg.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_"); 
			}
			
			String selection = "(message_msg" + like + " OR message_msg" + like + ")";
			if (db != null) {
				// The two patterns fill the two placeholders in order: "msg%" matches at the
				// start, and "% msg%" matches after a space. With msg "hel", "hello there" and
				// "say hello" match, but "shell" does not.
				cursor = db.query("message", messageColumns, selection,new String[]{msg+"%","% "+msg+"%"}, null, null, "date DESC", null);
				
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							ZangiMessage zm = toMessage(cursor);
							list.add(0, zm);
						} while (cursor.moveToNext());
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
		
		return list;
	}

	/**
	 * Same matching and escaping as searchMessages, limited to one chat; the bound arguments
	 * follow placeholder order: jid, then the start pattern, then the after-space pattern.
	 */
	public List<ZangiMessage> searchChatMessages(String msg, String jid) {
		List<ZangiMessage> list;
		Cursor cursor = null;
		
		if (msg == null) {
			return null;
		
		} else {
			list = new ArrayList<ZangiMessage>();
		}
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			String like = " like ? ";
			if (msg.contains("%") || msg.contains("_")) {
				like += " escape '!' ";
				msg = msg.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_"); 
			}
			
			String selection = "(chatWith = ? and ( message_msg" + like + " OR message_msg" + like + "))";
			if (db != null) {
				cursor = db.query("message", messageColumns, selection, new String[]{jid, msg+"%","% "+msg+"%"}, null, null, "date DESC", null);
				if (cursor != null) {
					if(cursor.moveToFirst()) {
						do {
							ZangiMessage zm = toMessage(cursor);
							list.add(0, zm);
						} while (cursor.moveToNext());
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
		
		return list;
	}

	/**
	 * Returns all of a chat's messages whose type code is 1, 19, 20 or 2, ordered by ascending row
	 * id. When isCorrectFailedMsg is true, rows with status -3 or -4 are also dropped.
	 */
	public List<ZangiMessage> getChatMessagesByType(String jid, boolean isCorrectFailedMsg) {
		List<ZangiMessage> list;
		Cursor cursor = null;
		
		if (jid == null) {
			return null;
		
		} else {
			list = new ArrayList<ZangiMessage>();
		}
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			String selection;
			if (isCorrectFailedMsg) {
				selection = "(chatWith = ? and (type = 1 or type = 19 or type = 20 or type = 2) and status != -3 and status != -4)";
			} else {
				selection = "(chatWith = ? and (type = 1 or type = 19 or type = 20 or type = 2))";
			}
			
			if (db != null) {
				// Descending row id combined with insertion at index 0 gives ascending row-id
				// order.
				cursor = db.query("message", messageColumns, selection, new String[]{jid}, null, null, "message_id DESC", null);
				
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							ZangiMessage zm = toMessage(cursor);
							list.add(0, zm);
						} while (cursor.moveToNext());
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
		
		return list;
	}

	/**
	 * Returns the sum of two counts for a chat: messages of the image, video, voice and file
	 * types, plus rows from joining image, video and text messages to their link rows. Each link
	 * row counts once, so a message with two links adds 2. Example: 3 images, 1 voice note and 2
	 * texts with one link each give 4 + 2 = 6. An image that also has a link counts in both parts.
	 */
	public int countChatMedia(String jid) {
		if (jid == null) {
			return 0;
		}
		int count = 0;
		Cursor cursor = null;
		Cursor linkCursor = null;
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			int[] mediaTypes = new int[]{ZangiMessage.MESSAGE_TYPE_IMAGE, ZangiMessage.MESSAGE_TYPE_VIDEO, ZangiMessage.MESSAGE_TYPE_VOICE, ZangiMessage.MESSAGE_TYPE_FILE};
			String typeSelection = "";
			// Builds one "type = ?" per entry, joined by " or " with none after the last; the loop
			// below fills the arguments in the same order after jid at index 0.
			for (int i = 0; i < mediaTypes.length; i++) {
				if (i == (mediaTypes.length - 1)) {
					typeSelection = typeSelection + "type = ?";
				}
				else {
					typeSelection = typeSelection + "type = ? or ";
				}
			}
			
			if (db != null) {
				String selection = "(chatWith = ? and (" + typeSelection + "))";
				String[] selectionArgs = new String[mediaTypes.length + 1];
				selectionArgs[0] = jid;
				for (int i = 0; i < mediaTypes.length; i++) {
					selectionArgs[i + 1] = String.valueOf(mediaTypes[i]);
				}
				
				cursor = db.query("message", messageColumns, selection, selectionArgs, null, null, null, null);
				if (cursor != null) {
					count += cursor.getCount();
				}
				
				String linkTypeSelection = "";
				int[] linkTypes = new int[]{ZangiMessage.MESSAGE_TYPE_IMAGE, ZangiMessage.MESSAGE_TYPE_VIDEO, ZangiMessage.MESSAGE_TYPE_TEXT};
				
				for (int i = 0; i < linkTypes.length; i++) {
					if (i == (linkTypes.length - 1)) {
						linkTypeSelection = linkTypeSelection + "type = ?";
					}
					else {
						linkTypeSelection = linkTypeSelection + "type = ? or ";
					}
					
				}
				
				String selectionMessages = "(chatWith = ? and (" + linkTypeSelection + "))";
				String[] linkSelectionArgs = new String[linkTypes.length + 1];
				linkSelectionArgs[0] = jid;
				for (int i = 0; i < linkTypes.length; i++) {
					linkSelectionArgs[i + 1] = String.valueOf(linkTypes[i]);
				}
				
                // The INNER JOIN on msgId = table_links_msg_id drops messages without link rows.
                // ORDER BY has no effect on the count.
                String sql ="SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE "
						+ selectionMessages + " ORDER BY date DESC ";
				
				linkCursor = db.rawQuery(sql, linkSelectionArgs);
				
				if (linkCursor != null) {
					count += linkCursor.getCount();
					linkCursor.close();
				}
			}
			
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
			if (linkCursor != null) {
				linkCursor.close();
			}
		}
		
		return count;
	}

	/**
	 * Lists a chat's messages of the types chosen by category, oldest first, or null for a null
	 * jid. LINK joins each message to its link rows and attaches a LinkInfo read from the same
	 * row. The other categories read only the message table. A non-empty searchStr narrows the
	 * result.
	 */
	public List<ZangiMessage> getChatMessagesByCategory(String jid, String searchStr, MessageStatus category) {
		List<ZangiMessage> list;
		Cursor cursor = null;
	
		if (jid == null) {
			return null;
		
		} else {
			list = new ArrayList<ZangiMessage>();
		}
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			int[] types;
			
			// A null category makes this switch throw, which the catch turns into a logged error
			// and an empty list. ALL and default select the same four types.
			switch (category) {
			case LINK:
				types = new int[]{ZangiMessage.MESSAGE_TYPE_IMAGE, ZangiMessage.MESSAGE_TYPE_VIDEO, ZangiMessage.MESSAGE_TYPE_TEXT};
				break;
			case MEDIA:
				types = new int[]{ZangiMessage.MESSAGE_TYPE_IMAGE, ZangiMessage.MESSAGE_TYPE_VIDEO, ZangiMessage.MESSAGE_TYPE_VOICE};
				break;
			case FILE:
				types = new int[]{ZangiMessage.MESSAGE_TYPE_FILE};
				break;
			case ALL:
				types = new int[]{ZangiMessage.MESSAGE_TYPE_IMAGE, ZangiMessage.MESSAGE_TYPE_VIDEO, ZangiMessage.MESSAGE_TYPE_VOICE, ZangiMessage.MESSAGE_TYPE_FILE};
				break;
			default:
				types = new int[]{ZangiMessage.MESSAGE_TYPE_IMAGE, ZangiMessage.MESSAGE_TYPE_VIDEO, ZangiMessage.MESSAGE_TYPE_VOICE, ZangiMessage.MESSAGE_TYPE_FILE};
				break;
			}
			
			String typeSelection = "";
			for (int i = 0; i < types.length; i++) {
				if (i == (types.length - 1)) {
					typeSelection = typeSelection + "type = ?";
				}
				else {
					typeSelection = typeSelection + "type = ? or ";
				}
			}
			
			String selection;
			String[] selectionArgs;
			if (searchStr != null && !searchStr.isEmpty()) {
				if (category == MessageStatus.LINK) {
					// Any % or _ typed in searchStr keeps its LIKE wildcard meaning here.
					searchStr = "%" + searchStr + "%";
					selection = "(chatWith = ? and (" + typeSelection + ") and message_msg like ?)";
				} else {
					// This matches info text in which the "fileName" value starts with the search
					// text and a quote follows later. With "rep", {"fileName":"report.pdf"}
					// matches, but {"fileName":"my report.pdf"} does not.
					searchStr = "%\"fileName\":\"" + searchStr + "%\"%";
					selection = "(chatWith = ? and (" + typeSelection + ") and " + "info" + " like ?)";
				}
				// The search pattern takes the last slot, after jid and the type codes. For
				// example, FILE with a search gives three arguments: jid, the file type code and
				// the pattern.
				selectionArgs = new String[types.length + 2];
				selectionArgs[types.length + 1] = searchStr;
			} else {
				selection = "(chatWith = ? and (" + typeSelection + "))";
				selectionArgs = new String[types.length + 1];
			}
			
			selectionArgs[0] = jid;
			for (int i = 0; i < types.length; i++) {
				selectionArgs[i + 1] = String.valueOf(types[i]);
			}
			
			if (db != null) {
				if (category == MessageStatus.LINK)	{
					// SELECT * keeps the link columns in each row, so LinkInfo(cursor) can read
					// them beside the message columns.
					String sql = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE "
							+ selection + " ORDER BY date DESC ";
					cursor = db.rawQuery(sql, selectionArgs);
				}
				else {
					cursor = db.query("message", messageColumns, selection, selectionArgs, null, null, "message_id DESC", null);
				}

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							if (category == MessageStatus.LINK) {
								ZangiMessage zm = toMessage(cursor);
								// A message with several link rows appears once per link row, each
								// copy carrying one LinkInfo.
								zm.addLink(new LinkInfo(cursor));
								list.add(0, zm);
							} else {
								ZangiMessage zm = toMessage(cursor);
								list.add(0,zm);
							}
						} while (cursor.moveToNext());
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
		
		return list;
	}

	/**
	 * Returns outgoing messages with isDelivered not 1 and status of at least -1, from all chats,
	 * in ascending row-id order. They are appended, so no reversal is needed.
	 */
	public List<ZangiMessage> getUndeliveredMessages(String jid) {
		List<ZangiMessage> list = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			if (db == null) {
				return list;
			}
			
			cursor = db.query("message", messageColumns, "(isIncoming = 0 AND isDelivered <> 1 AND status >=-1)", null, null, null, "message_id");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						ZangiMessage zm = toMessage(cursor);
						list.add(zm);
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
		
		return list;
	}

	/**
	 * Returns the chat message with the highest row id, or null when the chat has no rows, the
	 * database is missing or the query fails.
	 */
	public ZangiMessage getLastMessage(String jid) {
		Cursor cursor = null;
		ZangiMessage m = null;
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			if (db != null) {
				String selection = "(chatWith = ?)";
				cursor = db.query("message", messageColumns, selection, new String[]{jid}, null, null, "message_id DESC");
				if(cursor != null) {
					if (cursor.moveToFirst()) {
						m = new ZangiMessage(cursor);
						while (cursor.moveToNext());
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
		
		return m;
	}

	/**
	 * Reads every conversation summary row from the caller's database, highest _id first, and logs
	 * how long that took in milliseconds. A null db fails inside the try and yields an empty list.
	 */
	public List<ZangiMessage> getConversationList(SQLiteDatabase db) {
		Cursor cursor = null;
		long time = System.currentTimeMillis();
		List<ZangiMessage> list = new ArrayList<ZangiMessage>();
		
		try {
			cursor = db.query("zibil_conversations", conversationColumns, null, null, null, null, "_id DESC");
			if (cursor.moveToFirst()) {
				do {
					ZangiMessage m = this.toMessageWithDetails(cursor);
					// This overrides the isGroup value that toMessageWithDetails read, so every
					// returned item is marked non-group.
					m.setGroup(false);
					list.add(m);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Logger.info(TAG, "!!!!!getZangiChatHistoryList Duration="
				+ (System.currentTimeMillis() - time));
		return list;
	}

	/**
	 * Builds a message by column name rather than through the cursor constructor, so it fits the
	 * conversation projection. The row id is not set on the result.
	 */
	private ZangiMessage toMessageWithDetails(Cursor cursor) {
		ZangiMessage m = new ZangiMessage();
		int time = cursor.getColumnIndex("date");
		int chat = cursor.getColumnIndex("chatWith");
		int from = cursor.getColumnIndex("msgFrom");
		int to = cursor.getColumnIndex("msgTo");
		int msg = cursor.getColumnIndex("message");
		int extra = cursor.getColumnIndex("extra");
		int info = cursor.getColumnIndex("info");
		int type = cursor.getColumnIndex("type");
		int fileSize = cursor.getColumnIndex("file_size");
		int fileDuration = cursor.getColumnIndex("file_duration");
		int msgId = cursor.getColumnIndex("msgId");
		int isDelivered = cursor.getColumnIndex("isDelivered");
		int isUnread = cursor.getColumnIndex("isUnread");
		int status = cursor.getColumnIndex("status");
		int isIncoming = cursor.getColumnIndex("isIncoming");
		int isGroup = cursor.getColumnIndex("isGroup");
		int seen = cursor.getColumnIndex("seen");
		int seenDelivered = cursor.getColumnIndex("seenDelivered");
		
		int messageType = cursor.getInt(type);
		// outgoing file messages keep their local path in "extra"
		if ((messageType == 1
				|| messageType == 19
				|| messageType == 2
				|| messageType == 20
				|| messageType == 4
				|| messageType == 6) && cursor.getInt(isIncoming) == 0) {
			
			m.setFilePath(cursor.getString(extra));
		}
		// extra is also stored through setExtra for every type, so those outgoing messages carry
		// the same string as both file path and extra.
		m.setMsgTypeByInt(messageType);
		m.setTime(cursor.getLong(time));
		m.setChat(cursor.getString(chat));
		m.setFrom(cursor.getString(from));
		m.setTo(cursor.getString(to));
		m.setMsg(cursor.getString(msg));
		m.setExtra(cursor.getString(extra));
		m.setMsgInfo(cursor.getString(info));
		m.setMsgId(cursor.getString(msgId));
		m.setFileDuration(cursor.getInt(fileDuration));
		m.setDelivered(1 == cursor.getInt(isDelivered));
		m.setUnread(1 == cursor.getInt(isUnread));
		m.setStatus(cursor.getInt(status));
		m.setFileSize(cursor.getLong(fileSize));
		m.setIncoming(1 == cursor.getInt(isIncoming));
		m.setGroup(1 == cursor.getInt(isGroup));
		m.setSeen(1 == cursor.getInt(seen));
		m.setSeenDelivered(1 == cursor.getInt(seenDelivered));
		return m;
	}

	/**
	 * Inserts into a database supplied by the caller and stores the new row id on the message.
	 * SQLiteDatabase.insert returns -1 on failure, and that value is stored too. Nothing happens
	 * if either argument is null. Unlike saveMessage, it writes no relID, message_edit or
	 * msg_file_transfer_id.
	 */
	public void insertMessage(ChatConversation conversation, ZangiMessage message, SQLiteDatabase db) {
		if (message != null && conversation != null) {
			try {
				ContentValues values = new ContentValues();
				values.put("date", message.getTime());
				values.put("msgId", message.getMsgId());
				values.put("chatWith", message.getChat());
				values.put("msgFrom", message.getFrom());
				values.put("msgTo", message.getTo());
				values.put("message_msg", message.getMsg());
				values.put("extra", message.getExtra());
				values.put("info", message.getMsgInfo());
				// Flags are stored as 1 or 0, which the readers in this class compare against 1.
				values.put("type", message.getMsgTypeOrdinal());
				values.put("file_size", message.getFileSize());
				values.put("isDelivered", message.isDelivered() ? 1
						: 0);
				values.put("isUnread", message.isUnread() ? 1 : 0);
				values.put("status", message.getMsgStatus());
				values.put("isIncoming", message.isIncoming() ? 1
						: 0);
				values.put("isGroup", message.isGroup() ? 1 : 0);
				values.put("seen", message.isSeen() ? 1 : 0);
				values.put("seenDelivered", message.isSeenDelivered() ? 1 : 0);
				values.put("conv_id", conversation.getId());
				
				// file_duration is written only for videos; other types leave the column at its
				// default.
				if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
					values.put("file_duration", message.getFileDuration());
				}
				
				long id = db.insert("message", null, values);
				message.setId(id);
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
		}

	}

	/**
	 * Same insert as insertMessage, but on the main write database, and it adds relID,
	 * message_edit and msg_file_transfer_id. conv_id links the row to conversation.getId(), which
	 * getMessagesByConversationId filters on.
	 */
	public void saveMessage(ChatConversation conversation, ZangiMessage message) {
		if (message != null && conversation != null) {
			try {
				SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
				ContentValues values = new ContentValues();
				values.put("date", message.getTime());
				values.put("msgId", message.getMsgId());
				values.put("relID", message.getRel());
				values.put("chatWith", message.getChat());
				values.put("msgFrom", message.getFrom());
				values.put("msgTo", message.getTo());
				values.put("message_msg", message.getMsg());
				values.put("extra", message.getExtra());
				values.put("info", message.getMsgInfo());
				values.put("type", message.getMsgTypeOrdinal());
				values.put("file_size", message.getFileSize());
				values.put("isDelivered", message.isDelivered() ? 1 : 0);
				values.put("message_edit", message.isEdited() ? 1 : 0);
				values.put("isUnread", message.isUnread() ? 1 : 0);
				values.put("status", message.getMsgStatus());
				values.put("isIncoming", message.isIncoming() ? 1 : 0);
				values.put("isGroup", message.isGroup() ? 1 : 0);
				values.put("seen", message.isSeen() ? 1 : 0);
				values.put("seenDelivered", message.isSeenDelivered() ? 1 : 0);
				values.put("conv_id", conversation.getId());
				values.put("msg_file_transfer_id", message.getFileTransferId());
				
				if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
					values.put("file_duration", message.getFileDuration());
				}
				
				long id = db.insert("message", null, values);
				message.setId(id);
				
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Removes every row of the message table only; no other table is touched here.
	 */
	public void deleteAllMessages() {
		try {
			SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
			if (db != null) {
				db.delete("message", null, null);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * A null or empty jid does nothing; otherwise every row of that chat is removed.
	 */
	public void deleteChatMessages(String jid) {
		if (jid != null && !jid.equals("")) {
			try {
				SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
				if (db != null) {
					db.delete("message", "chatWith = ?", new String[]{jid});
				}
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * id is the msgId string, not the numeric row id, and every row sharing it is removed.
	 */
	public void deleteMessageById(String id){
    	if(id != null && !id.equals("")){
    		try {
    			SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
        		if (db != null) {
        			db.delete("message", "msgId = ?", new String[]{id});
        		}
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
    	}
    }
	
	/**
	 * Overwrites the status, flags, size, duration, extra and text of every row with this msgId.
	 * Android binds the Boolean values as 1 or 0, matching the ints written on insert. Unlike the
	 * inserts, file_duration is written for every type. A null message fails inside the try and is
	 * only logged.
	 */
	public void updateMessage(ZangiMessage message) {
		try {
			SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
			ContentValues cV = new ContentValues();
			Logger.info(TAG, "!!!!!update message DAO status" + message.getMsgStatus());
			cV.put("status", message.getMsgStatus());
			cV.put("isUnread", message.isUnread());
			cV.put("isDelivered", message.isDelivered());
			cV.put("message_edit", message.isEdited());
			
			cV.put("file_size", message.getFileSize());
			cV.put("file_duration", message.getFileDuration());
			cV.put("extra", message.getExtra());
			cV.put("message_msg", message.getMsg());
			
			db.update("message", cV, "msgId=?", new String[]{message.getMsgId()});
			
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}
	
	/**
	 * Changes only msg_file_transfer_id on the rows matching msgId.
	 */
	public void updateFileTransferId(String msgId, int fileTransferId) {
		try {
			SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
			ContentValues cV = new ContentValues();
			
			cV.put("msg_file_transfer_id", fileTransferId);
			
			db.update("message", cV, "msgId=?", new String[]{msgId});
			
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Counts unread incoming messages across all chats; returns 0 when the database is missing or
	 * the query fails.
	 */
	public int getUnreadIncomingCount() {
		int count = 0;
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			if (db != null) {
				cursor = db.rawQuery("SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND isIncoming = 1", null);
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return count;
	}
	
	/**
	 * Counts unread incoming messages for one chat, with the same 0 fallback; the result is never
	 * below 0.
	 */
	public int getUnreadCountForChat(String jid) {
		int count = 0;
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			if (db != null) {
				String query = "SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND chatWith = ? AND isIncoming = 1";
				cursor = db.rawQuery(query, new String[]{jid});
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		if (count < 0) {
			count = 0;
		}
		
		return count;
	}

	
	/**
	 * Clears isUnread on every row of the chat, incoming and outgoing alike, and returns the
	 * number of rows the update changed. Returns 0 for a null jid or on error.
	 */
	public int markChatRead(String jid) {
		int ret = 0;
		
		if (jid != null) {
			 try {
				 SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
				 ContentValues cV = new ContentValues();
				 cV.put("isUnread", 0);
				 ret = db.update("message", cV, "chatWith=?", new String[]{jid});
				  
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
		}

		return ret;
	}
	
	/**
	 * jid only gates the call; the row is chosen by msg_id alone.
	 */
	public void markAsSeen(String jid, String msg_id) {
		if (jid != null) {
			try {
				SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
				ContentValues cV = new ContentValues();
				cV.put("seen", 1);
				db.update("message", cV, "msgId=?", new String[]{msg_id});
				  
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Same gating as markAsSeen; this sets seenDelivered instead of seen.
	 */
	public void markAsSeenDelivered(String jid, String msg_id) {
		if (jid != null) {
			try {
				SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
				ContentValues cV = new ContentValues();
				cV.put("seenDelivered", 1);
				db.update("message", cV, "msgId=?", new String[]{msg_id});
				  
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Returns a chat's incoming messages whose seenDelivered is not 1, in ascending row-id order.
	 */
	public List<ZangiMessage> getUnseenDeliveredMessages(String jid) {
		List<ZangiMessage> list = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			String selection = "(isIncoming = 1 AND seenDelivered <> 1 AND chatWith = ?)";
			if (db == null) {
				return list;
			}
			
			cursor = db.query("message", messageColumns, selection, new String[]{jid}, null, null, "message_id");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						ZangiMessage zm = toMessage(cursor);
						list.add(zm);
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
		
		return list;
	}
	
	/**
	 * Returns a chat's incoming messages that are still unread, in ascending row-id order.
	 */
	public List<ZangiMessage> getUnreadIncomingMessages(String jid) {
		List<ZangiMessage> list = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			String selection = "(isIncoming = 1 AND isUnread = 1 AND chatWith = ?)";
			if (db == null) {
				return list;
			}
			
			cursor = db.query("message", messageColumns, selection, new String[]{jid}, null, null, "message_id");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						ZangiMessage zm = toMessage(cursor);
						list.add(zm);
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
		
		return list;
	}

	/**
	 * Returns the message with this msgId, or null. If several rows share it, the loop keeps the
	 * last row the cursor yields, and no ORDER BY fixes which row that is.
	 */
	public ZangiMessage getMessageByMsgId(String msgId) {
		ZangiMessage message = null;
		Cursor cursor = null;
		
		if (msgId == null) {
			return message;
		}
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			String selection = "(msgId = ?)";
			if (db == null) {
				return message;
			}

			cursor = db.query("message", messageColumns, selection, new String[]{msgId}, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ZangiMessage zm = toMessage(cursor);
					message = zm;
				} while (cursor.moveToNext());
			}
			
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return message;
	}
	
	/**
	 * Returns messages with a negative status from all chats, in ascending row-id order. An
	 * outgoing undelivered row with status -1 also appears in getUndeliveredMessages.
	 */
	public List<ZangiMessage> getFailedMessages() {
		List<ZangiMessage> list = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
			if (db == null) {
				return list;
			}
			
			cursor = db.query("message", messageColumns, "(status <0)", null, null, null, "message_id");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						ZangiMessage zm = toMessage(cursor);
						list.add(zm);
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
		
		return list;
	}
	
	/**
	 * Returns all messages with this conv_id from the caller's database, oldest first; an id of 0
	 * yields null. The long id goes into the selection as decimal text.
	 */
	public List<ZangiMessage> getMessagesByConversationId(long id, SQLiteDatabase conversationsDb) {
		List<ZangiMessage> list = null;
		Cursor cursor = null;
		if (id == 0) {
			return null;
		} else {
			list = new ArrayList<ZangiMessage>();
		}
		try {
			String selection = "(conv_id = " + id + " )";
			if (conversationsDb != null) {
				cursor = conversationsDb.query("message", messageColumns, selection, null, null, null, "date DESC", null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							ZangiMessage zm = toMessage(cursor);
							list.add(0, zm);
						} while (cursor.moveToNext());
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

		return list;
	}
	
	/**
	 * Rewrites the chat and sender fields of the row whose message_id equals message.getId(), the
	 * row id that insertMessage and saveMessage store after inserting.
	 */
	public void updateMessageChatInfo(ZangiMessage message, SQLiteDatabase messageDb) {
		try {
			ContentValues cV = new ContentValues();
			cV.put("chatWith", message.getChat());
			cV.put("msgFrom", message.getFrom());
			cV.put("msgTo", message.getTo());
			
			messageDb.update("message", cV, "message_id='" + message.getId() + "'", null);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}
}
