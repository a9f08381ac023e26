package com.zalrebex.wispapp.model;

import android.graphics.Bitmap;

/**
 * A grid cell: title, image and background.
 */
public class GridItem {
    private String title;
    private Bitmap image;
    private int backgroundResource;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    public void setBackgroundResource(int backgroundResource) {
        this.backgroundResource = backgroundResource;
    }
}
