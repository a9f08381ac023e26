/*
 * Describes one gallery video by bucket, image id, date taken and file path, with an optional
 * duration. It is parcelable and marks itself ContactType.VIDEO_ENTRY for HasType consumers.
 */
package com.zalrebex.wispapp.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;

public class VideoEntry implements Parcelable, HasType{
    public int bucketId;
    public int imageId;
    public long dateTaken;
    public String path;
    /**
     * Only the five-argument constructor assigns it; in every other case it stays 0.
     */
    private long duration = 0;

    public VideoEntry(int bucketId, int imageId, long dateTaken, String path) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        this.path = path;
    }

    public VideoEntry(int bucketId, int imageId, long dateTaken, String path, long duration) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.duration = duration;
    }

    /**
     * The path-only constructor leaves bucketId, imageId and dateTaken at 0.
     */
    public VideoEntry(String path) {
        this.path = path;
    }

    /**
     * Reads the same four fields, in the same order, that writeToParcel writes: bucketId, imageId,
     * dateTaken, path.
     */
    protected VideoEntry(Parcel in) {
        bucketId = in.readInt();
        imageId = in.readInt();
        dateTaken = in.readLong();
        path = in.readString();
    }

    public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
        @Override
        public VideoEntry createFromParcel(Parcel in) {
            return new VideoEntry(in);
        }

        @Override
        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };

    /**
     * Returns the value given to the five-argument constructor, or 0.
     */
    public long getDuration() {
        return duration;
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
    }

    @Override
    public ContactType getType() {
        return ContactType.VIDEO_ENTRY;
    }
}
