package com.zalrebex.zangi.core.wrapper;

import android.os.Build;

import com.zalrebex.zangi.core.util.AudioProcessSettingsProvider;

import java.util.Locale;

/**
 * Signalling connection of the native library: login, reconnect, unregister and logout.
 * A negative native result means failure.
 */
public class NativeBackend extends CallBackend {

    /**
     * Logs in to the signalling server. The online-status, join-push and background flags are sent
     * as bits 0, 1 and 2 of flags; the screen size goes in the two int slots after the local
     * address.
     */
    public boolean connect(String host, int port, String udid, String sipHost, String username,
                             String password, String localIp, int screenWidth, int screenHeight,
                             boolean onlineStatus, boolean joinPush, boolean bgMode) {
        int flags = (onlineStatus ? 1 : 0) | (joinPush ? 2 : 0) | (bgMode ? 4 : 0);
        return ZangiWrapper.start(udid, port, host, username, password, sipHost,
                Build.BRAND, Build.MODEL, Locale.getDefault().getLanguage(), Build.VERSION.RELEASE, localIp,
                screenWidth, screenHeight, AudioProcessSettingsProvider.getAudioSettings(), flags, 0, bgMode ? 1 : 0) >= 0;
    }

    public boolean disconnect() {
        return ZangiWrapper.stop() >= 0;
    }

    /**
     * Reconnects the existing connection on another port.
     */
    public boolean reconnect(int port) {
        return ZangiWrapper.reconnect(port) >= 0;
    }

    public boolean unregister(boolean keepConnection) {
        return ZangiWrapper.unRegister(keepConnection) >= 0;
    }
}
