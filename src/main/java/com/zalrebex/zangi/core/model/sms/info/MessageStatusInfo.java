package com.zalrebex.zangi.core.model.sms.info;

/**
 * Pojo to hold message status params and values
 *
 */
public class MessageStatusInfo {
    /**
     * Message ID
     */
    private String msgId;
    /**
     * Conversation JID
     */
    private String convJid;
    /**
     * User id, for group chat this parameter is used
     */
    private String userId;
    /**
     * Status
     */
    private int msgStatus;
    /**
     * Timestamp of StatusMessage
     */
    private long statusTime;

    /**
     * Constructs a new MessageStatusInfo
     */
    public MessageStatusInfo(String msgId, String convJid, String userId, int msgStatus, long statusTime) {
        // Values are stored as given, with no validation.
        this.msgId = msgId;
        this.convJid = convJid;
        this.userId = userId;
        this.msgStatus = msgStatus;
        this.statusTime = statusTime;
    }

    /**
     * returns Conversation JID
     */
    public String getConvJid() {
        return convJid;
    }

    /**
     * returns Message ID
     */
    public String getMsgId() {
        return msgId;
    }

    /**
     * returns user id, for group chat this parameter is used
     */
    public String getUserId() {
        return userId;
    }

    /**
     * returns msg status
     */
    public int getMsgStatus() {
        return msgStatus;
    }

    /**
     * returns timestamp of StatusMessage
     */
    public long getStatusTime() {
        return statusTime;
    }

    @Override
    public String toString() {
        // Includes all fields, for logging.
        return "MessageStatusInfo{"
                + "msgId='" + msgId + '\''
                + ", convJid='" + convJid + '\''
                + ", userId='" + userId + '\''
                + ", msgStatus=" + msgStatus
                + ", statusTime=" + statusTime
                + '}';
    }
}
