/*
 * Builds a filtered list of one contact's numbers once, in the constructor, and then serves rows
 * from that list. Each row is a platform two-line item: the number's label as readable text on top
 * and the formatted number below. The filter is not run again, so later changes to the contact's
 * numbers do not reach the adapter.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a contact's numbers for a chooser sheet; zangiOnly keeps only app numbers and
 * NO_FAVORITES drops numbers already in favorites.
 */
public class NumbersBottomSheetAdapter extends BaseAdapter {

    public enum FilterMode {
        ALL,
        NO_FAVORITES
    }

    private Activity context;
    private final LayoutInflater inflater;
    private List<ZangiNumber> zangiNumbers = new ArrayList<>();

    public NumbersBottomSheetAdapter(Activity context, ZangiContact contact, FilterMode filterMode, boolean zangiOnly) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // A null contact or a null number list leaves the adapter empty instead of throwing.
        if (contact != null && contact.getNumbers() != null) {
            for (ZangiNumber number : contact.getNumbers()) {
                // Both filters apply together: with zangiOnly true and NO_FAVORITES, an app number
                // that is already a favorite is still dropped, and a non-app number is dropped
                // whatever its favorite flag.
                if (zangiOnly && !number.isZangi()) {
                    continue;
                }
                if (filterMode == FilterMode.NO_FAVORITES && number.isFavorite()) {
                    continue;
                }
                zangiNumbers.add(number);
            }
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so a caller changing it changes what the
     * rows show.
     */
    public List<ZangiNumber> getZangiNumbers() {
        return zangiNumbers;
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public ZangiNumber getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // No holder is kept, so both text views are looked up again on every bind, including
            // for recycled rows.
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ZangiNumber number = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(DisplayUtils.getLabelText(number.getLabel(), context));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(DisplayUtils.formatNumber(number.getNumber()));
        return convertView;
    }
}
