/*
 * Shows named feature toggles as checkbox rows, where tapping the row's main layout flips its
 * checkbox and each checkbox change writes straight back into the item's enabled flag. The list
 * passed to update or setItems is therefore the state that gets edited. The list starts empty
 * until one of those is called; update also redraws the rows, while setItems does not.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.FunctionalitySwitchItem;
import com.zalrebex.wispapp.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FunctionalitySwitchAdapter extends BaseAdapter {

    private static final String TAG = FunctionalitySwitchAdapter.class.getSimpleName();
    List<FunctionalitySwitchItem> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private MoreSettingsFragment listFragment;
    private Resources resources;
    private Context mContext;

    public FunctionalitySwitchAdapter(MoreSettingsFragment listFragment, Context context) {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        this.listFragment = listFragment;
        mContext = context;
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
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the backing list by reference and redraws; later toggles by the user change the
     * given items themselves.
     */
    public synchronized void update(List<FunctionalitySwitchItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FunctionalitySwitchViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.functionality_switcher_list_item, parent, false);
            holder = new FunctionalitySwitchViewHolder();
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.functionality_main_relative);
            holder.nameText = (TextView)convertView.findViewById(R.id.functionality_name_tv);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.functionality_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (FunctionalitySwitchViewHolder) convertView.getTag();
        }

        final FunctionalitySwitchItem item = items.get(position);
        Logger.debug(TAG, "position = " + position + " name = " + item.getName() + " isEnabled = " + item.isEnabled());
        holder.nameText.setText(item.getName());

        // A new listener is attached before setChecked so that, on a recycled row, the state
        // change writes into this row's item; with the previous listener still attached,
        // setChecked would change the flag of the item the row showed before.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               item.setEnabled(isChecked);
            }
        });

        // Because the listener above is already in place, this call sets the item to the value it
        // already holds.
        holder.checkBox.setChecked(item.isEnabled());

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the checkbox, which fires the listener above and so updates the item as
                // well.
                holder.checkBox.setChecked(!item.isEnabled());
            }
        });

        return convertView;
    }

    /**
     * Swaps the list without notifying; notifyDataSetChanged or update is needed for the rows to
     * redraw.
     */
    public void setItems(List<FunctionalitySwitchItem> items) {
        this.items = items;
    }

    private class FunctionalitySwitchViewHolder {

        public RelativeLayout mainLayout;
        public TextView nameText;
        public CheckBox checkBox;
    }
}
