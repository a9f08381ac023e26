// Stands in for the event logger imported as com.logging.analytics.Analytics; records nothing.
package com.logging.analytics;

public final class Analytics {
    private Analytics() {
    }

    /** Logs a named event at the given level. */
    public static void log(String event, AnalyticsLevel level) {
    }
}
