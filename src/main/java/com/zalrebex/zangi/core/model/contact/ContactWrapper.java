/*
 * Wraps one row of a contact list: a contact, a favorite number, a not-found text, or one of
 * several header and sub-list markers. Each setX method stores its payload and also sets
 * itemViewType to the matching constant, so the last setter called decides the row kind. name
 * holds a one-character section label taken from the payload. extId is copied from the contact or
 * the favorite.
 */
package com.zalrebex.zangi.core.model.contact;

public class ContactWrapper {
    private String name = "";

    int itemViewType;

    public static final int CONTACT_TYPE = 0;
    public static final int FAVOR_TYPE = 1;
    public static final int HEADER_TYPE = 3;
    public static final int HEADER_ABC_TYPE = 4;
    public static final int HEADER_FAVORITE_TYPE = 6;

    public static final int NO_FINDED_CONTACT = 5;
    public static final int SUB_LIST_INVITE_TYPE = 7;
    public static final int SUB_LIST_ADD_FAVORITE_TYPE = 8;


    private ZangiContact contactObj;
    private ZangiFavoriteNumber favoriteObj;
    private String notFindedObj;
    private long extId;
    private boolean firstInGroup;

    public boolean isFirstInGroup() {
        return firstInGroup;
    }

    public void setIsFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }

    public ZangiContact getContactObj() {
        return contactObj;
    }

    public enum TYPE {
        FAVORITENUMBER,
        ZANGICONTACT
    }

    /**
     * Takes the label from the contact's group and upper-cases its first letter again here. An
     * empty or null group leaves the previous name in place. The contact's Long extId is unboxed
     * into the long field, so a contact whose extId is null throws NullPointerException.
     */
    public void setContactObj(ZangiContact contactObj) {
    	
        this.contactObj = contactObj;
        itemViewType = CONTACT_TYPE;
        String localName = contactObj.getGroup();
        if (localName != null && localName.length() >= 1) {
            setName(localName.substring(0, 1).toUpperCase());
        }

        this.extId = contactObj.getExtId();
    }


    /**
     * Header rows get a single space, which setName keeps unchanged because a space is neither a
     * letter nor a digit.
     */
    public void setHeaderObj(){
        itemViewType = HEADER_TYPE;
        setName(" ");
    }


    public void setABCObj(){
        itemViewType = HEADER_ABC_TYPE;
        setName(" ");
    }

    public void setFavoriteDivider(){
        itemViewType = HEADER_FAVORITE_TYPE;
        setName(" ");
    }

    public void setSubListInvite(){
        itemViewType = SUB_LIST_INVITE_TYPE;
        setName(" ");
    }

    public void setSubListFavorite(){
        itemViewType = SUB_LIST_ADD_FAVORITE_TYPE;
        setName(" ");
    }

    public String getNotFindedObj() {
        return notFindedObj;
    }

    public void setNotFindedObj(String notFindedObj) {

        this.notFindedObj = notFindedObj;
        itemViewType = NO_FINDED_CONTACT;
        setName(" ");
    }

    public ZangiFavoriteNumber getFavoriteObj() {
        return favoriteObj;
    }

    public void setFavoriteObj(ZangiFavoriteNumber favoriteObj) {

        this.favoriteObj = favoriteObj;
        itemViewType = FAVOR_TYPE;
        String localName = favoriteObj.getContactName();
        if (localName != null && localName.length() >= 1) {
            setName(localName.substring(0, 1).toUpperCase());
        }
        extId = favoriteObj.getContactExtId();
    }

    public int getItemViewType() {
        return itemViewType;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps names that start with a letter and turns any name that starts with a digit into "#".
     * Everything else is stored unchanged, including null and "". For example, "7" becomes "#" and
     * "b" stays "b".
     */
    public void setName(String name) {
        if (name != null && !name.isEmpty() && Character.isLetter(name.charAt(0)))
            this.name = name;
        else if (name != null && !name.isEmpty() && Character.isDigit(name.charAt(0))) {
            this.name = "#";
        } else
            this.name = name;
    }

    public Long getExtId() {
        return extId;
    }
}
