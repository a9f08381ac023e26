package com.zalrebex.zangi.core.media;

/**
 * Told once the local camera preview is showing.
 */
public interface PreviewAvailableListener {
    void onPreviewAvailable();
}
