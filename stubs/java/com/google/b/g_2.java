// Stands in for the QR decoder library's (obfuscated com.google.b) luminance source base class.
package com.google.b;

public abstract class g_2 {
    private final int width;
    private final int height;

    protected g_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
