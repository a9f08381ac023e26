package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;

/**
 * Sends, stores and updates chat messages and conversations, including group membership.
 */
public interface MessageManager extends ServiceStatus{
    void sendMessage(ZangiMessage message, TransferListener2 listener2);

    ChatConversation getCurrentConversation();

    /**
     * Sends an existing message again instead of creating a new one.
     */
    void resendMessage(ZangiMessage message);
    void clearMessages();
    /**
     * Returns an int result of the insert.
     */
    int insertMessage(ZangiMessage message);

    void deleteConversation(ChatConversation conversation);

    void removeGroupMember(ChatConversation conversation, GroupMember oldMember);
    void addGroupMember(ChatConversation conversation, GroupMember member);

    void flushMessages();

    void removeConversation(ChatConversation conversationByNumber);

    void setConversationBackground(ChatConversation conversation, String s);

    void setConversationUnread(ChatConversation conversation, boolean b);

    void setConversationFlag(ChatConversation conversationByNumber, boolean b);
    void deleteMessages(String imageJID);
    void deleteConversationMessages(String jid);
    void setMessagesRead(String imageJID, boolean b);
    /**
     * The extra flag adds a second option to the plain read marking above.
     */
    void setMessagesRead(String imageJID, boolean b, boolean b1);
    void setNotificationsEnabled(boolean enabled);
    void setSyncEnabled(boolean enabled);
    void setReadReceiptsEnabled(boolean enabled);
    void updateMessage(ZangiMessage message);

    String getLastMessageId();

    /**
     * Creates a message object for an incoming message, marked as group or one-to-one.
     */
    ZangiMessage createIncomingMessage(String messageId, String imageURI, boolean isGroupChat);
    void refresh();
    void deleteMessage(ZangiMessage message);
    /**
     * The parameter is named messageId but takes a whole ZangiMessage, as does markMessageRead
     * below.
     */
    void markMessageSent(ZangiMessage messageId);

    void markMessageDelivered(ZangiMessage message);

    /**
     * These createMessage overloads take string arguments in different orders; check the order at
     * each call, since swapped strings still compile.
     */
    ZangiMessage createMessage(String msgId, boolean isIncoming, String conversationJID);
    ZangiMessage createMessage(String id, String jid, boolean isIncoming, String msgId);

    void markMessageRead(ZangiMessage msgId);

    void deleteMessageById(String messageId);
    ZangiMessage createMessage(String addedItem, String mJID, boolean b);
}
