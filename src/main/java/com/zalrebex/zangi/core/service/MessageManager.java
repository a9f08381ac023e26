/*
 * Contract for chat messaging: building text, sticker and location messages, sending and storing
 * them, file upload and download, typing and presence signals, seen receipts and group membership.
 * A current chat is set through setCurrentJid and setCurrentConversation.
 * createMessageForCurrentChat and sendStickerToCurrentChat act on that chat, since they take no
 * jid. onAppActiveChanged and onEngineConnected let the implementation react to app activity and
 * engine connection.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;

public interface MessageManager extends ServiceStatus{
    void onAppActiveChanged(boolean isActive);

    void onEngineConnected();

    void downloadFile(ZangiMessage message);

    ZangiMessage createMessageForCurrentChat(String json, boolean isGroup, String msg);

    /**
     * Unlike createMessageForCurrentChat, takes the jid explicitly, so it can target a chat other
     * than the current one.
     */
    ZangiMessage createLocationMessage(String jid, String json, boolean isGroup, String msg);

    void sendTypingState(boolean typing);

    void requestCurrentUserStatus();

    void requestUserStatus(String jid);

    void publishOnlineStatus();

    /**
     * checkVisible and onlyLast narrow which messages of the chat get a seen receipt.
     */
    void sendSeenForChat(String jid, boolean checkVisible, boolean onlyLast);

    void storeMessage(ZangiMessage message);

    /**
     * Returns an int, unlike the other send methods, which return nothing.
     */
    int sendMessage(ZangiMessage message);

    ZangiMessage createTextMessage(String jid, String text, boolean isGroup);

    ZangiMessage createStickerMessage(String jid, String stickerId, boolean isGroup);

    void sendStickerToCurrentChat(String stickerId, boolean isGroup);

    void sendFileMessage(ZangiMessage message);

    void sendAudioMessage(ZangiMessage message);

    void sendGenericFile(ZangiMessage message);

    void uploadMessageFile(ZangiMessage message);

    void setCurrentJid(String jid);

    void setChatPaused(boolean paused);

    String getCurrentJid();

    void setCurrentConversation(ChatConversation currentZangiConversation);

    ChatConversation getCurrentConversation();

    void cancelFileTransfer(String data);

    /**
     * Attaches a TransferListener2 to one message, so that message's file transfer progress
     * reaches that listener.
     */
    void setTransferCallback(ZangiMessage zangiMessage, TransferListener2 transferCallback);

    void createGroup(ChatConversation conv);

    /**
     * isDeleteHist chooses whether the group's history is removed along with leaving.
     */
    void leaveGroup(ChatConversation conv, boolean isDeleteHist);

    void kickMember(ChatConversation conv, GroupMember member);

    void joinGroup(ChatConversation conv, GroupMember member);

    void changeGroupSubject(ChatConversation conv, String subject);

    /**
     * The retry flag marks a repeated upload attempt of the group avatar.
     */
    void uploadGroupAvatar(ChatConversation conv, boolean retry);
}
