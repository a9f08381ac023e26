/*
 * Hosts a five-page walkthrough: a ViewPager of GettingStartedFragment pages kept in step with a
 * row of tab indicators, plus close, previous and next controls. The adapter is created before
 * setupTabs, because it registers itself on both the pager and the tab host and setupTabs adds
 * every tab through it. The previous and next buttons move pages through the tab host, whose
 * change listener then moves the pager and updates which navigation buttons are visible.
 */
package com.zalrebex.wispapp.screens.settings;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;

public class WhyZangiFragment extends BaseActionFragment {

    private static String TAG = WhyZangiFragment.class.getCanonicalName();

    private ImageView closeButton;
    private ViewPager viewPager;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private TextView nextButton;
    private TextView prevButton;

    private WhyZangiPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.why_zangi_fragment, container, false);
        closeButton = (ImageView) rootView.findViewById(R.id.close_button);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        tabHost = (TabHost) rootView.findViewById(R.id.tab_host);
        tabWidget = (TabWidget) rootView.findViewById(android.R.id.tabs);
        prevButton = (TextView) rootView.findViewById(R.id.preview_button_id);
        nextButton = (TextView) rootView.findViewById(R.id.next_button_id);
        // The child fragment manager is used because the pages are nested inside this fragment.
        pagerAdapter = new WhyZangiPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);
        viewPager.setAdapter(pagerAdapter);

        setupTabs();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation calls onPageSelected directly, which switches the current tab; the
                // tab-change listener set in setupTabs then moves the pager.
                if (pagerAdapter.getCurrentPosition() > 0) {
                    pagerAdapter.onPageSelected(pagerAdapter.getCurrentPosition() - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pagerAdapter.getCurrentPosition() < pagerAdapter.getCount()) {
                    pagerAdapter.onPageSelected(pagerAdapter.getCurrentPosition() + 1);
                }

            }
        });
        return rootView;
    }

    /**
     * Position 0 hides the previous button and position 4, the last of the five pages, hides the
     * next button; every other position shows both.
     */
    private void updateNavigationButtons(int position) {
        switch (position) {
            case (0):
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case (4):
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                break;
            default:
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);

        }
    }
    private void setupTabs() {
        // setup() has to run before tabs are added when the TabHost is looked up by id instead of
        // being hosted by a TabActivity.
        tabHost.setup();

        for (int i = 0; i < 5; i++) {

            // Tab tags are the page indexes as strings, "0" to "4", which lets the change listener
            // turn a tag back into a position with Integer.valueOf.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + i);

            RelativeLayout tabIndikatorView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.getting_starred_tab_indikator, null);

            tabSpec.setIndicator(tabIndikatorView);
            // getItem(i) is called here only to obtain the page class for the tab's record.
            pagerAdapter.addTab(tabSpec, pagerAdapter.getItem(i).getClass(), null);
        }
        tabHost.setCurrentTab(0);

        // This listener replaces the adapter, which registered itself on the tab host in its
        // constructor, so it forwards to pagerAdapter.onTabChanged before updating the buttons.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                pagerAdapter.onTabChanged(s);
                updateNavigationButtons(Integer.valueOf(s));
            }
        });
    }

}
