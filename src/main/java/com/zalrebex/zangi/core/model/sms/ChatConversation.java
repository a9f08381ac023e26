/*
 * Models one chat thread, either one-to-one or a group, built empty or from a database cursor row.
 * The cursor constructor reads the conversation columns and, when the row has a positive group id,
 * also builds the GroupChat from the same row. The peer's identity is kept in linked fields.
 * setNumber and setContactAndNumber strip a leading plus, store the bare number as the
 * conversation JID and mark numberSet, while getNumber falls back to the JID when no number is
 * stored. Conversations sort by last message id through compareTo.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatConversation implements HasType, Serializable,  Comparable {

    long id;
    String incompleteText;
    String background;
    Long lastMessageId;
    long lastUpdate;
    Long groupId;
    String conversationJid;
    GroupChat group;
    ZangiMessage lastMessage;
    private MuteItem recipient;
    private boolean ready;
    private boolean newChat;
    boolean sticky;
    private String number;
    private boolean numberSet;
    private ZangiContact contact;
    private long extId;
    private String displayNumber;
    private String displayName;
    boolean archived;
    private int unreadCount;
    private boolean pinned;
    private long pinDate;
    /**
     * Maps a JID (display number plus the chat domain suffix) to its contact; only addContact
     * fills it.
     */
    private Map<String, ZangiContact> contactsByJid = new HashMap<>();
    /**
     * Defaults to the moment the object is built.
     */
    private Date createdDate = new Date();

    public ChatConversation() {
        // A conversation is not ready until a caller sets it with setReady(true); both
        // constructors start it false.
        ready = false;
    }

    public ChatConversation(Cursor cursor) {
        ready = false;

        // Columns are found by name, so the query behind the cursor must select these c_ columns;
        // getColumnIndex returns -1 for a name it lacks.
        int chatIdIdx = cursor.getColumnIndex("c_conversation_id");
        int incompleteIdx = cursor.getColumnIndex("c_incomplete_text");
        int backgroundIdx = cursor.getColumnIndex("c_background");
        int lastMessageIdIdx = cursor.getColumnIndex("c_last_message_id");
        int lastUpdateDateIdx = cursor.getColumnIndex("c_last_update_date");
        int groupIdIdx = cursor.getColumnIndex("c_group_id");
        int conversationJidIdx = cursor.getColumnIndex("c_conversation_jid");
        int pinnedIdx = cursor.getColumnIndex("c_conv_pinned");
        int pinDateIdx = cursor.getColumnIndex("c_conv_pin_date");

        setId(cursor.getLong(chatIdIdx));
        setIncompleteText(cursor.getString(incompleteIdx));
        setBackground(cursor.getString(backgroundIdx));
        setLastMessageId(cursor.getLong(lastMessageIdIdx));
        setLastUpdate(cursor.getLong(lastUpdateDateIdx));
        // setGroupId takes a primitive, so groupId is never null after this line and the check
        // below can unbox it safely.
        setGroupId(cursor.getLong(groupIdIdx));
        setConversationJid(cursor.getString(conversationJidIdx));
        setPinDate(cursor.getLong(pinDateIdx));
        // Only a positive group id builds a GroupChat from the same row, which must then also hold
        // the g_ columns. A row with c_group_id 0 leaves group null, so hasGroup returns false.
        if (getGroupId() > 0) {
            GroupChat group = new GroupChat(cursor);
            setGroup(group);
        }
        // Pinned is stored as an integer, and any non-zero value counts as pinned.
        boolean isPinned = cursor.getInt(pinnedIdx) != 0;
        setPinned(isPinned);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIncompleteText() {
        return incompleteText;
    }

    public void setIncompleteText(String incompleteText) {
        this.incompleteText = incompleteText;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public Long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(Long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastUpdate() { return lastUpdate; }

    public void setLastUpdate(long lastUpdate) { this.lastUpdate = lastUpdate; }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * Unlike setGroupId, this takes a Long and can store null, which getGroupId then returns as
     * is.
     */
    public void setGroupIdValue(Long groupId) {
        this.groupId = groupId;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public GroupChat getGroup() {
        return group;
    }

    public void setGroup(GroupChat group) {
        this.group = group;
    }

    public ZangiMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean hasGroup() {
        return this.group != null;
    }

    /**
     * True for a chat opened before its recipient is chosen.
     */
    public boolean isNewChat() {
        return newChat;
    }

    public void setNewChat(boolean newChat) {
        this.newChat = newChat;
    }

    /**
     * The chat with the "wisp" service account, which only sends.
     */
    public boolean isSystemChat() {
        return "wisp".equalsIgnoreCase(getNumber());
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    /**
     * Orders ascending by last message id through Long.compareTo, so both conversations need a
     * non-null lastMessageId.
     */
    public int compareByLastMessageId(ChatConversation other) {
        Long lastMessageId = getLastMessageId();
        Long otherLastMessageId = other.getLastMessageId();
        return lastMessageId.compareTo(otherLastMessageId);
    }

    @Override
    public int compareTo(Object other) {
        // Casts its argument, so the raw Comparable only compares ChatConversation objects with
        // each other.
        return compareByLastMessageId((ChatConversation) other);
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getDisplayName() {
        if (displayName != null && displayName.length() == 0){
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setNumber(String number) {
        // Number must not be null. replace drops every '+' in the value, not just the leading one.
        if (number.startsWith("+")) {
            number = number.replace("+","");
        }

        this.number = number;

        // -1 is the fallback for a value that does not parse as a long. For example "+37411" is
        // stored as "37411" and shown as "+37411", while a non-numeric value like "echo" is shown
        // unchanged.
        long nr = StringUtils.parseLongOr(number, -1);
        if (nr == -1) {
            displayName = number;
            displayNumber = number;
        } else {
            displayName = "+" + number;
            displayNumber = "+" + number;
        }

        // The JID is the bare number with no domain, which is the value getNumber falls back on.
        conversationJid = number;
        numberSet = true;
    }

    public void setContactAndNumber(ZangiContact contact, String number) {
        // Uses the same plus stripping as setNumber, but the display name comes from the contact
        // and the display number always gets a plus, even for non-numeric input. Contact must be
        // non-null because its ext id and name are read.
        if (number.startsWith("+")) {
            number = number.replace("+","");
        }

        this.number = number;
        this.contact = contact;
        this.extId = contact.getExtId();
        displayName = contact.getName();
        displayNumber = "+" + number;
        conversationJid = number;
        numberSet = true;
    }

    public String getNumber() {
        // fall back to the number part of the conversation JID
        if (number == null || number.length() == 0) {
            // The fallback is written back into number, so later calls return it even if
            // conversationJid changes afterwards.
            number = PhoneUtils.stripDomain(this.conversationJid);
        }

        return number;
    }

    public boolean isNumberSet() {
        return numberSet;
    }

    public void setNumberSet(boolean numberSet) {
        this.numberSet = numberSet;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
    }

    public ZangiContact getContact() {
        return contact;
    }

    public Long getExtId() {
        return extId;
    }

    /**
     * The field is a primitive long, so the Long passed here must be non-null to unbox.
     */
    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void addContact(ZangiContact contact) {
        // A second contact with the same display number replaces the first under the same key.
        contactsByJid.put(contact.getDisplayNumber() + "@im.chat.example", contact);
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public MuteItem getRecipient() {
        return recipient;
    }

    public void setRecipient(MuteItem item) {
        this.recipient = item;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    @JsonIgnore
    public ContactType getType() {
        // Every conversation reports the chat-contact type; the JsonIgnore keeps this property out
        // of Jackson output.
        return ContactType.CHAT_CONTACTS;
    }

    public long getPinDate() {
        return pinDate;
    }

    public void setPinDate(long pinDate) {
        this.pinDate = pinDate;
    }
}
