package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.sms.ChatConversation;

/**
 * Tracks the mute state of conversations, looked up by conversation or by JID.
 */
public interface MessageStatusManager extends ServiceStatus{
    MuteItem.MuteDuration getMuteDuration(String jid);

    void clearStatuses();

    void reload();

    boolean isMuted(ChatConversation conversation);
    /**
     * Returns a boolean outcome of the mute.
     */
    boolean muteConversation(ChatConversation conversation, MuteItem.MuteDuration muteTime);
    MuteItem getMuteItem(ChatConversation chatConversation);

    MuteItem.MuteDuration getMuteDurationFor(ChatConversation conversation);

    void updateMuteState(ChatConversation conversation);
}
