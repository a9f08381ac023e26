/*
 * Represents the signaling connection rather than a single call: it drives a NativeBackend, keeps
 * a connected flag in step with the native results, and moves the inherited ConnectionState
 * through setState. Disconnect and reconnect change state only after the native call reports its
 * outcome, while unregister changes it first.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.wrapper.CallBackend;
import com.zalrebex.zangi.core.wrapper.NativeBackend;

public class SignalCall extends CallBase {

    private static final String TAG = SignalCall.class.getCanonicalName();
    private final NativeBackend nativeCall   = new NativeBackend();
    private boolean             connected = false;

    @Override
    public int compareTo(Object o) {
        return compareWith((CallBase) o);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean connect(String host
                             , int port
                             , String udid
                             , String sipHost
                             , String username
                             , String password
                             , String localIp
                             , int screenWidth
                             , int screenHeight
                             , boolean onlineStatus
                             , boolean joinPush
                             , boolean bgMode) {
        // connected mirrors only the latest native connect result, so a false return leaves the
        // object disconnected.
        connected =
                nativeCall.connect(host, port, udid, sipHost, username, password, localIp, screenWidth, screenHeight, onlineStatus, joinPush, bgMode);
        return connected;
    }

    public boolean disconnect() {
        boolean result = nativeCall.disconnect();

        // A failed native disconnect leaves both the state and connected untouched.
        if (result) {
            setState(ConnectionState.TERMINATED);
            connected = false;
        }

        return result;
    }

    public boolean reconnect(int port) {
        boolean result = nativeCall.reconnect(port);
        // Success keeps the current state; only failure moves to TERMINATED, and connected is not
        // touched either way.
        if (!result) {
            setState(ConnectionState.TERMINATED);
        }
        return result;
    }

    public boolean unregister(boolean keepConnection) {
        // The flag and TERMINATING are set before the native call, so they hold even when
        // unregister returns false.
        connected = false;
        setState(ConnectionState.TERMINATING);
        return nativeCall.unregister(keepConnection);
    }

    @Override
    protected CallBackend getBackend() {
        return nativeCall;
    }

    @Override
    public RecentItem getRecentCall() {
        return null;
    }

    public int compareWith(CallBase call) {
        return 0;
    }
}
