/*
 * Holds the senders of a status request as bare ids: the constructor strips the domain from each
 * sender and drops any that come out null or empty.
 */
package com.zalrebex.zangi.core.model.sms;

import android.text.TextUtils;

import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

public class InstMessageRequestStatuses {
    private List<String> froms = new ArrayList<>();

    public InstMessageRequestStatuses(List<String> froms) {
        for (String from : froms) {
            String jid = PhoneUtils.stripDomain(from);
            if (!TextUtils.isEmpty(jid)) {
                this.froms.add(jid);
            }
        }
    }

    public List<String> getFroms() {
        return froms;
    }

    public void setFroms(List<String> froms) {
        this.froms = froms;
    }
}
