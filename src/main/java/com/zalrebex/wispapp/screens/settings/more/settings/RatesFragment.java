/*
 * Builds the root rates screen. It loads the rate list for the stored currency code and gives it
 * to the host's country list. It fills a header for the country that matches the device's dial
 * code and adds one row for each top destination. The host must be set through setScreenHost
 * before the view is created, because the request starts only when a host exists and its result
 * goes into the host's list view. Tapping the header or a top-destination row asks the host to
 * open the country info screen for that item. A null response, or one without a body, finishes the
 * activity and shows a server error toast.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.RateCountryAdapter;
import com.zalrebex.wispapp.listeners.ActionListener;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.RatesFragmentActivity;
import com.zalrebex.wispapp.screens.ScreenHost;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.country.CountryNameResolver;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RatesFragment extends BaseActionFragment {
    private static final String TAG = RatesFragment.class.getCanonicalName();

    protected FrameLayout progressLayout;

    private TextView mobilePriceView;
    private TextView landlinePriceView;
    private TextView countryNameView;
    private ImageView flagView;
    private RateCountryAdapter countryAdapter;
    /**
     * Holds the stored currency setting value, not a country code. It is the empty string when the
     * setting is unset.
     */
    public String countryCode;
    private LinearLayout topDestinationLayout;
    /**
     * Starts as an item with no description, so tapping the header does nothing until a loaded
     * entry matches the device's country.
     */
    private RatesListItem currentCountry = new RatesListItem();
    private ScreenHost host;
    private boolean loading = false;

    public RatesFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.RATES_FRAGMENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the root rates screen, so back navigation is turned off here.
        // CountryInfoFragment turns it back on. The host is null when the system recreates the
        // fragment.
        if (getScreenHost() != null) {
            getScreenHost().setCanGoBack(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.rates_fragment, container, false);
        progressLayout = (FrameLayout) root.findViewById(R.id.progress_bar_layout);
        topDestinationLayout = (LinearLayout) root.findViewById(R.id.top_destination_layout);
        countryNameView = (TextView) root.findViewById(R.id.country_name);
        landlinePriceView = (TextView) root.findViewById(R.id.landline_price);
        mobilePriceView = (TextView) root.findViewById(R.id.mobile_price);
        flagView = (ImageView) root.findViewById(R.id.flag_image_view);
        View current = root.findViewById(R.id.curent_country);

        // An empty value here, or a missing host, means no request is made. The screen then keeps
        // its layout defaults and the host list gets no adapter.
        countryCode = getDatabaseManager().getStringSetting(AppConstants.CURRENCY_CODE_VALUE, "");

        if (countryCode.length() > 0 && getScreenHost() != null) {
            loadRates(countryCode);
        }

        current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is non-null only after the loaded list produced a matching
                // entry.
                if (currentCountry != null && currentCountry.getDescription() != null) {
                    showCountryInfo(currentCountry, countryCode);
                }
            }
        });
        return root;
    }

    private ActionListener listener = new ActionListener() {

    };

    /**
     * Passes the COUNTRY_INFO screen id and the item to the host. It needs a non-null host.
     */
    private void showCountryInfo(RatesListItem item, String phoneCode) {
        getScreenHost().show(RatesFragmentActivity.RatesScreen.COUNTRY_INFO, item);
    }

    /**
     * Shows progress and fetches the rates on the application's shared executor; the result is
     * handled on the main thread.
     */
    private void loadRates(final String code) {
        progressLayout.setVisibility(View.VISIBLE);
        loading = false;
        new AsyncTask<Void, Void, ServiceResult<RateRequestItem>>() {

            @Override
            protected ServiceResult<RateRequestItem> doInBackground(Void... params) {
                ServiceResult<RateRequestItem> countries = null;
                try {
                    countries = HttpServiceClient.getInstance().getRatesByPhone(code, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return countries;
            }

            protected void onPostExecute(ServiceResult<RateRequestItem> countriesResult) {
                super.onPostExecute(countriesResult);

                List<RatesListItem> ratesListItems = new ArrayList<>();
                List<RatesListItem> sortedRatesListItems = new ArrayList<>();

                progressLayout.setVisibility(View.GONE);
                if (countriesResult != null) {
                    if (countriesResult.getBody() != null) {
                        ratesListItems = countriesResult.getBody().getCountries();
                        List<String> top = countriesResult.getBody().getTop();

                        countryAdapter = new RateCountryAdapter(ratesListItems, ZangiMainApplication.getContext());
                        // The adapter is installed before the dial-code lookup, so the full list
                        // shows even when that lookup returns early below.
                        getScreenHost().getCountryListView().setAdapter(countryAdapter);

                        String currentZipCode = PhoneUtils.getZipCode();
                        // The device zip code must be a decimal number, because Integer.parseInt
                        // is applied to it here and again below.
                        List<Country> phoneCodes = com.zalrebex.zangi.ZangiApplication.getInstance().getZangiCommonStorageService().getCountriesByCode(Integer.parseInt(currentZipCode));

                        // When no stored country has this dial code, the method returns here. The
                        // header then stays unfilled and no top-destination rows are added.
                        if (phoneCodes == null || phoneCodes.size() <= 0) {
                            return;
                        }
                        // Several countries can share a dial code; libphonenumber gives the main
                        // region for it, for example "US" for code 1. The loop below keeps the
                        // title of the stored country whose ISO equals that region. With no match,
                        // countryName stays "" and no rates entry matches it.
                        String countryCode = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(currentZipCode));
                        String countryName = "";

                        for (int i = 0; i < phoneCodes.size(); i++) {
                            // If several stored countries have that ISO, the last one wins.
                            countryName = phoneCodes.get(i).getIso().equals(countryCode) ? phoneCodes.get(i).getTitle() : countryName;
                        }
                        // Show the rates of the country matching the device's dial code
                        for (int i = 0; i < ratesListItems.size(); i++) {
                            if (countryName.equals(ratesListItems.get(i).getDescription())) {
                                Bitmap bitmapImg = DisplayUtils.getFlagBitmap(CountryNameResolver.getInstance().getCountryCode(ratesListItems.get(i).getDescription()));
                                // currentCountry is set before the view check, so the header tap
                                // can open this country even when drawing is skipped.
                                currentCountry = ratesListItems.get(i);
                                if (countryNameView == null && landlinePriceView == null && mobilePriceView == null && flagView == null) {
                                    break;
                                }
                                String landline = String
                                        .format(Locale.getDefault(), "%.2f", ratesListItems.get(i).getLendline());

                                String mobile = String.format(Locale.getDefault(), "%.2f", ratesListItems.get(i).getMobile());
                                countryNameView.setText(countryName);

                                // The currency shown is the one returned in the response body, not
                                // the stored setting.
                                landlinePriceView.setText(landline + " " + countriesResult.getBody().getCurrenciesCode() + ZangiMainApplication.getContext().getString(R.string.value_minute));
                                mobilePriceView.setText(mobile + " " + countriesResult.getBody().getCurrenciesCode() + ZangiMainApplication.getContext().getString(R.string.value_minute));

                                flagView.setImageBitmap(bitmapImg);
                                break;
                            }
                        }

                        // Add a row for every country listed as a top destination
                        for (int i = 0; i < ratesListItems.size(); i++) {
                            for (int j = 0; j < top.size(); j++) {
                                if (ratesListItems.get(i).getDescription().equals(top.get(j))) {
                                    RatesListItem item = ratesListItems.get(i);
                                    View topDestination = null;
                                    String countryFlag = CountryNameResolver.getInstance().getCountryCode(item.getDescription());
                                    // getActivity is null once the fragment is detached, and then
                                    // no rows are added.
                                    if (getActivity() != null) {
                                        topDestination = createTopDestinationView(countryFlag, item.getDescription(), item.getLendline(), item.getMobile(), countriesResult.getBody().getCurrenciesCode(), item);

                                        topDestinationLayout.addView(topDestination);
                                    }
                                }
                            }
                        }
                    } else {
                        // A response without a body is handled like a failed request: the hosting
                        // activity is finished and an error toast is shown.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        showToastResId(R.string.not_connected_server_error);
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    showToastResId(R.string.not_connected_server_error);
                }
                loading = false;
            }

            ;
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * Returns null until a response with a body has arrived.
     */
    public RateCountryAdapter getCountryAdapter() {
        return this.countryAdapter;
    }

    /**
     * countryCode here is the flag code from the resolver, not the currency setting held by the
     * field of the same name. The row is inflated without a parent, so the LinearLayout gives it
     * default layout params when it is added.
     */
    private View createTopDestinationView(String countryCode, String countryName, double lendline, double mobileRate, final String currency, final RatesListItem item) {

        View topDestinationView = getActivity().getLayoutInflater().inflate(R.layout.top_destination_view, null);
        TextView countryNameView = (TextView) topDestinationView.findViewById(R.id.country_name);
        TextView landlinePriceView = (TextView) topDestinationView.findViewById(R.id.landline_price);
        TextView mobilePriceView = (TextView) topDestinationView.findViewById(R.id.mobile_price);
        ImageView flagView = (ImageView) topDestinationView.findViewById(R.id.flag_image_view);
        Bitmap bitmapImg = DisplayUtils.getFlagBitmap(countryCode);

        countryNameView.setText(countryName);

        String landline = String
                .format(Locale.getDefault(), "%.2f", lendline);

        String mobile = String.format(Locale.getDefault(), "%.2f", mobileRate);
        landlinePriceView.setText(landline + " " + currency + ZangiMainApplication.getContext().getString(R.string.value_minute));

        mobilePriceView.setText(mobile + " " + currency + ZangiMainApplication.getContext().getString(R.string.value_minute));
        flagView.setImageBitmap(bitmapImg);

       topDestinationView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The currency is passed as the phoneCode argument; only the item reaches the host.
               showCountryInfo(item, currency);
           }
       });
        return topDestinationView;
    }


    public ScreenHost getScreenHost() {
        return host;
    }

    public void setScreenHost(ScreenHost screenHost) {
        this.host = screenHost;
    }
}
