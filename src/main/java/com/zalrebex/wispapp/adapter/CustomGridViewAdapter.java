/*
 * Fills grid cells with a title, an image bitmap and a background resource taken from a list of
 * GridItem objects. Each cell's views are cached in a GridViewHolder stored as the view tag.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.GridItem;

import java.util.ArrayList;

public class CustomGridViewAdapter extends ArrayAdapter<GridItem> {
    Context context;
    int layoutResourceId;
    ArrayList<GridItem> data = new ArrayList<GridItem>();

    public CustomGridViewAdapter(Context context, int layoutResourceId,
            ArrayList<GridItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        GridViewHolder holder = null;

        if (row == null) {
            // The cast means the adapter must be built with an Activity; any other Context type
            // throws ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new GridViewHolder();
            holder.title = (TextView) row.findViewById(R.id.item_text);
            holder.image = (ImageView) row.findViewById(R.id.item_image);
            holder.layout = (RelativeLayout) row.findViewById(R.id.main_grid_layout);
            row.setTag(holder);
        } else {
            holder = (GridViewHolder) row.getTag();
        }

        // Title, image and background are all reset on each bind, so a recycled cell keeps nothing
        // from its earlier item.
        GridItem item = data.get(position);
        holder.title.setText(item.getTitle());
        holder.image.setImageBitmap(item.getImage());
        holder.image.setBackgroundResource(item.getBackgroundResource());
        return row;

    }

    /**
     * Caches the views looked up once per inflated cell.
     */
    static class GridViewHolder {
        TextView title;
        ImageView image;
        RelativeLayout layout;
    }
}
