package com.zalrebex.wispapp.listeners;

/**
 * Told by an image loader when the image for data could not be decoded.
 */
public interface ImageLoadListener {
    void onLoadFailed(Object data);
}
