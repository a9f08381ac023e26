/*
 * Lists per-destination call prices, each row showing the destination, its dialing code with a
 * plus sign, and the price converted by a fixed rate with the currency code and a per-minute
 * suffix. The adapter keeps two lists: mOriginalValues as the full set and countryPricesListItems
 * as the set on screen, and both start as the list given to the constructor. getFilter narrows the
 * shown set by dialing-code prefix, building matches in performFiltering and swapping them in
 * through publishResults. After that swap, getView reads the new list.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.http.CountryPricesListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPricesListAdapter extends BaseAdapter implements Filterable {

    private List<CountryPricesListItem> mOriginalValues = new ArrayList<CountryPricesListItem>();
    private List<CountryPricesListItem> countryPricesListItems = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Multiplied into each price only when a row is displayed; the stored prices stay unchanged.
     */
    private double currencyRate;
    private String currencyCode;

    private class PriceViewHolder {
        public TextView operatorName;
        public TextView phoneCode;
        public TextView price;
    }

    public CountryPricesListAdapter(List<CountryPricesListItem> items, Context context, double currencyRate, String currencyCode) {
        mOriginalValues = items;
        this.countryPricesListItems = items;
        inflater = LayoutInflater.from(context);
        mContext = context;
        this.currencyRate = currencyRate;
        this.currencyCode = currencyCode;
    }

    @Override
    public int getCount() {
        return countryPricesListItems.size();
    }

    @Override
    public CountryPricesListItem getItem(int position) {
        return countryPricesListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PriceViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.country_prices_list, parent, false);
            holder = new PriceViewHolder();

            holder.operatorName = (TextView) convertView.findViewById(R.id.country_operator_name);
            holder.phoneCode = (TextView) convertView.findViewById(R.id.country_phone_code);
            holder.price = (TextView) convertView.findViewById(R.id.country_number_prise);

            convertView.setTag(holder);
        } else {
            holder = (PriceViewHolder) convertView.getTag();
        }

        // Each bind reads the item by position from the list now on screen, so after filtering,
        // positions refer to the filtered list.
        holder.operatorName.setText(countryPricesListItems.get(position).getDestination());
        String code = "+" + DisplayUtils.formatNumber(countryPricesListItems.get(position).getCode());
        holder.phoneCode.setText(code);

        // For example a price of 0.05 at a rate of 2.0 gives 0.10, formatted with two decimals in
        // the device locale, so some locales show a comma.
        double currentPrice = countryPricesListItems.get(position).getPrice()*currencyRate;
        String formattedPrice =  String.format(Locale.getDefault(), "%.2f", currentPrice);
        holder.price.setText(formattedPrice + " " + currencyCode + mContext.getString(R.string.value_minute));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Android calls this on the UI thread with the result of performFiltering, so the
                // shown list is only swapped there.
                countryPricesListItems = (ArrayList<CountryPricesListItem>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                ArrayList<CountryPricesListItem> results = new ArrayList<>();
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<CountryPricesListItem>(countryPricesListItems);
                }
                // A null or empty constraint returns the full original list.
                if (constraint != null && constraint.length() != 0) {
                    // Both the input and each item's code are lowercased, and codes that start
                    // with the input are kept.
                    String filterInputText = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        if (mOriginalValues.get(i).getCode().toLowerCase().startsWith(filterInputText.toString())) {
                            results.add(mOriginalValues.get(i));
                        }
                    }
                    // When the typed digits match no code, the search repeats with a dialing code
                    // saved in preferences put in front; for example, with "7" saved, input "95"
                    // is retried as "795".
                    if(results.size() == 0) {
                        String countryZipCode = WispEngine.getInstance().getConfigurationService().getString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", "");
                        String filterInputTextWithCountryCode = (countryZipCode+filterInputText).toString().toLowerCase();
                        for (int i = 0; i < mOriginalValues.size(); i++) {
                            if (mOriginalValues.get(i).getCode().toLowerCase().startsWith(filterInputTextWithCountryCode.toString())) {
                                results.add(mOriginalValues.get(i));
                            }
                        }
                    }

                    oReturn.count = results.size();
                    oReturn.values = results;
                } else {
                    oReturn.count = mOriginalValues.size();
                    oReturn.values = mOriginalValues;
                    results.addAll(mOriginalValues);
                }
                return oReturn;
            }
        };

    }
}
