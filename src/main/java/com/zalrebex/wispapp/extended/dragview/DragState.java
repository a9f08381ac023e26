/*
 * Local state carried with a drag: the dragged view, its DragItem and the list it came from.
 * ItemDragListener reads it on drop to find the source list.
 */
package com.zalrebex.wispapp.extended.dragview;

import android.view.View;

import java.util.List;

public class DragState {

	List<DragItem> items;
	View view;
	DragItem item;

	public DragState(View view, DragItem item, List<DragItem> items) {
		this.view = view;
		this.item = item;
		this.items = items;
	}

	public View getView() {
		return view;
	}

	public DragItem getItem() {
		return item;
	}

	public List<DragItem> getItems() {
		return items;
	}
}
