/*
 * Runs a five-page introduction before registration, pairing a ViewPager with a TabHost through
 * GettingStartedPagerAdapter so the tabs act as page indicators. The previous and next buttons
 * call the adapter's onPageSelected, which switches the tab; the tab change then moves the pager
 * and updates the buttons. Pressing next on the last page tells the host the introduction has
 * ended.
 */
package com.zalrebex.wispapp.screens.register;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Logger;

public class GettingStartedFragment extends BaseActionFragment {
    private final String TAG = GettingStartedFragment.class.getCanonicalName();
    private TabHost tabHost;
    /**
     * Must agree with the adapter's getCount and with the page indices 0 to 4 that
     * GettingStartedPageFragment handles.
     */
    private final int pageCount = 5;
    private TextView nextButton;
    private TextView prevButton;
    private ViewPager viewPager;
    private int inactiveColor;
    private int activeColor;
    private GettingStartedPagerAdapter pagerAdapter;


    /**
     * Colours are resolved from the application context, so they are ready before the fragment is
     * attached.
     */
    public GettingStartedFragment() {
        Logger.info(TAG, "Constructor");
        inactiveColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_gray_3);
        activeColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_main_color);
    }


    public RegistrationHost getRegistrationActivity() {
        return (RegistrationActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.getting_started_screen, container, false);

        getRegistrationActivity().setTitle(R.string.titel_zangi);
        getRegistrationActivity().setToolbarVisibility(false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        tabHost = (TabHost) view.findViewById(R.id.tab_host);

        prevButton = (TextView) view.findViewById(R.id.prev_button_id);
        prevButton.setVisibility(View.GONE);
        nextButton = (TextView) view.findViewById(R.id.next_button_id);

        pagerAdapter = new GettingStartedPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);


        viewPager.setAdapter(pagerAdapter);

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getItem(i);
        }

        // A null parent means each tab indicator is inflated without parent layout params.
        setupTabs(null);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on the first page, so the index never goes below 0.
                if (pagerAdapter.getSelectedPage() > 0) {
                    pagerAdapter.onPageSelected(pagerAdapter.getSelectedPage() - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous button starts hidden, so the first press of next shows it.
                if (!prevButton.isShown())
                    prevButton.setVisibility(View.VISIBLE);

                // On the last page, index 4, next finishes the introduction instead of moving
                // forward.
                if (pagerAdapter.getSelectedPage() == pageCount - 1) {
                    getRegistrationActivity().gettingStartedEnded();
                } else {
                    pagerAdapter.onPageSelected(pagerAdapter.getSelectedPage() + 1);
                }

            }
        });

        return view;
    }

    /**
     * Reloads the button labels for the new configuration and puts a new adapter on the existing
     * pager and tab host.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        prevButton.setText(getString(R.string.prev_btn));
        nextButton.setText(getString(R.string.next_btn));
        pagerAdapter = new GettingStartedPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);
        viewPager.setAdapter(pagerAdapter);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getItem(i);
        }
    }

    /**
     * Tab tags are the page indices "0" to "4" as strings, which the listener below parses back
     * into an int. Each tab is registered with the adapter under the class of that page's
     * fragment.
     */
    private void setupTabs(ViewGroup container) {
        tabHost.setup();
        for (int i = 0; i < pageCount; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(i + "");
            RelativeLayout tabIndicator = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.getting_starred_tab_indikator, container, false);
            tabSpec.setIndicator(tabIndicator);
            pagerAdapter.addTab(tabSpec, pagerAdapter.getItem(i).getClass(), null);
        }
        tabHost.setCurrentTab(0);

        // Replaces the listener the adapter set on the tab host, so it forwards the change to the
        // adapter before updating the buttons.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                pagerAdapter.onTabChanged(tag);
                updateButtonColors(Integer.valueOf(tag));
            }
        });
    }


    /**
     * Previous is hidden only on the first page. Next uses the active colour only on the last
     * page, index 4, and the inactive colour everywhere else.
     */
    private void updateButtonColors(int tabIndex) {
        int nextButtonColor = inactiveColor;
        switch (tabIndex) {
            case 0:
                prevButton.setVisibility(View.GONE);
                break;
            case 4:
                prevButton.setVisibility(View.VISIBLE);
                nextButtonColor = activeColor;
                break;
            default:
                prevButton.setVisibility(View.VISIBLE);
                break;
        }
        nextButton.setTextColor(nextButtonColor);
    }

}
