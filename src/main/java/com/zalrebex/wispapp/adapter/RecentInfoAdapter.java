/*
 * Shows one recent group's calls as rows of type icon, short start time and duration. update is
 * the one path that replaces the rows: it copies the given list, notifies the list view and then
 * sizes that list view to fit every row. Rows reuse their views through a holder stored as each
 * recycled row's tag. The duration comes from subtracting the start time from the end time, and it
 * is left blank unless the end falls after the start.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The single calls of one recent group: call type icon, time and duration. The list sits in a
 * scroll view, so its height is set to fit all rows after each update.
 */
public class RecentInfoAdapter extends BaseAdapter {
    private final Activity context;
    private final ListView listView;
    private final LayoutInflater inflater;
    /**
     * Starts as an empty list, so the count is zero until the first update.
     */
    private List<RecentItem> items = new ArrayList<>();

    private class ViewHolder {
        public ImageView typeIcon;
        public TextView time;
        public TextView duration;
    }

    public RecentInfoAdapter(Activity context, ListView listView) {
        this.context = context;
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
    }

    public void update(List<RecentItem> list) {
        // Copying keeps later changes to the caller's list out of the rows; a null list throws
        // here.
        items = new ArrayList<>(list);
        notifyDataSetChanged();
        // Runs after the notify, so the height is fitted while the adapter already holds the new
        // rows.
        UiUtils.setListViewHeightToContent(listView);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RecentItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_info_item, parent, false);
            holder = new ViewHolder();
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.recent_info_type_icon);
            holder.time = (TextView) convertView.findViewById(R.id.recent_info_time);
            holder.duration = (TextView) convertView.findViewById(R.id.recent_info_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RecentItem item = items.get(position);
        // MISSED, INCOMING and ZANGI_OUT get their own icons; every other type falls to the
        // outgoing icon, and a null type throws.
        switch (item.getType()) {
            case MISSED:
                holder.typeIcon.setImageResource(R.drawable.missed_status);
                break;
            case INCOMING:
                holder.typeIcon.setImageResource(R.drawable.incoming_status);
                break;
            case ZANGI_OUT:
                holder.typeIcon.setImageResource(R.drawable.zangi_out_status);
                break;
            default:
                holder.typeIcon.setImageResource(R.drawable.outgoing_status);
                break;
        }
        holder.time.setText(DateUtils.formatTimeShort(item.getStartTime(), context));
        // A start of 1000 and an end of 61000 pass 60000 to formatDuration; an end equal to or
        // before the start gives an empty text, which also clears any duration a recycled row
        // still shows.
        if (item.getEndTime() > item.getStartTime()) {
            holder.duration.setText(DateUtils.formatDuration(item.getEndTime() - item.getStartTime()));
        } else {
            holder.duration.setText("");
        }
        return convertView;
    }
}
