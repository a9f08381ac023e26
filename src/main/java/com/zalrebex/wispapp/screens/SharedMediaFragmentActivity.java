/*
 * Shows three tabs in a ViewPager tied to a TabLayout. The media and files tabs both use
 * SharedMediaFragment and differ only by a message-status argument, while the links tab uses
 * SharedMediaLinkFragment. Before the layout is built, the numbers extra is copied into the key
 * the fragments read, so the fragments find it in this activity's intent. A static reference to
 * the live instance is kept from onCreate until that same instance is destroyed.
 */
package com.zalrebex.wispapp.screens;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.sharedmedia.SharedMediaFragment;
import com.zalrebex.wispapp.screens.sharedmedia.SharedMediaLinkFragment;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.core.enums.MessageStatus;
import com.zalrebex.zangi.core.util.AppConstants;

/**
 * Shows the media, files and links shared with the numbers (or group) named in the intent, one
 * tab each.
 */
public class SharedMediaFragmentActivity extends AppModeNotifierActivity {
    /**
     * Points at the most recently created instance. onDestroy clears it only if it still points at
     * itself, so an older instance going away does not wipe a newer one's reference.
     */
    public static SharedMediaFragmentActivity sInstance;

    /**
     * Array order fixes both tab order and page count: index 0 is media, 1 is files, 2 is links,
     * matching getItem.
     */
    private static final int[] TITLES = {R.string.shared_media_tab, R.string.shared_files_tab, R.string.shared_links_tab};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // The contact screen passes its numbers under SHARED_MEDIA_NUMBERS; the fragments read
        // USER_PHONE_NUMBER_FOR_MEDIA.
        if (!getIntent().hasExtra(AppConstants.USER_PHONE_NUMBER_FOR_MEDIA)) {
            // If SHARED_MEDIA_NUMBERS is absent too, getStringArrayExtra returns null and that
            // null is stored, so the key then exists with no value.
            getIntent().putExtra(AppConstants.USER_PHONE_NUMBER_FOR_MEDIA, getIntent().getStringArrayExtra(AppConstants.SHARED_MEDIA_NUMBERS));
        }
        setContentView(R.layout.shared_media_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 2 is the links tab. Of the rest, 0 gets MessageStatus.MEDIA and 1 gets
                // FILE; getCount is 3, so no other position occurs.
                if (position == 2) {
                    return new SharedMediaLinkFragment();
                }
                Bundle args = new Bundle();
                args.putSerializable("MEDIA_TYPE_BUNDLE_KEY", position == 0 ? MessageStatus.MEDIA : MessageStatus.FILE);
                Fragment fragment = new SharedMediaFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
