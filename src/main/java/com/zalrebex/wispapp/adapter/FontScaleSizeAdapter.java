/*
 * Renders a list of font-scale choices in which every row shows the same sample string, sized by
 * that row's scale, with a check icon on the selected choice. Rows are recycled through a view
 * holder stored as the view tag, and the list given to the constructor is read directly on every
 * call.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.FontScaleItem;

import java.util.ArrayList;
import java.util.List;

public class FontScaleSizeAdapter extends BaseAdapter {

    List<FontScaleItem> items = new ArrayList<>();
    Context context;
    /**
     * Sample text loaded once at construction; each row shows it, so only the text size differs
     * between rows.
     */
    String defaultText;
    /**
     * Overwritten on every getView call; it only holds the holder of the row currently being
     * bound.
     */
    FontScaleViewHolder holder;

    public FontScaleSizeAdapter(List<FontScaleItem> items, Context context) {
        this.items = items;
        this.context = context;
        defaultText = context.getResources().getString(R.string.font_scale_size_item);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.font_scyle_alert_item, null);
            holder = new FontScaleViewHolder();
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon_chb);
            holder.text = (TextView) convertView.findViewById(R.id.font_scale_tv);
            convertView.setTag(holder);
        } else {
            holder = (FontScaleViewHolder) convertView.getTag();
        }

        FontScaleItem item = items.get(position);
        holder.text.setText(defaultText);
        // The item's scale multiplies an 18 dip base size, so a scale of 1.25 gives 22.5 dip text.
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.getScale() * 18.0F);

        // The icon is set to one state or the other each time because a recycled row may still
        // show the icon from its earlier item.
        if (item.isSelected()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    class FontScaleViewHolder {
        ImageView selectedIcon;
        TextView text;
    }
}
