// Stands in for the event logger imported as com.tracking.events.Analytics; records nothing.
package com.tracking.events;

public final class Analytics {
    private Analytics() {
    }

    /** Logs a named event at the given level. */
    public static void log(String event, AnalyticsLevel level) {
    }
}
