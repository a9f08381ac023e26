package com.zalrebex.wispapp.model;

/**
 * A chat background: its name and the path of its image.
 */
public class BackgroundItem {
    private String name;
    private String imagePath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
