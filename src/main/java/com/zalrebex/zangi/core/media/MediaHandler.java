/*
 * Call media kinds. isCallMedia is true for each of the three constants and false for null.
 */
package com.zalrebex.zangi.core.media;

/**
 * Media of a call.
 */
public enum MediaHandler {
    Audio,
    Video,
    AudioVideo;

    public static boolean isCallMedia(MediaHandler media) {
        return media == Audio || media == Video || media == AudioVideo;
    }
}
