/*
 * Builds a sticker and emoji keyboard panel in code: a horizontal strip of tabs, a delete button
 * beside it, and a ViewPager of pages below, with strip position equal to pager page plus
 * tabOffset. Sticker packages are loaded by loadAsync on the application's executor. The
 * background step filters the packages and requests any missing files. The main thread then
 * rebuilds the tabs from the published list and may show a retry dialog for one package. Three
 * broadcast receivers, registered in onCreateView and unregistered in onDestroyView, trigger
 * reloads. The field currentTab holds the highlighted strip position; the click listener,
 * onPageSelected and each finished load all read and move it.
 */
package com.zalrebex.wispapp.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.TabPagerAdapter;
import com.zalrebex.wispapp.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.phone.PhoneScreenFlags;
import com.zalrebex.wispapp.screens.sms.tabs.api.TabItem;
import com.zalrebex.wispapp.screens.sms.tabs.impl.BucketTabItem;
import com.zalrebex.wispapp.screens.sms.tabs.impl.TabType;
import com.zalrebex.wispapp.screens.stikers.StickersTabActivity;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.data.ServerConfig;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmojiTabFragment extends BaseActionFragment implements ViewPager.OnPageChangeListener {
    private static final String logTag = EmojiTabFragment.class.getName();

    /**
     * Number of strip positions before the tab of pager page 0: 1 when the sticker market is
     * enabled, else 0. Every page-to-tab mapping below adds or subtracts it.
     */
    public static int tabOffset = AppConstants.STICKER_MARKET_ENABLED ? 1 : 0;

    private TabPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    /**
     * The running load, if any. cancelLoad calls cancel(false), so a running loadBuckets is not
     * interrupted, but AsyncTask then skips onPostExecute and any later publishProgress delivery.
     */
    private AsyncTask loadTask;
    /**
     * Computed once from the application context. It is the path segment placed after a package
     * version in every sticker file path and download folder built in loadBuckets.
     */
    private String densityFolder = FileUtils.getDensityFolder(ZangiMainApplication.getContext());
    private BroadcastReceiver emojiReceiver = null;
    private BroadcastReceiver refreshReceiver = null;
    private BroadcastReceiver downloadReceiver = null;
    private RecyclerView tabRecycler;
    private StickerTabsAdapter tabAdapter;
    private ImageView deleteButton;
    /**
     * One listener is shared by the delete button and every tab view, since it is passed to
     * StickerTabsAdapter. The delete branch sends a DEL key-down to the chat input, so the hosting
     * activity must be a ConversationActivity.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (view != null) {
               if (view.getId() == R.id.delete_keyboard_emoji) {
                    ((ConversationActivity) getActivity()).getChatFragment().messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else {
                    // getChildViewHolder needs a view that is a direct child of tabRecycler, which
                    // holds for tab views the adapter binds with this listener.
                    StickerTabsAdapter.TabViewHolder holder = (StickerTabsAdapter.TabViewHolder) tabRecycler.getChildViewHolder(view);
                    int position = tabRecycler.getChildLayoutPosition(view);
                    // The adapter's selection moves to the clicked position before the switch.
                    // SETTINGS and MARKET then move the highlight back to tabOffset without
                    // changing currentTab.
                    tabAdapter.setSelectedPosition(position);
                    switch (holder.getTabType()) {
                        // Opens DragNDropListActivity, then returns to pager page 0 and its tab.
                        // If the pager was already on page 0, onPageSelected does not fire, so
                        // currentTab keeps its value.
                        case SETTINGS: {
                            Intent intent = new Intent(getActivity(), DragNDropListActivity.class);
                            getActivity().startActivity(intent);
                            highlightTab(currentTab, tabOffset);
                            viewPager.setCurrentItem(0);
                            deleteButton.setVisibility(View.VISIBLE);
                            break;
                        }
                        // The market opens only when online and storage permission is granted. If
                        // permission is missing, the break leaves the pager, highlight and delete
                        // button unchanged. When offline, a toast is shown and the panel still
                        // resets to page 0.
                        case MARKET: {
                            if (WispEngine.getInstance().getNetworkService().isOnline()) {
                                boolean haveStorage = ZangiApplication.haveStoragePermission(getActivity(), true);
                                if (!haveStorage) {
                                    break;
                                }
                                Intent intent = new Intent(getActivity(), StickersTabActivity.class);
                                getActivity().startActivity(intent);
                            } else {
                                showToastResId(R.string.not_connected);
                            }
                            highlightTab(currentTab, tabOffset);
                            viewPager.setCurrentItem(0);
                            deleteButton.setVisibility(View.VISIBLE);
                            break;
                        }
                        // Strip position maps to page by subtracting tabOffset. For example, with
                        // the market enabled, tab 2 opens page 1. The delete button stays visible
                        // only for emoji.
                        case EMOJI: {
                            highlightTab(currentTab, position);
                            viewPager.setCurrentItem(position - tabOffset);
                            currentTab = position;
                            deleteButton.setVisibility(View.VISIBLE);
                            break;
                        }
                        case BUCKET: {
                            // When the page changes, setCurrentItem itself runs onPageSelected,
                            // which already sets currentTab and the delete button. The lines after
                            // it then repeat that work for the same position.
                            viewPager.setCurrentItem(position - tabOffset);
                            highlightTab(currentTab, position);
                            currentTab = position;
                            deleteButton.setVisibility(View.GONE);
                            break;
                        }
                        case RECENT: {
                            highlightTab(currentTab, position);
                            viewPager.setCurrentItem(position - tabOffset);
                            currentTab = position;
                            deleteButton.setVisibility(View.GONE);
                            break;
                        }

                    }
                }
            }
        }
    };

    /**
     * Adapter position of the highlighted tab. It starts at tabOffset, the tab of pager page 0.
     */
    private int currentTab = tabOffset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first: it creates deleteButton, tabRecycler and viewPager, which every
        // following line uses.
        View view = createContentView();
        deleteButton.setOnClickListener(tabClickListener);
        tabAdapter = new StickerTabsAdapter(getContext(), tabClickListener);
        tabRecycler.setAdapter(tabAdapter);
        // Each receiver reloads with checkForExpired false, so broadcasts never lead to the retry
        // dialog. This one reloads only when UPDATE_VIEW_AFTER_DOWNLOAD is true, refreshReceiver
        // reloads on every broadcast, and downloadReceiver checks the "download_complite" extra.
        emojiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra(AppConstants.UPDATE_VIEW_AFTER_DOWNLOAD, false)) {
                    loadAsync(false);
                }
            }
        };

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadAsync(false);
            }
        };
        // Registered on the activity here and unregistered in onDestroyView, so each receiver
        // lives exactly as long as this view.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.STICKER_FEATURED_BUCKET_COMPLETE));

        getActivity().registerReceiver(emojiReceiver, new IntentFilter(AppConstants.STICKER_BUCKET_IS_READY));

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("download_complite", false)) {
                    loadAsync(false);
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.STICKER_DOWNLOAD_BROADCAST));
        viewPagerAdapter = new TabPagerAdapter(getActivity(), getFragmentManager());
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(EmojiTabFragment.this);
        viewPager.setAdapter(viewPagerAdapter);
        // The fixed leading tabs, EMOJI then RECENT when enabled, go to both the strip and the
        // pager in the same order; refreshTabs keeps these. SETTINGS goes only to the strip, has
        // no page, and so always sits after the last page's tab.
        addTab(new BucketTabItem(TabType.EMOJI));
        if (AppConstants.RECENT_STICKERS_ENABLED) {
            addTab(new BucketTabItem(TabType.RECENT));
        }
        tabAdapter.addItem(new BucketTabItem(TabType.SETTINGS));
        // Scrolls the strip so the tab of page 0 is in view.
        tabRecycler.smoothScrollToPosition(tabOffset);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Lays out a 48dp square delete button at the right/end, a 48dp-high tab strip filling the
     * width to its left/start, and the pager filling the space below the strip. Each view's id is
     * set before a later rule references it, otherwise LEFT_OF and BELOW would point at no view.
     */
    private View createContentView() {
        int padding = DisplayUtils.dpToPx(10);
        RelativeLayout root = new RelativeLayout(getContext());
        root.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        deleteButton = new ImageView(getContext());
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteButton.setImageResource(R.drawable.keyboard_delete);
        deleteButton.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        deleteButton.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams deleteLayoutParams = new RelativeLayout.LayoutParams(
                DisplayUtils.dpToPx(48),
                DisplayUtils.dpToPx(48));
        deleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // END and START rules exist only from API 17, so they are added there alongside the RIGHT
        // and LEFT rules older versions use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            deleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        deleteButton.setLayoutParams(deleteLayoutParams);
        deleteButton.setId(R.id.delete_keyboard_emoji);
        root.addView(deleteButton);

        tabRecycler = new RecyclerView(getContext());
        tabRecycler.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        tabRecycler.setLayoutManager(linearLayoutManager);
        RelativeLayout.LayoutParams recyclerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(48));
        recyclerLayoutParams.addRule(RelativeLayout.LEFT_OF, deleteButton.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            recyclerLayoutParams.addRule(RelativeLayout.START_OF, deleteButton.getId());
        }
        tabRecycler.setLayoutParams(recyclerLayoutParams);
        tabRecycler.setId(R.id.recycler_tab_host_view);
        root.addView(tabRecycler);

        viewPager = new ViewPager(getContext());
        RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        pagerLayoutParams.addRule(RelativeLayout.BELOW, tabRecycler.getId());
        viewPager.setLayoutParams(pagerLayoutParams);
        viewPager.setId(R.id.view_pager_emoji);
        root.addView(viewPager);
        return root;
    }

    /**
     * Looks up both holders by adapter position. Tabs not currently laid out yield null and are
     * skipped here. The background changes are posted to each tab's view, so they run after the
     * current layout and dispatch work rather than during it.
     */
    public void highlightTab(final int oldTab, final int newTab) {
        final StickerTabsAdapter.TabViewHolder oldHolder = ((StickerTabsAdapter.TabViewHolder) tabRecycler.findViewHolderForAdapterPosition(oldTab));
        if (oldHolder != null) {
            oldHolder.getRoot().post(new Runnable() {
                @Override
                public void run() {
                    oldHolder.setRootBackgroundResource(R.drawable.conversation_tab_unselected_background);
                }
            });

        }
        final StickerTabsAdapter.TabViewHolder newHolder = ((StickerTabsAdapter.TabViewHolder) tabRecycler.findViewHolderForAdapterPosition(newTab));
        if (newHolder != null) {
            newHolder.getRoot().post(new Runnable() {
                @Override
                public void run() {
                    newHolder.setRootBackgroundResource(R.drawable.conversation_tab_selected_background);
                }
            });

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // "true && X" equals X, so the expired-package check runs only when the sticker market is
        // enabled.
        loadAsync(true && AppConstants.STICKER_MARKET_ENABLED);
    }

    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(false);
        }
    }

    /**
     * Each call replaces any earlier load. loadBuckets runs in the background and hands the tab
     * list to onProgressUpdate through publishProgress. Its return value reaches onLoadFinished
     * through onPostExecute, and both of those run on the main thread.
     */
    private void loadAsync(final boolean checkForExpired) {
        cancelLoad();
        loadTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                return loadBuckets((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onLoadFinished((ServerConfig) o);
            }

            // Runs after every completed load. It shows the retry dialog only for a non-null
            // package, then resets the highlight, pager and adapter selection to the first page,
            // whatever was selected before.
            protected void onLoadFinished(ServerConfig bucketToRetry) {
                super.onPostExecute(bucketToRetry);
                if (bucketToRetry != null) {
                    showRetryDialog(R.string.retry_download_text, bucketToRetry);
                }
                highlightTab(currentTab, tabOffset);
                viewPager.setCurrentItem(0);
                tabAdapter.setSelectedPosition(tabOffset);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // The fragment may be detached by the time progress arrives; in that case the tabs
                // are left as they are.
                if (getActivity() != null) {
                    // Trims both adapters back to the fixed leading tabs, appends the package
                    // tabs, and re-adds SETTINGS last, so repeated loads do not duplicate tabs.
                    // values[0] is the package list and values[1] is hasFeaturedBuckets.
                    refreshTabs();
                    if (values[0] != null) {
                        setBuckets((List) values[0], (Boolean) values[1]);
                        tabAdapter.addItem(new BucketTabItem(TabType.SETTINGS));
                        tabAdapter.notifyDataSetChanged();
                        viewPagerAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Skips secure packages, and disabled ones unless SHOW_DISABLED_BUCKETS is set. Only
            // packages with isDebug true can become tabs. Auto-update or disabled packages need
            // their icon, avatar and preview files on disk and marks them for update. Any other
            // debug package is added directly.
            protected ServerConfig loadBuckets(Void... voids) {
                Logger.debug(logTag, "loadAsync doInBackground ");
                ServerConfig retval = null;
                List<ServerConfig> list = getStickerManager().getStickerPackages();

                List<TabItem> buckets = new ArrayList<>();
                boolean hasFeaturedBuckets = false;
                for (ServerConfig bucket : list) {
                    if (bucket.isSecure()) {
                        continue;
                    }
                    if (!AppConstants.SHOW_DISABLED_BUCKETS && !bucket.isEnabled()) {
                        continue;
                    }
                    if (bucket.isDebug()) {
                        boolean allowBucket = false;
                        boolean bucketNeedsUpdate = false;
                        long version = bucket.getVersion();
                        if (bucket.isAutoUpdate() || !bucket.isEnabled()) {

                            // For example, version 12 gives stickersDir + "12" + densityFolder +
                            // "/icon.png". The avatar path comes from the sticker manager instead.
                            File icon = new File(StorageFacade.stickersDir + version + densityFolder + "/icon.png");
                            File background = new File(getStickerManager().getAvatarPath("" + version));
                            File preview = new File(StorageFacade.stickersDir + bucket.getVersion() + densityFolder + "/preview.jpg");
                            allowBucket = true;

                            if (!icon.exists()) {
                                allowBucket = false;
                                // A download is requested on every load while the file is missing.
                                // The checks below decide whether the package is shown in this
                                // pass.
                                getStickerManager().downloadFile(version + densityFolder,
                                        "icon.png", "");
                            }
                            if (!background.exists()) {
                                getStickerManager().downloadFile(version + densityFolder,
                                        "avatar.png", "");
                            }

                            if (!preview.exists()) {
                                getStickerManager().downloadFile(version + densityFolder,
                                        "preview.jpg", "");
                            }

                            // decodeFile returns null for a missing or undecodable file; a null
                            // result keeps the package off the strip even when all three files
                            // exist.
                            Bitmap bitmap = BitmapFactory.decodeFile(icon.getAbsolutePath());

                            if (bitmap == null) {
                                allowBucket = false;
                            }

                            // Skip the bucket until all of its files are present
                            if (!background.exists() || !preview.exists() || !icon.exists()) {
                                continue;
                            }

                            // Becomes true once any auto-update or disabled package has all three
                            // files, even if its icon fails to decode.
                            if (!hasFeaturedBuckets) {
                                hasFeaturedBuckets = true;
                            }
                            bucketNeedsUpdate = true;
                        } else {
                            allowBucket = true;
                        }
                        if (allowBucket) {
                            buckets.add(new BucketTabItem(TabType.BUCKET, bucket, bucketNeedsUpdate));
                        }
                    }
                }
                // Progress is published even when no bucket qualifies, so tabs of removed
                // buckets are cleared.
                if (buckets != null)
                    publishProgress(buckets, hasFeaturedBuckets);
                // Runs only on the initial load, with the market enabled and the device online. It
                // returns the first disabled, non-auto-update package when there are no featured
                // buckets, the redownload prompt has not been recorded as shown, and the phone
                // screen is not active. The database setting falls back to the preferences value.
                if (checkForExpired && AppConstants.STICKER_MARKET_ENABLED && WispEngine.getInstance().getNetworkService().isOnline()) {
                    for (ServerConfig bucket : list) {
                        if (!bucket.isEnabled() && !bucket.isAutoUpdate()) {
                            if (getStickerManager().getFeaturedBuckets().size() == 0 && !getDatabaseManager().getBooleanSetting(AppConstants.BUCKET_REDOWNLOAD_SHOWN, getPreferences().getBoolean(AppConstants.BUCKET_REDOWNLOAD_SHOWN, false))) {
                                if (!PhoneScreenFlags.isScreenActive) {
                                    return bucket;
                                }
                            }
                        }
                    }
                }
                // Null here means onLoadFinished shows no retry dialog.
                return retval;
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
    }

    /**
     * Stops any pending load from touching the destroyed view, then unregisters the three
     * receivers. The null checks cover a view whose onCreateView did not assign them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelLoad();
        if (emojiReceiver != null) {
            getActivity().unregisterReceiver(emojiReceiver);
        }
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Page 0 is the only page that shows the delete button.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        // Moving forward scrolls one tab past the new one so the next tab shows. For example, with
        // tabOffset 1, currentTab 1 and page 2, the strip scrolls to 4. Moving back scrolls to the
        // page index, one tab before the new tab when tabOffset is 1.
        if (currentTab < (tabOffset + position)) {
            tabRecycler.smoothScrollToPosition(tabOffset + position + 1);
        } else {
            tabRecycler.smoothScrollToPosition(position);
        }
        tabAdapter.setSelectedPosition(tabOffset + position);
        highlightTab(currentTab, tabOffset + position);
        currentTab = tabOffset + position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Adds to the strip and the pager together, so tab order and page order stay aligned.
     */
    public void addTab(TabItem tabItem) {
        tabAdapter.addItem(tabItem);
        viewPagerAdapter.addTab(tabItem);
    }

    /**
     * A null or empty list adds nothing to either adapter.
     */
    public void setBuckets(List<TabItem> buckets, boolean update) {
        if (buckets != null && !buckets.isEmpty()) {
            tabAdapter.addItems(buckets);
            viewPagerAdapter.addTabs(buckets);
        }
    }

    /**
     * subList needs the pager to hold at least the 1 or 2 fixed tabs, which the addTab calls in
     * onCreateView ensure.
     */
    public void refreshTabs() {
        List<TabItem> tabs = viewPagerAdapter.getTabs();
        // Keep only the fixed leading pager tabs (emoji, and recent when enabled)
        tabAdapter.trimItems();
        Logger.debug(logTag, "viewPagerAdapter setItems ");
        viewPagerAdapter.setTabs(tabs.subList(0, AppConstants.RECENT_STICKERS_ENABLED ? 2 : 1));
    }

    /**
     * Does nothing once the fragment is detached. The dialog cannot be dismissed without a choice.
     * "Later" stores BUCKET_REDOWNLOAD_SHOWN in the database, which stops loadBuckets from
     * returning a package again. "Retry" downloads the package zip named after its version into
     * its version and density folder.
     */
    private void showRetryDialog(final int retryMsg, final ServerConfig bucket) {
        if (getActivity() != null) {
            AlertDialog.Builder dialogBuilder = DialogUtils.createDialogBuilder(getActivity());
            dialogBuilder.setTitle(R.string.titel_zangi);
            dialogBuilder.setMessage(retryMsg);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(R.string.later_txt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDatabaseManager().setSetting(AppConstants.BUCKET_REDOWNLOAD_SHOWN, String.valueOf(true));
                }
            });
            dialogBuilder.setNegativeButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getStickerManager().downloadStickerPackage(bucket.getVersion() + FileUtils.getDensityFolder(getActivity()),
                            bucket.getVersion() + ".zip", "", bucket.getVersion(), getActivity(), null);
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            DialogUtils.setCurrentDialog(dialog);
        }
    }
}
