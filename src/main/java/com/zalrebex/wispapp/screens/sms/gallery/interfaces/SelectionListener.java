package com.zalrebex.wispapp.screens.sms.gallery.interfaces;

/**
 * Told by the gallery host when an entry is added to or removed from the selection.
 */
public interface SelectionListener {
    void onSelectionChanged(Object entry, boolean add);
}
