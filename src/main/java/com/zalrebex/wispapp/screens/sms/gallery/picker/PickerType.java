package com.zalrebex.wispapp.screens.sms.gallery.picker;

/**
 * File pickers the chat screen can open.
 */
public enum PickerType {
    SELECT_DOCUMENT,
    SELECT_MEDIA_FILE
}
