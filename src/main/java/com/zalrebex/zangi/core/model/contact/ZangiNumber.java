/*
 * A phone number attached to a contact, carried between Android components as a Parcel, through
 * Java serialization and as JSON via Jackson. The JsonIgnore marks keep name, status, last
 * activity and the two ids out of the JSON, and transient keeps status and last activity out of
 * Java serialization. setFullNumber strips plus signs before storing, and getE164Number returns
 * that stored form. Equality and ordering treat two numbers as the same when one contains the
 * other, and hashCode is constant, so every instance falls into the same hash bucket and matching
 * rests on equals alone.
 */
package com.zalrebex.zangi.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ZangiNumber implements Parcelable, HasType, Serializable, Comparable<ZangiNumber> {

    @JsonIgnore
    private transient long lastActivity;
    @JsonIgnore
    private transient int status = -1;
    @JsonIgnore
    private String name;

    private long contactExtId;

    private long id;
    private String label;
    private String number;
    private String fullNumber;
    private boolean favorite;
    private boolean zangi;
    private Profile profile;

    public ZangiNumber() {
    }

    public ZangiNumber(Parcel parcel) {
        // Restores only the five fields readFromParcel reads; id, contactExtId, name, profile,
        // status and lastActivity keep their defaults on the receiving side.
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        this.number = parcel.readString();
        this.fullNumber = parcel.readString();
        this.label = parcel.readString();
        // Same order as writeToParcel: zangi first, then favorite
        this.zangi = parcel.readInt() != 0;
        this.favorite = parcel.readInt() != 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Writes number, fullNumber, label and the two flags in this order; any field added here
        // must be read back at the same position in readFromParcel.
        parcel.writeString(number);
        parcel.writeString(fullNumber);
        parcel.writeString(label);
        parcel.writeByte((byte) (this.zangi ? 1 : 0));
        parcel.writeByte((byte) (this.favorite ? 1 : 0));
    }

    /**
     * createFromParcel and newArray delegate to create and createArray, which build through the
     * Parcel constructor and a plain array of the requested size.
     */
    public static final Creator CREATOR = new Creator<ZangiNumber>() {
        public ZangiNumber createFromParcel(Parcel source) {
            return create(source);
        }

        public ZangiNumber[] newArray(int size) {
            return createArray(size);
        }

        public ZangiNumber create(Parcel parcel) {
            return new ZangiNumber(parcel);
        }

        public ZangiNumber[] createArray(int size) {
            return new ZangiNumber[size];
        }
    };

    public String getFullNumber() {
        return fullNumber;
    }

    public String getNumber() {
        return number;
    }

    @JsonIgnore
    public String getE164Number() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        // Every plus is removed, not only the leading one: "+1+2" becomes "12". Null and strings
        // without a leading plus are stored unchanged, so "1+2" keeps its plus.
        if (fullNumber != null && fullNumber.startsWith("+")) {
            this.fullNumber = fullNumber.replace("+", "");
        } else {
            this.fullNumber = fullNumber;
        }
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    @JsonIgnore
    public long getContactExtId() {
        return contactExtId;
    }

    @JsonIgnore
    public void setContactExtId(long contactExtId) {
        this.contactExtId = contactExtId;
    }

    @JsonIgnore
    public long getId() {
        return id;
    }

    @JsonIgnore
    public void setId(long id) {
        this.id = id;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public static boolean hasNumber(List<ZangiNumber> list, String number) {
        // Matches on the plain number with exact equals, not the containment used by equals; each
        // element must have a non-null number, since equals is called on it.
        if (list == null || list.isEmpty() || number == null) {
            return false;
        }
        for (ZangiNumber zn : list) {
            if (zn.getNumber().equals(number)) {
                return true;
            }
        }
        return false;
    }

    // 0 when the other number contains this one (full or plain form), otherwise 1
    @Override
    public int compareTo(ZangiNumber another) {
        // Example: this fullNumber "123" against another's "99123" gives 0, but the reverse gives
        // 1, because only another containing this is checked.
        if ((another.fullNumber != null && fullNumber != null && another.fullNumber.contains(fullNumber)) || (another.number != null && number != null && another.number.contains(number))) {
            return 0;
        }
        return 1;
    }

    @Override
    public boolean equals(Object obj) {
        // Containment rather than equality, checked in both directions so equals is symmetric;
        // hashCode is constant to agree with it.
        if (obj instanceof ZangiNumber) {
            ZangiNumber z = (ZangiNumber) obj;
            // Example: "123" and "99123" are equal in either order; when either fullNumber is null
            // the result rests on the plain numbers alone.
            return (z.fullNumber != null && fullNumber != null && (z.fullNumber.contains(fullNumber) || fullNumber.contains(z.fullNumber))) || (z.number != null && number != null && (z.number.contains(number) || number.contains(z.number)));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @JsonIgnore
    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonIgnore
    public long getLastActivity() {
        return lastActivity;
    }

    @JsonIgnore
    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    @JsonIgnore
    public int getStatus() {
        return status;
    }

    @JsonIgnore
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    @JsonIgnore
    public ContactType getType() {
        // Returns ZANGI_NUMBER for subclasses too unless they override it, as ZangiFavoriteNumber
        // does not.
        return ContactType.ZANGI_NUMBER;
    }
}
