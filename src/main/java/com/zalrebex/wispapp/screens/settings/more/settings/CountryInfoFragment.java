/*
 * Shows one country's call rates in a header, with a searchable list of per-number prices for that
 * country below it. The caller must pass in the chosen RatesListItem and the host through the
 * setters before the view is built. onCreateView then fills the header from the item and starts a
 * background request, and its result becomes the list adapter. The search field stays disabled
 * while that request runs, and its watcher filters the adapter once one exists. The currency
 * setting read in the constructor is both the suffix shown after each price and an argument of the
 * price request.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.CountryPricesListAdapter;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.ScreenHost;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.model.country.CountryNameResolver;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;

import java.io.IOException;
import java.util.Locale;

public class CountryInfoFragment extends BaseActionFragment {
    private static final String TAG = CountryInfoFragment.class.getCanonicalName();

    private FrameLayout progressLayout;
    private TextView mobilePriceView;
    private TextView landlinePriceView;
    private TextView countryNameView;
    private TextView geoCodeView;
    private ImageView flagView;
    private EditText searchField;
    /**
     * Length of the search text at the previous watcher call. Comparing it with the new length
     * tells typing apart from deleting.
     */
    private int lastSearchLength;
    private ListView countryInfoList;
    private CountryPricesListAdapter priceAdapter;
    /**
     * Read only once, when the fragment is constructed, so a later change to the setting is not
     * seen by this instance; it is the empty string when the setting is unset.
     */
    private String savedCountryCode;
    /**
     * Stays null unless setCountryItem runs before onCreateView, and then nothing is loaded or
     * shown.
     */
    private RatesListItem countryItem;
    private ScreenHost host;

    public CountryInfoFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.RATES_FRAGMENT);
        savedCountryCode = getDatabaseManager().getStringSetting(AppConstants.CURRENCY_CODE_VALUE, "");
    }

    public void setCountryItem(RatesListItem countryItem) {
        this.countryItem = countryItem;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public ScreenHost getScreenHost() {
        return host;
    }

    public void setScreenHost(ScreenHost screenHost) {
        this.host = screenHost;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getScreenHost() is null when the system recreates the fragment, so the back flag is then
        // left unset.
        if (getScreenHost() != null) {
            getScreenHost().setCanGoBack(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.rate_country_info, container, false);
        progressLayout = (FrameLayout) root.findViewById(R.id.progress_bar_layout);
        countryNameView = (TextView) root.findViewById(R.id.choose_country_name);
        flagView = (ImageView) root.findViewById(R.id.choose_country_flag_image_view);
        landlinePriceView = (TextView) root.findViewById(R.id.choose_country_landline_price);
        mobilePriceView = (TextView) root.findViewById(R.id.choose_country_mobile_price);
        searchField = (EditText) root.findViewById(R.id.number_search_et);
        geoCodeView = (TextView) root.findViewById(R.id.geo_code_text);
        countryInfoList = (ListView) root.findViewById(R.id.choosen_country_number_info);

        searchField.addTextChangedListener(searchWatcher);
        // countryItem is null when the system recreates the fragment, so the views then keep their
        // layout defaults.
        if (countryItem != null) {
            showCountry(countryItem, savedCountryCode, progressLayout);
        }
        return root;

    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself rather than s; both carry the same text at this point.
            String filterText = searchField.getText().toString();
            // While the text grows, filtering only pays off if more than one entry is left
            if (lastSearchLength < filterText.length()) {
                lastSearchLength = filterText.length();
                if (priceAdapter != null && priceAdapter.getCount() > 1) {
                    // The plus sign is removed, so "+44" and "44" filter the same way.
                    String initialText = filterText.replace("+", "");
                    priceAdapter.getFilter().filter(initialText);
                }
            } else {
                if (priceAdapter != null) {
                    lastSearchLength = filterText.length();
                    String initialText = filterText.replace("+", "");
                    priceAdapter.getFilter().filter(initialText);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns without loading or drawing anything when the item has no description. Otherwise the
     * price request starts first and the header is filled while it runs.
     */
    private void showCountry(RatesListItem item, String code, FrameLayout progressLayout) {
        String countryName = item.getDescription();
        if (countryName == null) {
            return;
        }
        loadPrices(countryName, code, progressLayout);
        countryNameView.setText(countryName);
        // Prices use two decimals in the device locale, so 0.5 shows as "0.50" or "0,50"; the
        // currency code and the per-minute string follow.
        String landline = String
                .format(Locale.getDefault(), "%.2f", item.getLendline());

        String mobile = String.format(Locale.getDefault(), "%.2f", item.getMobile());
        String phoneCode = "+" + DisplayUtils.formatNumber(item.getPhoneCode());
        landlinePriceView.setText(landline + " " + code + ZangiMainApplication.getContext().getString(R.string.value_minute));
        mobilePriceView.setText(mobile + " " + code + ZangiMainApplication.getContext().getString(R.string.value_minute));
        geoCodeView.setText(phoneCode);

        getPreferences().putString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", item.getPhoneCode());
        // The flag is found from the country's display name through the resolver, not from its
        // phone code.
        Bitmap bitmapImg = DisplayUtils.getFlagBitmap(CountryNameResolver.getInstance().getCountryCode(countryName));
        flagView.setImageBitmap(bitmapImg);


    }

    /**
     * The parameter named code receives the country name, and codeValue receives the currency
     * code. Progress is shown and search is disabled until onPostExecute runs on the main thread.
     * The task runs on the application's shared executor.
     */
    private void loadPrices(final String code, final String codeValue, final FrameLayout progressLayout) {
        progressLayout.setVisibility(View.VISIBLE);
        searchField.setEnabled(false);

        new AsyncTask<Void, Void, ServiceResult<CountryPriceItem>>() {

            @Override
            protected ServiceResult<CountryPriceItem> doInBackground(Void... params) {
                ServiceResult<CountryPriceItem> response = null;
                try {
                    response = HttpServiceClient.getInstance().getPricesByCountry(code, codeValue, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return response;
            }

            protected void onPostExecute(ServiceResult<CountryPriceItem> response) {
                super.onPostExecute(response);
                progressLayout.setVisibility(View.GONE);
                searchField.setEnabled(true);
                // Only a response with a body replaces the adapter. Otherwise any earlier adapter
                // and list contents stay as they were.
                if (response != null && response.getBody() != null) {
                    priceAdapter = new CountryPricesListAdapter(response.getBody().getPrice(), ZangiMainApplication.getContext(), response.getBody().getCurrenciesRate(), codeValue);
                    countryInfoList.setAdapter(priceAdapter);
                }
            }

            ;
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }
}
