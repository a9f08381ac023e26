/*
 * Switches between two rates screens inside one container and keeps the country list view in the
 * activity layout, showing it only with the rates screen. show() is the single switch point:
 * onCreate, list taps and back all go through it. Each call builds a new fragment, gives it this
 * activity as its ScreenHost, and replaces the container contents. The hosted fragments report
 * through setCanGoBack whether back should return to the rates screen, and processKeyDown reads
 * that flag.
 */
package com.zalrebex.wispapp.screens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.settings.more.settings.CountryInfoFragment;
import com.zalrebex.wispapp.screens.settings.more.settings.RatesFragment;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.core.model.http.RatesListItem;

/**
 * Hosts the rates screens: RatesFragment above the full country list, and CountryInfoFragment for
 * a picked country. Back from a country returns to the rates screen.
 */
public class RatesFragmentActivity extends AppModeNotifierActivity implements ScreenHost {

    /**
     * The screens show() can switch to; COUNTRY_INFO expects a RatesListItem as its data argument.
     */
    public enum RatesScreen {
        RATES,
        COUNTRY_INFO
    }

    private ListView countryListView;
    /**
     * Stays false until a hosted fragment calls setCanGoBack, so by default back finishes the
     * activity.
     */
    private boolean canGoBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rates_fragment_activity);
        countryListView = (ListView) findViewById(R.id.rates_country_list);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Whatever item the list's adapter holds at the tapped position is passed on to
                // show(), which casts it to RatesListItem.
                show(RatesScreen.COUNTRY_INFO, parent.getItemAtPosition(position));
            }
        });
        show(RatesScreen.RATES, null);
    }

    @Override
    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    @Override
    public void show(RatesScreen screen, Object data) {
        switch (screen) {
            case RATES:
                RatesFragment ratesFragment = new RatesFragment();
                ratesFragment.setScreenHost(this);
                countryListView.setVisibility(View.VISIBLE);
                // commitAllowingStateLoss lets the switch go through even after the activity's
                // state has been saved, instead of throwing IllegalStateException.
                getSupportFragmentManager().beginTransaction().replace(R.id.rates_fragment_container, ratesFragment).commitAllowingStateLoss();
                break;
            case COUNTRY_INFO:
                CountryInfoFragment infoFragment = new CountryInfoFragment();
                infoFragment.setCountryItem((RatesListItem) data);
                infoFragment.setScreenHost(this);
                // The country list belongs only to the rates screen, so it is hidden here and made
                // visible again by the RATES case.
                countryListView.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().replace(R.id.rates_fragment_container, infoFragment).commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public ListView getCountryListView() {
        return countryListView;
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches; any other key returns false and is left to the
        // caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack) {
                show(RatesScreen.RATES, null);
            } else {
                finish();
            }
            return true;
        }
        return false;
    }
}
