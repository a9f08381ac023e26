package com.zalrebex.zangi.core.service;

/**
 * Downloads the thumbnails, the settings, or one background by its name.
 */
public interface SyncManager extends ServiceStatus {
    void downloadThumbnails();
    void downloadSettings();
    void downloadBackground(String backgroundName);
}
