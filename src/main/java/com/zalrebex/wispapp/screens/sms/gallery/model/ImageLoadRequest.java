/*
 * Carries the file path and the target width and height for one image load; toString joins them,
 * for example "/a.jpg_100x100", so the same path at two sizes gives different strings.
 */
package com.zalrebex.wispapp.screens.sms.gallery.model;

public class ImageLoadRequest {
    private String path;
    private int width;
    private int height;

    public ImageLoadRequest(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return path + "_" + width + "x" + height;
    }
}
