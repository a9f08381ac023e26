package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.wrapper.CallBackend;
import com.zalrebex.zangi.core.wrapper.NativeBackend;

/**
 * Call object that forwards control to a NativeBackend and tracks whether the native start
 * succeeded.
 */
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

    public boolean startCall(String sessId
                             , int processConstant
                             , String callerId
                             , String token
                             , String extraInfo
                             , String localAddres
                             , String userAgent
                             , int allowUserWH
                             , int bandwidthLevel
                             , boolean isIncoming
                             , boolean waitForP2PConnection
                             , boolean isRequestForceSTUN) {
        // connected simply mirrors the native start result, so a failed start leaves the call
        // disconnected.
        connected =
                nativeCall.startCall(sessId, processConstant, callerId, token, extraInfo, localAddres, userAgent, allowUserWH, bandwidthLevel, isIncoming, waitForP2PConnection, isRequestForceSTUN);
        return connected;
    }

    public boolean endCall() {
        boolean result = nativeCall.endCall();

        // Status and connected change only when the native end succeeds, so a failed end leaves
        // the call marked connected.
        if (result) {
            setState(ConnectionState.TERMINATED);
            connected = false;
        }

        return result;
    }

    public boolean acceptCall(int protocol) {
        boolean result = nativeCall.acceptCall(protocol);
        // A failed accept terminates the call, but a successful one does not change the status
        // here.
        if (!result) {
            setState(ConnectionState.TERMINATED);
        }
        return result;
    }

    public boolean declineCall(boolean stopPorts) {
        // Local state is cleared before the native decline runs, whatever that call returns.
        connected = false;
        setState(ConnectionState.TERMINATING);
        return nativeCall.declineCall(stopPorts);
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
        int result = 0;
        return result;
    }
}
