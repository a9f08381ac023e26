/*
 * Whether the connecting toast should open or close, as carried by ZangiToastEventArgs.
 */
package com.zalrebex.zangi.core.events;

public enum ToastEventType {
    OPEN_CONNECTING_TOAST,
    CLOSE_CONNECTING_TOAST
}
