/*
 * Models a group chat and its members, built empty, from a database cursor row, from a server JSON
 * object, or locally by initFromNumbers. Group state flags live in an EnumSet that encodeFlags
 * packs into an int bitmask for storage and decodeFlags unpacks, with bit n standing for the flag
 * of ordinal n. GroupMember equality matches on the full JID or on the part before the domain, so
 * addMember, containsMember and removeMember treat two JIDs with the same number as one member.
 * toJson reverses the JSON constructor, sorting members into users and owners by role and leaving
 * out any other role.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

public class GroupChat implements Serializable {
    private static final String TAG = GroupChat.class.getCanonicalName();
    long groupId;  // db group id
    String title = "";
    String roomUid;
    EnumSet<GroupFlag> flags;
    String description = "";
    /**
     * Raw member text from the g_members column, kept apart from memberList; setting one does not
     * change the other.
     */
    String members;
    String avatar;
    int type;
    GroupMember owner;
    /**
     * Kept out of Jackson output; toJson builds separate member and owner id lists instead.
     */
    @JsonIgnore
    private List<GroupMember> memberList;
    private int kind;
    long avatarSize;

    public GroupChat () {
        // Every constructor starts with an empty member list and an empty flag set, so neither is
        // null unless a setter replaces it.
        memberList = new ArrayList<>();
        flags = EnumSet.noneOf(GroupFlag.class);
    }

    public GroupChat(Cursor cursor) {
        memberList = new ArrayList<>();
        flags = EnumSet.noneOf(GroupFlag.class);

        // Columns are found by name with the g_ prefix, so the cursor row must come from a query
        // that selects the group columns.
        int groupIdIdx = cursor.getColumnIndex("g_group_id");
        int titleIdx = cursor.getColumnIndex("g_name");
        int roomUidIdx = cursor.getColumnIndex("g_uid");
        int flagsIdx = cursor.getColumnIndex("g_state");
        int descriptionIdx = cursor.getColumnIndex("g_status");
        int membersIdx = cursor.getColumnIndex("g_members");
        int avatarIdx = cursor.getColumnIndex("g_avatar");
        int typeIdx = cursor.getColumnIndex("g_type");

        setGroupId(cursor.getLong(groupIdIdx));
        setTitle(cursor.getString(titleIdx));
        setRoomUid(cursor.getString(roomUidIdx));
        // The stored integer is a flag bitmask, decoded into the EnumSet.
        setFlagBits(cursor.getInt(flagsIdx));
        setDescription(cursor.getString(descriptionIdx));
        setMembers(cursor.getString(membersIdx));
        setAvatar(cursor.getString(avatarIdx));
        setType(cursor.getInt(typeIdx));
    }

    public GroupChat(ZangiGroupChatJson json) {
        memberList = new ArrayList<>();
        flags = EnumSet.noneOf(GroupFlag.class);

        // A null json leaves an empty group with an empty title and description.
        if (json != null) {
            this.type = json.getType();
            this.roomUid = json.getRoomUid();
            this.title = json.getTitle();
            this.description = json.getDescription();
            this.avatarSize = json.getAvatarSize();
            // Empty ids are skipped, and GroupMember adds the chat domain to any id without an
            // '@'. Entries go straight into the list, not through addMember, so no duplicate check
            // is made between the member and owner lists.
            for (String member : json.getMembers()) {
                if (member.length() > 0) {
                    memberList.add(new GroupMember(member, GroupMember.MemberRole.GROUP_USER));
                }
            }
            for (String owner : json.getOwners()) {
                if (owner.length() > 0) {
                    memberList.add(new GroupMember(owner, GroupMember.MemberRole.GROUP_OWNER));
                }
            }
        }
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    /**
     * Sets bit n for each flag of ordinal n; for example SYNCED (ordinal 0) and MEMBER_ADDED
     * (ordinal 3) give 1 | 8 = 9. Int shifts use only the low five bits, so this holds for enums
     * of up to 32 constants.
     */
    public static <E extends Enum<E>> int encodeFlags(EnumSet<E> flags) {
        int value = 0;

        for (E e : flags) {
            value |= 1 << e.ordinal();
        }

        return value;
    }

    /**
     * Reverses encodeFlags. It gets the enum's constants by calling its static values method
     * through reflection, then takes the lowest set bit on each pass. For 9, the first pass finds
     * ordinal 0 and clears it to leave 8; the next finds ordinal 3 and leaves 0. A bit above the
     * last ordinal indexes past the array and throws.
     */
    private static <E extends Enum<E>> EnumSet<E> decodeFlags(int value, Class<E> enumType) {
        try {
            E[] vals = (E[])enumType.getMethod("values").invoke(null);
            EnumSet<E> flags = EnumSet.noneOf(enumType);
            while (value != 0) {
                int ordinal = Integer.numberOfTrailingZeros(value);
                value ^= Integer.lowestOneBit(value);
                flags.add(vals[ordinal]);
            }
            return flags;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public int getFlagBits() {
        // Encodes on every call, so the result reflects the current set at that moment.
        return encodeFlags(flags);
    }

    public void setFlagBits(int flags) {
        this.flags = decodeFlags(flags, GroupFlag.class);
    }

    public EnumSet<GroupFlag> getFlags() {
        return flags;
    }

    /**
     * addFlag and removeFlag synchronize on this group object; getFlags returns the same set
     * object that they change.
     */
    public synchronized void addFlag(GroupFlag flag) {
        flags.add(flag);
    }

    public synchronized void removeFlag(GroupFlag flag) {
        flags.remove(flag);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean containsMemberJid(String jid) {
        // Wraps the JID in a temporary member so the GroupMember equality rules apply; a null JID
        // gives false.
        return jid == null ? false : this.containsMember(new GroupMember(jid, GroupMember.MemberRole.GROUP_USER));
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<GroupMember> getMemberList() {
        return memberList;
    }

    public List<GroupMember> getActiveMembers() {
        // Builds a new list of every member whose role is not the kicked ordinal; memberList
        // itself is not changed.
        List<GroupMember> list = new ArrayList<>();
        for (GroupMember member : memberList) {
            if (member.getRole() != GroupMember.MemberRole.KICKED_USER.ordinal()) {
                list.add(member);
            }
        }
        return list;
    }

    public void setMemberList(List<GroupMember> members) {
        this.memberList = members;
    }

    public void setOwner(GroupMember owner) {
        this.owner = owner;
    }

    public void addMember(GroupMember member) {
        // Relies on GroupMember.equals, so a member whose full JID or number part matches an
        // existing one is not added again.
        if (!memberList.contains(member)) {
            memberList.add(member);
        }
    }

    /**
     * Builds a new local group. The owner is the current identity, and roomUid is "gid" plus the
     * time in ms plus "-" plus the name.
     */
    public void initFromNumbers(List<ZangiNumber> numbers, String groupTitle, String groupDescription) {
        kind = 0;

        String identityName = PhoneUtils.getDisplayNameOr(null);
        String zipCode = PhoneUtils.getZipCodeOr(null);

        // Without an identity name, no owner is added and roomUid keeps its old value, so the
        // members below get that roomUid, which is null on a new group.
        if (identityName != null) {
            this.roomUid = "gid" + System.currentTimeMillis() + "-" + identityName;
            GroupMember member = new GroupMember(identityName, GroupMember.MemberRole.GROUP_OWNER);
            member.setMemberChatUid(this.roomUid);
            memberList.add(member);
        } else {
            Logger.error(TAG, "!!!!!!!!!!!! IDENTITTY DISPLAY NAME IS NULL");
        }

        setTitle(groupTitle);
        setDescription(groupDescription);

        for (ZangiNumber number : numbers) {
            // A number with an E.164 form uses that form as is; otherwise it is normalized with
            // the stored zip code and skipped if that gives null.
            if (number.getE164Number() != null) {
                GroupMember member = new GroupMember(number.getE164Number(), GroupMember.MemberRole.GROUP_USER);
                member.setMemberChatUid(this.roomUid);
                addMember(member);
            } else {
                String normalizedNumber = PhoneUtils.getNumberWithoutPlus(number.getNumber(), zipCode, false);
                if (normalizedNumber != null) {
                    GroupMember member = new GroupMember(normalizedNumber, GroupMember.MemberRole.GROUP_USER);
                    member.setMemberChatUid(this.roomUid);
                    addMember(member);
                }
            }
        }
    }

    public boolean containsMember(GroupMember member) {
        if (member == null) return false;

        return memberList.contains(member);
    }

    public static ZangiGroupChatJson toJson(GroupChat group) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        // A null title becomes "Group" and a null description an empty string in the JSON.
        json.setTitle(group.getTitle() == null ? "Group" : group.getTitle());
        json.setDescription(group.getDescription() == null ? "" : group.getDescription());
        json.setType(group.getType());
        json.setRoomUid(group.getRoomUid());
        json.setAvatarSize(group.getAvatarSize());

        for (GroupMember member : group.getMemberList()) {
            if (member.getRole() == GroupMember.MemberRole.GROUP_USER.ordinal()) {
                // Domains are stripped so the JSON carries bare ids; the JSON constructor adds the
                // domain back through GroupMember.
                json.getMembers().add(PhoneUtils.stripDomain(member.getChatJid()));
            } else if (member.getRole() == GroupMember.MemberRole.GROUP_OWNER.ordinal()) {
                json.getOwners().add(PhoneUtils.stripDomain(member.getChatJid()));
            }
        }

        return json;
    }

    public void removeMember(GroupMember groupMember) {
        // The explicit iterator removes every matching member, not just the first, and avoids a
        // ConcurrentModificationException.
        ListIterator<GroupMember> it = this.memberList.listIterator();
        while (it.hasNext()) {
            GroupMember member = it.next();
            if (member.equals(groupMember)) {
                it.remove();
            }
        }
    }

    /**
     * Only each constant's ordinal sets its bit in the stored bitmask, so inserting or reordering
     * constants changes what existing bitmasks decode to.
     */
    public enum GroupFlag {
        SYNCED(0),
        INFO_NEEDED(1),
        GROUP_CREATED(2),
        MEMBER_ADDED(3),
        MEMBER_REMOVED(4),
        NAME_CHANGED(5),
        AVATAR_CHANGED(6);

        private static GroupFlag[] VALUES = values();

        private final int value;

        GroupFlag(int value) {
            this.value = value;
        }
    }
}
