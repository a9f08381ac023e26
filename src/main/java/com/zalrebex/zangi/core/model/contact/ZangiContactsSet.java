/*
 * Carries a sync time and a list of ZangiContact objects, packed either into an Android Parcel or
 * into a JSON string through Jackson. writeToParcel and readFromParcel must keep the same order: a
 * long, then a list. The CREATOR rebuilds an instance through the Parcel constructor.
 */
package com.zalrebex.zangi.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZangiContactsSet implements Parcelable {

    private static final String TAG = ZangiContactsSet.class.getSimpleName();
    long syncTyme;

    List<ZangiContact> contacts;

    public ZangiContactsSet() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(syncTyme);
        // Writes an empty list when contacts is null.
        dest.writeList(contacts == null ? new ArrayList<Object>() : new ArrayList<Object>(contacts));
    }

    /**
     * Reads in write order: first the long, then the list into a temporary list whose contents are
     * copied into a new ArrayList. The writer never sends null, so contacts is non-null
     * afterwards, and it is empty if it was null before writing.
     */
    private void readFromParcel(android.os.Parcel in) {
        syncTyme = in.readLong();

        ArrayList<ZangiContact> temp = new ArrayList<ZangiContact>();
        in.readList(temp, null);

        contacts = new ArrayList<ZangiContact>(temp);
    }

    /**
     * Returns null after logging when Jackson fails. The JSON holds syncTyme and contacts through
     * their getters, and each contact follows ZangiContact's own JSON rules.
     */
    public String serialize() {

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = null;
        try {
            jsonStr = mapper.writeValueAsString(this);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return jsonStr;
    }

    /**
     * Returns null after logging on malformed input. Jackson needs the public no-argument
     * constructor to build the instance.
     */
    public static ZangiContactsSet deserialize(String s) {
        ObjectMapper mapper = new ObjectMapper();
        ZangiContactsSet res = null;
        try {
            res = mapper.readValue(s, ZangiContactsSet.class);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return res;
    }

    public long getSyncTyme() {
        return syncTyme;
    }

    public void setSyncTyme(long syncTyme) {
        this.syncTyme = syncTyme;
    }

    public List<ZangiContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<ZangiContact> contacts) {
        this.contacts = contacts;
    }

    public final static Creator CREATOR = new Creator() {
        public ZangiContactsSet parseParcel(Parcel parcel) {
            return new ZangiContactsSet(parcel);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public ZangiContactsSet[] createArray(int size) {
            return new ZangiContactsSet[size];
        }
    };

    public ZangiContactsSet(android.os.Parcel in) {
        readFromParcel(in);
    }
}
