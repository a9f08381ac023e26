/*
 * Fetch states of a link preview, each tied to the integer code that LinkInfo reads from its
 * database row.
 */
package com.zalrebex.zangi.core.model.sms.links.state;

public enum LinkState {
    NEED_TO_GET_INFO(0),
    WEB_INFO_IS_READY(1),
    BAD_URI(2);

    private int code;

    private LinkState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
