/*
 * Pages the sticker and emoji tabs held in a TabItem list. When the pager asks for a page, it
 * builds a fresh fragment by tab type: a sticker detail page for a bucket, the recent stickers
 * page, or the emoji page. getItemPosition always answers POSITION_NONE, so every
 * notifyDataSetChanged makes the pager drop and rebuild all its pages.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalrebex.wispapp.screens.sms.EmojiFragment;
import com.zalrebex.wispapp.screens.sms.tabs.api.TabItem;
import com.zalrebex.wispapp.screens.sms.tabs.impl.BucketTabItem;
import com.zalrebex.wispapp.screens.stikers.RecentStickersFragment;
import com.zalrebex.wispapp.screens.stikers.StickerDetailFragment;
import com.zalrebex.zangi.core.model.data.ServerConfig;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private List<TabItem> tabs = new ArrayList<>();

    public TabPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addTab(TabItem tab) {
        // Only addTab notifies the pager. setTabs and addTabs change the list silently and leave
        // the notify to the caller.
        tabs.add(tab);
        notifyDataSetChanged();
    }

    public void setTabs(List<TabItem> tabs) {
        // Copies the given list, so later changes to the caller's list do not reach the pager.
        this.tabs = new ArrayList<>(tabs);
    }

    public void addTabs(List<TabItem> tabs) {
        this.tabs.addAll(tabs);
    }

    public List<TabItem> getTabs() {
        // Returns the live list; changes made through it reach the pager only after a notify.
        return tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A null tab, or a type without a case, yields a null fragment.
        TabItem tab = tabs.get(position);
        if (tab != null) {
            switch (tab.getType()) {
                case BUCKET:
                    BucketTabItem bucketTabItem = (BucketTabItem) tab;
                    ServerConfig config = bucketTabItem.getConfig();
                    // The config's version is unboxed to long and narrowed to int before being
                    // passed to newInstance.
                    fragment = StickerDetailFragment.newInstance((int) (long) config.getVersion(), config);
                    break;
                case RECENT:
                    fragment = Fragment.instantiate(getContext(), RecentStickersFragment.class.getName());
                    break;
                case EMOJI:
                    fragment = Fragment.instantiate(getContext(), EmojiFragment.class.getName());
                    break;
            }
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone forces the pager to rebuild its pages after any change to
        // the tab list.
        return POSITION_NONE;
    }
}
