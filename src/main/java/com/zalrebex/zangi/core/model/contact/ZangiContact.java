/*
 * Models one address-book contact with its list of ZangiNumber entries; it orders contacts by name
 * and moves them as JSON or from a Parcel. Several getters compute and cache state. getName may
 * store the display number into name, and getGroup caches the upper-cased first letter of that
 * name. isZangi and isFavorite latch to true once any number qualifies. setName clears the group
 * cache so the letter follows the new name, and equals and hashCode read the raw stored fields, so
 * these cached writes can change both.
 */
package com.zalrebex.zangi.core.model.contact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZangiContact implements HasType, Serializable, Comparable<ZangiContact> {
    private static final String TAG = ZangiContact.class.getSimpleName();

    private Long id;
    private String name;
    private Long extId;
    private String firstName;
    private String lastName;
    private Integer status;
    private Integer version = 1;
    /**
     * numbers starts as an empty ArrayList. readFromParcel appends into this list, so it has to
     * exist before the constructor body runs.
     */
    private List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
    private transient Uri imageUri = null;
    private String displayNumber;
    @JsonIgnore
    private String ppUriSuffix = null;
    @JsonIgnore
    private Long modifiedDate = 0L;
    private boolean numberSearch = false;
    @JsonIgnore
    private String group;
    private boolean dummy = false;
    private boolean zangi;
    @JsonIgnore
    private String middleName;
    @JsonIgnore
    private String suffix;
    @JsonIgnore
    private String prefix;
    private boolean favorite = false;
    @JsonIgnore
    private boolean addGroup = false;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ZangiContact() {
        name = null;
    }

    /**
     * Caches a true result in zangi. Once one number reports isZangi, the contact stays marked
     * even if numbers changes, until setZangi(false) is called.
     */
    @JsonIgnore
    public boolean isZangi() {
        if (zangi)
            return true;
        if (numbers == null)
            return false;
        for (ZangiNumber item : numbers) {
            if (item.isZangi()) {
                zangi = true;
                return true;
            }
        }
        return false;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @JsonIgnore
    public boolean isAddGroup() {
        return addGroup;
    }
    @JsonIgnore
    public void setAddGroup(boolean addGroup) {
        this.addGroup = addGroup;
    }

    /**
     * Returns false when numbers is null. Once set to
     * true, favorite stays true.
     */
    @JsonIgnore
    public boolean isFavorite() {
        if (numbers == null) {
            favorite = false;
            return favorite;
        }
        for (ZangiNumber number : numbers) {
            if (number.isFavorite()) {
                favorite = true;
            }
        }
        return favorite;
    }

    /**
     * Returns false for an empty list, and true as soon as one number is not a favorite.
     */
    @JsonIgnore
    public boolean isAnyNotFavoriteNumber() {
        for (ZangiNumber number : numbers) {
            if (!number.isFavorite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes spaces and dashes from param, then compares it with each non-null number stripped
     * the same way, and with that number's E.164 form stripped of spaces only. For example, param
     * "555 01-00" becomes "5550100" and matches a stored number "555-0100".
     */
    @JsonIgnore
    public boolean isNumberExist(String param) {
        if (param == null || numbers == null || numbers.size() == 0)
            return false;

        for (ZangiNumber n : numbers) {

            if (n != null) {
                param = param.replaceAll(" ", "");
                param = param.replaceAll("-", "");
                String numberStr = n.getNumber().replaceAll(" ", "");
                String e164NumberStr = "e164NumberStr";
                if (n.getE164Number() != null) {
                    e164NumberStr = n.getE164Number().replaceAll(" ", "");
                }
                if (param.equals(numberStr.replaceAll("-", "")) || param.equals(e164NumberStr)) {
                    return true;
                }
            }
        }
        return false;
    }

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
     * Returns null, after logging, if the string cannot be parsed. The public no-argument
     * constructor is what lets Jackson create the instance.
     */
    public static ZangiContact deserialize(String s) {
        ObjectMapper mapper = new ObjectMapper();
        ZangiContact res = null;
        try {
            res = mapper.readValue(s, ZangiContact.class);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return res;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * When name is null, a full name is built from the first and last names and returned without
     * being stored; for example, "Ann" and "Lee" give "Ann Lee". displayNumber is copied into name
     * only when name is empty, or when it is null with no name parts. That write can change equals
     * and hashCode.
     */
    @JsonIgnore
    public String getName() {
        if (name == null) {
            if (firstName != null && lastName != null) {
                return firstName + " " + lastName;
            }
            if (firstName != null) {
                return firstName;
            }
            if (lastName != null) {
                return lastName;
            }
        }
        if (name == null || name.length() == 0) {
            name = getDisplayNumber();
        }
        return name;
    }

    /**
     * Computes the group once from getName and caches it: "bob" gives "B", and a null or empty
     * name gives "". setGroup can replace the cached value directly.
     */
    @JsonIgnore
    public String getGroup() {
        if (group == null) {
            group = "";
            String n = getName();
            if (n != null && n.length() > 0) {
                group = n.substring(0, 1).toUpperCase();
            }
        }
        return group;
    }

    /**
     * Clears the group cache and calls getGroup to fill it again from the new name.
     */
    @JsonIgnore
    public void setName(String name) {
        this.name = name;
        this.group = null;
        getGroup();
    }

    /**
     * A null first name is reported as "" here, but the field stays null, and getName checks the
     * field itself.
     */
    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Long getExtId() {
        return extId;
    }

    /**
     * Pushes a non-null extId into every number already in the list before storing it. Numbers
     * added later through setNumbers do not receive it.
     */
    public void setExtId(Long extId) {
        if (numbers != null && extId != null) {
            for (ZangiNumber number : numbers) {
                number.setContactExtId(extId);
            }
        }
        this.extId = extId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    @JsonIgnore
    public Long getModifiedDate() {
        return modifiedDate;
    }

    @JsonIgnore
    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @JsonIgnore
    public Uri getImageUri() {
        return imageUri;
    }

    @JsonIgnore
    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    @JsonIgnore
    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    @JsonIgnore
    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    @JsonIgnore
    public String getDisplayNumber() {
        return displayNumber;
    }

    @JsonIgnore
    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    @JsonIgnore
    public boolean isNumberSearch() {
        return numberSearch;
    }

    @JsonIgnore
    public void setNumberSearch(boolean numberSearch) {
        this.numberSearch = numberSearch;
    }

    /**
     * Returns the local form of the first number whose E.164 string equals e164, or e164 itself
     * when none matches. e164 must be non-null because equals is called on it.
     */
    public String getRealNumber(String e164, String number) {
        String ret = e164;
        for (ZangiNumber num : getNumbers()) {
            if (e164.equals(num.getE164Number())) {
                ret = num.getNumber();
                break;
            }
        }
        return ret;
    }

    /**
     * Two contacts are equal when id, extId, the stored name, first and last names, status,
     * version, modifiedDate and numbers all match. displayNumber, group and the flags are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ZangiContact)) return false;

        ZangiContact contact = (ZangiContact) o;

        if (extId != null ? !extId.equals(contact.extId) : contact.extId != null) return false;
        if (firstName != null ? !firstName.equals(contact.firstName) : contact.firstName != null)
            return false;
        if (id != null ? !id.equals(contact.id) : contact.id != null) return false;
        if (lastName != null ? !lastName.equals(contact.lastName) : contact.lastName != null)
            return false;
        if (modifiedDate != null ? !modifiedDate.equals(contact.modifiedDate) : contact.modifiedDate != null)
            return false;
        if (name != null ? !name.equals(contact.name) : contact.name != null) return false;
        if (numbers != null ? !numbers.equals(contact.numbers) : contact.numbers != null)
            return false;
        if (status != null ? !status.equals(contact.status) : contact.status != null) return false;
        if (version != null ? !version.equals(contact.version) : contact.version != null)
            return false;

        return true;
    }

    /**
     * Combines the same nine fields as equals, so equal contacts share a hash. Changing any of
     * them, including the name written by getName, changes the contact's hash.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (extId != null ? extId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (modifiedDate != null ? modifiedDate.hashCode() : 0);
        result = 31 * result + (numbers != null ? numbers.hashCode() : 0);
        return result;
    }

    /**
     * Orders by name ignoring case. When the names tie, the result is 0 only if some number is
     * shared; otherwise a contact with no numbers comes first, then the first numbers decide.
     */
    @Override
    public int compareTo(ZangiContact zangiContact) {
        int res = getName().compareToIgnoreCase(zangiContact.getName());
        if (res == 0) {
            if (zangiContact.getNumbers() == null || zangiContact.getNumbers().isEmpty())
                res = numbers.isEmpty() ? 0 : 1;
            else {
                // Example: both contacts are named "Ann", this one has ["111"] and the other has
                // ["222", "111"]. Comparing the first numbers, "111" to "222", gives a negative
                // result, then the loop finds "111" and sets the result to 0.
                res = numbers.isEmpty() ? -1 : numbers.get(0).getNumber().compareTo(zangiContact.getNumbers().get(0).getNumber());
                for (ZangiNumber number : zangiContact.getNumbers()) {
                    if (isNumberExist(number.getE164Number()) || isNumberExist(number.getNumber())) {
                        res = 0;
                        break;
                    }
                }
            }
        }
        return res;
    }

    @JsonIgnore
    public boolean isDummy() {
        return dummy;
    }

    @JsonIgnore
    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    @Override
    @JsonIgnore
    public ContactType getType() {
        return ContactType.ZANGI_CONTACT;
    }

    @JsonIgnore
    public void setGroup(String group) {
        this.group = group;
    }

    @JsonIgnore
    public String getMiddleName() {
        return middleName;
    }

    @JsonIgnore
    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    @JsonIgnore
    public String getSuffix() {
        return suffix;
    }

    @JsonIgnore
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @JsonIgnore
    public String getPrefix() {
        return prefix;
    }

    @JsonIgnore
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @JsonIgnore
    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    /**
     * Returns null, not an empty list, when numbers is null or empty. Otherwise it returns a list
     * that is empty if no number reports isZangi.
     */
    @JsonIgnore
    public List<ZangiNumber> getOnlyZangiNumbersList() {
        List<ZangiNumber> onlyZangiNumbers = null;
        if (numbers != null && !numbers.isEmpty()) {
            onlyZangiNumbers = new ArrayList<ZangiNumber>(numbers.size());
            for (ZangiNumber number : numbers) {
                if (number.isZangi()) {
                    onlyZangiNumbers.add(number);
                }
            }
        }
        return onlyZangiNumbers;
    }

    /**
     * Rebuilds contacts through the Parcel constructor; newArray returns a ZangiContact array of
     * the requested size.
     */
    public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ZangiContact parseParcel(android.os.Parcel parcel) {
            return new ZangiContact(parcel);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public ZangiContact[] createArray(int size) {
            return new ZangiContact[size];
        }
    };

    public ZangiContact(android.os.Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads in a fixed order: id, name, extId, status, version, then the numbers list, which
     * readList appends to the field's initial empty list. Any writer must use the same order, and
     * fields outside it keep their defaults.
     */
    private void readFromParcel(android.os.Parcel in) {
        id = in.readLong();
        name = in.readString();
        extId = in.readLong();
        status = in.readInt();
        version = in.readInt();
        in.readList(numbers, null);
    }
}
