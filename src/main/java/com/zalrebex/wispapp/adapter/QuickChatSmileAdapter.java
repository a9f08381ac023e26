/*
 * Gives a grid one image cell per smiley, drawing each cell's icon from the shared smiley
 * collection at bind time. The count is read from that collection on each call, so it follows the
 * collection's current size.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wispapp.util.SmileyList;

/**
 * The smiley grid of the quick chat; each cell shows one smiley's icon.
 */
public class QuickChatSmileAdapter extends BaseAdapter {
    private final Activity activity;
    private final SmileyList smileys;

    public QuickChatSmileAdapter(Activity activity, SmileyList smileys) {
        this.activity = activity;
        this.smileys = smileys;
    }

    @Override
    public int getCount() {
        return smileys.getSmileys().size();
    }

    @Override
    public Object getItem(int position) {
        return smileys.getSmiley(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already an ImageView; otherwise a bare one is
        // created with no layout parameters of its own.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
        view.setImageResource(smileys.getSmiley(position).getIconResId());
        return view;
    }
}
