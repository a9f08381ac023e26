/*
 * Lists five contact actions, each tied to a fixed integer code from 0 to 4, kept in a private
 * field.
 */
package com.zalrebex.wispapp.actions;

public enum ContactActionType {

    INVITE_FRIENDS(0),
    BLOCK_CONTACTS(1),
    ADD_TO_FAVORITES_All(2),
    ADD_TO_FAVORITES_ZANGI(3),
    INVITE_FRIENDS_FOR_GET_GIFT(4);

    private final int value;

    private ContactActionType(int value) {
        this.value = value;
    }

}
