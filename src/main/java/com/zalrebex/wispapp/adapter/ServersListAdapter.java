/*
 * Lists server items as single text rows, each showing the server's address. update replaces the
 * adapter's own list with the given items and signals the change. getView reuses a row's
 * ServerViewHolder through the view tag.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.ServerItem;

import java.util.ArrayList;
import java.util.Collection;

public class ServersListAdapter extends BaseAdapter {

    private ArrayList<ServerItem> servers;
    private Context context;

    public ServersListAdapter(Context c) {
        this.context = c;
        this.servers = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void update(Collection<ServerItem> servers) {
        // The constructor already creates the list, so normally the old entries are just cleared
        // before the new ones are added.
        if (this.servers == null) {
            this.servers = new ArrayList<>();
        } else {
            this.servers.clear();
        }
        // A null collection throws here, after the old entries have already been cleared.
        this.servers.addAll(servers);
        this.notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        ServerViewHolder holder = null;
        if (convertView == null) {
            // The row is inflated against the parent without attaching, so the parent's layout
            // params apply; the holder stored in the tag saves the view lookup on reuse.
            convertView = layoutInflater.inflate(R.layout.server_list_item, parent, false);
            holder = new ServerViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.server_text_view);

            convertView.setTag(holder);
        } else {
            holder = (ServerViewHolder) convertView.getTag();
        }

        // position must be within the current list, and the address is the only text shown.
        holder.textView.setText(servers.get(position).getAddress());

        return convertView;
    }

    private class ServerViewHolder {
        public TextView textView;
    }

}
