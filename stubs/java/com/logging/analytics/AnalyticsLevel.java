// Stands in for the event logger's level, imported as com.logging.analytics.AnalyticsLevel.
package com.logging.analytics;

public enum AnalyticsLevel {
    Info
}
