/*
 * Persistence contract for contacts, numbers, messages, conversations, group chats, recent calls,
 * profiles, mute items, link previews, message status info and key-value settings. Most methods
 * take no database argument. The overloads that take an SQLiteDatabase run against a handle the
 * caller already holds, so several reads and writes can share it.
 */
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

public interface DatabaseManager extends ServiceStatus {
    List<ZangiContact> getContacts();

    /**
     * Returns a TreeSet, so contacts of the given type come back in the set's ordering rather than
     * storage order, and contacts that compare equal are kept only once.
     */
    TreeSet<ZangiContact> getContacts(int type);

    List<ZangiContact> getZangiContacts();

    List<ZangiContact> searchContacts(String term, int limit, boolean exactMatch);

    /**
     * Also a TreeSet, with the same ordering and de-duplication rule as getContacts(int).
     */
    TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter);

    ZangiContact getContact(String number);

    List<ZangiNumber> getNumbers(ContactFilter filter);

    ZangiContact getContactById(Long id);

    ZangiContact getContactByUserId(Long id);

    /**
     * The clear flag is passed with the whole collection, so the caller chooses per call whether
     * existing contacts stay.
     */
    void saveContacts(Collection<ZangiContact> data, boolean clear);

    /**
     * saveContact and updateContact both take isNew, so the caller, not the store, says whether
     * the contact already exists.
     */
    void saveContact(ZangiContact contact, boolean isNew);

    void updateContact(ZangiContact contact, boolean isNew);

    void addNumber(ZangiNumber number);

    void updateNumber(ZangiNumber number);

    ZangiNumber getNumber(String numberValue);

    void removeNumber(String jid);

    void deleteContact(ZangiContact contact);

    void deleteContactById(Long id);

    void deleteAllContacts();

    /**
     * Returns the ChatConversation tied to the saved message, so callers need no second lookup.
     */
    ChatConversation saveMessage(ZangiMessage message);

    void markMessageSeen(String jid, String msgId);

    void markSeenDelivered(String msgId, String name);

    List<ZangiMessage> getMessagesForChat(String from);

    List<ZangiMessage> getMessagesForConv(String from);

    void markAsRead(String from);

    /**
     * Takes no key, unlike getUnreadCount(String), which narrows the count by the string it is
     * given.
     */
    int getUnreadCount();

    void deleteMessage(String id);

    void clearAllConversations();

    void deleteAllConversations();

    void deleteAllGroupConversations();

    List<ZangiMessage> getMessagesByChatId(String jid);

    List<ZangiMessage> getAllMessages();

    /**
     * start and length page through a chat. For example, start 40 with length 20 asks for up to 20
     * messages beginning at position 40.
     */
    List<ZangiMessage> getMessages(String jid, int start, int length);

    /**
     * Same start and length paging as getMessages, with msgId as an extra anchor for the window.
     */
    List<ZangiMessage> getConversationFromMessage(String jid, int start, int length, long msgId);

    List<ZangiMessage> getChatMessages(String chatId);

    List<ZangiMessage> getMessagesByRange(String jid, String searchText);

    List<ZangiMessage> getFileMessages(String jid, boolean incoming);

    /**
     * The search text and the MessageStatus both narrow the shared media list for one chat.
     */
    List<ZangiMessage> getSharedMediaMessages(String jid, String searchText, MessageStatus status);

    int getSharedMediaCount(String chatId);

    ChatConversation getLastConversation();

    /**
     * Returns whether the recent item was stored.
     */
    boolean addRecent(RecentItem item);

    void deleteRecentsByNumber(String jid);

    void deleteAllRecents();

    List<RecentItem> getAllRecents();

    List<RecentItem> getMissedRecents();

    RecentItem getRecent(String jid);

    ZangiMessage getMessage(String id);

    boolean downloadMapImage(ZangiMessage msg);

    void updateMessage(ZangiMessage msg);

    void setFileTransferId(String msgId, int progress);

    int getUnreadCount(String msgId);

    /**
     * setSetting takes only String values, so a boolean or long is written as text.
     * getBooleanSetting and getLongSetting read it back, each with a default for when no value is
     * found.
     */
    void setSetting(String key, String value);

    boolean getBooleanSetting(String key, boolean defaultValue);

    String getStringSetting(String key, String defaultValue);

    long getLongSetting(String key, long defaultValue);

    Profile getProfile(String jid);

    void saveProfile(Profile userInfo, String jid);

    void saveProfileValues(Profile userInfo, String jid);

    int getProfileCount(String table);

    List<Profile> getAllProfiles();

    /**
     * Results are keyed by Long rather than listed, so callers can look a profile up by its id.
     */
    Map<Long, Profile> searchProfiles(String numbers, boolean status);

    List<Profile> getProfilesByNumber(String jid);

    /**
     * Writes through the caller's SQLiteDatabase, so the insert can share a handle and transaction
     * with the caller's other work.
     */
    void insertMessage(ZangiMessage message, SQLiteDatabase db);

    /**
     * Pairs with insertMessage(ZangiMessage, SQLiteDatabase), so old messages can be read and
     * written back on one handle.
     */
    List<ZangiMessage> getOldConversationMessages(SQLiteDatabase db);

    List<ChatConversation> getAllConversations();

    List<ChatConversation> getGroupConversations();

    ChatConversation getConversationById(String conversationId);

    ChatConversation getConversationByJid(String jid);

    /**
     * saveGroupChat and updateGroupChat return a boolean for the outcome instead of the saved
     * object.
     */
    boolean saveGroupChat(GroupChat conversationItem);

    boolean updateGroupChat(GroupChat conversationItem);

    /**
     * Overloaded by updateConversation(ChatConversation, SQLiteDatabase), which uses the caller's
     * handle instead.
     */
    boolean updateConversation(ChatConversation conversation);

    boolean setIncompleteText(long convId, String conversationId);

    boolean updateConversationFlag(ChatConversation convId, boolean flag);

    void deleteGroupMember(GroupMember member);

    ZangiMessage getLastMessage(String msgId);

    List<ChatConversation> getJoinedConversations();

    ChatConversation findConversation(Long conversationId);

    void deleteConversation(ChatConversation conversation);

    LinkInfo getLinkPreview(String msgId);

    void updateLink(LinkInfo info);

    boolean addMuteItem(MuteItem muteItem);

    boolean deleteMuteItem(MuteItem muteItem);

    MuteItem getMuteItem(String convId);

    List<MuteItem> getAllMuteItems();

    MessageStatusInfo getMessageStatusInfo(String msgId, String userId);

    List<MessageStatusInfo> getSmsInfoList(String msgId, int available);

    void saveMessageStatusInfo(MessageStatusInfo statusInfo);

    void updateMessageStatusInfo(MessageStatusInfo statusInfo);

    /**
     * This and the following db-taking methods make up a set of conversation and message reads and
     * writes that all run on one caller-supplied SQLiteDatabase.
     */
    List<ChatConversation> getConversations(SQLiteDatabase db);

    boolean updateConversation(ChatConversation convId, SQLiteDatabase db);

    List<ZangiMessage> getMessagesByConversationId(long id, SQLiteDatabase db);

    void updateMessage(ZangiMessage message, SQLiteDatabase db);

    /**
     * Returns a list, so one jid can map to several conversation ids.
     */
    List<Long> getConversationIdsByJid(String msgId, SQLiteDatabase db);
}
