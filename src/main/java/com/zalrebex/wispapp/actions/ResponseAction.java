/*
 * Five plain response kinds with no fields; each ordinal follows declaration order.
 */
package com.zalrebex.wispapp.actions;

public enum ResponseAction {

    DECLINE,
    ACCEPT,
    MESSAGE,
    HEART_BEAT,
    CONTAINER;
}
