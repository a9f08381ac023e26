package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.RtmpEvent;

/**
 * Receives the signalling events raised by the native library and by ZangiWrapper itself.
 */
public interface RtmpCallback {
    int onEvent(RtmpEvent event);
}
