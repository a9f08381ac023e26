/*
 * Describes one gallery photo by bucket, image id, date taken, file path and orientation, plus an
 * editable caption. It is parcelable so it can cross Android component boundaries, and getType
 * reports ContactType.PHOTO_ENTRY.
 */
package com.zalrebex.wispapp.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;

public class PhotoEntry implements Parcelable, HasType {
    public int bucketId;
    public int imageId;
    public long dateTaken;
    public String path;
    public int orientation;
    /**
     * Defaults to the empty string, so getCaption returns non-null for entries built with either
     * public constructor.
     */
    private String caption = "";

    public PhotoEntry() {
    }

    public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.orientation = orientation;
    }

    /**
     * Reads six fields in the order writeToParcel writes them: bucketId, imageId, dateTaken, path,
     * orientation, caption.
     */
    protected PhotoEntry(Parcel in) {
        bucketId = in.readInt();
        imageId = in.readInt();
        dateTaken = in.readLong();
        path = in.readString();
        orientation = in.readInt();
        caption = in.readString();
    }

    public static final Creator<PhotoEntry> CREATOR = new Creator<PhotoEntry>() {
        @Override
        public PhotoEntry createFromParcel(Parcel in) {
            return new PhotoEntry(in);
        }

        @Override
        public PhotoEntry[] newArray(int size) {
            return new PhotoEntry[size];
        }
    };

    public String getCaption() {
        return caption;
    }

    /**
     * The edit pager's text watcher calls this after every edit, so the entry always holds the
     * latest caption text.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public ContactType getType() {
        return ContactType.PHOTO_ENTRY;
    }

    @Override
    public String toString() {
        // The caption is not included in this string.
        return "PhotoEntry{" +
                "bucketId=" + bucketId +
                ", imageId=" + imageId +
                ", dateTaken=" + dateTaken +
                ", path='" + path + '\'' +
                ", orientation=" + orientation +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bucketId);
        dest.writeInt(imageId);
        dest.writeLong(dateTaken);
        dest.writeString(path);
        dest.writeInt(orientation);
        dest.writeString(caption);
    }
}
