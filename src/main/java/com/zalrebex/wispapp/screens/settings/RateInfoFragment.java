/*
 * Shows the call rates for a phone number passed in the hosting activity's intent, and offers
 * callback and call-out actions for that number. onCreateView binds the views and shows or hides
 * each action according to the feature flags. It then starts loadRateInfo, which fetches the price
 * from HttpServiceClient on a background executor and fills the country, flag and price views when
 * the result arrives on the UI thread. startCallback shows progressLayout through the base class's
 * callback helpers and hides it again when the call does not start.
 */
package com.zalrebex.wispapp.screens.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.model.country.CountryNameResolver;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.IOException;
import java.util.Locale;

public class RateInfoFragment extends BaseActionFragment {

    private final String TAG = RateInfoFragment.class.getCanonicalName();
    private View rootView;

    private TextView closeButton;
    private TextView phoneNumberText;
    private ImageView flagImageView;
    private TextView countryNameText;
    private TextView callOutPriceText;
    private TextView callBackPriceText;

    private RelativeLayout progressLayout;
    private ProgressBar progressBar;

    /**
     * Both flags are copied from AppConstants when the fragment is created, and onCreateView uses
     * them to decide whether each action button is shown.
     */
    private boolean callBackEnabled = AppConstants.CALLBACK_ENABLED;
    private boolean callOutEnabled = AppConstants.CALL_OUT_ENABLED;

    /**
     * Spinner overlay shown only while the rate request is in flight; progressLayout is the
     * separate overlay used during a callback.
     */
    private FrameLayout progressLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rate_layout_info_call, container, false);
        closeButton = (TextView) rootView.findViewById(R.id.close_rate_screen);
        phoneNumberText = (TextView) rootView.findViewById(R.id.contact_phone_number);
        flagImageView = (ImageView) rootView.findViewById(R.id.flage_image_view);
        countryNameText = (TextView) rootView.findViewById(R.id.country_name_code);
        callOutPriceText = (TextView) rootView.findViewById(R.id.call_out_price);
        callBackPriceText = (TextView) rootView.findViewById(R.id.call_back_price);
        LinearLayout callOutButton = (LinearLayout) rootView.findViewById(R.id.call_out_button);
        LinearLayout callBackButton = (LinearLayout) rootView.findViewById(R.id.callback_button);
        progressLoader = (FrameLayout) rootView.findViewById(R.id.pogress_loader);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        // The number comes from the hosting activity's intent extras under GET_RATES_INFO_NUMBER,
        // so that activity must be started with it. It is final so the click listeners can capture
        // it.
        final String number = getActivity().getIntent().getExtras().getString(AppConstants.GET_RATES_INFO_NUMBER);
        phoneNumberText.setText(number);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
        }
    });

        // A disabled action is set to GONE rather than just left without a listener, so it takes
        // no space in the layout.
        if (callBackEnabled) {
            callBackButton.setVisibility(View.VISIBLE);
            callBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCallback(number);
                }
            });
        } else {
            callBackButton.setVisibility(View.GONE);
        }

        if (callOutEnabled) {
            callOutButton.setVisibility(View.VISIBLE);
            callOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallHelper.callContact(getActivity(), number);
                }
            });
        } else {
            callOutButton.setVisibility(View.GONE);
        }

        // The rate request uses the number as reformatted by PhoneUtils with the current zip code,
        // while the display and both call actions use the raw number.
        String plusNumber = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), false);
        loadRateInfo(plusNumber);


        return rootView;
    }

    /**
     * The block list is checked first. If getBlockNumber returns null the callback proceeds;
     * otherwise the block-contact dialog is shown instead of calling.
     */
    public void startCallback(String number) {
        if (WispEngine.getInstance().getBlockListService().getBlockNumber(number) == null) {
            showCallBackProgress(progressLayout, rootView, progressBar);
            // startCallBack reports whether the callback started. On false, the progress shown
            // just before is removed so the screen is not left covered.
            boolean startCallOut = startCallBack(number, progressLayout, rootView);
            if (!startCallOut) {
                hideProgressLayout();
            }
        } else {
            CallHelper.showBlockContactDialog(getActivity(), number, null);
        }
    }

    protected void hideProgressLayout() {
        progressLayout.setVisibility(View.GONE);

    }

    /**
     * Shows the loader, then runs the price request on the executor from ZangiApplication rather
     * than the default AsyncTask executor.
     */
    private void loadRateInfo(final String phoneNumber) {
        progressLoader.setVisibility(View.VISIBLE);
       AsyncTask<Void, Void, ServiceResult<CallBackCallOutPriceName>> task = new AsyncTask<Void, Void, ServiceResult<CallBackCallOutPriceName>>() {

            @Override
            protected ServiceResult<CallBackCallOutPriceName> doInBackground(Void... voids) {
                ServiceResult<CallBackCallOutPriceName> serviceResult = null;
                try {
                    // An IOException is printed and the result stays null, which onPostExecute
                    // handles the same way as a missing body: it shows the server error toast.
                    serviceResult = HttpServiceClient.getInstance().getCallPrice(phoneNumber, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<CallBackCallOutPriceName> serviceResult) {
                super.onPostExecute(serviceResult);
                // The loader is hidden first so it disappears on success and on both error
                // branches alike.
                progressLoader.setVisibility(View.GONE);
                if (serviceResult != null) {
                    if (serviceResult.getBody() != null) {
                        // The country name from the response is passed through
                        // CountryNameResolver, and the returned code selects the flag bitmap.
                        String countryDisplayName = CountryNameResolver.getInstance().getCountryCode(serviceResult.getBody().getCountryName());
                        flagImageView.setImageBitmap(DisplayUtils.getFlagBitmap(countryDisplayName));
                        String code = serviceResult.getBody().getPhoneCode();
                        // The country text is only set when the response has a non-empty phone
                        // code. With the is_rtl resource set, the formatted code and "+" come
                        // before the name; otherwise the name is followed by three spaces and
                        // "+code".
                        if (code.length() > 0) {
                            String isChinaText = (countryNameText.getContext().getResources().getBoolean(R.bool.is_rtl)) ? DisplayUtils.formatNumber(serviceResult.getBody().getPhoneCode()) + "+   " + serviceResult.getBody().getCountryName() : serviceResult.getBody().getCountryName() + "   +" + DisplayUtils.formatNumber(serviceResult.getBody().getPhoneCode());
                            countryNameText.setText(isChinaText);
                        }
                        if (callOutPriceText != null && callBackPriceText != null) {

                            // Prices are formatted with two decimals in the default locale, so 0.5
                            // becomes "0.50", or "0,50" where a comma is the decimal separator.
                            // Each price is then followed by the currency code and the per-minute
                            // string.
                            String outPrice = String.format(Locale.getDefault(), "%.2f", serviceResult.getBody().getOutCall().getPrice());
                            String dialOutPrice = String.format(Locale.getDefault(), "%.2f", serviceResult.getBody().getCallBack().getPrice());

                            callOutPriceText.setText(outPrice + " " + serviceResult.getBody().getCurrencyCode() + ZangiMainApplication.getContext().getString(R.string.value_minute));
                            callBackPriceText.setText(dialOutPrice + " " + serviceResult.getBody().getCurrencyCode() + ZangiMainApplication.getContext().getString(R.string.value_minute));
                        }
                    } else {
                        showToastResId(R.string.not_connected_server_error);
                    }
                } else {
                    showToastResId(R.string.not_connected_server_error);
                }
            }
        };

        task.executeOnExecutor(ZangiApplication.getMainExecutorService());



    }

}
