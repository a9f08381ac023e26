/*
 * Lists the kinds of recent-call entry, each with a fixed integer code; fromCode maps a stored
 * code back to its constant.
 */
package com.zalrebex.zangi.core.model.recent;

public enum RecentType {
    INCOMING(1, "Incoming"),
    OUTGOING(2, "Outgoing"),
    CALLBACK(3, "Callback"),
    CANCELED(4, "Canceled"),
    MISSED(5, "Missed"),
    FAILED(6, "Failed"),
    ZANGI_OUT(7, "Zangi_out");

    private int code;
    private String label;

    RecentType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public static RecentType fromCode(int code) {
        for (RecentType type : RecentType.values()) {
            if (code == type.getCode()) {
                return type;
            }
        }

        // Any code that matches no constant, such as 0 or 8, gives null, so callers must check the
        // result.
        return null;
    }
}
