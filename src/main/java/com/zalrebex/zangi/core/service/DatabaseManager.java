package com.zalrebex.zangi.core.service;

import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.enums.MessageStatus;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.links.LinkInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Storage layer over SQLite for messages, conversations, contacts, profiles, mutes, recents and
 * key-value settings.
 */
public interface DatabaseManager extends ServiceStatus {
    /**
     * Methods that take an SQLiteDatabase run on a handle the caller already holds, so several
     * calls can share one open database or transaction.
     */
    List<ZangiMessage> getMessagesByConvId(long convId, SQLiteDatabase dbase);
    /**
     * Saves on the handle the caller passes in, not on a database this manager opens itself.
     */
    void saveMessage(ZangiMessage zangiMessage, SQLiteDatabase dbase);

    void setIntValue(String alertIdKey, int alertId);

    int getIntValue(String key);

    void saveContactWithFlag(ZangiContact serverContact, boolean inNeedOfProfile);

    void updateContact(ZangiContact contact, boolean b);


    List<ZangiMessage> getMessagesByConvJid(String msgJid);

    /**
     * Closes the database; openDatabase must run again before further calls that do not take their
     * own handle.
     */
    void closeDatabase();


    /**
     * The filter is a plain int here, while getFavoritesSorted takes a ContactFilter enum.
     */
    TreeSet<ZangiContact> getContactsSorted(int contactFilter);

    void saveNumber(ZangiNumber number);

    ZangiNumber getNumber(String number);

    ZangiContact getContactByNumber(String number);
    Profile getProfileByNumber(String number);
    void updateProfile(Profile p, String phone);

    void saveContact(ZangiContact serverContact);

    void deleteContact(Long contactId);

    boolean saveMute(MuteItem item);

    ChatConversation getConversationById(Long convId);
    List<ChatConversation> getConversationsWithDb(SQLiteDatabase db);

    void updateProfileImage(Profile p, String phone);

    void saveLinkInfo(LinkInfo linkInfo);

    TreeSet<ZangiFavoriteNumber> getFavoritesSorted(ContactFilter contactFilter);

    void upgradeDatabase();

    List<MuteItem> getAllMutes();

    RecentItem getRecentItem(String msgId);

    boolean saveConversation(ChatConversation conversationReturned);
    /**
     * Same as saveConversation, but on the handle the caller passes in.
     */
    boolean saveConversationWithDb(ChatConversation conversationReturned, SQLiteDatabase dbase);
    ZangiMessage getMessageByMsgId(String msgId);
    void deleteNumber(ZangiNumber number);
    /**
     * The second argument is a long fallback for when the key is missing.
     */
    long getLongValue(String phoneNumber, long l);

    String getStringValue(String phoneNumber, String instanceID);

    List<ZangiContact> getContacts();

    List<ZangiContact> getZangiContacts();

    void saveGroupMember(GroupMember self);

    List<ZangiNumber> getNumbersByFilter(ContactFilter blocked);

    boolean removeMessage(ZangiMessage message);

    LinkInfo getLinkInfo(String link);

    int getMessageCount();

    /**
     * Returns whether the JID of the given conversation's messages was updated.
     */
    boolean updateMessageJid(long convId, String jid);

    void deleteMessagesByConvJid(String jid);
    void deleteConversationMessages(String jidImage);
    void deleteConversation(ChatConversation conversation);

    ChatConversation getLastConversation();

    MuteItem getMuteByJid(String from);

    ZangiContact getContactById(Long contactId);

    ZangiContact getContactByZangiId(Long zangiContactId);

    List<ZangiMessage> getAllMessages(SQLiteDatabase db);

    boolean deleteGroup(GroupChat group);

    boolean saveGroup(GroupChat group);

    void updateMessage(ZangiMessage message);

    List<RecentItem> getRecentItems();

    void deleteContactsByJid(String jid);

    /**
     * Sets one named conversation field; the caller supplies both the field name and the value.
     */
    void updateConversationField(String fldLastMessageId, String lastMessageId);

    List<ZangiMessage> getUnsentMessages(String factoryDefault);

    List<MessageStatusInfo> getStatusesByJid(String groupJid, int direction);

    void updateMessageField(String id, String messageId);

    ChatConversation getConversationByJid(String mJID);

    int getUnreadCount(String mJID);

    ZangiMessage getMessageById(String messageId);

    /**
     * Clears stored data across all tables this manager handles.
     */
    void clearDatabase();

    void updateStringValue(String s, String lastActiveTimestamp);

    boolean deleteMute(MuteItem mute);

    List<ChatConversation> getActiveConversations();

    List<ChatConversation> getArchivedConversations();

    List<ChatConversation> getConversations();

    boolean setConversationFlag(ChatConversation conversationByNumber, boolean markUnread);

    List<ZangiMessage> getPendingMessages();

    void deleteMessage(ZangiMessage message, SQLiteDatabase dbase);

    /**
     * Returns one page of a conversation's messages; the two int arguments bound the page.
     */
    List<ZangiMessage> getMessagesPage(String msgJid, int offset, int currentOffset);

    void deleteMessagesByJid(String mJID);

    /**
     * The clause is SQL text built by the caller; addCondition controls whether it is applied.
     */
    Map<Long,Profile> getProfilesMap(String clause, boolean addCondition);

    List<Profile> getAllProfiles();

    /**
     * Pages forward from a point; the long argument is passed with the offset and page limit.
     */
    List<ZangiMessage> getMessagesPageAfter(String image, int offset, int MESSAGE_PAGE_LIMIT, long fresh);

    void saveMessageStatus(MessageStatusInfo messageStatus);

    boolean saveRecent(RecentItem recentItem);

    ChatConversation getConversationByMessage(ZangiMessage message);

    List<RecentItem> getAllRecents();

    boolean updateBooleanValue(String isFirstLaunchKey, boolean isFirstLaunch);

    List<ZangiMessage> getAllMessages(String idOrderPrefix);

    /**
     * Returns row ids for a JID, on the handle the caller passes in.
     */
    List<Long> getIdsByJid(String jidImage, SQLiteDatabase dbase);

    MessageStatusInfo getMessageStatus(String s, String messageId);
    /**
     * The boolean is passed through to the bulk save.
     */
    void saveContacts(Collection<ZangiContact> contacts, boolean b);

    int getMessageCountByJid(String jid);

    void deleteMessageStatus(MessageStatusInfo messageStatusInfo);

    /**
     * Opens the database again after closeDatabase.
     */
    void openDatabase();

    List<ZangiMessage> getIncomingMessages(String msgJid);

    /**
     * Filters messages by a status string and by a MessageStatus value together.
     */
    List<ZangiMessage> getMessagesByStatus(String messageId, String statusFilter, MessageStatus incomingFilter);

    List<ZangiContact> getContactsFiltered(String selection, int i, boolean isPrefixed);

    ChatConversation getConversationByNumber(String number);

    List<ZangiMessage> getMessagesByFlag(String jid, boolean isGroup);

    List<ZangiMessage> getMessagesByJid(String msgJid, String idOrderPrefix);

    List<Profile> getProfilesByNumber(String mJID);
}
