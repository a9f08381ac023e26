/*
 * Shows text items in a dialog list and marks each item flagged as selected with an icon. The
 * caller's list object is stored as is, so selection changes made to those items appear once the
 * list rebinds its rows.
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
import com.zalrebex.wispapp.model.AlertStringItem;

import java.util.ArrayList;
import java.util.List;

public class AlertStringListAdapter extends BaseAdapter {
    Context context;
    ArrayList<AlertStringItem> list;
    private ViewHolder holder;

    class ViewHolder {
        ImageView selectedIcon;
        TextView itemText;
    }

    public AlertStringListAdapter(List<AlertStringItem> list, Context context) {
        // The list passed in must actually be an ArrayList, because any other List implementation
        // makes this cast throw ClassCastException.
        this.list = (ArrayList<AlertStringItem>) list;
        this.context = context;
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
        // Every row reports id 0, so item ids give callers no way to tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.alert_list_adapter_layout, null);
            holder = new ViewHolder();
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
            holder.itemText = (TextView) convertView.findViewById(R.id.item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.itemText.setText(list.get(position).getText());
        // Visibility is set in both branches so a recycled row does not keep the previous item's
        // selection icon.
        if (list.get(position).isSelected()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
        return convertView;
    }
}
