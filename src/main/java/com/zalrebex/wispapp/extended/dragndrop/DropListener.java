/*
 * Receives the start and end adapter positions when a drag ends.
 */
package com.zalrebex.wispapp.extended.dragndrop;

public interface DropListener {
    void onDrop(int from, int to);
}
