/*
 * Runs the sticker settings screen. It loads the enabled sticker packages into bucketsList, shows
 * them through a DragNDropAdapter, and wires drag listeners so that reordering mutates that same
 * list. In the background it asks HttpServiceClient for the purchased package ids; any id with no
 * local package shows a restore control, which registers those packages and starts their
 * downloads. A receiver for STICKER_BUCKET_IS_READY rebuilds the list as downloads finish; it is
 * registered in onResume and unregistered in onPause. onPause also writes each listed package back
 * to the sticker manager and sends that same broadcast.
 */
package com.zalrebex.wispapp.extended.dragndrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.model.data.ServerConfig;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.audio.StickerManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class DragNDropListActivity extends AppModeNotifierActivity {
    @Override
    protected StickerManager getZangiStickerService() {
        return WispEngine.getInstance().getStickerManager();
    }

    /**
     * Created anew in every onResume and unregistered in onPause, so a registration exists only
     * while the activity is resumed.
     */
    private BroadcastReceiver updateDragNDropList;
    private DragNDropAdapter dragNDropAdapter;
    /**
     * The one list handed to every adapter; updateStickersList clears and refills it in place
     * instead of replacing it.
     */
    private List<ServerConfig> bucketsList;
    private List<Integer> purchasedBucketList;
    /**
     * Purchased ids minus the versions already in bucketsList; null until the first successful
     * server reply.
     */
    private List<Integer> notYetDownloadedBucketList;
    private LinearLayout progressLayout;
    /**
     * The restore control exists twice: this one in the list footer, and the GoneList copy in the
     * activity layout, used when the list is empty or the footer is not attached.
     */
    private RelativeLayout restorePurchase;
    private RelativeLayout restorePurchaseGoneList;
    private LinearLayout infoTextView;
    private ImageView firstLineId, firstLineIdGoneList, secondLineId, secondLineIdGoneList;
    /**
     * One handler is shared by both restore buttons.
     */
    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            restoreClickHandler(v);
        }
    };

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dragndroplistview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_stickers_settings);

        // The layout's android.R.id.list; drag listeners are attached only when it is a
        // DragNDropListView.
        listView = (ListView) findViewById(android.R.id.list);
        LinearLayout footerViewForRestoreButton = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_layout, null);

        infoTextView = (LinearLayout) findViewById(R.id.info_text_view);
        firstLineId = (ImageView) footerViewForRestoreButton.findViewById(R.id.first_line_id);
        secondLineId = (ImageView) footerViewForRestoreButton.findViewById(R.id.second_line_id);
        restorePurchase = (RelativeLayout) footerViewForRestoreButton.findViewById(R.id.restore_purchase);

        // The same ids looked up in the activity layout return the in-layout copies, not the
        // footer's views.
        firstLineIdGoneList = (ImageView) findViewById(R.id.first_line_id);
        secondLineIdGoneList = (ImageView) findViewById(R.id.second_line_id);
        restorePurchaseGoneList = (RelativeLayout) findViewById(R.id.restore_purchase);

        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);

        bucketsList = new ArrayList<ServerConfig>();

        // Must run after listView and bucketsList are set up, because it fills the list and sets
        // the adapter.
        updateStickersList();

        // Before API 19, ListView accepts footers only before setAdapter, which updateStickersList
        // has already called, so on older versions the footer is not attached and only its views'
        // visibility is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            listView.addFooterView(footerViewForRestoreButton, null, false);

        } else {
            firstLineId.setVisibility(View.VISIBLE);
            secondLineId.setVisibility(View.VISIBLE);
            restorePurchase.setVisibility(View.VISIBLE);
        }
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView) listView).setDragListener(mDragListener);
        }
        // The purchase query is asynchronous; the restore controls are settled after onCreate
        // returns.
        getPurchasedStickersList();

        restorePurchase.setOnClickListener(restoreClickListener);
        restorePurchaseGoneList.setOnClickListener(restoreClickListener);
    }

    /**
     * Shows progress and disables the tapped button. Then, for each id not yet downloaded, it
     * updates or adds a ServerConfig with that id as version and name, debug true and enabled
     * false, and starts its download. Any id found among the downloading items is skipped, and
     * the later ids are still handled in that click.
     */
    private void restoreClickHandler(View v) {
        progressLayout.setVisibility(View.VISIBLE);
        v.setEnabled(false);
        nextBucket:
        for (int i = 0; i < notYetDownloadedBucketList.size(); i++) {
            int bucketId = notYetDownloadedBucketList.get(i);
            for (int j = 0; j < getZangiStickerService().getDownloadingItems().size(); j++) {
                if (getZangiStickerService().getDownloadingItems().get(j).getGroupId() == bucketId) {
                    continue nextBucket;
                }
            }
            ServerConfig bucket = getZangiStickerService().getStickerPackage(bucketId);
            if (bucket != null) {
                bucket.setEnabled(false);
                bucket.setAutoUpdate(true);
                bucket.setSecure(false);
                bucket.setVersion(bucketId);
                bucket.setDebug(true);
                bucket.setName("" + bucketId);
                // The endpoint joins the id, the density folder and the id again; for id 5 it is
                // "5", then the folder, then "5".
                bucket.setEndpoint(bucketId + FileUtils.getDensityFolder(ZangiMainApplication.getContext()) + bucketId);
                getZangiStickerService().updateStickerPackage(bucket);
            } else {
                ServerConfig newBucket = new ServerConfig();
                // Packages added here start disabled, and updateStickersList keeps only enabled
                // ones, so they stay out of this list until they are enabled.
                newBucket.setEnabled(false);
                newBucket.setAutoUpdate(true);
                newBucket.setSecure(false);
                newBucket.setVersion(bucketId);
                newBucket.setDebug(true);
                newBucket.setName("" + bucketId);
                newBucket.setEndpoint(bucketId + FileUtils.getDensityFolder(ZangiMainApplication.getContext()) + bucketId);
                getZangiStickerService().addStickerPackage(newBucket);
            }
            // Download folder is the id plus the density folder and the file is "<id>.zip", e.g.
            // "5.zip"; the group id passed is the same id.
            getZangiStickerService().downloadStickerPackage(String.valueOf(notYetDownloadedBucketList.get(i)) + FileUtils.getDensityFolder(ZangiMainApplication.getContext()),
                    String.valueOf(notYetDownloadedBucketList.get(i)) + ".zip", "", notYetDownloadedBucketList.get(i).intValue(), this, null);
        }
    }

    /**
     * Acts only on broadcasts whose UPDATE_VIEW_AFTER_DOWNLOAD extra is true. It rebuilds the list
     * each time; once no downloads remain it also hides the progress and footer restore views and
     * queries purchases again to recompute the restore state.
     */
    private void initBroadcastListener() {
        updateDragNDropList = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean updateDrag = intent.getBooleanExtra(AppConstants.UPDATE_VIEW_AFTER_DOWNLOAD, false);
                if (updateDrag) {
                    if (getZangiStickerService().getDownloadingItems().size() > 0) {
                        updateStickersList();

                    } else {
                        updateStickersList();
                        progressLayout.setVisibility(View.GONE);
                        firstLineId.setVisibility(View.GONE);
                        secondLineId.setVisibility(View.GONE);
                        restorePurchase.setVisibility(View.GONE);
                        getPurchasedStickersList();
                    }
                }
            }
        };
        registerReceiver(updateDragNDropList, new IntentFilter(AppConstants.STICKER_BUCKET_IS_READY));
    }

    /**
     * Keeps only enabled packages, in the order the manager returns them, and installs a new
     * adapter over the same list object.
     */
    private void updateStickersList() {
        List<ServerConfig> serverConfigs = getZangiStickerService().getStickerPackages();
        bucketsList.clear();
        for (int i = 0; i < serverConfigs.size(); i++) {
            if (serverConfigs.get(i).isEnabled()) {
                bucketsList.add(serverConfigs.get(i));
            }
        }
        dragNDropAdapter = new DragNDropAdapter(this, bucketsList);
        listView.setAdapter(dragNDropAdapter);

    }

    /**
     * Runs on ZangiApplication's main executor; onPostExecute runs on the UI thread, so the view
     * changes there are allowed.
     */
    private void getPurchasedStickersList() {
        AsyncTask<Void, Void, ServiceResult<List<Integer>>> purchasedStickersTask = new AsyncTask<Void, Void, ServiceResult<List<Integer>>>() {

            @Override
            protected ServiceResult<List<Integer>> doInBackground(Void... params) {
                return HttpServiceClient.getInstance().getMyStickers(false);
            }

            @Override
            protected void onPostExecute(ServiceResult<List<Integer>> result) {
                super.onPostExecute(result);

                // A failed or empty reply leaves the current restore controls as they are.
                if (result == null || result.getBody() == null)
                    return;
                purchasedBucketList = result.getBody();
                // Copied so the removals below leave purchasedBucketList intact. Example:
                // purchased [3001,3002,3005] with local versions 3001 and 3005 leaves [3002], so
                // the restore control is shown.
                notYetDownloadedBucketList = new ArrayList<Integer>(purchasedBucketList);
                if (purchasedBucketList != null) {
                    if (purchasedBucketList.size() > 0) {
                        for (int i = 0; i < bucketsList.size(); i++) {
                            if (purchasedBucketList.contains(bucketsList.get(i).getVersion())) {
                                // Boxing with Integer.valueOf selects List.remove(Object), so the
                                // id value is removed rather than the element at that index.
                                notYetDownloadedBucketList.remove(Integer.valueOf(bucketsList.get(i).getVersion()));
                            }
                        }
                        if (notYetDownloadedBucketList.size() > 0) {
                            showRestorePurchased();
                        } else {
                            firstLineIdGoneList.setVisibility(View.GONE);
                            secondLineIdGoneList.setVisibility(View.GONE);
                            restorePurchaseGoneList.setVisibility(View.GONE);
                        }
                    } else {
                        // Nothing purchased and no local packages: the info text replaces the
                        // restore controls.
                        if (bucketsList == null) {
                            showNoStickersPurchased();
                        } else if (bucketsList.size() == 0) {
                            showNoStickersPurchased();
                        }

                    }
                }

            }
        };
        purchasedStickersTask.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
    }

    private void showNoStickersPurchased() {
        firstLineId.setVisibility(View.GONE);
        secondLineId.setVisibility(View.GONE);
        restorePurchase.setVisibility(View.GONE);
        infoTextView.setVisibility(View.VISIBLE);
    }

    private void showRestorePurchased() {
        // ListView.getCount includes footer rows, so on API 19+ with the footer attached this
        // branch always hides the in-layout copy.
        if (listView.getCount() == 0) {
            firstLineIdGoneList.setVisibility(View.VISIBLE);
            secondLineIdGoneList.setVisibility(View.VISIBLE);
            restorePurchaseGoneList.setVisibility(View.VISIBLE);
        } else {
            firstLineIdGoneList.setVisibility(View.GONE);
            secondLineIdGoneList.setVisibility(View.GONE);
            restorePurchaseGoneList.setVisibility(View.GONE);
        }
        // On API 19+ the footer copy is shown; below that the in-layout copy is shown whatever the
        // first branch chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            firstLineId.setVisibility(View.VISIBLE);
            secondLineId.setVisibility(View.VISIBLE);
            restorePurchase.setVisibility(View.VISIBLE);
        } else {
            firstLineIdGoneList.setVisibility(View.VISIBLE);
            secondLineIdGoneList.setVisibility(View.VISIBLE);
            restorePurchaseGoneList.setVisibility(View.VISIBLE);
        }
        infoTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause; registering a second time without that call
        // would leave two receivers.
        initBroadcastListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each listed package is read again from the sticker manager by its version and written
        // back through updateStickerPackage with its place in the list as its sort order.
        for (int i = 0; i < bucketsList.size(); i++) {
            ServerConfig bucket = getZangiStickerService().getStickerPackage(bucketsList.get(i).getVersion());
            bucket.setTimestamp((long) i);
            getZangiStickerService().updateStickerPackage(bucket);
        }
        // Tells any registered receiver to rebuild its sticker view after leaving this screen.
        Intent stickerBatchUpdate = new Intent(AppConstants.STICKER_BUCKET_IS_READY);
        stickerBatchUpdate.putExtra(AppConstants.UPDATE_VIEW_AFTER_DOWNLOAD, true);
        ZangiApplication.getContext().sendBroadcast(stickerBatchUpdate);
        unregisterReceiver(updateDragNDropList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar Up arrow closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
            // Reorders the shared list; invalidateViews redraws the visible rows from the adapter
            // without notifyDataSetChanged.
            dragNDropAdapter.onDrop(from, to);
            listView.invalidateViews();
        }
    };

    /**
     * RemoveListener declares no methods, so this instance has nothing to implement.
     */
    private RemoveListener mRemoveListener = new RemoveListener() {
    };

    private DragListener mDragListener = new DragListener() {

        int defaultBackgroundColor;
        int dragColor = 0;
        Drawable background;

        public void onDrag(int x, int y, ListView listView) {
        }

        // Hides the real row while the floating copy stands in for it and dims its background to
        // alpha 200; onStopDrag restores visibility and alpha 255.
        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            background = itemView.getBackground();
            background.setAlpha(200);
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            dragColor = Color.argb(200 + 20, Color.red(defaultBackgroundColor), Color.green(defaultBackgroundColor),
                    Color.blue(defaultBackgroundColor));
            // setBackground exists only from Jelly Bean, so older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                itemView.setBackgroundDrawable(background);
            else
                itemView.setBackground(background);
        }

        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            background.setAlpha(255);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                itemView.setBackgroundDrawable(background);
            else
                itemView.setBackground(background);
        }
    };
}
