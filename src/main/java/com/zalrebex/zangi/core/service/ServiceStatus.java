/*
 * Lifecycle contract that most service interfaces here extend; start and stop each return a
 * boolean.
 */
package com.zalrebex.zangi.core.service;

public interface ServiceStatus {
    boolean start();

    boolean stop();
}
