/*
 * Mutable group description that toJsonString turns into a JSON string with a new Jackson
 * ObjectMapper on each call; the setters fill the room id, type, title, description, avatar size
 * and the two id lists, and the getters return the same list references, so callers can change the
 * lists in place.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Group info as sent to and received from the chat server; members and owners are bare ids.
 */
public class ZangiGroupChatJson {
    private static final String TAG = ZangiGroupChatJson.class.getSimpleName();

    private int type;
    private String roomUid;
    private String title;
    private String description;
    private long avatarSize;
    /**
     * Starts as an empty list rather than null, so members can be added without calling the
     * setter; setMembers replaces it with the caller's own list, which may be null.
     */
    private List<String> members = new ArrayList<>();
    private List<String> owners = new ArrayList<>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getOwners() {
        return owners;
    }

    public void setOwners(List<String> owners) {
        this.owners = owners;
    }

    /**
     * Returns null when the object cannot be written.
     */
    public static String toJsonString(ZangiGroupChatJson json) {
        // Property names come from the getters, so an untouched member or owner list is written as
        // [] and an unset title as null.
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (JsonProcessingException e) {
            Logger.error(TAG, e.getMessage(), e);
            return null;
        }
    }
}
