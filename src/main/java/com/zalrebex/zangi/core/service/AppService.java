/*
 * Service type with no members beyond the inherited start and stop.
 */
package com.zalrebex.zangi.core.service;

public interface AppService extends ServiceStatus {

}
