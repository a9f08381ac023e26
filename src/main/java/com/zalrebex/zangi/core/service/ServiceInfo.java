package com.zalrebex.zangi.core.service;

/**
 * Service that reports the network type, whether the network is up, and the local IP address.
 */
public interface ServiceInfo extends ServiceStatus {
    int getNetworkType();
    boolean isOnline();
    String getIpAddress();
}
