/*
 * Keeps a ViewPager and a TabHost showing the same index: onPageSelected moves the tab, and
 * onTabChanged moves the page. Page and tab match by index, so tabs must list the tabs in the
 * order addTab adds them. onTabChanged is not registered with the tab host by this class; whoever
 * builds it has to route tab changes here. Each page is a StickerListFragment made from the tab's
 * value.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;

import java.util.ArrayList;

/**
 * Pages of the sticker market: one StickerListFragment per market tab, kept in step with the
 * TabHost above the pager.
 */
public class StickersPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private final ArrayList<StickersTabInfoItem> tabs;
    private final Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;

    public StickersPagerAdapter(FragmentManager fm, ArrayList<StickersTabInfoItem> tabs, Context context, TabHost tabHost, ViewPager viewPager) {
        super(fm);
        this.tabs = tabs;
        this.context = context;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        // The adapter listens to its own pager from construction on, so page swipes move the tab.
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Adds the tab's indicator; the page itself comes from getItem, so the tab content is an
     * empty view.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        // The TabHost needs content for each tab, but the pages live in the pager, so each tab
        // gets an empty view with zero minimum size.
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View view = new View(context);
                view.setMinimumWidth(0);
                view.setMinimumHeight(0);
                return view;
            }
        });
        tabHost.addTab(tabSpec);
        // The page count is read from tabs, not from the tab host, so the matching entry must
        // already be in tabs when this is called.
        notifyDataSetChanged();
    }

    public void onTabChanged(String tabId) {
        // Uses the tab host's current index; with tab order matching tabs, index 2 opens the third
        // page.
        viewPager.setCurrentItem(tabHost.getCurrentTab());
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Each fragment is told which list to show through the "SELECTION_TAB_LIST" argument, the
        // tab's value; FragmentPagerAdapter calls getItem only when it has no fragment for that
        // position yet.
        args.putString("SELECTION_TAB_LIST", tabs.get(position).getValue());
        return Fragment.instantiate(context, StickerListFragment.class.getName(), args);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Moving the tab keeps the indicator under the page the user swiped to.
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
