/*
 * Outcome of each media node step (prepare, start, pause, stop), each either succeeding (OK) or
 * failing (NOK).
 */
package com.zalrebex.zangi.core.events;

public enum MediaPluginEventType {
    PREPARED_OK,
    PREPARED_NOK,
    STARTED_OK,
    STARTED_NOK,
    PAUSED_OK,
    PAUSED_NOK,
    STOPPED_OK,
    STOPPED_NOK
}
