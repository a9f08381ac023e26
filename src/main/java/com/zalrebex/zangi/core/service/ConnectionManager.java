/*
 * Contract for connectivity and app state: callers report network changes, background mode and
 * push wake-ups, and query connection, online status and alarm-driven ping timing.
 */
package com.zalrebex.zangi.core.service;

public interface ConnectionManager extends ServiceStatus {
    void setBackgroundMode(boolean backgroundMode);

    void setAppState(boolean appState);

    void onNetworkChange();

    void wakeFromPush();

    boolean isConnected();

    boolean isOnline();

    void onBackgroundModeChange(boolean isBackground);

    boolean isCheckPhaseActive();

    long getRemainingCheckTime();

    long getAlarmDelay();

    void sendPingFromAlarm();
}
