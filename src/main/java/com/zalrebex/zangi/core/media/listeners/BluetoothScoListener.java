package com.zalrebex.zangi.core.media.listeners;

/**
 * Told when a Bluetooth audio (SCO) device connects or disconnects.
 */
public interface BluetoothScoListener {
    void onBluetoothConnected();

    void onBluetoothDisconnected();
}
