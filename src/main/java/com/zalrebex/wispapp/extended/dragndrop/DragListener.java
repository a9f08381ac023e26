/*
 * Callbacks a DragNDropListView fires when a row drag starts, moves and stops.
 */
package com.zalrebex.wispapp.extended.dragndrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onDrag(int x, int y, ListView listView);
    void onStartDrag(View itemView);
    void onStopDrag(View itemView);
}
