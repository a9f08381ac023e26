/*
 * Shows a list of sticker packages fetched from the HTTP service for one selection tab, which is
 * passed in the fragment arguments under SELECTION_TAB_LIST. onCreateView builds the list view and
 * adapter around one shared stickers list, starts the first load and registers three broadcast
 * receivers. loadStickers refills that list in the background and refreshList hands it to the
 * adapter. A finished download only redraws the adapter, while a package becoming ready or being
 * purchased triggers a full reload. Tapping a row stores the package id in preferences and opens
 * the market activity, and onDestroyView unregisters the receivers.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.StickerMarketActivity;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StickerListFragment extends BaseActionFragment {
    private static String TAG = StickerListFragment.class.getCanonicalName();
    private ListView listView;
    private StickersListAdapter adapter;
    /**
     * The same list instance is handed to the adapter and refilled in place by loadStickers, so
     * the adapter and the click handler read the same items.
     */
    private ArrayList<StickerListItem> stickers;
    private FrameLayout progressLayout;
    /**
     * Kept so that the refresh and purchase receivers reload the same tab that was loaded first.
     */
    private String selectionTab;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver packageReceiver;
    
    public StickerListFragment() {
        this.setCurrentScreen(ScreenType.STICKERS_LIST);
        this.setScreenTag(TAG);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_list_fragment, container, false);

        // The fragment must be created with arguments holding the tab string, because getString is
        // called on this bundle below.
        Bundle bundle = getArguments();

        stickers = new ArrayList<StickerListItem>();

        progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout_id);
        listView = (ListView) view.findViewById(R.id.stickers_list_view);
        adapter = new StickersListAdapter(ZangiMainApplication.getContext(), getActivity(), stickers);
        listView.setAdapter(adapter);

        selectionTab = bundle.getString("SELECTION_TAB_LIST");
        loadStickers(selectionTab);

        // Only a broadcast whose download_complite extra is true redraws the list; no new server
        // request is made, so only the adapter's view of the existing items changes.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isComplite = intent.getBooleanExtra("download_complite", false);
                if (isComplite){
                    refreshList();
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.STICKER_DOWNLOAD_BROADCAST));

        // A package becoming ready triggers a new server request for the current tab, not just a
        // redraw.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickers(selectionTab);
            }
        };
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.STICKER_BUCKET_IS_READY));

        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickers(selectionTab);
            }
        };
        getActivity().registerReceiver(packageReceiver, new IntentFilter(AppConstants.STICKER_BUCKET_PURCHASED));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the stickers list directly, which lines up because the adapter
                // was built from that list. The package id is passed through preferences, where
                // StickerPreviewFragment reads it back under STICKERS_GROUP_ID with 0 as the
                // default.
                getPreferences().putInt(AppConstants.STICKERS_GROUP_ID, stickers.get(position).getStickerPackageId());
                Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
                getActivityArgs().putInt("com.zalrebex.wispapp.STICKERS_SCREEN_STATE", 3);
                getActivity().startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Shows the progress overlay, then fetches the packages for the given tab on the app's main
     * executor service. The overlay is hidden and the adapter refreshed only when the service
     * returns a non-null result.
     */
    private void loadStickers(final String selection){
        progressLayout.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>>() {
            @Override
            protected ServiceResult<StickersServiceResultItem> doInBackground(Void... params) {
                // A stored language other than "default" wins; otherwise the device locale's
                // language is mapped through PhoneUtils.getSupportedLanguage. The sticker country
                // code is an empty string when none is stored.
                String languageCodeFromSettings = getPreferences().getString(AppConstants.LANGUAGE_CODE, "default");
                String countryCode = getPreferences().getString(AppConstants.STICKER_COUNTRY_CODE, "");
                String languageCode;
                if (!languageCodeFromSettings.equals("default")) {
                    languageCode = languageCodeFromSettings;
                } else {
                    languageCode = PhoneUtils.getSupportedLanguage(Locale.getDefault().getLanguage());
                }

                ServiceResult<StickersServiceResultItem> serviceResult = HttpServiceClient.getInstance().getPackagesByCountryVirus(selection, "android", languageCode, countryCode, false);
                if (serviceResult != null){
                    List<StickerListItem> list = serviceResult.getBody().getStickers();

                    // Packages are ordered by ascending position value, so positions 3, 1, 2 come
                    // out as 1, 2, 3; the size check only skips sorting an empty list.
                    if (list.size()>0){
                        Collections.sort(list, new Comparator<StickerListItem>() {
                            @Override
                            public int compare(StickerListItem lhs, StickerListItem rhs) {
                                return lhs.getPosition() - rhs.getPosition();
                            }
                        });
                    }

                    // Clearing and re-adding keeps the same list object, so the adapter's
                    // reference stays valid; a non-null result with an empty package list leaves
                    // the list empty.
                    stickers.clear();
                    stickers.addAll(list);
                }

                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
                super.onPostExecute(result);
                if (result != null){
                    progressLayout.setVisibility(View.GONE);
                    refreshList();
                }
            }

        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * Passes the shared list back to the adapter so it redraws after an in-place change.
     */
    private void refreshList(){
        adapter.update(stickers);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the three registrations in onCreateView; each receiver is registered once per
        // view creation, so each is unregistered once here.
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(packageReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
