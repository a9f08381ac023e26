package com.zalrebex.wispapp.model;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;

/**
 * A number in a multi-select list and whether it is ticked.
 */
public class MultiSelectItem {
    private ZangiNumber zangiNumber;
    private boolean selected;

    public ZangiNumber getZangiNumber() {
        return zangiNumber;
    }

    public void setZangiNumber(ZangiNumber zangiNumber) {
        this.zangiNumber = zangiNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
