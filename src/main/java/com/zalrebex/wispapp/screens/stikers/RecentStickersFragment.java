/*
 * Shows the recently used stickers in a grid, with a centred text view instead when there are
 * none. Each resume re-registers the broadcast receiver and reloads the list from the sticker
 * manager, and a broadcast can reload it again while the fragment is not visible to the user.
 * Tapping a sticker records its use and sends it through the host activity's chat fragment. It
 * then writes the current time into the sticker's size field and re-sorts the list in place, which
 * moves that sticker to the front. The grid has 6 columns in landscape and 3 in portrait, chosen
 * at view creation and on every configuration change.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.zangi.core.model.data.FileDownloadState;
import com.zalrebex.zangi.core.service.audio.StickerManager.StickerFile;
import com.zalrebex.zangi.core.util.AppConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecentStickersFragment extends BaseActionFragment implements StickerGridAdapter.OnStickerClickListener {

    private RecyclerView recyclerView;
    private StickerGridAdapter adapter;
    /**
     * Replaced by refreshStickers; the adapter is built over this same list instance, so sorting
     * it in place and calling notifyDataSetChanged updates the grid.
     */
    private ArrayList<FileDownloadState> recentStickers = new ArrayList<FileDownloadState>();
    private BroadcastReceiver recentReceiver;
    private TextView emptyView;
    /**
     * Written by setUserVisibleHint; the receiver reloads the list only while this is false.
     */
    private boolean userVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // buildLayout assigns the recyclerView and emptyView fields, so it must run before the
        // layout manager is set below.
        View view = buildLayout();
        GridLayoutManager gridLayoutManager = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? new GridLayoutManager(getContext(), 6)
                : new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        return view;
    }

    private View buildLayout() {
        RelativeLayout fragmentView = new RelativeLayout(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragmentView.setBackgroundColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
        } else {
            fragmentView.setBackgroundColor(getResources().getColor(R.color.color_white));
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        fragmentView.setLayoutParams(params);

        recyclerView = new RecyclerView(getContext());
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        recyclerView.setLayoutParams(listParams);
        // Starts hidden; refreshStickers decides whether the grid or the empty text is shown.
        recyclerView.setVisibility(View.GONE);
        fragmentView.addView(recyclerView);

        emptyView = new TextView(getContext());
        emptyView.setText(getResources().getString(R.string.recent_stickers));
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        if (Build.VERSION.SDK_INT >= 23) {
            emptyView.setTextColor(getResources().getColor(R.color.recent_stick_text_color, getContext().getTheme()));
        } else {
            emptyView.setTextColor(getResources().getColor(R.color.recent_stick_text_color));
        }
        RelativeLayout.LayoutParams emptyViewParams
            = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        emptyViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyView.setLayoutParams(emptyViewParams);
        fragmentView.addView(emptyView);
        return fragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
    }

    /**
     * Builds a new adapter each time over the list the sticker manager returns, then shows the
     * grid if the list has items and the empty text if it has none.
     */
    private void refreshStickers(){
        recentStickers = getStickerManager().getRecentStickers();
        adapter = new StickerGridAdapter(this, recentStickers);
        recyclerView.setAdapter(adapter);
        if (recentStickers.size() > 0){
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void sortRecentStickers() {
        // Orders by getSize descending; because onStickerClick stores currentTimeMillis there, the
        // most recently tapped sticker sorts first.
        Collections.sort(recentStickers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareSize((FileDownloadState) o1, (FileDownloadState) o2);
            }

            public int compareSize(FileDownloadState g1, FileDownloadState g2) {
                // Explicit comparisons rather than subtracting the two long values avoid int
                // overflow; for example, sizes 500 and 1700000000000 return 1, so the larger one
                // goes first.
                return g1.getSize() > g2.getSize() ? -1 : g1.getSize() < g2.getSize() ? 1 : 0;
            }
        });
    }

    private void registerRecentReceiver(){
        recentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads only when the extra is true and the fragment is not currently visible to
                // the user; otherwise the shown list is left unchanged.
                if (intent.getBooleanExtra(AppConstants.ADD_NEW_RECENT_STICKER, false) && !userVisible){
                    refreshStickers();
                }
            }
        };
        // Registered in onResume and unregistered in onPause, so each registration is matched by
        // one unregister.
        getActivity().registerReceiver(recentReceiver, new IntentFilter(AppConstants.UPDATE_RECENT_STICKER_LIST));
    }

    @Override
    public void onResume() {
        super.onResume();
        registerRecentReceiver();
        refreshStickers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must unregister the same receiver instance registered in onResume; a new one is created
        // on every resume.
        getActivity().unregisterReceiver(recentReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GridLayoutManager gridLayoutManager = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? new GridLayoutManager(getContext(), 6)
                : new GridLayoutManager(getContext(), 3);
        // A new GridLayoutManager is needed to change the span count to match the new orientation.
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onStickerClick(int position) {
        // The position indexes recentStickers, the same list the adapter displays.
        FileDownloadState selected = recentStickers.get(position);
        if (selected != null){
            // Usage is recorded before parsing, so it is recorded even when the file name cannot
            // be parsed and nothing is sent.
            getStickerManager().recordStickerUsage(selected, true);
            StickerFile stickerFile = getStickerManager().parseStickerFileName(selected.getUrl());
            if (stickerFile != null){
                final String stickerFileName = stickerFile.getFileName(false);
                ((ConversationActivity) getActivity()).getChatFragment().sendMessage(3, null, "", 0, "", stickerFileName, 0.0, 0.0);
                // The size field is reused as a last-used timestamp so that the sort that follows
                // moves this sticker to index 0.
                selected.setSize(System.currentTimeMillis());
                sortRecentStickers();
                adapter.notifyDataSetChanged();
            }
        }

    }

}
