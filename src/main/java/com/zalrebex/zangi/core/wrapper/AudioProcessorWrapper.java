package com.zalrebex.zangi.core.wrapper;

/**
 * Video receiving side: hands the consumer callback to the native library, which calls it with
 * each decoded frame.
 */
public class AudioProcessorWrapper extends AudioBase {

    public void setCallback(ProxyVideoConsumerCallback callback) {
        ZangiWrapper.setVideoHandler(callback);
    }
}
