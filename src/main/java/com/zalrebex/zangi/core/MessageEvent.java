package com.zalrebex.zangi.core;

/**
 * Chat event built by the native library and passed to ZangiWrapper.chatHandler. The message is
 * the JSON body of the event.
 */
public class MessageEvent {
    private final RtmpEventType eventType;
    private final String message;
    private final InstMessageType instMessageType;

    public MessageEvent(RtmpEventType eventType, String message, InstMessageType instMessageType) {
        this.eventType = eventType;
        this.message = message;
        this.instMessageType = instMessageType;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }

    public InstMessageType getInstMessageType() {
        return instMessageType;
    }
}
