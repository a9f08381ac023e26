/*
 * Models one member of a group chat, read from a database cursor row or made from a JID and a
 * role. The role is kept as a MemberRole ordinal. Two members count as equal when their JIDs match
 * in full or in the part before the domain, and this is the rule GroupChat uses to find, add and
 * remove members.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.util.PhoneUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class GroupMember implements Serializable, Comparable {

    long id; // db id
    String chatJid;
    String memberJid;

    @JsonIgnore
    String memberChatUid;

    @JsonIgnore
    long groupId;
    /**
     * Holds MemberRole.ordinal(), so reordering MemberRole changes what stored roles mean.
     */
    int role;

    public GroupMember () {

    }

    public GroupMember(Cursor cursor) {
        int idIdx = cursor.getColumnIndex("m_id");
        int chatJidIdx = cursor.getColumnIndex("m_chatjid");
        int groupIdIdx = cursor.getColumnIndex("m_member_group_id");
        int chatUidIdx = cursor.getColumnIndex("m_member_chat_uid");
        int roleIdx = cursor.getColumnIndex("m_memberrole");
        int memberJidIdx = cursor.getColumnIndex("m_memberjid");

        setId(cursor.getLong(idIdx));
        setChatJid(cursor.getString(chatJidIdx));
        setGroupId(cursor.getLong(groupIdIdx));
        setMemberChatUid(cursor.getString(chatUidIdx));
        setRole(cursor.getInt(roleIdx));
        setMemberJid(cursor.getString(memberJidIdx));
    }

    public GroupMember(String chatJid, MemberRole role) {
        // A bare id gets the chat domain suffix, while an id that already has an '@' is kept as
        // is; chatJid must not be null.
        String jid = chatJid.contains("@") ? chatJid : chatJid + "@im.chat.example";
        this.chatJid = jid;
        this.role = role.ordinal();
    }

    public String getMemberChatUid() {
        return memberChatUid;
    }

    public void setMemberChatUid(String memberChatUid) {
        this.memberChatUid = memberChatUid;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getChatJid() {
        return chatJid;
    }

    public void setChatJid(String chatJid) {
        this.chatJid = chatJid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    @Override
    public int compareTo(Object rawOther) {
        GroupMember other = (GroupMember)rawOther;
        String chatJid = getChatJid();
        String otherJid = other.getChatJid();
        // Returns 0 for members that are equal by full JID or by the part before the domain, and 1
        // otherwise, so it tells match from no match but gives no order.
        return chatJid.equals(otherJid) || PhoneUtils.stripDomain(chatJid).equals(PhoneUtils.stripDomain(otherJid)) ? 0 : 1;
    }

    @Override
    public boolean equals(Object otherRawObject) {
        // The argument must be a GroupMember, and both sides need a non-null JID. Matching tries
        // the full JID first, then the stripped JIDs, so "12@a" and "12@b" are equal; otherwise it
        // falls back to identity.
        GroupMember other = (GroupMember)otherRawObject;

        String chatJid = getChatJid();
        String otherJid = other.getChatJid();
        if (chatJid.equals(otherJid)) {
            return true;
        }
        else if (PhoneUtils.stripDomain(chatJid).equals(PhoneUtils.stripDomain(otherJid)))
            return true;
        else
            return super.equals(otherRawObject);
    }

    public enum MemberRole {
        GROUP_USER,
        GROUP_OWNER,
        KICKED_USER
    }
}
