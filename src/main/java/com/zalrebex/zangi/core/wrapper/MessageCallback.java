package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

/**
 * Receives the chat events of the native library.
 */
public interface MessageCallback {
    void onMessageEvent(MessageEvent event);
}
