/*
 * Shows a list the caller owns as plain image rows; the adapter keeps the list's reference and
 * makes no copy, so changes to it appear after notifyDataSetChanged.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wispapp.extended.dragview.DragItem;

import java.util.List;

/**
 * Sticker packages as draggable rows, one icon each; ItemDragListener moves items between these
 * lists.
 */
public class StickerSettingsListAdapter extends BaseAdapter {
    private final Context context;
    private final List<DragItem> list;

    public StickerSettingsListAdapter(Context context, List<DragItem> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Returns that same list, so the drag code can move items in it directly.
     */
    public List<DragItem> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so it changes whenever an item moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is an ImageView; otherwise a new one is built with
        // default layout settings.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setImageBitmap(list.get(position).getBitmap());
        return view;
    }
}
