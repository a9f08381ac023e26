package com.zalrebex.zangi.core.service;

/**
 * Service that reports its version, name and availability on top of ServiceStatus.
 */
public interface ServiceInfo extends ServiceStatus {
    int getVersion();
    boolean isAvailable();
    String getServiceName();
}
