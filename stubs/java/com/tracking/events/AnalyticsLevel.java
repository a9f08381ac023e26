// Stands in for the event logger's level, imported as com.tracking.events.AnalyticsLevel.
package com.tracking.events;

public enum AnalyticsLevel {
    Info
}
