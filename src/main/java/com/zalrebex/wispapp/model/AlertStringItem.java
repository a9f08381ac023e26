package com.zalrebex.wispapp.model;

/**
 * One choice of an alert list: its text and whether it is the current one.
 */
public class AlertStringItem {
    private String text;
    private boolean selected;

    public AlertStringItem(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
