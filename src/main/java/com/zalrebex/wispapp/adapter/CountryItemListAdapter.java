/*
 * Shows countries in a list with a flag, a dialing code in parentheses, a title cut to 20
 * characters, and a check mark on the country whose ISO code matches the stored active one. The
 * active ISO code is read from the preference store once, in the constructor, so a later change
 * appears only in a new adapter. Flags come from an ImageLoader subclass that turns the ISO string
 * passed to displayImage into a bitmap.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.service.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class CountryItemListAdapter extends ArrayAdapter<Country> {

    private static final String TAG = CountryItemListAdapter.class.getCanonicalName();
    /**
     * getCount and getItem read this list rather than the one given to the base class, so this
     * list decides what is shown.
     */
    List<Country> mItems = new ArrayList<>();
    Activity mActivity;
    ListView mListView;
    private String activeCountryIso = null;
    ImageLoader imageLoader;

    public CountryItemListAdapter(Activity activity, List<Country> itemList,
            ListView listView) {
        super(activity, 0, itemList);
        mActivity = activity;
        this.mItems = itemList;
        this.mListView = listView;
        // Defaults to an empty string, so the equals check in getView needs no null guard.
        activeCountryIso = getConfigurationService().getString("ACTIVE_COUNTRY_ISO", "");

        imageLoader = new ImageLoader(activity, false) {
            @Override
            protected Bitmap decodeBitmap(Object body) {
                // Only a String body, here the ISO code passed from getView, yields a flag;
                // anything else gives null.
                if (body instanceof String) {
                    return DisplayUtils.getFlagBitmap((String) body);
                }
                return null;
            }
        };
    }

    protected PreferenceStore getConfigurationService() {
        return WispEngine.getInstance().getConfigurationService();
    }

    /**
     * Replaces the backing list without a notify; callers must call notifyDataSetChanged for the
     * list to redraw.
     */
    public void setItems(List<Country> items) {
        this.mItems = items;
    }

    /**
     * Used here only as a tag cache for the row's views inside a ListView.
     */
    public class CountryItemViewHolder extends RecyclerView.ViewHolder {
        public TextView countryName;
        public TextView zipCode;
        public ImageView flagImage;
        public ImageView checkBox;

        public CountryItemViewHolder(View view) {
            super(view);
            countryName = (TextView) view.findViewById(R.id.itemCountry);
            zipCode = (TextView) view.findViewById(R.id.itemZipCode);
            flagImage = (ImageView) view.findViewById(R.id.flag_image_view);
            checkBox = (ImageView) view.findViewById(R.id.chakc_box);
        }

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Country getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Country item = getItem(position);
        CountryItemViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.country_item, parent, false);
            holder = new CountryItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CountryItemViewHolder) convertView.getTag();
        }

        imageLoader.displayImage(item.getIso(), holder.flagImage, 0);

        // Set both ways because a recycled row keeps the previous country's check mark.
        if (activeCountryIso.equals(item.getIso())) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // The null checks let the row layout leave out the code or name view.
        if (null != holder.zipCode) {
            String zipCode = "(" + DisplayUtils.formatNumber(String.valueOf(item.getCode())) + ")";
            holder.zipCode.setText(zipCode);
        }
        if (null != holder.countryName) {
            String countryName = item.getTitle();
            // Titles longer than 20 characters keep the first 20 and get "..." appended, so a
            // 25-character title shows as 23 characters.
            if (countryName.length() > 20) {
                countryName = countryName.substring(0, 20) + "...";
            }
            holder.countryName.setText(countryName);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
