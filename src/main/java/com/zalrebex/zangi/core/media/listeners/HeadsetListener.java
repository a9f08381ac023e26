package com.zalrebex.zangi.core.media.listeners;

/**
 * Told when a wired headset is plugged in or out.
 */
public interface HeadsetListener {
    void onHeadsetConnected();

    void onHeadsetDisconnected();
}
