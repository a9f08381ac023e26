/*
 * Keeps a ViewPager and a TabHost in sync as a five-page adapter. The constructor registers the
 * adapter as listener on both widgets. A page change calls onPageSelected, which switches the tab
 * and records currentPosition. A tab change calls onTabChanged, which moves the pager to the tab's
 * index. addTab gives each tab an empty placeholder as its content, because the visible page lives
 * in the pager.
 */
package com.zalrebex.wispapp.screens.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class WhyZangiPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener,
        TabHost.OnTabChangeListener {

    Context context;
    private int currentPosition;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    private final ArrayList<TabInfo> pageInfos = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();


    /**
     * Produces an empty zero-size view for each tab, since the TabHost here only needs to show
     * indicators.
     */
    static class DummyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        public DummyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }
    /**
     * Immutable record of a tab's tag, page class and arguments, kept in pageInfos in the order
     * the tabs were added.
     */
    static final class TabInfo {
        private final String tag;
        private final Class<?> contentClass;
        private final Bundle arguments;

        TabInfo(String tag, Class<?> cls, Bundle args) {
            this.tag = tag;
            this.contentClass = cls;
            this.arguments = args;
        }
    }


    public WhyZangiPagerAdapter(FragmentManager fm, Context activity, TabHost tabHost, ViewPager viewPager) {
        super(fm);
        this.context = activity;
       this.tabHost = tabHost;
        this.viewPager = viewPager;
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setOnPageChangeListener(this);
        // A limit of 5 keeps up to five pages on each side in memory, which covers all five pages
        // from any position.
        this.viewPager.setOffscreenPageLimit(5);

    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> cls, Bundle args) {
        tabSpec.setContent(new DummyTabContentFactory(context));
        String tabTag = tabSpec.getTag();
        TabInfo info = new TabInfo(tabTag, cls, args);
        pageInfos.add(info);
        tabHost.addTab(tabSpec);
        fragments.add(Fragment.instantiate(context, info.contentClass.getName(), info.arguments));
        notifyDataSetChanged();
    }


    @Override
    public Fragment getItem(int position) {
        // A new GettingStartedFragment is built for each position, with the position stored under
        // "SELECTION_TAB_INFO" so the page can pick its layout and link.
        Fragment fragmant = new GettingStartedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("SELECTION_TAB_INFO",position);
        fragmant.setArguments(bundle);
        return fragmant;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are 1-based: position 0 gives "Section 1".
        return "Section " + (position + 1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        // Descendant focus is blocked while the tab changes so the tab widget does not take focus
        // from the pager; the previous setting is restored afterwards.
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        // currentPosition is only written here, so it follows every page reached through
        // onPageSelected, whether from a swipe or from the fragment's previous and next buttons.
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabChanged(String tabId) { 
        // The tab id is ignored; the tab host's current index is used as the pager position.
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

}
