package com.zalrebex.wispapp.model;

import com.zalrebex.zangi.core.model.mute.MuteItem;

/**
 * One row of the mute duration picker.
 */
public class MuteListItem {
    private String name;
    private MuteItem.MuteDuration muteType;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MuteItem.MuteDuration getMuteType() {
        return muteType;
    }

    public void setMuteType(MuteItem.MuteDuration muteType) {
        this.muteType = muteType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
