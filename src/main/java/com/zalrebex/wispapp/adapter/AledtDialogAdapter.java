/*
 * Builds dialog rows from one contact's phone numbers, filtered once in the constructor by a
 * ContactFilterMode. Each row shows the formatted number, plus the Zangi marker only for numbers
 * flagged as Zangi. The filtered list is never changed after construction, so counts and positions
 * stay fixed for the adapter's life.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class AledtDialogAdapter extends BaseAdapter {
    Context context;
    private List<ZangiNumber> zangiNumbers = new ArrayList<>();
    /**
     * Shared across getView calls, it holds the current row's holder only during a single call.
     */
    ViewHolder holder;
    Drawable icon;

    class ViewHolder {
        TextView zangiIcon;
        TextView contactNumber;
    }

    public enum ContactFilterMode
    {
        ALL, ZANGI_CONTACTS, NO_FAVORITES
    }

    /**
     * For a contact with numbers A (Zangi, favorite) and B (neither), ALL yields A and B,
     * ZANGI_CONTACTS yields only A, and NO_FAVORITES yields only B. ALL keeps the list as
     * returned, while the other modes copy matching entries into the adapter's own list in their
     * original order.
     */
    public AledtDialogAdapter(Context context, ZangiContact zangiContact, ContactFilterMode mode)
    {
        this.context = context;
        switch (mode) {
            case ALL:
                zangiNumbers = zangiContact.getNumbers();
                break;
            case ZANGI_CONTACTS:
                for (ZangiNumber number : zangiContact.getNumbers()) {
                    if (number.isZangi()) this.zangiNumbers.add(number);
                }
                break;

            case NO_FAVORITES:
                for (ZangiNumber number : zangiContact.getNumbers()) {
                    if (!number.isFavorite()) this.zangiNumbers.add(number);
                }
            break;

        }
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // A new row stores its holder as the view tag, so recycled rows skip the findViewById
            // lookups.
            convertView = inflater.inflate(R.layout.alert_dialog_item, null);
            holder = new ViewHolder();
            holder.zangiIcon = (TextView) convertView.findViewById(R.id.zangi_icon);
            holder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Both branches set visibility because a recycled row may still show the previous number's
        // marker state.
        if (zangiNumbers.get(position).isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }

        String contactInfo = DisplayUtils.formatNumber(zangiNumbers.get(position).getNumber());
        holder.contactNumber.setText(contactInfo);
        return convertView;
    }
}
