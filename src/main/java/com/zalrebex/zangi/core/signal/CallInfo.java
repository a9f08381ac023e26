package com.zalrebex.zangi.core.signal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Call-status JSON sent by the server for a call: whether the call stays inside the network.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallInfo {

    private boolean internal;

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
