package com.zalrebex.zangi.core.wrapper;

/**
 * Receives the call statistics reported by the native library.
 */
public interface StatisticListener {
    void updateStatistic(int rx, int tx, double avg, double jitter, double loss, int packets, int directionReceive);

    void updateBCStatistic(int rx, int tx, int av);
}
