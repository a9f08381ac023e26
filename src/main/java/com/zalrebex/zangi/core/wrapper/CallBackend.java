package com.zalrebex.zangi.core.wrapper;

/**
 * Native side of one call object, identified by callId.
 */
public abstract class CallBackend {

    protected String callId;

    public String getCallId() {
        return callId;
    }
}
