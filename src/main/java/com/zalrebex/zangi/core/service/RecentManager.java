package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.List;

/**
 * Keeps recent call items, grouped for display.
 */
public interface RecentManager extends ServiceStatus {
    List<RecentGroup> getRecentGroups(boolean missedOnly);
    void clearRecents();
    /**
     * notifyMissed makes a stored missed call also broadcast the missed-call notice; returns
     * whether the item was added.
     */
    boolean saveRecentCall(RecentItem recent, boolean notifyMissed);
    void deleteRecent(String number);
}
