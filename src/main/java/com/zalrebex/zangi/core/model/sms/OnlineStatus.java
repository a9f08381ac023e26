package com.zalrebex.zangi.core.model.sms;

/**
 * Whether the user shows others that they are online.
 */
public class OnlineStatus {
    private boolean online;

    public OnlineStatus(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
