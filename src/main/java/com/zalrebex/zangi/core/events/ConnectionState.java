package com.zalrebex.zangi.core.events;

/**
 * Internet connectivity as reported by the network monitor.
 */
public enum ConnectionState {
    INTERNET_CONECTED,
    INTERNET_CONECTION_FAILED
}
