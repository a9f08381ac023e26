/*
 * Listener type given to DragNDropListView.setRemoveListener; it declares no methods.
 */
package com.zalrebex.wispapp.extended.dragndrop;

public interface RemoveListener {
}
