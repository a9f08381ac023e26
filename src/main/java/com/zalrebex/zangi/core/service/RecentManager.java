package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.List;

/**
 * Keeps recent call items, grouped for display.
 */
public interface RecentManager extends ServiceStatus {
    List<RecentGroup> getRecentGroups(boolean filtered);
    void clearRecents();
    /**
     * The isVideo flag tells a video call from a voice call; returns whether the item was added.
     */
    boolean saveRecentCall(RecentItem recent, boolean isVideo);
    void deleteRecent(String number);
}
