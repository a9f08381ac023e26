/*
 * Serves the three main screens to a pager and keeps a reference to each live page so
 * getFragmentAt can return it. getItem builds a new fragment for positions 0 to 2. instantiateItem
 * records whatever the base class returns, which may be a fragment restored from saved state
 * rather than one getItem built. The page count is fixed by the constructor.
 */
package com.zalrebex.wispapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zalrebex.wispapp.screens.recent.ChatsFragment;
import com.zalrebex.wispapp.screens.contactinfo.ContactsFragment;
import com.zalrebex.wispapp.screens.sms.ChatHistoryFragment;

public class MainTabsAdapter extends FragmentStatePagerAdapter {


    private int tabCount;
    private Fragment firstFragment, secondFragment, thirdFragment;

    public MainTabsAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        // The base class can return a restored fragment without ever calling getItem, so the
        // stored reference is refreshed on every instantiation.
        Object object = super.instantiateItem(container, i);
        switch (i) {
            case 0:
                firstFragment = (Fragment) object;
                break;
            case 1:
                secondFragment = (Fragment) object;
                break;
            case 2:
                thirdFragment = (Fragment) object;
                break;
        }
        return object;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 return null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ChatHistoryFragment();
                firstFragment = fragment;
                break;

            case 1:
                fragment = new ChatsFragment();
                secondFragment = fragment;
                break;

            case 2:
                fragment = new ContactsFragment();
                thirdFragment = fragment;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * Returns null for a page not yet instantiated or for a position outside 0 to 2.
     */
    public Fragment getFragmentAt(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = firstFragment;
                break;

            case 1:
                fragment = secondFragment;
                break;

            case 2:
                fragment = thirdFragment;
                break;
        }
        return fragment;
    }
}
