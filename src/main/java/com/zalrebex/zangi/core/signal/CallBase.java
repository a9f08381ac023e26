package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.util.ChangeNotifier;
import com.zalrebex.zangi.core.wrapper.CallBackend;

/**
 * Base of the call objects: the connection state and the native backend that carries the id.
 * Observers are told of changes through notifyChanged.
 */
public abstract class CallBase extends ChangeNotifier implements Comparable {

    /**
     * The order matters: TCPCONNECTED up to, but not including, CONNECTED counts as still logging
     * in.
     */
    public enum ConnectionState {
        NONE,
        CONNECTING,
        TCPCONNECTED,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    protected ConnectionState mConnectionState = ConnectionState.NONE;

    public String getSessionId() {
        return getBackend().getCallId();
    }

    public ConnectionState getStatus() {
        return mConnectionState;
    }

    public void setState(ConnectionState state) {
        mConnectionState = state;
    }

    /**
     * A call counts as accepted once its connection reached CONNECTED.
     */
    public boolean isAccepted() {
        return mConnectionState == ConnectionState.CONNECTED;
    }

    public abstract RecentItem getRecentCall();

    protected abstract CallBackend getBackend();
}
