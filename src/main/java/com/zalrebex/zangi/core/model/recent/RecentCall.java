package com.zalrebex.zangi.core.model.recent;

/**
 * Missed call notification data. The body holds the caller as "+number"; the number is the body
 * without its '+'.
 */
public class RecentCall {
    private String title;
    private String body;
    private String name;
    private String aliasNumber;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAliasNumber(String aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    public String getJid() {
        return body;
    }

    public String getNumber() {
        if (body != null && body.startsWith("+")) {
            return body.substring(1);
        }
        return body;
    }
}
