package com.zalrebex.zangi.core.model.http;

/**
 * One sticker market tab; value is the tab title.
 */
public class StickersTabInfoItem {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
