/*
 * Shows a list of strings as text rows, one per entry in an internal list that update replaces
 * before refreshing.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wispapp.R;

import java.util.ArrayList;
import java.util.List;

public class SpinerListAdapter extends BaseAdapter {
    private Activity context;
    private List<String> itemList;

    public SpinerListAdapter(Context ctx) {
        // The context must be an Activity because getView uses its layout inflater; any other
        // Context makes this cast throw ClassCastException.
        this.context = (Activity) ctx;
        this.itemList = new ArrayList<>();
    }

    public void update(List<String> c) {
        // The given strings are copied, so the caller's list may change afterwards without
        // affecting the rows; a null list throws after the old entries have been cleared.
        this.itemList.clear();
        this.itemList.addAll(c);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String s = itemList.get(position);
        View rowview = convertView;
        if (rowview == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // The row is inflated with no parent, so the layout's root params are not resolved
            // against the list.
            rowview = inflater.inflate(R.layout.menu_list_item, null);
        }
        // A new holder is made and the text view is looked up on every call, even for a reused
        // row, and the tag is rewritten each time.
        ItemViewHolder holder = new ItemViewHolder();
        holder.countryText = (TextView) rowview.findViewById(R.id.country);
        holder.countryText.setText(s);
        rowview.setTag(holder);
        return rowview;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class ItemViewHolder {
        TextView countryText;
    }

}
