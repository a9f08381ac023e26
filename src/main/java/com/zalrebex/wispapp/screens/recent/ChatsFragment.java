/*
 * Shows the recent-call groups from the recent manager in a RecyclerView and reloads them on
 * resume, on every change of the search text, after a delete, and when a badge broadcast arrives.
 * updateRecents is the single refresh path: it fetches the groups, keeps those whose summary
 * contains the query, and hands the result to the adapter. The broadcast receiver is registered in
 * onCreateView and unregistered in onDestroyView, so it is tied to the view's lifetime. Item taps
 * arrive through the public onItemClick and onItemLongClick with adapter positions.
 */
package com.zalrebex.wispapp.screens.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.adapter.RecentAdapter;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.contactinfo2.RecentContactInfoFragment;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent calls tab: the grouped call history, searchable by number. A tap opens the call details,
 * a long tap offers to delete the number's history.
 */
public class ChatsFragment extends BaseActionFragment {
    private static final String TAG = ChatsFragment.class.getCanonicalName();

    private RecentAdapter adapter;
    private MenuItem searchMenuItem;
    /**
     * An empty query means no filter. The value survives reloads, so resumes and broadcasts keep
     * the current filter until closeSearch resets it.
     */
    private String query = "";

    public ChatsFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.TAB_RECENT_T);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_recent, container, false);
        RecyclerView recentList = (RecyclerView) rootView.findViewById(R.id.recent_list);
        recentList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter must exist before updateRecents runs, because updateRecents does nothing
        // while the adapter is null.
        adapter = new RecentAdapter(this, getActivity(), getActivity());
        recentList.setAdapter(adapter);
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(recentUpdateReceiver, new IntentFilter("com.zalrebex.wispapp.ScreenRecent.badge"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(recentUpdateReceiver, new IntentFilter("com.zalrebex.wispapp.ScreenRecent.badge"));
        }
        updateRecents();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the tab; on first display this repeats the load already done in
        // onCreateView.
        updateRecents();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; a view created again later registers the
        // receiver again.
        getActivity().unregisterReceiver(recentUpdateReceiver);
    }

    private final BroadcastReceiver recentUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRecents();
        }
    };

    /**
     * Matching is a case-sensitive substring test with String.contains. For example, query "55"
     * keeps summary "0155", drops "0515", and always drops groups whose summary is null.
     */
    private void updateRecents() {
        if (adapter == null) {
            return;
        }
        List<RecentGroup> recents = getRecentManager().getRecentGroups(false);
        if (query.length() > 0) {
            List<RecentGroup> found = new ArrayList<>();
            for (RecentGroup recent : recents) {
                if (recent.getSummary() != null && recent.getSummary().contains(query)) {
                    found.add(recent);
                }
            }
            recents = found;
        }
        adapter.updateRecents(recents);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recent_list_menu, menu);
        searchMenuItem = menu.findItem(R.id.search_recent);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // has already happened on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Every keystroke reloads the full list from the recent manager and filters it
                // again, rather than narrowing the previous result.
                query = text;
                updateRecents();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * True only once the options menu has been created and the search action view is expanded.
     */
    public boolean isSearchActive() {
        return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
    }

    /**
     * Clears the filter before collapsing so the full list shows again; the return value is
     * collapseActionView's result.
     */
    public boolean closeSearch() {
        query = "";
        updateRecents();
        return MenuItemCompat.collapseActionView(searchMenuItem);
    }

    public void onItemClick(View view, int position) {
        RecentGroup recent = adapter.getItem(position);
        // The selected group goes to the details screen twice: through the shared
        // MainZangiActivity arguments and as an intent extra.
        MainZangiActivity.getArguments().putSerializable(AppConstants.RECENT_GROUP_CLASS_NAME, recent);
        getScreenService().showFragmentWithIntent(RecentContactInfoFragment.class,
                new Intent().putExtra(AppConstants.RECENT_GROUP_CLASS_NAME, recent), getActivity(), false);
    }

    public void onItemLongClick(View view, int position) {
        final RecentGroup recent = adapter.getItem(position);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion is keyed by the group's summary string; the list is then
                        // reloaded with the current filter still applied.
                        getRecentManager().deleteRecent(recent.getSummary());
                        updateRecents();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
