package com.zalrebex.zangi.core.wrapper;

/**
 * Playback side: decoded audio read from the native library.
 */
public class AudioConsumerWrapper extends AudioBase {

    public int getSampleRate() {
        return ZangiWrapper.getAudioRate();
    }

    public int read(byte[] buffer, int length) {
        return ZangiWrapper.getAudio(buffer, length);
    }
}
