/*
 * Keeps a ViewPager and a TabHost in step: a page selection switches the tab, and a tab change
 * moves the pager. getItem builds a new page fragment for each position. Tabs get empty
 * placeholder content, so they serve only as indicators. selectedPage holds the last position
 * passed to onPageSelected, which the owning fragment's buttons also call to step between pages.
 */
package com.zalrebex.wispapp.screens.register;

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

public class GettingStartedPagerAdapter extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    private final ArrayList<TabInfo> tabInfos = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ViewPager viewPager;
    private final TabHost tabHost;
    Context context;

    public GettingStartedPagerAdapter(FragmentManager fm, Context context, TabHost tabHost, ViewPager pager) {
        super(fm);
        this.context = context;
        this.tabHost = tabHost;
        this.viewPager = pager;
        // Registers as both tab and page listener, replacing any earlier listener on either view.
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setOnPageChangeListener(this);
        // A limit of 5 keeps every one of the five pages attached once it has been created.
        viewPager.setOffscreenPageLimit(5);
    }

    /**
     * Tab content is an empty zero-size view, because the pages are shown by the pager.
     */
    static class TabViewFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public TabViewFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    static final class TabInfo {
        private final String tag;
        private final Class<?> fragmentClass;
        private final Bundle args;

        TabInfo(String tag, Class<?> _class, Bundle args) {
            this.tag = tag;
            this.fragmentClass = _class;
            this.args = args;
        }
    }

    /**
     * Records the tag, class and args, adds the tab, and instantiates a fragment of that class
     * into fragments before notifying the pager.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> _class, Bundle args) {
        tabSpec.setContent(new TabViewFactory(context));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, _class, args);
        tabInfos.add(info);
        tabHost.addTab(tabSpec);
        fragments.add(Fragment.instantiate(context, info.fragmentClass.getName(), info.args));
        notifyDataSetChanged();
    }

    /**
     * Returns a new fragment on every call, with the position stored under SELECTION_TAB_INFO for
     * GettingStartedPageFragment.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new GettingStartedPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("SELECTION_TAB_INFO", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at five, matching pageCount in GettingStartedFragment.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Section " + (position + 1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * Focus inside the tab widget is blocked while the tab switches, so selecting a tab does not
     * move focus into the widget; the earlier setting is then restored.
     */
    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        selectedPage = position;
    }

    private int selectedPage;

    public int getSelectedPage() {
        return selectedPage;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Uses the current tab index rather than the tag. Moving the pager fires onPageSelected, which
     * finds the tab already current, so the loop stops.
     */
    @Override
    public void onTabChanged(String tabId) {

        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
    }
}
