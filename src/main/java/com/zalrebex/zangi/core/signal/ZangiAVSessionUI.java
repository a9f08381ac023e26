/*
 * Carries the state of one audio or video call session so it can be passed between Android
 * components as a Parcelable. This state covers ids, peer, conversation, call key, direction,
 * mute, hold and video flags. Call details travel as a raw JSON string and are parsed into a
 * CallInfo only when getCallInfo is called. writeToParcel and readFromParcel must keep the same
 * field order, because a Parcel is read back by position.
 */
package com.zalrebex.zangi.core.signal;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Pojo to hold AV Session params
 *
 */
public class ZangiAVSessionUI implements Parcelable {

    /**
     * Used as the log tag by getCallInfo.
     */
    protected static String TAG = ZangiAVSessionUI.class.getSimpleName();

    private String sessionId;
    /**
     * Boxed, unlike the other flags, and starts as false rather than null.
     */
    private Boolean videoEnabled = Boolean.valueOf(false);
    private String peerId = null;
    private String convJid = null;
    private String callKey = null;
    private boolean incoming = false;
    private boolean muted = false;
    private boolean onHold = false;
    private String callInfoJson = null;

    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }


    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getCallKey() {
        return callKey;
    }

    public void setCallKey(String callKey) {
        this.callKey = callKey;
    }

    public void setVideoEnabled(Boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setConvJid(String convJid) {
        this.convJid = convJid;
    }

    public void setIncoming(boolean incoming){
        this.incoming = incoming;
    }

    public void setCallInfoJson(String json){
        this.callInfoJson = json;
    }

    /**
     * Builds a new ObjectMapper on each call and parses the stored JSON. Any failure, including
     * missing or malformed JSON, is logged and null is returned, so callers must handle null.
     */
    public CallInfo getCallInfo(){
            ObjectMapper mapper = new ObjectMapper();
            CallInfo callInfo = null;
            try {
                callInfo = mapper.readValue(callInfoJson, new TypeReference<CallInfo>() {
                });
            } catch (Exception e) {
                Logger.info(TAG, "CALL INFO FAIL!!!!!" + callInfoJson);
                Logger.error(TAG, e.getMessage(), e);
            }
            return callInfo;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getConvJid() {
        return convJid;
    }

    public boolean isIncoming(){
        return incoming;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String id) {
        this.sessionId = id;
    }

    public ZangiAVSessionUI() {
    }

    /**
     * Used by CREATOR to rebuild an instance from a parcel that writeToParcel filled.
     */
    public ZangiAVSessionUI(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public static final Creator<ZangiAVSessionUI> CREATOR = new Creator<ZangiAVSessionUI>() {
        @Override
        public ZangiAVSessionUI[] newArray(int size) {
            return (new ZangiAVSessionUI[size]);
        }

        @Override
        public ZangiAVSessionUI createFromParcel(Parcel in) {
            return (new ZangiAVSessionUI(in));
        }
    };
    /**
     * Reads in exactly the order writeToParcel writes: four strings, then four flag bytes, then
     * the session id last. Changing either side alone shifts every later field.
     */
    private void readFromParcel(Parcel src) {
        peerId = src.readString();
        convJid = src.readString();
        callKey = src.readString();
        callInfoJson = src.readString();
        // Each flag takes one byte, and only the value 1 reads as true.
        incoming = src.readByte() == (byte) 1;
        videoEnabled = src.readByte() == (byte) 1;
        muted = src.readByte() == (byte) 1;
        onHold = src.readByte() == (byte) 1;
        sessionId = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(peerId);
        dest.writeString(convJid);
        dest.writeString(callKey);
        dest.writeString(callInfoJson);
        // Flags are written one byte each, 1 for true and 0 for false.
        dest.writeByte((byte) (incoming ? 1 : 0 ) );
        dest.writeByte((byte) (videoEnabled ? 1 : 0 ) );
        dest.writeByte((byte) (muted ? 1 : 0 ) );
        dest.writeByte((byte) (onHold ? 1 : 0 ) );
        dest.writeString(sessionId);
    }
}
