package com.zalrebex.wispapp.model;

/**
 * A smiley: its text code and icon resource.
 */
public class SmileyItem {
    private String code;
    private int iconResId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
