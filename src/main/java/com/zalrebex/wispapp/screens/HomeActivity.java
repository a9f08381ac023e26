/*
 * Runs the main tabbed home screen, with three pages (messages, recents, contacts) in a ViewPager
 * kept in step with a TabLayout, plus a navigation drawer, a per-tab floating action button and
 * per-tab bar titles. onCreate builds the views and restores the tab index kept in
 * MainZangiActivity's shared arguments bundle. onResume refreshes the unread-message and
 * missed-call badges and registers the broadcast receivers; onPause unregisters them and saves the
 * current tab back into that bundle. A registration-changed broadcast triggers profile syncing and
 * an in-app billing inventory query. The billing helper is created in onStart and disposed in
 * onStop, and a static weak reference exposes the live instance to other screens.
 */
package com.zalrebex.wispapp.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.actions.NavigationAction;
import com.zalrebex.wispapp.adapter.MainTabsAdapter;
import com.zalrebex.wispapp.billing.utils.BillingErrorCode;
import com.zalrebex.wispapp.billing.utils.BillingProduct;
import com.zalrebex.wispapp.billing.utils.IabHelper;
import com.zalrebex.wispapp.billing.utils.Inventory;
import com.zalrebex.wispapp.billing.utils.Purchase;
import com.zalrebex.wispapp.listeners.MenuHost;
import com.zalrebex.wispapp.listeners.MenuListener;
import com.zalrebex.wispapp.extended.BadgeView;
import com.zalrebex.wispapp.extended.ScrollingFABBehavior;
import com.zalrebex.wispapp.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wispapp.screens.contactinfo.ContactsFragment;
import com.zalrebex.wispapp.screens.recent.ChatsFragment;
import com.zalrebex.wispapp.screens.widget.HomeMenuListener;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.screens.phone.ScreenDialerActivity;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.sms.TakePhotoActivity;
import com.zalrebex.wispapp.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.wispapp.screens.sms.ChatHistoryFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.service.ProfileManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.PrefKeys;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.signal.AvSession;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the MenuHost for HomeMenuListener, which swaps the toolbar and the selection menu
 * bar through setVisibilityMenu and setVisibilityToolbar.
 */
public class HomeActivity extends AppModeNotifierActivity implements MenuHost {
    private static final String TAG = HomeActivity.class.getCanonicalName();
    /**
     * Static so that other classes can reach the tabs; it is assigned in setupTabsWithBadge, and
     * the two BadgeViews are attached to it by tab index.
     */
    public static TabLayout tabLayout;
    private Toolbar toolbar;
    private View returnToCall;
    private DrawerLayout drawer;
    private View menu4home;
    /**
     * Tracks multi-selection on the messages tab; the back key, page scrolls and tab changes all
     * clear or check it.
     */
    private HomeMenuListener mSelectedListener;
    private CoordinatorLayout rootLayout;
    private AppBarLayout appbarLayout;
    /**
     * Re-read from the app bar container's layout params on every collapse or expand call rather
     * than cached once.
     */
    private AppBarLayout.Behavior behavior;
    private FloatingActionButton mFABButton;
    private ViewPager viewPager;
    private MainTabsAdapter mTabsAdapter;
    private BroadcastReceiver mSignallingBroadcastReceiver;
    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver mSMSReceiver;
    private BroadcastReceiver loginSuccess;
    private BadgeView smsBadge;
    private BadgeView recentBadge;
    /**
     * Held weakly so that the static holder does not keep a destroyed activity alive; it is set at
     * the end of onCreate and cleared in onDestroy, so getInstance returns null outside that
     * window.
     */
    private static WeakReference<HomeActivity> thisWeak = new WeakReference<HomeActivity>(null);

    /**
     * Synchronized together with setInstance so that readers on other threads see a whole
     * reference swap.
     */
    public static synchronized HomeActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(HomeActivity s) {
        thisWeak = new WeakReference<HomeActivity>(s);
    }

