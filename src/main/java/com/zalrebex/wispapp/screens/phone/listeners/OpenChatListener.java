/*
 * Callback with one method that takes an open flag.
 */
package com.zalrebex.wispapp.screens.phone.listeners;

public interface OpenChatListener {

    void setOpenChat(boolean open);
}
