/*
 * Carries one call event through a broadcast: session id, event type, media kind and a free-text
 * info string. The public constructor fills the fields. writeToParcel and the Parcel constructor
 * move them in the same order, with strings as plain strings and the two enums as Serializable
 * values. CREATOR lets Android rebuild the object from the intent extra.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

import com.zalrebex.zangi.core.media.MediaHandler;

/**
 * Call event of one session, sent with ACTION_INVITE_EVENT.
 */
public class ZangiInviteEventArgs extends ZangiEventArgs {

    private String sessionId;
    private InviteEventType eventType;
    private MediaHandler mediaType;
    private String info;

    public ZangiInviteEventArgs(String sessionId, InviteEventType eventType, MediaHandler mediaType, String info) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.info = info;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Reordering either side would
     * swap the strings or make the enum casts fail.
     */
    protected ZangiInviteEventArgs(Parcel in) {
        sessionId = in.readString();
        eventType = (InviteEventType) in.readSerializable();
        mediaType = (MediaHandler) in.readSerializable();
        info = in.readString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public InviteEventType getEventType() {
        return eventType;
    }

    public MediaHandler getMediaType() {
        return mediaType;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeSerializable(eventType);
        dest.writeSerializable(mediaType);
        dest.writeString(info);
    }

    public static final Creator<ZangiInviteEventArgs> CREATOR = new Creator<ZangiInviteEventArgs>() {
        @Override
        public ZangiInviteEventArgs createFromParcel(Parcel in) {
            return new ZangiInviteEventArgs(in);
        }

        @Override
        public ZangiInviteEventArgs[] newArray(int size) {
            return new ZangiInviteEventArgs[size];
        }
    };
}
