/*
 * Shows the shared messages of one or more chats in a grid: media by default, or files when the
 * arguments ask for them, with a search box only in the file case. onCreateView reads the chat ids
 * from the host activity's intent and the type from the arguments, then starts a load; each change
 * to the search text starts another load with that text as the query. Every load queries storage
 * for each chat on its own thread, then posts the result to the main thread, where a generation
 * counter drops all but the newest load. A cancelable progress dialog covers each load, and
 * cancelling it leaves the screen.
 */
package com.zalrebex.wispapp.screens.sharedmedia;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.SharedMediaGridAdapter;
import com.zalrebex.wispapp.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.ProgressDialogHelper;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.MessageStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SharedMediaFragment extends BaseActionFragment {

    private final String TAG = SharedMediaFragment.class.getCanonicalName();

    private GridView gridView;
    private LinearLayout noMediaLayout;
    private LinearLayout noFileLayout;
    private String[] jids;
    private MessageStatus mediaType;
    /**
     * Bound to the main looper so the background load threads can hand dialog and grid work back
     * to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cancelling the progress dialog leaves the screen through goBack instead of only hiding the
     * dialog.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            goBack();
        }

    };
    /**
     * Volatile because the load threads read it while onDestroy on the main thread clears it.
     */
    private volatile boolean loading = false;
    /**
     * Incremented on the main thread by each load; only the latest load fills the grid.
     */
    private int loadGeneration = 0;

    /**
     * Registers this screen's tag and type with the base fragment as soon as it is built.
     */
    public SharedMediaFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_fragment, container, false);

        gridView = (GridView) view.findViewById(R.id.items_tumbnails_grid);
        if (Build.VERSION.SDK_INT >= 21) {
            gridView.setNestedScrollingEnabled(true);
        }

        noMediaLayout = (LinearLayout)view.findViewById(R.id.no_media_layout);
        noFileLayout = (LinearLayout)view.findViewById(R.id.no_file_layout);
        // Chat ids from the host activity's intent; the first load and every search reload query
        // each of them.
        jids = getActivity().getIntent().getStringArrayExtra(AppConstants.USER_PHONE_NUMBER_FOR_MEDIA);
        Bundle args = getArguments();
        // Without arguments or without this key the screen falls back to MEDIA, so callers must
        // use this exact key string to get files.
        if (args != null && args.containsKey("MEDIA_TYPE_BUNDLE_KEY")) {
            mediaType = (MessageStatus) args.getSerializable("MEDIA_TYPE_BUNDLE_KEY");
        } else {
            mediaType = MessageStatus.MEDIA;
        }
        setOptionsMenuFor(mediaType);
        // The first load passes a null query, and storage receives it unchanged.
        loadMedia(mediaType, jids, null);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is read from the grid at click time, so positions index the list
                // from whichever load last filled the grid.
                SharedMediaGridAdapter adapter = (SharedMediaGridAdapter) gridView.getAdapter();
                ZangiMessage item = adapter.getItem(position);
                // IMAGE and VIDEO open the gallery browser with the message's chat and id, FILE
                // and VOICE open the file path directly, and any other type does nothing on click.
                switch (item.getMsgType()) {
                    case IMAGE:
                    case VIDEO:
                        String jid = item.getChat();
                        String msgId = item.getMsgId();
                        Intent intent = new Intent(getActivity(), ApplicationGalleryBrowser.class);
                        intent.putExtra("message_jid", jid);
                        intent.putExtra("message_id", msgId);
                        getActivity().startActivity(intent);
                        break;
                    case FILE:
                    case VOICE:
                        FileUtils.openFile(item.getFilePath(), getActivity());
                        break;
                }
            }
        });

        return view;
    }

    /**
     * Only FILE turns the options menu on, so onCreateOptionsMenu and its search box run only for
     * file lists; MEDIA, any other type and null keep the menu off.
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

        // The edit frame's vertical margins are copied onto the text view with the side margins
        // set to zero; if the frame is not found the text view keeps its own layout.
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
                // Returning false leaves the submit to the SearchView's default handling, since
                // loading already follows each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Each keystroke starts a new load; older loads still run to the end but lose at
                // the generation check.
                loadMedia(mediaType, jids, query);
                return false;
            }
        };

        searchView.setOnQueryTextListener(textListener);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                .getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs the storage queries off the main thread and posts the UI update back to it. Each call
     * starts its own thread, so overlapping calls may run together, and only the most recently
     * started one fills the grid.
     */
    private void loadMedia(final MessageStatus type, final String[] jids, final String query) {
        // Taken on the main thread, since both callers run there. For example, the first load gets
        // 1 and typing a letter makes the next load 2; if load 1 finishes last, 1 differs from 2
        // and its result is dropped.
        final int generation = ++loadGeneration;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                loading = true;
                // Posted because dialogs must be shown from the main thread; every load shows the
                // dialog, even one that will be dropped later.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ProgressDialogHelper.showProgressCancelable(getActivity(), "", ZangiApplication.getContext().getResources().getString(R.string.default_progress_dialog_text), true, true, cancelListener);
                    }
                });
                // Results from all chats are appended into one list in the order of the jids
                // array.
                List<ZangiMessage> list = new ArrayList();
                for (String jid: jids) {
                    if (!jid.toLowerCase().startsWith("gid")) {

                    }
                    List<ZangiMessage> msgList = WispEngine.getInstance().getStorageService().getSharedMediaMessages(jid, query, type);
                    list.addAll(msgList);
                }

                // touch each message's file info before building the adapter
                for (ZangiMessage message : list) {
                    message.getZangiFileInfo();
                }

                // Once onDestroy has cleared the flag, the finished results are never posted.
                if (loading) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (generation != loadGeneration) {
                                return;
                            }
                            // A fresh adapter replaces the previous one each time, so the grid
                            // only ever shows one load's list.
                            final SharedMediaGridAdapter adapter = new SharedMediaGridAdapter(ZangiMainApplication.getContext(), list);
                            gridView.setAdapter(adapter);
                            // MEDIA and FILE each switch their own empty-state layout; any other
                            // type leaves both layouts as they were.
                            switch (type) {
                                case MEDIA:

                                    if (adapter.getCount() > 0) {
                                        noMediaLayout.setVisibility(View.GONE);
                                    } else {
                                        noMediaLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;

                                case FILE:
                                    if (adapter.getCount() > 0) {
                                        noFileLayout.setVisibility(View.GONE);
                                    } else {
                                        noFileLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                            // Only the newest load reaches this line, since older ones return at
                            // the generation check first.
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
        // Makes any load that finishes after this point skip posting its results to the destroyed
        // views.
        loading = false;
        ProgressDialogHelper.dismissProgress();
        Logger.debug(TAG, "onDestroy");
    }
}
