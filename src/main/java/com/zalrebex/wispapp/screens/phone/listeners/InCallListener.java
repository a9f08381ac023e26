/*
 * Callback with one method that takes a show flag.
 */
package com.zalrebex.wispapp.screens.phone.listeners;

public interface InCallListener {

    void processInCall(boolean show);
}
