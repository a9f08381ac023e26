/*
 * Holds the caller's list of mute choices as given, without copying it, and turns each entry into
 * a row showing the choice's name. Each recycled row keeps its looked-up views in a holder stored
 * as the view's tag, so the lookups happen only once per row.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.MuteListItem;

import java.util.List;

/**
 * Adapter for the mute duration picker: the duration name, with a mark on the selected row.
 */
public class MuteListAdapter extends BaseAdapter {

    List<MuteListItem> items;
    Context context;

    public MuteListAdapter(List<MuteListItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the list's order or contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MuteViewHolder holder;
        // The layout is inflated and its two views are looked up only when there is no recycled
        // row to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mute_alert_item, parent, false);
            holder = new MuteViewHolder();
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.mute_selected_icon);
            holder.text = (TextView) convertView.findViewById(R.id.mute_name_tv);
            convertView.setTag(holder);
        } else {
            holder = (MuteViewHolder) convertView.getTag();
        }

        MuteListItem item = items.get(position);
        holder.text.setText(item.getName());
        // The mark is set both ways on every bind because a recycled row may still show the mark
        // from the item it held before.
        holder.selectedIcon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    class MuteViewHolder {
        ImageView selectedIcon;
        TextView text;
    }
}
