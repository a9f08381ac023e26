/*
 * Registration and unregistration progress, success and failure, plus a connection failure case,
 * as carried by ZangiRegistrationEventArgs.
 */
package com.zalrebex.zangi.core.events;

public enum RegistrationEventType {
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_INPROGRESS,
    UNREGISTRATION_OK,
    UNREGISTRATION_NOK,
    CONNECTION_NOK
}
