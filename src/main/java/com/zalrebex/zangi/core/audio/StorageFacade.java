/*
 * Gives the rest of the app one object for reading and writing contacts, messages, conversations,
 * groups, recents, profiles, links, mute items, message status info and key-value settings. Most
 * calls go straight to one of the DAO fields below. A few methods combine several DAOs:
 * saveMessage stores a message, moves its conversation's last-message pointer and records its URL
 * links, while deleteMessage and deleteConversation also remove the dependent link and status
 * rows. Methods taking an SQLiteDatabase work on a handle the caller supplies. The class also
 * defines the external-storage folder paths, creates those folders when the singleton is built,
 * and downloads map images into the temp folder.
 */
package com.zalrebex.zangi.core.audio;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.style.URLSpan;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database.AppDatabaseHelper;
import com.zalrebex.zangi.core.database2.ContactDatabase;
import com.zalrebex.zangi.core.database2.ConversationDao;
import com.zalrebex.zangi.core.database2.DatabaseProvider;
import com.zalrebex.zangi.core.database2.GroupMemberStore;
import com.zalrebex.zangi.core.database2.GroupStore;
import com.zalrebex.zangi.core.database2.LinksDao;
import com.zalrebex.zangi.core.database2.MessageDao;
import com.zalrebex.zangi.core.database2.MsgStatusDao;
import com.zalrebex.zangi.core.database2.MuteDao;
import com.zalrebex.zangi.core.database2.ProfileDao;
import com.zalrebex.zangi.core.database2.RecentsDao;
import com.zalrebex.zangi.core.database2.SettingsDao;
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
import com.zalrebex.zangi.core.service.DatabaseManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.text.UrlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class StorageFacade extends BaseService implements DatabaseManager {

    private final String appDataPath = ZangiApplication.getContext().getFilesDir().getParent();

    /**
     * Every folder path below hangs off this external-storage root. stickersDir and
     * stickersCacheDir resolve to the same path, and backgroundsDir, imageStickersDir and
     * thumbsDir all nest under imagesDir.
     */
    public final static String appDir = Environment.getExternalStorageDirectory() + "/wispapp";
    public final static String tempDir = appDir + "/.temp/";
    public final static String wispFilesDir = appDir + "/Wisp Files/";
    public final static String stickersDir = appDir + "/.stickers/";
    public final static String audioRecordDir = appDir + "/.audiorecord/";
    public final static String linkThumbDir = appDir + "/.linktumb/";
    public final static String profilePictureDir = appDir + "/.profilepicture/";
    public final static String stickersCacheDir = appDir + "/.stickers/";
    public final static String groupChatDir = appDir + "/.groupchat/";
    public final static String imagesDir = appDir + "/.images/";
    public final static String backgroundsDir = appDir + "/.images/.backgrounds/";
    public final static String imageStickersDir = appDir + "/.images/.stickers/";
    public final static String thumbsDir = appDir + "/.images/.backgrounds/.thumbs/";



    private static final String TAG = StorageFacade.class.getCanonicalName();

    /**
     * The JVM initializes SingletonHolder only on the first call. The constructor, and the folder
     * creation it triggers, therefore run then, and once per process.
     */
    public static StorageFacade getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Each DAO is built from the application context as a field initializer. Java runs field
     * initializers before the constructor body, so every DAO exists by the time initSettings runs
     * and lasts as long as the singleton.
     */
    private ContactDatabase contactDao = new ContactDatabase(ZangiApplication.getContext());
    private ProfileDao profileDao = new ProfileDao(ZangiApplication.getContext());
    private LinksDao linkDao = new LinksDao(ZangiApplication.getContext());
    private MsgStatusDao smsInfoDao = new MsgStatusDao(ZangiApplication.getContext());
    private MessageDao messageDao = new MessageDao(ZangiApplication.getContext());
    private ConversationDao conversationDao = new ConversationDao(ZangiApplication.getContext());
    private GroupStore groupDao = new GroupStore(ZangiApplication.getContext());
    private RecentsDao recentDao = new RecentsDao(ZangiApplication.getContext());
    private SettingsDao settingsDao = new SettingsDao(ZangiApplication.getContext());
    private GroupMemberStore groupMemberDao = new GroupMemberStore(ZangiApplication.getContext());
    private MuteDao muteDao = new MuteDao(ZangiApplication.getContext());

    /**
     * The constructor runs FileUtils.ensureAppDirectories through initSettings, so building the
     * singleton also creates the app's folders.
     */
    public StorageFacade() {
        initSettings();
    }

    @Override
    public boolean start() {
        // The current display name, or "" when there is none, is compared with the name remembered
        // under the preference key below.
        final String identityUsername = PhoneUtils.getDisplayNameOr("");

        // A new identity resets the missed-call label and the sync flags
        if (identityUsername.equals(getPreferences().getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""))) {
            // For the same identity as last start, only SYNCING is cleared; SYNC_DONE and the
            // missed-call label keep their stored values.
            getPreferences().putBoolean(AppConstants.SYNCING, false, true);
        } else {
            getPreferences().putInt(AppConstants.MISSED_CALLS_LABEL, 0);
            getPreferences().putBoolean(AppConstants.SYNC_DONE, false, true);
            getPreferences().putBoolean(AppConstants.SYNCING, false, true);
            // Remembers the new name, so the next start with this identity takes the branch above.
            getPreferences().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", identityUsername, true);
        }

        Logger.debug(TAG, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Logger.debug(TAG, "stopping...");
        // Closes the database helper obtained from the inherited context, then resets
        // DatabaseProvider's main database; the DAO fields are not rebuilt here.
        AppDatabaseHelper.getInstance(context).close();
        DatabaseProvider.resetMain();
        return true;
    }

    @Override
    public List<ZangiContact> getContacts() {
        return contactDao.getAllContacts();
    }

    @Override
    public TreeSet<ZangiContact> getContacts(int type) {
        return contactDao.getDeviceContacts(type);
    }

    @Override
    public List<ZangiContact> getZangiContacts() {
        return contactDao.getZangiContacts();
    }

    @Override
    public List<ZangiContact> searchContacts(String term, int limit, boolean exactMatch) {
        return contactDao.searchContacts(term, limit, exactMatch);
    }

    @Override
    public TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter) {
        return contactDao.getFavoriteNumbers(filter);
    }

    @Override
    public ZangiContact getContact(String number) {
        return contactDao.getContactByNumber(number);
    }

    @Override
    public List<ZangiNumber> getNumbers(ContactFilter filter) {
        return contactDao.getNumbersByFilter(filter);
    }

    @Override
    public ZangiContact getContactById(Long id) {
        // Unboxes the id, so a null argument throws NullPointerException.
        return contactDao.getContactById(id.longValue());
    }

    @Override
    public ZangiContact getContactByUserId(Long id) {
        return contactDao.getContactByExtId(id.longValue());
    }

    @Override
    public void saveContacts(Collection<ZangiContact> data, boolean clear) {
        contactDao.saveContacts(data, clear);
    }

    @Override
    public void saveContact(ZangiContact contact, boolean isNew) {
        contactDao.updateContact(contact, isNew);
    }

    @Override
    public void updateContact(ZangiContact contact, boolean isNew) {
        contactDao.updateContactNumbers(contact, isNew);
    }

    @Override
    public void addNumber(ZangiNumber number) {
        contactDao.saveNumber(number);
    }

    @Override
    public void updateNumber(ZangiNumber number) {
        contactDao.updateNumber(number);
    }

    @Override
    public ZangiNumber getNumber(String numberValue) {
        return contactDao.getNumberByDisplayNumber(numberValue);
    }

    @Override
    public void removeNumber(String jid) {
        contactDao.deleteNumber(jid);
    }

    @Override
    public void deleteContact(ZangiContact contact) {
        contactDao.deleteContact(contact);
    }

    @Override
    public void deleteContactById(Long id) {
        contactDao.deleteContactById(id);
    }

    @Override
    public void deleteAllContacts() {
        contactDao.deleteAllContacts();
    }

    @Override
    public ChatConversation saveMessage(ZangiMessage message) {
        // The flag passed to loadConversation is true only for messages whose base type is
        // GROUP_CHAT.
        boolean isIncoming = (message.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT) ? true
                : false;
        // When loadConversation returns null, nothing is stored, no links are recorded and null is
        // returned to the caller.
        ChatConversation conv = conversationDao.loadConversation(message.getChat(), isIncoming);
        if (conv != null) {
            messageDao.saveMessage(conv, message);
            // The message now carries its conversation's id, which deleteMessage later uses to
            // find the conversation again.
            message.setConvId(conv.getId());
            // Delete and edit messages are stored but leave the conversation's last-message id and
            // last-update time unchanged, so the conversation keeps pointing at its previous
            // message.
            if (!message.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG) && !message.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)) {
                conv.setLastMessageId(Long.valueOf(message.getId()));
                conv.setLastUpdate(message.getTime().longValue());
                conversationDao.updateConversation(conv);
            }

            // Each URL found in the text becomes a LinkInfo row keyed by the message id. A null
            // from UrlParser means no links are saved.
            URLSpan[] urlSpans = UrlParser.getUrlSpans(message.getMsg());

            if (urlSpans != null) {
                for (int i = 0; i < urlSpans.length; i++) {
                    URLSpan span = urlSpans[i];
                    LinkInfo info = new LinkInfo(message.getMsgId(), span.getURL());
                    // The image name joins the message id with the span's index i, so two links in
                    // one message get different names.
                    String title = message.getMsgId() + i;
                    info.setImageName(title);
                    saveLink(info);
                }
            }

        }
        return conv;
    }

    @Override
    public void markMessageSeen(String jid, String msgId) {
        messageDao.markAsSeen(jid, msgId);
    }

    @Override
    public void markSeenDelivered(String msgId, String name) {
        messageDao.markAsSeenDelivered(msgId, name);
    }

    @Override
    public List<ZangiMessage> getMessagesForChat(String from) {
        return messageDao.getUnseenDeliveredMessages(from);
    }

    @Override
    public List<ZangiMessage> getMessagesForConv(String from) {
        return messageDao.getUnreadIncomingMessages(from);
    }

    @Override
    public void markAsRead(String from) {
        messageDao.markChatRead(from);
    }

    @Override
    public int getUnreadCount() {
        return messageDao.getUnreadIncomingCount();
    }

    @Override
    public void deleteMessage(String id) {
        // The message is loaded first because its conversation id is still needed after the row is
        // gone. An unknown id does nothing.
        ZangiMessage msg = getMessage(id);
        if (msg != null) {
            // The message row, its link rows and its status-info rows are all removed by the same
            // message id.
            messageDao.deleteMessageById(id);
            deleteLinkByJid(id);
            deleteSmsInfoByJid(id);

            ChatConversation conv = findConversation(Long.valueOf(msg.getConvId()));
            // The pointer moves only when the deleted message was the conversation's last one.
            // getLastMessage runs after the delete, so it finds the newest remaining message; if
            // the chat is now empty, 0 is stored.
            if (conv != null && msg.getId() == conv.getLastMessageId().longValue()) {
                ZangiMessage lastMsg = getLastMessage(conv.getConversationJid());
                conv.setLastMessageId(Long.valueOf(lastMsg != null ? lastMsg.getId() : 0L));
                updateConversation(conv);
            }
        }
    }

    @Override
    public void clearAllConversations() {
        // Bulk-deletes conversations, groups and messages. Unlike deleteConversation, it does not
        // call the link, status-info or group-member deletions.
        conversationDao.deleteAll();
        groupDao.deleteAll();
        messageDao.deleteAllMessages();
    }

    @Override
    public void deleteAllConversations() {
        // Goes through deleteConversation one conversation at a time, so each one's group,
        // messages, links and status rows are removed as well.
        for (ChatConversation c: getJoinedConversations()) {
            deleteConversation(c);
        }
    }

    @Override
    public void deleteAllGroupConversations() {
        // Same per-conversation cleanup as above, applied only to the conversations the DAO
        // reports as having a group.
        for (ChatConversation c: getGroupConversations()) {
            deleteConversation(c);
        }
    }

    @Override
    public List<ZangiMessage> getMessagesByChatId(String jid) {
        return messageDao.getUndeliveredMessages(jid);
    }

    @Override
    public List<ZangiMessage> getAllMessages() {
        return messageDao.getFailedMessages();
    }

    @Override
    public List<ZangiMessage> getMessages(String jid, int start, int length) {
        Logger.info(TAG, "!!!!!getConversation jid=" + jid);
        return messageDao.getChatMessages(jid, start, length);
    }

    @Override
    public List<ZangiMessage> getConversationFromMessage(String jid, int start, int length, long msgId) {
        Logger.info(TAG, "!!!!!getConversation jid=" + jid + " msgId = " + msgId);
        return messageDao.getChatMessagesFromId(jid, start, length, msgId);
    }

    @Override
    public List<ZangiMessage> getChatMessages(String chatId) {
        return messageDao.searchMessages(chatId);
    }

    @Override
    public List<ZangiMessage> getMessagesByRange(String jid, String searchText) {
        return messageDao.searchChatMessages(jid, searchText);
    }

    @Override
    public List<ZangiMessage> getFileMessages(String jid, boolean incoming) {
        return messageDao.getChatMessagesByType(jid, incoming);
    }

    @Override
    public List<ZangiMessage> getSharedMediaMessages(String jid, String searchText, MessageStatus status) {
        return messageDao.getChatMessagesByCategory(jid, searchText, status);
    }

    @Override
    public int getSharedMediaCount(String chatId) {
        return messageDao.countChatMedia(chatId);
    }

    @Override
    public ChatConversation getLastConversation() {
        return conversationDao.getLastConversation();
    }

    @Override
    public boolean addRecent(RecentItem item) {
        return recentDao.saveRecentCall(item);
    }

    @Override
    public void deleteRecentsByNumber(String jid) {
        recentDao.deleteRecentCall(jid);
    }

    @Override
    public void deleteAllRecents() {
        recentDao.clearRecentCalls();
    }

    @Override
    public List<RecentItem> getAllRecents() {
        return recentDao.getRecentCalls();
    }

    @Override
    public List<RecentItem> getMissedRecents() {
        return recentDao.getMissedRecentCalls();
    }

    @Override
    public RecentItem getRecent(String jid) {
        return recentDao.getRecentCallByNumber(jid);
    }

    @Override
    public ZangiMessage getMessage(String id) {
        return messageDao.getMessageByMsgId(id);
    }

    @Override
    public boolean downloadMapImage(ZangiMessage msg) {
        // The image is cached in tempDir as the message id plus ".png". If that file already
        // exists, the method returns false without fetching anything.
        String path = tempDir + msg.getMsgId() + ".png";
        File file = new File(path);
        if (file.exists()) {
            return false;
        }

        try {
            // msgInfo holds the coordinates as "latitude*longitude"
            StringBuffer sb = new StringBuffer("http://maps.googleapis.com/maps/api/staticmap?markers=");
            // Splits msgInfo at its last '*': "40.18*44.51" yields markers=40.18,44.51. msgInfo
            // must contain '*', or substring(0, -1) throws StringIndexOutOfBoundsException, which
            // neither catch block handles.
            sb.append(msg.getMsgInfo().substring(0, msg.getMsgInfo().lastIndexOf("*"))).append(",").append(msg.getMsgInfo().substring(msg.getMsgInfo().lastIndexOf("*") + 1));
            sb.append("&zoom=13&size=200x200&sensor=false");
            URL u = new URL(sb.toString());
            URLConnection uc = u.openConnection();
            // The whole response is buffered in memory, 16 KB per read, before the file is
            // created. A failure while reading therefore leaves no file, and a later call fetches
            // again.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = 0;
            byte chunk[] = new byte[16384];
            InputStream stream = uc.getInputStream();
            try {
                while ((read = stream.read(chunk, 0, chunk.length)) != -1) {
                    baos.write(chunk, 0, read);
                }
            } finally {
                // The finally block closes the network stream whether or not a read fails.
                stream.close();
            }
            baos.flush();
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(path);
            try {
                fos.write(baos.toByteArray());
            } finally {
                fos.close();
            }
            // Returns true only after the full image has been written; IO errors are logged and
            // lead to false.
            return true;
        } catch (FileNotFoundException e) {
            Logger.warn(TAG, e.getMessage());
        } catch (IOException e) {
            Logger.warn(TAG, e.getMessage());
        }
        return false;
    }

    @Override
    public void updateMessage(ZangiMessage msg) {
        messageDao.updateMessage(msg);
    }

    @Override
    public void setFileTransferId(String msgId, int progress) {
        messageDao.updateFileTransferId(msgId, progress);
    }

    @Override
    public int getUnreadCount(String msgId) {
        return messageDao.getUnreadCountForChat(msgId);
    }

    @Override
    public void setSetting(String key, String value) {
        // Works as an upsert: a null from getSetting means the key is absent, so a row is
        // inserted; otherwise the existing row is updated.
        if(settingsDao.getSetting(key) != null){
            settingsDao.updateSetting(key, value);
        } else {
            settingsDao.insertSetting(key, value);
        }
    }

    @Override
    public boolean getBooleanSetting(String key, boolean defaultValue) {
        String val = settingsDao.getSetting(key);
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other stored
        // text reads as false, not as the default.
        return val != null ? Boolean.parseBoolean(val) : defaultValue;
    }

    @Override
    public String getStringSetting(String key, String defaultValue) {
        String val = settingsDao.getSetting(key);
        return val != null ? val : defaultValue;
    }

    @Override
    public long getLongSetting(String key, long defaultValue) {
        try {
            // A missing key makes parseLong(null) throw, which is caught below. Zero or negative
            // stored values also fall back: "0" with default 5 returns 5, while "12" returns 12.
            long val = Long.parseLong(settingsDao.getSetting(key));
            return val > 0 ? val : defaultValue;
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /** Media auto-download mode; 0 (the default) asks before downloading a large video. */
    public int getAutoDownloadMode() {
        // getLongSetting turns zero, negative and unparsable values into the default, so each of
        // these reads as 0 here. The long is narrowed to int by the cast.
        return (int) getLongSetting("AUTO_DOWNLOAD_MODE", 0);
    }

    public void initSettings() {
        // Called from the constructor, so folder creation happens whenever the singleton is built;
        // calling it again simply repeats ensureAppDirectories.
        FileUtils.ensureAppDirectories();
    }

    @Override
    public Profile getProfile(String jid) {
        return profileDao.getProfileById(jid);
    }

    @Override
    public void saveProfile(Profile userInfo, String jid) {
        profileDao.updateProfile(userInfo, jid);
    }

    @Override
    public void saveProfileValues(Profile userInfo, String jid) {
        Logger.debug(TAG, "PROF_ILE saveUserProfileValues = " + jid);
        profileDao.insertProfile(userInfo, jid);
    }

    @Override
    public int getProfileCount(String table) {
        // The table argument goes to profileDao.deleteProfile, and that method's int result is
        // returned.
        return profileDao.deleteProfile(table);
    }

    @Override
    public List<Profile> getAllProfiles() {
        return profileDao.getAllProfiles();
    }

    @Override
    public Map<Long, Profile> searchProfiles(String numbers, boolean status) {
        return profileDao.searchProfiles(numbers, status);
    }

    @Override
    public List<Profile> getProfilesByNumber(String jid) {
        return profileDao.findProfilesByNumber(jid);
    }

    @Override
    public void insertMessage(ZangiMessage message, SQLiteDatabase db) {
        // Differs from saveMessage in several ways. The conversation lookup uses isGroup, every
        // message type moves the last-message id and time, no URL links are recorded, and every
        // read and write goes through the caller's db handle.
        boolean isGroup = message.isGroup();
        ChatConversation conv = conversationDao.loadConversationWithDb(message.getChat(), isGroup, db);
        if (conv != null) {
            messageDao.insertMessage(conv, message, db);
            conv.setLastMessageId(Long.valueOf(message.getId()));
            conv.setLastUpdate(message.getTime().longValue());
            conversationDao.updateConversationWithDb(conv, db);
        }
    }

    @Override
    public List<ZangiMessage> getOldConversationMessages(SQLiteDatabase db) {
        return messageDao.getConversationList(db);
    }

    @Override
    public List<ChatConversation> getAllConversations() {
        return conversationDao.getAllConversations();
    }

    @Override
    public List<ChatConversation> getGroupConversations() {
        return conversationDao.getConversationsWithGroup();
    }

    @Override
    public ChatConversation getConversationById(String conversationId) {
        // This String lookup maps to the DAO's getConversationByJid, while findConversation(Long)
        // maps to the DAO's getConversationById; the two take different keys.
        return conversationDao.getConversationByJid(conversationId);
    }

    @Override
    public ChatConversation getConversationByJid(String jid) {
        // Always passes true as loadConversation's second argument, whatever kind of chat the jid
        // names.
        return conversationDao.loadConversation(jid, true);
    }

    @Override
    public boolean saveGroupChat(GroupChat conversationItem) {
        return groupDao.update(conversationItem);
    }

    @Override
    public boolean updateGroupChat(GroupChat conversationItem) {
        return groupDao.updateBasic(conversationItem);
    }

    @Override
    public boolean updateConversation(ChatConversation conversation) {
        return conversationDao.updateConversation(conversation);
    }

    @Override
    public boolean setIncompleteText(long convId, String conversationId) {
        return conversationDao.updateIncompleteText(convId, conversationId);
    }

    @Override
    public boolean updateConversationFlag(ChatConversation convId, boolean flag) {
        return conversationDao.updatePinned(convId, flag);
    }

    @Override
    public void deleteGroupMember(GroupMember member) {
        groupMemberDao.delete(member);
    }

    @Override
    public ZangiMessage getLastMessage(String msgId) {
        return messageDao.getLastMessage(msgId);
    }

    @Override
    public List<ChatConversation> getJoinedConversations() {
        return conversationDao.getJoinedConversations();
    }

    @Override
    public ChatConversation findConversation(Long conversationId) {
        return conversationDao.getConversationById(conversationId);
    }

    @Override
    public void deleteConversation(ChatConversation conversation) {
        // For conversations with a group, group members are removed before the group row, both by
        // the conversation's group id.
        if (conversation.hasGroup()) {
            groupMemberDao.deleteByGroupId(conversation.getGroupId());
            groupDao.deleteById(conversation.getGroupId());
        }
        // Messages, the conversation row, link rows and status-info rows are then removed by the
        // conversation jid.
        messageDao.deleteChatMessages(conversation.getConversationJid());
        conversationDao.deleteByJid(conversation.getConversationJid());
        deleteLinksForMessage(conversation.getConversationJid());
        clearSmsInfo(conversation.getConversationJid());
    }

    @Override
    public LinkInfo getLinkPreview(String msgId) {
        return linkDao.findByUri(msgId);
    }

    /**
     * Removes link rows by message id; deleteMessage passes the id of the message it deletes.
     */
    public void deleteLinkByJid(String jid) {
        linkDao.deleteByMsgId(jid);
    }

    /**
     * Removes link rows by conversation jid; deleteConversation passes the chat's jid.
     */
    public void deleteLinksForMessage(String msgId) {
        linkDao.deleteByConvJid(msgId);
    }

    public void saveLink(LinkInfo info) {
        linkDao.insert(info);
    }

    @Override
    public void updateLink(LinkInfo info) {
        linkDao.update(info);
    }

    @Override
    public boolean addMuteItem(MuteItem muteItem) {
        return muteDao.save(muteItem);
    }

    @Override
    public boolean deleteMuteItem(MuteItem muteItem) {
        return muteDao.deleteMute(muteItem);
    }

    @Override
    public MuteItem getMuteItem(String convId) {
        return muteDao.findByStrId(convId);
    }

    @Override
    public List<MuteItem> getAllMuteItems() {
        return muteDao.getAll();
    }

    @Override
    public MessageStatusInfo getMessageStatusInfo(String msgId, String userId) {
        // Status info is looked up per pair of message id and user id. getSmsInfoList returns the
        // same message's rows filtered by the given status value.
        return smsInfoDao.findByMsgIdAndUser(msgId, userId);
    }

    @Override
    public List<MessageStatusInfo> getSmsInfoList(String msgId, int available) {
        return smsInfoDao.findByMsgIdAndStatus(msgId, available);
    }

    @Override
    public void saveMessageStatusInfo(MessageStatusInfo statusInfo) {
        smsInfoDao.insert(statusInfo);
    }

    @Override
    public void updateMessageStatusInfo(MessageStatusInfo statusInfo) {
        smsInfoDao.update(statusInfo);
    }

    /**
     * Removes status rows for one message id; deleteMessage calls this after removing the message
     * row.
     */
    public void deleteSmsInfoByJid(String msgId) {
        smsInfoDao.deleteByMsgId(msgId);
    }

    /**
     * Removes status rows by conversation jid; deleteConversation calls this last.
     */
    public void clearSmsInfo(String chatId) {
        smsInfoDao.deleteByConvJid(chatId);
    }

    @Override
    public List<ChatConversation> getConversations(SQLiteDatabase db) {
        return conversationDao.getAllConversationsWithDb(db);
    }

    /**
     * This overload with a db handle updates only the pinned state, through updatePinnedWithDb,
     * rather than doing the full update of the one-argument form.
     */
    @Override
    public boolean updateConversation(ChatConversation convId, SQLiteDatabase db) {
        return conversationDao.updatePinnedWithDb(convId, db);
    }

    @Override
    public List<ZangiMessage> getMessagesByConversationId(long id, SQLiteDatabase db) {
        return messageDao.getMessagesByConversationId(id, db);
    }

    @Override
    public void updateMessage(ZangiMessage message, SQLiteDatabase db) {
        messageDao.updateMessageChatInfo(message, db);
    }

    @Override
    public List<Long> getConversationIdsByJid(String msgId, SQLiteDatabase db) {
        return conversationDao.getConversationIdsByJid(msgId, db);
    }

    /**
     * The static field is built when this class is first used, and only getInstance uses it.
     */
    private static class SingletonHolder {
        private final static StorageFacade INSTANCE = new StorageFacade();
    }

}
