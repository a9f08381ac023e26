/*
 * Two callbacks, each taking a call key string.
 */
package com.zalrebex.wispapp.screens.phone.listeners;

public interface VideoCallListener {

    void processVideoCall(String callKey);

    void processVideoCallConnection(String callKey);
}
