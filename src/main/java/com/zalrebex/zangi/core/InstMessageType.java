package com.zalrebex.zangi.core;

/**
 * Kind of an instant (non-text) message: seen, typing and online notices, and group operations.
 */
public enum InstMessageType {
    ZLMessage_SEEN,
    ZLMessage_COMPOSING,
    ZLMessage_PAUSED,
    ZLUser_ONLINESTATUS,
    ZLChatGroup_CREATE,
    ZLChatGroup_INFO,
    ZLChatGroup_INVITE,
    ZLChatGroup_JOIN,
    ZLChatGroup_KICK,
    ZLChatGroup_LEAVE,
    ZLChatGroup_CHANGENAME,
    ZLChatGroup_CHANGE_GROUP_AVATAR
}
