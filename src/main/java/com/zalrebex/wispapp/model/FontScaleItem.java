package com.zalrebex.wispapp.model;

/**
 * One font scale choice and whether it is the current one.
 */
public class FontScaleItem {
    private float scale;
    private boolean selected;

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
