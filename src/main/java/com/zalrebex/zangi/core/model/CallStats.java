package com.zalrebex.zangi.core.model;

/**
 * Per-call statistics holder kept by a call session.
 */
public class CallStats {
}
