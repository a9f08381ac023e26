/*
 * Contract for muting conversations: mute with a MuteDuration, unmute, read the stored MuteItem or
 * duration, and start or stop mute timers, either overall or for one conversation.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.sms.ChatConversation;

public interface MessageStatusManager extends ServiceStatus{
    MuteItem.MuteDuration getMuteType(String jid);

    void stopMuteTimer();

    void startMuteTimer();

    boolean unmute(ChatConversation conversation);
    boolean mute(ChatConversation conversation, MuteItem.MuteDuration muteTime);
    MuteItem getMuteItem(ChatConversation chatConversation);

    MuteItem.MuteDuration getMuteDuration(ChatConversation conversation);

    void startMuteTimerFor(ChatConversation conversation);
}
