/*
 * Nine plain contact menu choices with no fields; each constant's ordinal follows declaration
 * order.
 */
package com.zalrebex.wispapp.actions;

public enum ContactMenuAction {

    FREE_CALL,
    FREE_VIDEO_CALL,
    MESSAGE,
    CALL_OUT,
    CALL_BACK,
    ADD_TO_FAVORITE,
    CHAT_BACKGROUND,
    INVITE,
    CREATE_GROUP;

}
