/*
 * Turns each rates entry into a row inflated from the top destination layout, caching the row's
 * four views in a holder stored as its tag. The country name is the entry's description, and each
 * price is printed with two decimals in the device locale, followed by a per-minute suffix string.
 * The flag bitmap comes from turning that same description into a country code through the shared
 * resolver.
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
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.country.CountryNameResolver;
import com.zalrebex.zangi.core.model.http.RatesListItem;

import java.util.List;
import java.util.Locale;

/**
 * Country rates list: flag, name, landline and mobile price of each country.
 */
public class RateCountryAdapter extends BaseAdapter {
    private List<RatesListItem> items;
    private LayoutInflater inflater;
    private Context context;

    /**
     * One holder per inflated row keeps the four view lookups from being repeated on every bind.
     */
    private class RateViewHolder {
        TextView countryName;
        TextView landlinePrice;
        TextView mobilePrice;
        ImageView flag;
    }

    public RateCountryAdapter(List<RatesListItem> items, Context context) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RatesListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RateViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.top_destination_view, parent, false);
            holder = new RateViewHolder();
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            holder.landlinePrice = (TextView) convertView.findViewById(R.id.landline_price);
            holder.mobilePrice = (TextView) convertView.findViewById(R.id.mobile_price);
            holder.flag = (ImageView) convertView.findViewById(R.id.flag_image_view);
            convertView.setTag(holder);
        } else {
            holder = (RateViewHolder) convertView.getTag();
        }
        RatesListItem item = items.get(position);
        holder.countryName.setText(item.getDescription());
        // The format rounds to two places in the device locale: a price of 0.047 shows as "0.05",
        // and 1.5 shows as "1.50", or "1,50" where the locale uses a decimal comma, with the
        // suffix appended.
        holder.landlinePrice.setText(String.format(Locale.getDefault(), "%.2f", item.getLendline()) + context.getString(R.string.value_minute));
        holder.mobilePrice.setText(String.format(Locale.getDefault(), "%.2f", item.getMobile()) + context.getString(R.string.value_minute));
        // The flag is found by description text, so the flag that shows depends on the description
        // matching a country name the resolver knows.
        holder.flag.setImageBitmap(DisplayUtils.getFlagBitmap(CountryNameResolver.getInstance().getCountryCode(item.getDescription())));
        return convertView;
    }
}
