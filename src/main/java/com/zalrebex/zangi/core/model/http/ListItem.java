package com.zalrebex.zangi.core.model.http;

/**
 * A Facebook user (the sharer or one of the friends) sent with a share request.
 */
public class ListItem {
    private String name;
    private String facebookId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
}
