package com.zalrebex.wispapp.interfaces;

import com.zalrebex.zangi.core.util.HasType;

import java.util.List;

/**
 * A screen holding a selection of items (the chat gallery) that the chat screen reads and clears.
 */
public interface SelectionSource {
    void clearSelection();

    List<HasType> getSelectedItems();

    int getSelectedCount();
}
