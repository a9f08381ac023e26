package com.zalrebex.wispapp.callbacks;

/**
 * Told what a picker row resolved to: a contact ext id, or the typed number for a row with no
 * contact.
 */
public interface ClickCallback {

    void onCallback(Object callbackObject);
}