    /**
     * Back key handling in priority order: an active call brings the call screen forward, then an
     * open drawer is closed, then the current tab may consume the key. Returning true stops the
     * event; anything not consumed falls through to the superclass.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AvSession.hasActiveSession()) {
                getScreenService().showCallScreen();
                return true;
            }

            if(drawer.isDrawerOpen(Gravity.START)){
                drawer.closeDrawer(Gravity.START);
                return true;
            }

            switch (this.viewPager.getCurrentItem()) {
                case 0:
                    ChatHistoryFragment chatHistryFragment = (ChatHistoryFragment)mTabsAdapter.getFragmentAt(0);
                    // Selection mode is checked before search, so with both active the first back
                    // press only leaves selection and a second press collapses the search.
                    if (mSelectedListener.isSelectionMode()) {
                        mSelectedListener.clearSelection();
                        setVisibilityToolbar();
                        return true;
                    }

                    if (chatHistryFragment != null && chatHistryFragment.isSearchExpanded()) {
                        // If the collapse reports false, the break hands the key to the superclass
                        // instead of swallowing it.
                        if (!chatHistryFragment.collapseSearch()) {
                            break;
                        }
                        return true;
                    }

                    break;
                case 1:
                    ChatsFragment chatFragmentRecents = (ChatsFragment)mTabsAdapter.getFragmentAt(1);
                    if(chatFragmentRecents != null && chatFragmentRecents.isSearchActive() && chatFragmentRecents.closeSearch()){
                        return true;
                    }

                    break;
                case 2:
                    ContactsFragment contactFragment = (ContactsFragment)mTabsAdapter.getFragmentAt(2);
                    if(contactFragment != null && contactFragment.isSearchExpanded() && contactFragment.collapseSearch()){
                        return true;
                    }

                    break;
            }
        }

        return super.processKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1006 makes the contact list and the image cache refresh through broadcasts;
        // every result, including that one, is then forwarded to ZangiApplication.
        switch (requestCode) {
            case 1006:
                sendBroadcast(new Intent("com.zalrebex.wispapp.updateContactListUI"));
                sendBroadcast(new Intent("com.zalrebex.wispapp.updateImageCache"));
                break;
        }

        ZangiApplication.onPermissionActivityResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resets the language-change flag to false before the superclass sets up the activity; it
        // is written only when it is currently true.
        if (WispEngine.getInstance().getConfigurationService().getBoolean(AppConstants.IS_LANGUAGE_CHANGE,false)) {
            WispEngine.getInstance().getConfigurationService().putBoolean(AppConstants.IS_LANGUAGE_CHANGE, false, true);
        }
        
        super.onCreate(savedInstanceState);

        // Starts the engine here, and again in onNewIntent, because the later service calls in
        // this method depend on it.
        if (!getEngine().isStarted()) {
            getEngine().initialize();
            getEngine().start();
        }
        // Stores a quarter of the saved screen width as the sticker row width, for example a saved
        // width of 1080 gives 270; with no saved width the default 0 gives 0.
        getConfigurationService().putInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", getConfigurationService().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 4);

        // Clears the status-icon flag whenever it reads as true, so after this point it stays
        // false.
        if(getConfigurationService().getBoolean(AppConstants.SHOW_STATUS_ICON, true)){
            getConfigurationService().putBoolean(AppConstants.SHOW_STATUS_ICON, false, true);
        }

        // Resets the numpad flag for tab 0; onTabSelected sets it to true for tabs 1 and 2.
        getConfigurationService().putBoolean(AppConstants.NUMPAD, false, true);

        // The display size is stored only once, when the stored value is still 0, using the second
        // element returned by DisplayUtils.getScreenSize.
        if (getConfigurationService().getInt(PrefKeys.DISPLAY_SIZE, 0) == 0) {
            getConfigurationService().putInt(PrefKeys.DISPLAY_SIZE, DisplayUtils.getScreenSize(this)[1], true);
        }

        // Only the API 21+ layout has the AppBarLayout and CoordinatorLayout; on older versions
        // appbarLayout stays null, so collapseToolbar and expandToolbar do nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            setContentView(R.layout.home_activity_lollipop);

            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        } else {
            setContentView(R.layout.home_activity);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        menu4home = findViewById(R.id.linear_layout_menu_4_home);
        mSelectedListener = new HomeMenuListener(menu4home, this);

        mFABButton = (FloatingActionButton) findViewById(R.id.fabButton);
        mFABButton.setOnClickListener(fabClickLisnener);

        returnToCall = findViewById(R.id.return_to_call_tv);
        returnToCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScreenService().showCallScreen();
                returnToCall.setVisibility(View.GONE);
            }
        });
        // The return-to-call banner starts out shown only if a call session exists at creation;
        // clicking it or calling returnToCallSetVisibility hides it.
        if(AvSession.hasActiveSession()) {
            returnToCall.setVisibility(View.VISIBLE);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Provisional title; setupTabsWithBadge sets it again from the restored tab position.
        setBarTitleByTab(0);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Drawer toggle that wires the hamburger icon to the drawer; on opening it hides the soft
        // keyboard and broadcasts a balance request so the drawer can show fresh data.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if(HomeActivity.getInstance() != null) {
                    InputMethodManager imm = (InputMethodManager) HomeActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(drawerView != null) {
                        imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                    }
                }

                sendBroadcast(new Intent("com.zalrebex.wispapp.GET_BALANCE_REQUEST"));
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
            }
        };

        this.drawer.setDrawerListener(drawerToggle);
        // Syncs the toggle icon with the drawer's current open or closed state after it has been
        // attached.
        drawerToggle.syncState();
        // Must run before setupTabsWithBadge, because it may store tab 1 or 2 in the shared
        // arguments, and setupTabsWithBadge reads that value to choose the first page.
        checkCalling(getIntent());
        setupTabsWithBadge();
        notifyUnreadMessages();
        showFreeMinutes();
        // showFreeMinutes has just set IS_FROM_FIRST_LOGIN to false in every case, so in effect
        // this block runs only while "continue" is still false.
        if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            // After a login the contacts tab is opened; below API 23 a Google Play Services
            // availability check also runs, and a non-zero status shows the library's error
            // dialog.
            if (MainZangiActivity.getArguments().getBoolean("com.zalrebex.wispapp.fromLogin", false)) {
                this.viewPager.setCurrentItem(2);
                if (Build.VERSION.SDK_INT < 23) {
                    int version = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (version != 0) {
                        GooglePlayServicesUtil.getErrorDialog(version, this, 69).show();
                    }
                }
            }

            // "continue" is only persisted once signalling is connected, so until then this
            // first-run block repeats on every creation.
            if (getSignallingService().isConnected()) {
                getConfigurationService().putBoolean("continue", true, true);
            }

            getConfigurationService().putBoolean("isRegistred", true, true);
        }

        if (getIntent().getExtras() != null) {
            switchScreenIfNeeded(getIntent().getExtras());
        }

        setInstance(this);
    }

    /**
     * Opens the screen named by a NavigationAction extra; with the key absent or the value null it
     * does nothing. SHOW_CHAT finishes any existing conversation screen, along with the photo and
     * gallery screens opened from it, then starts a new one with the same extras. SHOW_CONTACT
     * shows the contact info fragment with the bundle as its arguments.
     */
    private void switchScreenIfNeeded(Bundle b) {
        if (b.containsKey("com.zalrebex.wispapp.NAVIGATION_TYPE")) {
            NavigationAction navigationAction = (NavigationAction) b.get("com.zalrebex.wispapp.NAVIGATION_TYPE");
            if( navigationAction != null ) {
                switch (navigationAction) {
                    case SHOW_CHAT:
                        Intent chatIntent = new Intent(this, ConversationActivity.class);
                        if (ConversationActivity.getInstance() != null) {
                            ConversationActivity.getInstance().finish();
                            if (TakePhotoActivity.getInstance() != null)
                                TakePhotoActivity.getInstance().finish();
                            ZangiFileGalleryActivity.finishInstance();
                        }
                        chatIntent.putExtras(b);
                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(chatIntent);
                        break;
                    case SHOW_CONTACT:
                        getScreenService().showFragmentWithArgs(ContactInfoFragment.class, b);
                        break;
                }
            }
        }
    }

