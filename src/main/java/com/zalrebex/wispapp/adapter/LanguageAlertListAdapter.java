/*
 * Lists languages for a choice dialog, showing each name and a check icon on the item marked
 * selected. The list passed to the constructor is read by reference, so marking a different item
 * selected in it and redrawing moves the icon; rows are reused through a holder in the view tag.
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
import com.zalrebex.wispapp.model.LanguageAlertItem;

import java.util.ArrayList;
import java.util.List;

public class LanguageAlertListAdapter extends BaseAdapter {

    List<LanguageAlertItem> languagesList = new ArrayList<>();
    Context context;
    /**
     * Reassigned on every getView; it holds only the holder of the row being bound.
     */
    LanguageAlertViewHolder holder;

    public LanguageAlertListAdapter(List<LanguageAlertItem> languagesList, Context context) {
        this.languagesList = languagesList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return languagesList.size();
    }

    @Override
    public Object getItem(int position) {
        return languagesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.language_alert_item, null);
            holder = new LanguageAlertViewHolder();
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
            holder.languageText = (TextView) convertView.findViewById(R.id.language);
            convertView.setTag(holder);

        } else {
            holder = (LanguageAlertViewHolder) convertView.getTag();
        }

        String title = languagesList.get(position).getName();
        holder.languageText.setText(title);

        // Both visibilities are set each time because a recycled row may still show the icon of
        // its earlier language.
        if (languagesList.get(position).isSelected()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    class LanguageAlertViewHolder {
        ImageView selectedIcon;
        TextView languageText;
    }
}
