package com.zalrebex.zangi.core.service;

/**
 * Starts and stops sync, or syncs one item by its key.
 */
public interface SyncManager extends ServiceStatus {
    void startSync();
    void stopSync();
    void syncItem(String itemKey);
}
