/*
 * Represents a media album bucket, with its id, name, cover photo and the PhotoEntry items it
 * contains. It can be passed between Android components as a Parcelable and reports
 * ContactType.ALBUM_ENTRY through HasType.
 */
package com.zalrebex.wispapp.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;

import java.util.ArrayList;

public class AlbumEntry implements Parcelable, HasType {
    public int bucketId;
    public String bucketName;
    public PhotoEntry coverPhoto;
    /**
     * Starts as an empty list, so addPhoto works after either public constructor.
     */
    public ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();

    public AlbumEntry() {

    }
    public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.coverPhoto = coverPhoto;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order on one
     * side without the other misreads the parcel.
     */
    protected AlbumEntry(Parcel in) {
        bucketId = in.readInt();
        bucketName = in.readString();
        // Reads with PhotoEntry's class loader so the nested parcelable's class can be resolved; a
        // null cover written by writeParcelable reads back as null.
        coverPhoto = in.readParcelable(PhotoEntry.class.getClassLoader());
        // Rebuilds the photo list through PhotoEntry.CREATOR, which calls PhotoEntry's Parcel
        // constructor for each item.
        photos = in.createTypedArrayList(PhotoEntry.CREATOR);
    }

    public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {
        @Override
        public AlbumEntry createFromParcel(Parcel in) {
            return new AlbumEntry(in);
        }

        @Override
        public AlbumEntry[] newArray(int size) {
            return new AlbumEntry[size];
        }
    };

    public void addPhoto(PhotoEntry photoEntry) {
        photos.add(photoEntry);
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bucketId);
        dest.writeString(bucketName);
        dest.writeParcelable(coverPhoto, flags);
        dest.writeTypedList(photos);
    }

    @Override
    public ContactType getType() {
        return ContactType.ALBUM_ENTRY;
    }

    @Override
    public String toString() {
        return "AlbumEntry{" +
                "bucketId=" + bucketId +
                ", bucketName='" + bucketName + '\'' +
                ", coverPhoto=" + coverPhoto +
                ", photos=" + photos +
                '}';
    }
}
