package com.zalrebex.zangi.core.enums;

import com.zalrebex.zangi.core.util.HasType;

/**
 * Kind of a list entry; the value is the row's view type. The title constants are list entries
 * themselves, so the enum reports itself as its type.
 */
public enum ContactType implements HasType {
    TITLE_CHAT_CONTACTS(0),
    CHAT_CONTACTS(1),
    TITLE_OTHER_CONTACTS(2),
    ZANGI_NUMBER(3),
    ZANGI_CONTACT(4),
    TITLE_MESSAGES(5),
    ZANGI_MESSAGE(6),
    LIST_HEADER(7),
    ADD_NEW_ITEM(8),
    VIDEO_ENTRY(9),
    ALBUM_ENTRY(10),
    PHOTO_ENTRY(11);

    private int value;

    ContactType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public ContactType getType() {
        return this;
    }
}
