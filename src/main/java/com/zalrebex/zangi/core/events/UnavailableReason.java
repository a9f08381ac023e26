/*
 * Reason enum with a single value, NOT_FOUND.
 */
package com.zalrebex.zangi.core.events;

public enum UnavailableReason {
    NOT_FOUND
}
