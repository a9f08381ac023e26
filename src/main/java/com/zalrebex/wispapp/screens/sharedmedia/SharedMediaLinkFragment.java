/*
 * Lists the shared link messages of one or more chats in a vertical RecyclerView. onCreateView
 * reads the chat ids from the host activity's intent, builds one adapter and starts a load of LINK
 * messages. Each load queries storage for every chat on its own thread, then posts the combined
 * list to the main thread, where it replaces the adapter's items unless onDestroy has cleared the
 * loading flag. Overlapping loads are all applied, so the last one to post decides what the list
 * shows.
 */
package com.zalrebex.wispapp.screens.sharedmedia;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.sharedmedia.links.SharedLinksAdapter;
import com.zalrebex.wispapp.util.ProgressDialogHelper;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.MessageStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SharedMediaLinkFragment extends BaseActionFragment {

    private final String TAG = SharedMediaLinkFragment.class.getCanonicalName();

    private RecyclerView recyclerView;
    /**
     * Built once in onCreateView and kept; every load replaces its items instead of creating a new
     * adapter.
     */
    SharedLinksAdapter adapter;
    private LinearLayout noLinksLayout;
    private String[] jids;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fixed to LINK and never reassigned, so every load asks storage for links.
     */
    private MessageStatus mediaType = MessageStatus.LINK;
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            goBack();
        }

    };
    /**
     * Volatile so the load threads and the main-thread check both see onDestroy clearing it.
     */
    private volatile boolean loading = false;

    public SharedMediaLinkFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
    }

    /**
     * Vertical and not reversed, so links appear in the order storage returned them, chat by chat.
     */
    LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_link_fragment, container, false);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        if (Build.VERSION.SDK_INT >= 21) {
            recyclerView.setNestedScrollingEnabled(true);
        }

        noLinksLayout = (LinearLayout)view.findViewById(R.id.no_links_layout);
        // Chat ids from the host activity's intent, queried one by one by every load.
        jids = getActivity().getIntent().getStringArrayExtra(AppConstants.USER_PHONE_NUMBER_FOR_MEDIA);

    adapter = new SharedLinksAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // With LINK this turns the options menu off, so the search box below is built only if
        // mediaType becomes FILE.
        setOptionsMenuFor(mediaType);
        loadLinks(mediaType, jids, null);

        return view;
    }

    /**
     * FILE is the only type that enables the menu; LINK, any other type and null disable it.
     */
    private void setOptionsMenuFor(MessageStatus type) {
        if (type!=null) {
            switch (type) {
                case FILE:
                    setHasOptionsMenu(true);
                    break;
                default:
                    setHasOptionsMenu(false);
                    break;
            }
        } else {
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search)
                .getActionView();
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        LinearLayout start = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        if (start != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) start.getLayoutParams();
            lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin);
            textView.setLayoutParams(lp);
        }
        textView.setPadding(0, textView.getPaddingTop(), 0, textView.getPaddingBottom());
        textView.setTextColor(getResources().getColor(R.color.color_white));
        textView.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        textView.setHint(R.string.search);

        SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Each text change reloads all chats with the new query while earlier loads may
                // still be running.
                loadLinks(mediaType, jids, query);
                return false;
            }
        };

        searchView.setOnQueryTextListener(textListener);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                .getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void loadLinks(final MessageStatus type, final String[] jids, final String query) {
        // Set on the calling thread before the worker starts, so a load begun after onDestroy sets
        // it again.
        loading = true;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The dialog must be shown on the main thread, so it is posted instead of shown
                // from the worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.showProgressCancelable(getActivity(), "", ZangiApplication.getContext().getResources().getString(R.string.default_progress_dialog_text), true, true, cancelListener);
                    }
                });
                // Links from all chats are appended into one list in the order of the jids array.
                List<ZangiMessage> list = new ArrayList();
                for (String jid: jids) {
                    if (!jid.toLowerCase().startsWith("gid")) {

                    }
                    List<ZangiMessage> msgList = WispEngine.getInstance().getStorageService().getSharedMediaMessages(jid, query, type);
                    list.addAll(msgList);
                }


                // Read after all queries finish and again on the main thread; after onDestroy, the
                // adapter and dialog are left untouched.
                if (loading) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!loading) {
                                return;
                            }
                            // setItems swaps in the whole list, so the last load to post replaces
                            // any earlier results.
                            adapter.setItems(list);

                            // An empty result shows the no-links layout; any links hide it.
                            if (adapter.getItemCount() > 0) {
                                noLinksLayout.setVisibility(View.GONE);
                            } else {
                                noLinksLayout.setVisibility(View.VISIBLE);
                            }

                            // Every applied load dismisses the dialog, even when another load is
                            // still running.
                            ProgressDialogHelper.dismissProgress();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops both pending posts and already posted updates from touching the
        // adapter.
        loading = false;
        ProgressDialogHelper.dismissProgress();
        Logger.debug(TAG, "onDestroy");
    }
}
