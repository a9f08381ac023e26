/*
 * Holds the fields of one RTMP call or messaging event and exposes them through getters. The two
 * full constructors take either strings or raw byte arrays, turn an integer event code into an
 * RtmpEventType through RtmpEventType.fromCode, and mark the event as not local. The six-argument
 * constructor takes an RtmpEventType directly, marks the event local, and leaves the remaining
 * fields at their defaults. Only getCallType and getCallNumber ever change a field after
 * construction.
 */
package com.zalrebex.zangi.core;

import java.io.Serializable;

public class RtmpEvent implements Serializable {
    private String messageType;
    private String callNumber;
    private String displayName;
    private String callId;
    private String publishName;
    private String playName;
    private RtmpEventType eventType;
    private String stunIp;
    private boolean bData;
    private boolean local;
    private String settings;
    private String callType;
    private long callTime;
    private long registerTime;

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public RtmpEvent(String messageType, String callNumber, String displayName, String callId, String publishName, String playName, String stunIp, String settings, String callType, boolean bData, int eventType, long callTime, long registerTime) {
        this.messageType = messageType;
        this.callNumber = callNumber;
        this.displayName = displayName;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.stunIp = stunIp;
        this.bData = bData;
        this.eventType = RtmpEventType.fromCode(eventType);
        // Both full constructors set local to false; only the six-argument constructor sets it to
        // true.
        this.local = false;
        this.settings = settings;
        this.callType = callType;
        this.callTime = callTime;
        this.registerTime = registerTime;
    }

    /**
     * Each non-null array is decoded into a String with the platform default charset. A null array
     * leaves its field null rather than empty.
     */
    public RtmpEvent(byte[] messageType,
                     byte[] callNumber,
                     byte[] displayName,
                     byte[] callId,
                     byte[] publishName,
                     byte[] playName,
                     byte[] stunIp,
                     byte[] settings,
                     byte[] callType,
                     boolean bData,
                     int eventType,
                     long callTime,
                     long registerTime) {
        if (messageType != null) {
            this.messageType = new String(messageType);
        }
        if (callNumber != null) {
            this.callNumber = new String(callNumber);
        }
        if (displayName != null) {
            this.displayName = new String(displayName);
        }
        if (callId != null) {
            this.callId = new String(callId);
        }
        if (publishName != null) {
            this.publishName = new String(publishName);
        }
        if (playName != null) {
            this.playName = new String(playName);
        }
        if (stunIp != null) {
            this.stunIp = new String(stunIp);
        }
        if (settings != null) {
            this.settings = new String(settings);
        }
        if (callType != null) {
            this.callType = new String(callType);
        }
        this.bData = bData;
        // The integer code is resolved here, so whatever fromCode returns for an unknown code
        // becomes the stored event type.
        this.eventType = RtmpEventType.fromCode(eventType);
        local = false;
        this.callTime = callTime;
        this.registerTime = registerTime;
    }

    /**
     * Only the listed fields are set, so displayName, stunIp, settings and callType stay null,
     * bData stays false, and callTime and registerTime stay zero.
     */
    public RtmpEvent(String messageType, String callNumber, String callId, String publishName, String playName, RtmpEventType eventType) {
        this.messageType = messageType;
        this.callNumber = callNumber;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.eventType = eventType;
        this.local = true;
    }

    public boolean isLocal() {
        return local;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getCallNumber() {
        // A SIP URI is reduced to its user part: "sip:1234@host" keeps the characters from index 4
        // up to the "@", giving "1234". The result is written back into the field, so later calls
        // return the stripped value and skip this branch.
        if (callNumber != null && callNumber.startsWith("sip:")) {
            int index = callNumber.indexOf("@");
            callNumber = callNumber.substring(4, index);
        }
        return callNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCallId() {
        return callId;
    }

    public String getPublishName() {
        return publishName;
    }

    public String getPlayName() {
        return playName;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public String getStunIp() {
        return stunIp;
    }

    public boolean isbData() {
        return bData;
    }

    public String getSettings() {
        return settings;
    }

    public long getCallTime() {
        return callTime;
    }

    public long getRegisterTime() {
        return registerTime;
    }
}
