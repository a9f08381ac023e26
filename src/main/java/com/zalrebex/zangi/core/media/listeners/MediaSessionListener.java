package com.zalrebex.zangi.core.media.listeners;

/**
 * Told when call audio has been routed to another output.
 */
public interface MediaSessionListener {
    void onBluetoothRouted();

    void onHeadsetRouted();

    void onSpeakerRouted();
}
