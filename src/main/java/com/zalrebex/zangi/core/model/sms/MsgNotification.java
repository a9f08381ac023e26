/*
 * Carries the text and flags of one message notification across Android Parcels. writeToParcel and
 * readFromParcel handle the fields in the same order, and CREATOR sends createFromParcel through
 * parseParcel to the Parcel constructor, so all reading follows that order.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The fields are written and read in one fixed order: title, body, sender, target, seen, group.
 * Both methods must change together.
 */
public class MsgNotification implements Parcelable {
    private String title;
    private String body;
    private String sender;
    private String target;
    private boolean seen;
    private boolean group;

    public MsgNotification() {

    }

    public MsgNotification(Parcel parcel) {
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        this.title = parcel.readString();
        this.body = parcel.readString();
        this.sender = parcel.readString();
        this.target = parcel.readString();
        // Booleans travel as single bytes, 1 for true and 0 for false; any byte other than 1 reads
        // back as false.
        this.seen = parcel.readByte() == 1;
        this.group = parcel.readByte() == 1;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.title);
        parcel.writeString(this.body);
        parcel.writeString(this.sender);
        parcel.writeString(this.target);
        parcel.writeByte((byte) (this.seen ? 1 : 0));
        parcel.writeByte((byte) (this.group ? 1 : 0));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /**
     * Android looks up this static CREATOR field to rebuild objects; createFromParcel and newArray
     * only forward to the helper methods above them, and newArray returns an array of nulls of the
     * requested size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MsgNotification[] newArrayOfSize(int size) {
            return new MsgNotification[size];
        }

        public MsgNotification parseParcel(Parcel source) {
            return new MsgNotification(source);
        }

        @SuppressWarnings("unchecked")
        @Override
        final
        public MsgNotification createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        @SuppressWarnings("unchecked")
        @Override
        final
        public MsgNotification[] newArray(int size) {
            return newArrayOfSize(size);
        }
    };

}
