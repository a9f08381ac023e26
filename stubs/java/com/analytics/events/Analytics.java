// Stands in for the event logger imported as com.analytics.events.Analytics; records nothing.
package com.analytics.events;

public final class Analytics {
    private Analytics() {
    }

    /** Logs a named event at the given level. */
    public static void logEvent(String event, AnalyticsLevel level) {
    }
}
