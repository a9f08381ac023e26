/*
 * Carries one instant-message event: a message id, sender, alias, status code, last-activity time
 * and message type, with plain accessors and no logic of its own.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.InstMessageType;

import java.io.Serializable;

public class InstantMessage implements Serializable{
    private static final String TAG = InstantMessage.class.getSimpleName();
    String msgId;
    String from;
    String alias;
    /**
     * Starts at -1, so a message whose last activity was never set can be told apart from a real
     * time of 0.
     */
    long lastActivity = -1L;
    int status;
    private InstMessageType instMessageType;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public InstMessageType getInstMessageType() {
        return instMessageType;
    }

    public void setInstMessageType(InstMessageType instMessageType) {
        this.instMessageType = instMessageType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
