package com.zalrebex.zangi.core.wrapper;

/**
 * Video sending side: camera frames passed to the native encoder.
 */
public class VideoProducerWrapper extends AudioBase {

    public int start() {
        return ZangiWrapper.startVideo();
    }

    public int stop() {
        return ZangiWrapper.stopVideo();
    }

    public int sendVideo(byte[] data, int length, int width, int height, int rotation) {
        return ZangiWrapper.sendVideo(data, length, width, height, rotation);
    }
}
