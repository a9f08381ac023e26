package com.zalrebex.zangi.core.media.video;

/**
 * One decoded frame in I420: the Y plane, then the U and V planes at half size.
 */
public class VideoFrame {
    private final byte[] data;
    private final int width;
    private final int height;

    public VideoFrame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
