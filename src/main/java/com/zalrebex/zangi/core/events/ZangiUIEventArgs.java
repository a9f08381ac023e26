/*
 * Delivers a call event to the call screens with the call id, event type, media kind, a data
 * string and a ZangiAVSessionUI snapshot. The five fields are written and read in the same order.
 * The session is nested as a Parcelable inside this parcel, and CREATOR rebuilds the whole object
 * on the receiving side.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

import com.zalrebex.zangi.core.media.MediaHandler;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

/**
 * Call event for the call screens, carrying a snapshot of the session.
 */
public class ZangiUIEventArgs extends ZangiEventArgs {

    /**
     * Both aliases equal the base EXTRA_ARGS, so the extra is found under any of these names.
     */
    public static final String EXTRA_EVENT_ARGS = EXTRA_ARGS;
    public static final String EXTRA_UI_ARGS = EXTRA_ARGS;

    private String callId;
    private UiEventType eventType;
    private MediaHandler mediaType;
    private String data;
    private ZangiAVSessionUI session;

    public ZangiUIEventArgs(String callId, UiEventType eventType, MediaHandler mediaType, String data, ZangiAVSessionUI session) {
        this.callId = callId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.data = data;
        this.session = session;
    }

    protected ZangiUIEventArgs(Parcel in) {
        callId = in.readString();
        eventType = (UiEventType) in.readSerializable();
        mediaType = (MediaHandler) in.readSerializable();
        data = in.readString();
        // Passing ZangiAVSessionUI's class loader lets the nested object's class be found while
        // unparceling. A null session written by writeParcelable reads back as null.
        session = in.readParcelable(ZangiAVSessionUI.class.getClassLoader());
    }

    public String getCallId() {
        return callId;
    }

    public UiEventType getEventType() {
        return eventType;
    }

    public String getData() {
        return data;
    }

    public ZangiAVSessionUI getSession() {
        return session;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callId);
        dest.writeSerializable(eventType);
        dest.writeSerializable(mediaType);
        dest.writeString(data);
        dest.writeParcelable(session, flags);
    }

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };
}
