package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.callback.ServiceResultCallback;
import com.zalrebex.zangi.core.model.credentials.UserCredentials;

/**
 * Sends messages and credentials over a connection, reporting outcomes through a
 * ServiceResultCallback.
 */
public interface MessageSender  {
    void sendCredentials(UserCredentials credentials, final String newPhoneProcess, String password, String userId, boolean createGate);
    boolean isConnected();
    String getMessageId();
    void sendMessage(String messageId, String buffer, boolean isEncrypted, ServiceResultCallback callback);
    /**
     * This overload takes a boxed Boolean, so a call passing a primitive boolean resolves to the
     * boolean overload above, and only a Boolean value or null reaches this one.
     */
    void sendMessage(String messageId, String buffer, Boolean isEncrypted, ServiceResultCallback callback);
    void cancelMessage(String type, String id, ServiceResultCallback callback);
    void sendRequest(String type, String id, ServiceResultCallback callback);
    /**
     * Sends a header and a body as separate buffers along with an event name.
     */
    void sendMessage(String headerBuffer, String contentBody, String event, Boolean isEncrypted, ServiceResultCallback callback);
    public void setCallback(ServiceResultCallback callback);
}