    /**
     * Builds the three tabs in a fixed order (0 messages, 1 recents, 2 contacts) that the index
     * switches across this class rely on. It then wires the pager in both directions: the pager
     * moves the tabs through TabLayoutOnPageChangeListener, and the tabs move the pager in
     * onTabSelected.
     */
    private void setupTabsWithBadge(){
        HomeActivity.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        HomeActivity.tabLayout.addTab(HomeActivity.tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
        HomeActivity.tabLayout.addTab(HomeActivity.tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
        HomeActivity.tabLayout.addTab(HomeActivity.tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts));
        // Gravity 0 is TabLayout's fill mode, which spreads the tabs across the full width.
        HomeActivity.tabLayout.setTabGravity(0);

        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Both offsets are zero only when a page sits exactly in place, so any selection
                // is dropped once the pager settles and does not carry across pages.
                if (positionOffset == 0 && positionOffsetPixels == 0) {
                    mSelectedListener.clearSelection();
                }
            }

            @Override   
            public void onPageSelected(int i) {
            }

            @Override  
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The adapter is sized from the tab count, which is 3 here, so pages and tabs line up by
        // index.
        this.mTabsAdapter = new MainTabsAdapter(getSupportFragmentManager(), HomeActivity.tabLayout.getTabCount());

        this.viewPager.setAdapter(this.mTabsAdapter);
        // On API 11+ the limit of 3 keeps all the other pages loaded, so the fragments the back
        // key looks up with getFragmentAt stay attached.
        if (Build.VERSION.SDK_INT >= 11) {
            this.viewPager.setOffscreenPageLimit(3);
        } else {
            this.viewPager.setOffscreenPageLimit(1);
        }

        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(HomeActivity.tabLayout));
        // Restores the last tab saved in the shared arguments by onPause, onTabSelected or
        // checkCalling, defaulting to the messages tab.
        int position = MainZangiActivity.getArguments().getInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 0);
        this.viewPager.setCurrentItem(position);
        setBarTitleByTab(position);

        HomeActivity.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override   
            public void onTabSelected(TabLayout.Tab tab) {
                expandToolbar();
                ScrollingFABBehavior.animateFab(mFABButton, -1);

                int position = tab.getPosition();
                setBarTitleByTab(position);
                setFABButtonByTab(position);
                viewPager.setCurrentItem(tab.getPosition());

                MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", position);

                if (position == 1) {
                    getConfigurationService().putInt(AppConstants.MISSED_CALLS_LABEL, 0);
                    ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                    setMissedBadge();
                } if (position == 2) {
                    getContactService().checkContactsForChanges();
                }

                if(position != 0) {
                    getConfigurationService().putBoolean(AppConstants.NUMPAD, true, true);
                } else {
                    getConfigurationService().putBoolean(AppConstants.NUMPAD, false, true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                if (position == 0 && mSelectedListener.isSelectionMode()) {
                    setVisibilityToolbar();
                } if (position == 1 && getConfigurationService().getInt(AppConstants.MISSED_CALLS_LABEL, 0) > 0) {
                    getConfigurationService().putInt(AppConstants.MISSED_CALLS_LABEL, 0);
                    ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                    setMissedBadge();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The badges are created last; setMessagesBadge and setMissedBadge check them for null, so
        // any earlier call simply does nothing.
        this.recentBadge = new BadgeView(this, HomeActivity.tabLayout, 1);
        this.smsBadge = new BadgeView(this, HomeActivity.tabLayout, 0);
    }

    @Override
    protected void onStart() {
        initIab();
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            destroyIab();
        } catch (IabHelper.IabException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setInstance(null);
    }

    /**
     * Disposes the helper only if its setup finished, but drops the reference in any case; with
     * purchases disabled it does nothing at all.
     */
    private void destroyIab() throws IabHelper.IabException {
        if(AppConstants.GOOGLE_PURCHASE_ENABLED) {
            if(iabHelper != null && iabStarted) {
                iabHelper.dispose();
                iabStarted = false;
            }
            iabHelper = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "!!!!!onNewIntent=" + intent);

        if (!getEngine().isStarted()) {
            getEngine().initialize();
            getEngine().start();
        }

        checkCalling(intent);
        if (intent.getExtras() != null) {
            switchScreenIfNeeded(intent.getExtras());
        }
    }

    /**
     * Registered in onResume and removed in onPause; the null guard stops a second registration.
     * On REGISTRATION_OK it checks contacts, syncs the user's own profile and avatar, and queries
     * the billing inventory.
     */
    private void initSignallingReceiver() {
        if (mSignallingBroadcastReceiver == null) {
            mSignallingBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                        ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.KEY);
                        if (args == null) {
                            Logger.error(TAG, "Invalid event args");
                            return;
                        } else {
                            Logger.info(TAG, "Home Signal Receive " + args.getEventType() + "!!!!!!!!!!");
                            switch (args.getEventType()) {
                                case REGISTRATION_OK:
                                    getContactService().checkContactsWithoutChanges();
                                    // The user's own number, or an empty string, is the key for
                                    // profile lookup, fetch and avatar download.
                                    String phone = PhoneUtils.getDisplayNameOr("");
                                    ProfileManager pManager = WispEngine.getInstance().getProfileManager();
                                    Profile p = pManager.getProfile(phone);

                                    // With no local profile it is fetched from the server. With
                                    // state 1 the avatar is always downloaded. Otherwise it is
                                    // downloaded only when no local image exists and the state is
                                    // 5 or 2.
                                    if (p == null) {
                                        pManager.fetchUserProfileFromServer(phone);
                                    } else {
                                        if (p.getState() == 1) {
                                            pManager.downloadProfileImage(p, phone, "avatar");
                                        } else {
                                            if (!pManager.hasProfileImage(phone, true)) {
                                                if (p.getState() == 5 || p.getState() == 2) {
                                                    pManager.downloadProfileImage(p, phone, "avatar");
                                                }
                                            }
                                        }
                                    }

                                    // Billing failures are logged and caught here so they cannot
                                    // escape the receiver's handling of the registration event.
                                    try {
                                        queryIab();
                                    } catch (Exception e) {
                                        Logger.error(TAG, e.getMessage());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            };
            registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED"));
        }
    }

    private void deinitSignallingReceiver() {
        if(mSignallingBroadcastReceiver != null) {
            unregisterReceiver(mSignallingBroadcastReceiver);
            mSignallingBroadcastReceiver = null;
        }
    }

    /**
     * New receiver objects are created on every resume and paired with the registrations in
     * registerBroadcastRecvs; onPause unregisters them through unRegisterBroadcastRecvs.
     */
    private void initBroadcastRecvs(){
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override  
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };

        mSMSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMessagesBadge();
            }
        };

        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isFromLogin = MainZangiActivity.getArguments().getBoolean("com.zalrebex.wispapp.fromLogin", false);

                if (getConfigurationService().getBoolean("continue", false)) {
                    if (!getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                        return;
                    }
                }

                if (isFromLogin) {
                    getConfigurationService().putBoolean("continue", true, true);
                    getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                }
            }
        };
    }

    private void registerBroadcastRecvs(){
        this.registerReceiver(mSMSReceiver, new IntentFilter("com.zalrebex.wispapp.ScreenTabSms.badge"));

        this.registerReceiver(mMissedCallReceiver, new IntentFilter("com.zalrebex.wispapp.ScreenRecent.badge"));

        this.registerReceiver(loginSuccess, new IntentFilter("com.zalrebex.wispapp.LOGIN_SUCCESS"));
    }

    /**
     * Must only run after registerBroadcastRecvs; onResume and onPause keep the two calls paired.
     */
    private void unRegisterBroadcastRecvs(){
        this.unregisterReceiver(mSMSReceiver);

        this.unregisterReceiver(mMissedCallReceiver);

        this.unregisterReceiver(loginSuccess);
    }

    /**
     * Clears IS_FROM_FIRST_LOGIN whenever "continue" is false or the flag is set; in the remaining
     * case it is already false, so after this call the flag always reads false.
     */
    public void showFreeMinutes() {
        if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN",false)) {
            getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    /**
     * Asks any registered messages-badge receiver to refresh; this activity's own receiver is
     * registered only from onResume, which also refreshes the badge directly.
     */
    private void notifyUnreadMessages(){
        sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenTabSms.badge"));
    }

    /**
     * Routes on the action extra. If a call screen exists and any action is present, this screen
     * finishes and the call screen is shown. Action 7, logged as a missed notification, selects
     * recents and broadcasts a badge refresh. Action 3 selects contacts. The tab choices go
     * through the shared arguments bundle and are not applied to the pager here.
     */
    private void checkCalling(Intent intent) {
        if(intent != null && intent.getExtras() != null) {
            if(CallingFragmentActivity.getInstance() != null && intent.getIntExtra(AppConstants.ZANGI_ACTION, -1) != -1) {
                finish();
                getScreenService().showCallScreen();
            } else if (7 == intent.getIntExtra(AppConstants.ZANGI_ACTION, -1)) {
                Logger.info(TAG, "!!!!!Missed notification");
                MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 1);
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenRecent.badge"));
            } else if (3 == intent.getIntExtra(AppConstants.ZANGI_ACTION, -1)) {
                MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 2);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        deinitSignallingReceiver();
        // Saves the visible tab so the next creation or setMissedBadge call returns to it.
        MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", this.viewPager.getCurrentItem());
        unRegisterBroadcastRecvs();
    }

    @Override
    protected void onResume() {
        // Badges are refreshed directly before the receivers are registered, so counts that
        // changed while paused show up at once. Clearing the current conversation tells the
        // messaging service that no chat is open. The FROM_CALL_ACTIVITY flag reopens the dialer.
        super.onResume();

        initSignallingReceiver();
        setMessagesBadge();
        setMissedBadge();
        ZangiMainApplication.setAppIconBadge(this);
        initBroadcastRecvs();
        registerBroadcastRecvs();
        Logger.info("TAG", "Screen Home Resume!!!!!");
        getMessagingService().setCurrentConversation((ChatConversation)null);

        if (getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
        }
    }

    /**
     * Takes the unread count from storage. For 4, the badge shows "4" and pops from scale 0 to 1.2
     * over 300 ms, then settles from 1.2 to 1 over 150 ms, both centred on the badge. A count of 0
     * or less hides it.
     */
    private void setMessagesBadge(){
        if(smsBadge != null) {
            int count = getStorageService().getUnreadCount();
            if (count > 0) {
                smsBadge.setText(Integer.toString(count));
                final ScaleAnimation in = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                final ScaleAnimation out = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                in.setFillAfter(false);
                in.setDuration(300);
                out.setDuration(150);
                smsBadge.show(in, out);
            } else {
                smsBadge.hide();
            }
        }
    }

    /**
     * Reads the missed-call counter from configuration. A positive count shows it with the same
     * pop animation. Zero hides the badge, moves the pager back to the saved tab and cancels
     * missed-call notifications through the engine. A null pager skips everything.
     */
    private void setMissedBadge(){
        if(recentBadge != null) {
            int count = getConfigurationService().getInt(AppConstants.MISSED_CALLS_LABEL, 0);
            if(viewPager != null) {
                if (count > 0) {
                    recentBadge.setText(Integer.toString(count));
                    final ScaleAnimation in = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    final ScaleAnimation out = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    in.setFillAfter(false);
                    in.setDuration(300);
                    out.setDuration(150);
                    recentBadge.show(in, out);
                }
                if(count == 0){
                    recentBadge.hide();
                    viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 0));
                    getEngine().cancelMissedCalls();
                }
            }
        }
    }

    /**
     * The action depends on the visible page: tab 0 starts a new conversation with no current chat
     * set, tab 1 opens the dialer and tab 2 opens the native add-contact screen with an empty
     * value.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    WispEngine.getInstance().getMessagingService().setCurrentConversation((ChatConversation) null);
                    getScreenService().showFragmentWithArgs(ConversationFragment.class, new Bundle());
                    break;
                case 1:
                    startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
                    break;
                case 2:
                    AbstractZangiActivity.startNativeContactActivity(HomeActivity.this, "");
                    break;
            }
        }
    };

    public void setFABButtonByTab(int tab) {
        // The new-message icon is the default, so tab 0 and any unexpected index both keep it.
        int buttonImage = R.drawable.new_message_btn;

        switch (tab) {
            case 0:
                break;
            case 1:
                buttonImage = R.drawable.numpad_btn;
                break;
            case 2:
                buttonImage = R.drawable.add_contact_btn;
                break;
        }

        mFABButton.setImageResource(buttonImage);
    }

    public void setBarTitleByTab(int tab) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The generic title is kept for any index outside 0 to 2.
            int title = R.string.titel_zangi;
            switch (tab) {
                case 0:
                    title = R.string.indicator_messages;
                    break;
                case 1:
                    title = R.string.indicator_recent;
                    break;
                case 2:
                    title = R.string.indicator_contacts;
                    break;

            }

            actionBar.setTitle(title);
        }
    }

    /**
     * Collapses the app bar by sending the behavior an upward fling of velocity 10000 marked as
     * consumed. It does nothing below Lollipop or when the layout has no app bar.
     */
    public void collapseToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                RelativeLayout v = (RelativeLayout) findViewById(R.id.container_app_bar);

                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) v.getLayoutParams();
                behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000, true);
                }
            }
        }
    }

    /**
     * Mirror of collapseToolbar, using velocity -10000 and consumed false so the bar expands
     * fully; it runs on every tab selection.
     */
    public void expandToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                RelativeLayout v = (RelativeLayout) findViewById(R.id.container_app_bar);

                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) v.getLayoutParams();
                behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000, false);
                }
            }
        }
    }

    private IabHelper iabHelper;
    /**
     * Set to true only in the async setup callback and back to false on dispose, so queryIab waits
     * for both a helper and a finished setup.
     */
    private Boolean iabStarted = false;

    /**
     * Resets both product lists and refills four consumable product IDs on every start, so they do
     * not pile up across restarts. Setup runs asynchronously and reports through iabStarted.
     */
    private void initIab() {
        if(AppConstants.GOOGLE_PURCHASE_ENABLED) {
            skus.clear();
            skudLst.clear();
            skus.add("zangi.inapp.consumable_0");
            skus.add("zangi.inapp.consumable_1");
            skus.add("zangi.inapp.consumable_2");
            skus.add("zangi.inapp.consumable_3");

            String base64EncodedPublicKey = AppConstants.KEY_PART_C;

            iabHelper = new IabHelper(this, base64EncodedPublicKey);

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingErrorCode result) {
                    if (!result.isSuccess()) {
                        Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                        iabStarted = false;
                        return;
                    }

                    iabStarted = true;
                }
            });
        }
    }

    /**
     * The product IDs sent to the inventory query; skudLst collects the matching details that
     * validatePurchase uses to look up price and currency.
     */
    List skus = new ArrayList();
    List<BillingProduct> skudLst = new ArrayList();

    /**
     * Does nothing unless setup has finished. For each product it appends any details found, then
     * sends any owned purchase to validatePurchase. Because the details for a product are added
     * before its purchase is checked, the price lookup can find them.
     */
    private void queryIab() throws IabHelper.IabException {
            if (iabHelper != null && iabStarted) {
                if (HomeActivity.this == null) {
                    return;
                }

                Logger.info(TAG, "Iab setup successful");
                iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.OnInventoryQueryListener() {
                    @Override
                    public void onInventoryQueried(BillingErrorCode result, Inventory inv) {
                        if (result.isFailure()) {
                            Logger.error(TAG, "Query inventory error: " + result);
                        } else {

                            for (int i = 0; i < skus.size(); i++) {
                                BillingProduct skuDetails = inv.getSkuDetails((String) skus.get(i));
                                if (skuDetails != null) {
                                    skudLst.add(skuDetails);
                                }
                                if (inv.hasPurchase((String) skus.get(i))) {
                                    Purchase purchase = inv.getPurchase((String) skus.get(i));
                                    try {
                                        validatePurchase(purchase, false);
                                    } catch (IabHelper.IabException e) {
                                        e.printStackTrace();
                                    }
                                    Logger.info(TAG, "has not consumed prods");
                                }
                            }
                        }
                    }
                });
            }
        }

    /**
     * Finds the product's details by ID to get price and currency, both left null when none match.
     * It then submits package, product ID and token to the server. A null result is logged as no
     * connection and a not-ok result as not validated.
     */
    private void validatePurchase(Purchase purchase, boolean inApp) throws IabHelper.IabException {
        if (purchase != null) {
            ServiceResult<Boolean> result = null;

            BillingProduct skudet = null;

            for (int i = 0; i < skudLst.size(); i++) {
                if (purchase.getSku().equals(skudLst.get(i).getSku())) {
                    skudet = skudLst.get(i);
                    break;
                }
            }
            String price = null;
            String currency = null;

            if (skudet != null) {
                price = String.valueOf(skudet.getPrice());
                currency = skudet.getCurrency();
            }

            String packageName = getPackageName();
            String productId = purchase.getSku();
            String purchaseToken = purchase.getToken();

            try {
                result = HttpServiceClient.getInstance().submitAndroidPurchase(packageName, productId, purchaseToken, price, currency);
            } catch (Exception e) {
                Logger.error(TAG, "Error" + e.getMessage());
            }

            if (result != null) {
                if (result.isOk()) {
                    BaseActionFragment.showContextToastResId(this, R.string.iab_purchase_earlier_purchase);
                    sendBroadcast(new Intent("com.zalrebex.wispapp.GET_BALANCE_REQUEST"));

                    // Consumption is requested only after the server accepts the purchase, so the
                    // consumable can be bought again; the completion callback does nothing.
                    iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, BillingErrorCode result) {
                        }
                    });
                    Logger.info(TAG, "purchase validated successfully");
                } else {
                    Logger.info(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                Logger.info(TAG, "no connection");
            }
        }
    }

    @Override
    public void setVisibilityMenu() {
        menu4home.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void setVisibilityToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        menu4home.setVisibility(View.GONE);
    }

    @Override
    public MenuListener getMenuListener() {
        return mSelectedListener;
    }

    /**
     * Hides the return-to-call banner only once no call sessions remain; it never shows the
     * banner.
     */
    public void returnToCallSetVisibility() {
        if( AvSession.getSessionCount() <= 0) {
            returnToCall.setVisibility(View.GONE);
        }
    }
}
