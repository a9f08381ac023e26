/*
 * Drives the sticker store screen: it loads the sticker catalogue in the background, builds two
 * tabs backed by a ViewPager, and shows rotating banners. The catalogue is loaded for a language
 * and a country code. A load starts when the country sub-menu is built, when a country is picked,
 * on resume if a stored flag is set, or when an SMS broadcast mentions payment. A successful
 * result refills the tab info and banner ids, reloads the banner flipper and rebuilds the tab host
 * and pager adapter. Two broadcast receivers are registered in onResume and unregistered in
 * onPause: one adds banner views whose download has finished, the other watches incoming SMS text.
 * Swipes on the banner flipper move between banners, and a single tap stores the current banner's
 * id and opens the sticker market screen.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.StickerMarketActivity;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.billing.utils.IabHelper;
import com.zalrebex.wispapp.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StickersTabActivity extends AppModeNotifierActivity {

    public TabHost stickerTabHost;
    public TabWidget stickerTabtabWidget;
    StickersPagerAdapter mAppSectionsPagerAdapter;
    ViewPager mViewPager;
    private LinearLayout progressLayout;
    private Context mContext;
    private BroadcastReceiver banersDownloadeListener;
    private BroadcastReceiver incomingSmsListener;
    private ViewFlipper mViewFlipper;
    /**
     * Filled in place by handleResult; setUpTabHost reads entries 0 and 1 for the tab titles.
     */
    ArrayList<StickersTabInfoItem> mStickersTabInfo = new ArrayList<StickersTabInfoItem>();
    static final int RC_REQUEST = 10001;
    static final int TANK_MAX = 4;
    /**
     * Used with SWIPE_MIN_DISTANCE in onFling: a fling counts only if it moves more than 120 px
     * horizontally and its horizontal velocity magnitude exceeds 200.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int SWIPE_MIN_DISTANCE = 120;

    int mTank;
    static final String TAG = "TrivialDrive";

    static final String SKU_PREMIUM = "premium";
    static final String SKU_GAS = "gas";
    static final String SKU_INFINITE_GAS = "infinite_gas";

    boolean mIsPremium = false;
    private Menu stickersMenu;

    boolean mSubscribedToInfiniteGas = false;
    /**
     * Receives every touch event from the banner flipper and dispatches taps and flings to
     * FlingGestureListener.
     */
    private final GestureDetector detector = new GestureDetector(new FlingGestureListener());
    /**
     * Banner ids from the last successful load; each id is also used as the id of that banner's
     * view.
     */
    ArrayList<Integer> bannersList = new ArrayList<Integer>();
    private Animation.AnimationListener mAnimationListener;

    // The helper object
    IabHelper mHelper;
    /**
     * Overwritten by every downloadList call, so onDestroy can cancel only the most recently
     * started load.
     */
    AsyncTask downloadMarketList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stickers_tab_activity);
        if (Build.VERSION.SDK_INT >= 21) {
            View toolbarShadow = findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.stickers_store_text);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        stickerTabHost = (TabHost) findViewById(R.id.tabhost);
        stickerTabtabWidget = (TabWidget) findViewById(android.R.id.tabs);
        if (Build.VERSION.SDK_INT >= 21) {
            stickerTabtabWidget.setElevation(DisplayUtils.dpToPx(3));
        }
        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        mContext = this;
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        // Every touch is passed to the gesture detector, and true is returned either way, so the
        // flipper consumes all touch events.
        mViewFlipper.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (detector.onTouchEvent(event)) {
                    return true;
                } else {
                    return true;
                }
            }
        });
        mViewFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(StickersTabActivity.this, "hhhhhhhhhhhhhhhhhh", Toast.LENGTH_SHORT).show();
            }
        });
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
        // The flipper advances automatically every 4000 ms; onFling swaps the animations to match
        // the swipe direction.
        mViewFlipper.setAutoStart(true);
        mViewFlipper.setFlipInterval(4000);
        mViewFlipper.startFlipping();
        // Attached to the flipper's in-animation on each fling.
        mAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        };
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset before reloading so that one set flag triggers exactly one reload.
        if (WispEngine.getInstance().getConfigurationService().getBoolean(AppConstants.IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER, false)) {
            WispEngine.getInstance().getConfigurationService().putBoolean(AppConstants.IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER, false, true);
            downloadList(null);
        }
        // setUpTabHost replaces this adapter with a fresh one after every successful load.
        mAppSectionsPagerAdapter = new StickersPagerAdapter(getSupportFragmentManager(), mStickersTabInfo, this, stickerTabHost, mViewPager);
        // Creates and registers both receivers on every resume; onPause unregisters them.
        initBroadcastReceiver();
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(banersDownloadeListener);
        unregisterReceiver(incomingSmsListener);
    }

    /**
     * The wrapper's id is the bucket id cast to int; onSingleTapUp reads it back from the
     * flipper's current view.
     */
    private View createView(String filePath, long bucketId) {
        ImageView baner = new ImageView(this);
        RelativeLayout view = new RelativeLayout(this);
        view.setId((int) bucketId);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        baner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        baner.setImageBitmap(BitmapFactory.decodeFile(filePath));
        baner.setLayoutParams(params);
        view.addView(baner);
        return view;
    }

    /**
     * Drops the old tab indicators, pager children and adapter before setUpTabHost rebuilds them.
     */
    private void cleanTabHost() {
        stickerTabtabWidget.removeAllViews();
        mViewPager.removeAllViews();
        mAppSectionsPagerAdapter = null;
    }


    /**
     * Always creates exactly two tabs, tagged "0" and "1", so mStickersTabInfo must hold at least
     * two entries or get(i) throws.
     */
    private void setUpTabHost() {
        cleanTabHost();
        stickerTabHost.setup();
        mAppSectionsPagerAdapter = new StickersPagerAdapter(getSupportFragmentManager(), mStickersTabInfo, this, stickerTabHost, mViewPager);
        for (int i = 0; i < 2; i++) {
            TabHost.TabSpec tSpec = stickerTabHost.newTabSpec("" + i);

            RelativeLayout tabIndikator = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_indikator_sticker_view, null);
            TextView indikatorText = (TextView) tabIndikator.findViewById(R.id.indicator_text);
            indikatorText.setText(mStickersTabInfo.get(i).getValue());
            indikatorText.setAllCaps(true);
            tSpec.setIndicator(tabIndikator);
            // Each tab is registered with the class of the fragment the adapter returns for that
            // index.
            mAppSectionsPagerAdapter.addTab(tSpec, mAppSectionsPagerAdapter.getItem(i).getClass(), null);
        }
        stickerTabHost.setCurrentTab(0);
        stickerTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tab changes are forwarded to the pager adapter, which is expected to move the
                // ViewPager.
                mAppSectionsPagerAdapter.onTabChanged(tabId);
            }
        });

    }

    private void downloadList(String selectedCountryCode) {
        // Uses the stored language code unless it is "default", in which case the device locale's
        // language is mapped through PhoneUtils.getSupportedLanguage; a null country becomes "".
        final String storedLanguageCode = WispEngine.getInstance().getConfigurationService().getString(AppConstants.LANGUAGE_CODE, "default");
        final String languageCode = storedLanguageCode.equals("default") ? PhoneUtils.getSupportedLanguage(Locale.getDefault().getLanguage()) : storedLanguageCode;
        final String countryCode = selectedCountryCode == null ? "" : selectedCountryCode;
        downloadMarketList = new AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>>() {
            @Override
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
                stickerTabHost.setVisibility(View.INVISIBLE);
                enableDisableMenu(false);
            }

            @Override
            protected ServiceResult<StickersServiceResultItem> doInBackground(Void... params) {
                // Runs on the application's main executor thread, not the UI thread.
                return getZangiStickerService().fetchStickerPackage(languageCode, countryCode);
            }

            @Override
            protected void onPostExecute(ServiceResult<StickersServiceResultItem> stickersServiceResultItemServiceResult) {
                handleResult(stickersServiceResultItemServiceResult);
            }

            protected void handleResult(ServiceResult<StickersServiceResultItem> stickersServiceResultItemServiceResult) {
                // The menu is re-enabled before the cancellation check, so it is enabled again
                // even for a cancelled load.
                super.onPostExecute(stickersServiceResultItemServiceResult);
                enableDisableMenu(true);
                if (isCancelled()) return;
                // A null result leaves the progress layout visible and shows an error alert; a
                // result with no body or no tab info closes the screen.
                if (stickersServiceResultItemServiceResult != null) {
                    progressLayout.setVisibility(View.GONE);
                    stickerTabHost.setVisibility(View.VISIBLE);
                    if (stickersServiceResultItemServiceResult.getBody() != null && stickersServiceResultItemServiceResult.getBody().getTabInfo() != null) {
                        List<StickersTabInfoItem> items = stickersServiceResultItemServiceResult.getBody().getTabInfo();
                        mStickersTabInfo.clear();
                        mStickersTabInfo.addAll(items);
                        bannersList.clear();
                        // The banner list must be non-null here, because addAll throws on null.
                        bannersList.addAll(stickersServiceResultItemServiceResult.getBody().getBanners());
                        loadBaners(bannersList);
                        setUpTabHost();
                        // Must follow setUpTabHost, which replaced mAppSectionsPagerAdapter with a
                        // new instance.
                        mViewPager.setAdapter(mAppSectionsPagerAdapter);

                        // Instantiate every page up front
                        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
                            mAppSectionsPagerAdapter.getItem(i);
                        }
                    } else {
                        finish();
                    }
                } else {
                    showAlertWithMessage(R.string.not_connected_system_error);
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * The dialog cannot be cancelled by back or outside touch; the OK button only dismisses it,
     * and the dialog is registered with DialogUtils as the current dialog.
     */
    protected void showAlertWithMessage(int messege) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(this);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(messege);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        DialogUtils.setCurrentDialog(alert);
    }

    /**
     * Rebuilds only when the flipper's child count differs from bannersList; for example, 3
     * existing views and 3 new ids leave the flipper untouched even if the ids changed.
     */
    private void loadBaners(List<Integer> value) {
        if (mViewFlipper.getChildCount() != bannersList.size()) {
            if (mViewFlipper.getChildCount() > 0) {
                mViewFlipper.removeAllViews();
            }
            for (int i = 0; i < value.size(); i++) {
                File file = new File(getZangiStickerService().getBanerPath("" + String.valueOf(value.get(i))));
                // Banners already on disk are added at once; missing ones are requested for
                // download and added later by banersDownloadeListener when the completion
                // broadcast arrives.
                if (file.exists()) {
                    mViewFlipper.addView(createView(file.getAbsolutePath(), value.get(i)));
                } else {
                    // The remote path is the banner id, then "/baners", then the density folder
                    // for this device, with the file name "baner.png".
                    getZangiStickerService().downloadFile(String.valueOf(value.get(i)) +
                                    "/baners" + FileUtils.getDensityFolder(ZangiMainApplication.getContext()),
                            "baner.png", "");
                }
            }
        }
    }

    private void initBroadcastReceiver() {
        banersDownloadeListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isDownloaded = intent.getBooleanExtra("download_complite", false);
                // Because && short-circuits, fileName is read only when the download is complete;
                // a completed broadcast without a fileName extra would throw here.
                boolean isForBanner = isDownloaded && intent.getStringExtra("fileName").equals("baner.png");
                if (isDownloaded && isForBanner) {
                    // bucket_id must parse as a long; it becomes the new view's id.
                    mViewFlipper.addView(createView(intent.getStringExtra("file_path"), Long.parseLong(intent.getStringExtra("bucket_id"))));
                }
            }
        };
        registerReceiver(banersDownloadeListener, new IntentFilter(AppConstants.STICKER_DOWNLOAD_BROADCAST));

        incomingSmsListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra("com.zalrebex.wispapp.generic_sms_text");
                // Case-insensitive match, so a message such as "Payment received" triggers a
                // reload with no country code.
                if (msg != null && msg.toLowerCase().contains("payment")){
                    downloadList(null);
                }
            }
        };
        registerReceiver(incomingSmsListener, new IntentFilter("com.zalrebex.wispapp.generic_sms_receiver"));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled only here: a list still loading when the screen pauses finishes and is shown.
        if (downloadMarketList != null){
            downloadMarketList.cancel(true);
        }
    }

    /**
     * Removes group 0, which every country item added by addCountriesSubMenu belongs to.
     */
    private void cleanCountriesSubMenu(){
        if (stickersMenu != null && stickersMenu.hasVisibleItems()){
            MenuItem menuItem = stickersMenu.getItem(0);
            if (menuItem != null){
                Menu subMenu = menuItem.getSubMenu();
                if (subMenu != null){
                    subMenu.removeGroup(0);
                }
            }
        }
    }

    /**
     * All of these helpers work on the first item of the options menu and do nothing before
     * onCreateOptionsMenu has stored it.
     */
    private void addCountriesSubMenu(int position, String countryName, boolean checked){
        if (stickersMenu != null && stickersMenu.hasVisibleItems()){
            MenuItem menuItem = stickersMenu.getItem(0);
            if (menuItem != null){
                Menu subMenu = menuItem.getSubMenu();
                if (subMenu != null){
                    countryName = countryName.toLowerCase();
                    // The title is capitalised, so "GERMANY" becomes "Germany"; an empty name
                    // would make substring throw.
                    countryName = countryName.substring(0, 1).toUpperCase() + countryName.substring(1);
                    MenuItem item = subMenu.add(0, position, 0, countryName);
                    item.setCheckable(true);
                    if (checked){
                        item.setChecked(true);
                    }
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            item.setChecked(true);
                            // The title is upper-cased back into a code, so "Germany" is stored
                            // and requested as "GERMANY".
                            AppServices.getInstance().getConfigurationService().putString(AppConstants.STICKER_COUNTRY_CODE, item.getTitle().toString().toUpperCase());
                            downloadList(item.getTitle().toString().toUpperCase());
                            return true;
                        }
                    });
                }
            }
        }
    }

    private void selectCountryItemBy(int position, String name){
        if (stickersMenu != null && stickersMenu.hasVisibleItems()){
            MenuItem menuItem = stickersMenu.getItem(0);
            if (menuItem != null){
                Menu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {

                }
            }
        }
    }

    /**
     * Enables or disables only the first menu item, which holds the country sub-menu; before the
     * menu exists this does nothing.
     */
    private void enableDisableMenu(boolean flag){
        if (stickersMenu != null && stickersMenu.hasVisibleItems()){
            MenuItem menuItem = stickersMenu.getItem(0);
            if (menuItem != null){
                menuItem.setEnabled(flag);
            }
        }
    }

    /**
     * Without a menu or a country list nothing is built and no load starts.
     */
    private void buildStickerCountryesSubMenu(List<String> items){
        if (stickersMenu == null || items == null)
            return;
        cleanCountriesSubMenu();

        // The default selection is "WORLD WIDE" unless a list entry matches the saved country name
        // case-insensitively; if several match, the last one wins.
        String countryCode = "WORLD WIDE";
        String savedCountryName = AppServices.getInstance().getConfigurationService().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");
        for (String item : items) {
            if (item.toLowerCase().equals(savedCountryName.toLowerCase())) {
                countryCode = item;
            }
        }
        int i = 0;
        for (String item : items) {
            // The matching entry is checked, stored as the sticker country and loaded. For
            // example, items [World Wide, Germany] with the saved name "germany" check index 1 and
            // call downloadList("GERMANY"). If no entry matches, nothing is checked and no load
            // starts.
            if (item.toLowerCase().equals(countryCode.toLowerCase())) {
                addCountriesSubMenu(i, item, true);
                AppServices.getInstance().getConfigurationService().putString(AppConstants.STICKER_COUNTRY_CODE, countryCode.toUpperCase());
                downloadList(countryCode.toUpperCase());
                i++;
                continue;
            }
            addCountriesSubMenu(i, item, false);
            i++;
        }
        MenuItem item = stickersMenu.getItem(0);
        Menu subMenu = item.getSubMenu();
        if (subMenu != null) {
            // Makes group 0 exclusive, so only one country is shown as checked at a time.
            subMenu.setGroupCheckable(0, true, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.stickers_tab_activity, menu);
        stickersMenu = menu;
        Runnable loadCountries = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; the sub-menu is built on the UI thread through
                // runOnUiThread.
                final ServiceResult result = HttpServiceClient.getInstance().getStickersCountries(false);
                if (result != null && result.isOk() && stickersMenu != null && StickersTabActivity.this != null) {
                    StickersTabActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buildStickerCountryesSubMenu((List<String>) result.getBody());
                        }
                    });
                }
            }
        };
        ZangiApplication.getMainExecutorService().execute(loadCountries);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass, whose return value is used.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.settings_button:
                startActivity(new Intent(StickersTabActivity.this, DragNDropListActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Stores the current banner view's id, which is its bucket id, as the sticker group id
            // before opening the market screen.
            if (mViewFlipper.getCurrentView() != null) {
                int id = mViewFlipper.getCurrentView().getId();
                WispEngine.getInstance().getConfigurationService().putInt(AppConstants.STICKERS_GROUP_ID, mViewFlipper.getCurrentView().getId());
                Intent mainIntent = new Intent(StickersTabActivity.this, StickerMarketActivity.class);
                startActivity(mainIntent);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A leftward swipe shows the next banner and a rightward swipe the previous one.
                // For example, start x 400, end x 200 and velocity -900 give 200 > 120 and 900 >
                // 200, so showNext runs.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
                    mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
                    mViewFlipper.showNext();
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));
                    mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
                    mViewFlipper.showPrevious();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }


    }


}
