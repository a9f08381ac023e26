package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.util.PhoneUtils;

/**
 * Single-user form of InstMessageRequestStatuses: the bare id, with the domain stripped.
 */
public class InstMessageRequestStatus {
    private String from;

    public InstMessageRequestStatus(String jid) {
        this.from = PhoneUtils.stripDomain(jid);
    }

    public String getFrom() {
        return from;
    }
}
