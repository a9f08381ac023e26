/*
 * Listens for drops on one row. On a drop it moves the dragged DragItem out of its source list and
 * inserts it at this row's index in the target list. It then refreshes both
 * StickerSettingsListAdapters and saves each target item's sticker package. Both rows' parents
 * must be ListViews backed by that adapter, and the drag's local state must be a DragState.
 */
package com.zalrebex.wispapp.extended.dragview;

import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.stikers.StickerSettingsListAdapter;
import com.zalrebex.zangi.core.model.data.ServerConfig;

import java.util.List;

public class ItemDragListener implements android.view.View.OnDragListener {

	DragItem item;
	int normalColor = ZangiMainApplication.getContext().getResources().getColor(android.R.color.background_light);

	public ItemDragListener(DragItem item) {
		this.item = item;
	}

	@Override
	public boolean onDrag(View view, DragEvent event) {

		switch (event.getAction()) {
		case DragEvent.ACTION_DROP:
			DragState localState = (DragState) event.getLocalState();
			View draggedView = localState.getView();
			DragItem draggedItem = localState.getItem();
			List<DragItem> fromItems = localState.getItems();

			StickerSettingsListAdapter fromAdapter = (StickerSettingsListAdapter) ((ListView) draggedView.getParent())
					.getAdapter();
			StickerSettingsListAdapter toAdapter = (StickerSettingsListAdapter) ((ListView) view.getParent())
					.getAdapter();
			List<DragItem> toItems = toAdapter.getList();

			// Both indexes are taken before removal. In [a,b,c,d,e,f], dropping c onto f gives
			// [a,b,d,e,f,c], after the target, while dropping f onto c gives [a,b,f,c,d,e], before
			// it.
			int fromIndex = fromItems.indexOf(draggedItem);
			int toIndex = toItems.indexOf(item);

			if(fromItems !=toItems || fromIndex !=toIndex){
				if (removeItem(fromItems, draggedItem)) {
					// Inserts only if the item was actually removed, so a failed removal never
					// adds a duplicate.
					toItems.add(toIndex, draggedItem);
				}
					fromAdapter.notifyDataSetChanged();
					toAdapter.notifyDataSetChanged();
			}

			// store every item of the target list again so its new order is kept
			for (int i = 0; i < toItems.size(); i++) {
				// Saves run even when nothing moved; getStickerPackage may return a config that is saved
				// as is.
				ServerConfig config = WispEngine.getInstance().getStickerManager()
						.getStickerPackage(Integer.parseInt(toItems.get(i).getKey()));
				WispEngine.getInstance().getStickerManager().updateStickerPackage(config);
			}

			view.setBackgroundColor(normalColor);
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			// Tints the row while a drag hovers over it; exit, end and drop put normalColor back.
			view.setBackgroundColor(0x30000000);
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			view.setBackgroundColor(normalColor);
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			view.setBackgroundColor(normalColor);
		default:
			break;
		}
		// Returning true for every event keeps this view receiving the rest of the drag after it
		// starts.
		return true;
	}

	private boolean removeItem(List<DragItem> fromItems, DragItem item) {
		return fromItems.remove(item);
	}

}
