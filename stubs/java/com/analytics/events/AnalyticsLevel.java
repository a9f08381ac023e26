// Stands in for the event logger's level, imported as com.analytics.events.AnalyticsLevel.
package com.analytics.events;

public enum AnalyticsLevel {
    Info
}
