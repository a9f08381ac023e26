package com.zalrebex.zangi.core.service;

/**
 * Controls the server connection: connect, reconnect, keep-alive and online state.
 */
public interface ConnectionManager extends ServiceStatus {
    boolean isConnected();
    boolean isConnecting();
    boolean isAuthenticated();
    void connect();
    void disconnect();
    void resetConnection();
    void setKeepAlive(boolean keepAlive);
    void setOnline(boolean online);
    void setAutoReconnect(boolean reconnect);

    /**
     * Times of the last connect and disconnect, as long values.
     */
    long getLastConnectTime();
    long getLastDisconnectTime();
}
