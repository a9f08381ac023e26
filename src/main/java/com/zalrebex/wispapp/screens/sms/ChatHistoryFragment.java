/*
 * Shows the user's chat conversations in a RecyclerView backed by ChatListAdapter. It adds a
 * search action view, a delete-all action and an empty-state panel. Every full list load goes
 * through searchConversations, which runs ChatHelper.search on a background executor and passes
 * the result to the adapter on the UI thread; an empty query loads the whole list. Broadcast
 * receivers live for the lifetime of the view: they are created and registered in onCreateView and
 * unregistered in onDestroyView. They reload a single conversation by jid or by id, which updates
 * or removes one adapter row instead of reloading everything. deleteEnabled caches the state of
 * the delete item, so the state still applies when the menu is built after the results arrive.
 */
package com.zalrebex.wispapp.screens.sms;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.adapter.ChatListAdapter;
import com.zalrebex.wispapp.listeners.ChatItemClickListener;
import com.zalrebex.wispapp.listeners.MenuHost;
import com.zalrebex.wispapp.interfaces.SmsTabCallback;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.chatlist.TabHeaderItem;
import com.zalrebex.wispapp.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.util.ChatHelper;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.SmileUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryFragment extends BaseActionFragment implements SmsTabCallback {
    /**
     * TAG is also passed to setScreenTag in the constructor, so it is more than a log label.
     */
    private static final String TAG = ChatHistoryFragment.class.getCanonicalName();

    private ChatListAdapter adapter;
    /**
     * The last query typed into the search view. It starts empty, so the first load shows the full
     * list, and later reloads after a delete or a view recreation reapply the same filter.
     */
    private String searchText = "";
    /**
     * Remembered separately from the menu item because the first search can finish before
     * onCreateOptionsMenu runs; the menu then applies this cached value to the newly inflated
     * item.
     */
    private boolean deleteEnabled = false;

    private MenuItem deleteMenuItem;
    private MenuItem searchMenuItem;

    /**
     * Only the most recent search task is kept, so cancelSearch can stop it before a newer query
     * or a view teardown.
     */
    private AsyncTask searchTask;
    private AsyncTask loadTask;

    private LinearLayout noMessagesLayout;
    private TextView noMessagesTitleText;
    private TextView noMessageText;
    private float textSize;
    private float headerTextSize;

    List<Object> items;

    ChatItemClickListener itemClickListener;
    /**
     * The default mode is SMS_TAB; only FORWARD_SCREEN changes anything in the code shown, by
     * switching a flag passed to ChatHelper.search.
     */
    private ChatHistoryType screenMode = ChatHistoryType.SMS_TAB;
    private Object screenParam = null;
    /**
     * Chooses group-specific behaviour: which conversations delete-all removes, and which
     * empty-state title is shown.
     */
    private boolean isGroupScreen = false;

    /**
     * All five receivers are built in createReceivers and must exist before registerReceivers
     * hands them to the activity.
     */
    BroadcastReceiver messageReceiver;
    BroadcastReceiver contactChangeReceiver;
    private BroadcastReceiver seenReceiver;
    private BroadcastReceiver messagesUpdateReceiver;
    private BroadcastReceiver muteReceiver;

    public ChatHistoryFragment() {
        super();
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.TAB_SMS_T);
    }

    public enum ChatHistoryType {
        SMS_TAB,
        FORWARD_SCREEN,
        SCREEN_CHAT
    }

    /**
     * Returns this so it can be chained after construction. It must run before onCreateView,
     * because the first search reads screenMode there.
     */
    public ChatHistoryFragment setScreenMode(ChatHistoryType mode, Object param) {
        this.screenMode = mode;
        this.screenParam = param;
        return this;
    }

    /**
     * The flag is stored even when the item is null, which happens before the menu exists, so
     * onCreateOptionsMenu can apply it later.
     */
    private void setDeleteItemEnabled(MenuItem item, boolean enabled) {
        deleteEnabled = enabled;
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_sms_menu, menu);
        // Applies the cached flag because search results may already have decided whether there is
        // anything to delete.
        deleteMenuItem = menu.findItem(R.id.delete_history_list).setEnabled(deleteEnabled);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // When the query field loses focus while expanded, the search collapses rather than
        // staying open.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && isSearchExpanded()) {
                    collapseSearch();
                }
            }
        });
        final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // The edit frame's margins are zeroed, and the same params object is given to the text
        // field, so the field's text lines up with the frame edges.
        if (searchEditFrame != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            searchAutoComplete.setLayoutParams(layoutParams);
        }
        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchAutoComplete.setHint(R.string.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to SearchView's default. Filtering
                // already happens on every text change below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke cancels the previous search and starts a new one, so only the
                // latest query's results reach the adapter.
                searchText = s;
                searchConversations(searchText);
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_history_list:
                showDeleteHistoryDialog();
                break;
            case R.id.settings_button:
                openSettings();
                break;
            default:
                break;
        }
        // Always delegates to super, so both handled items also pass through the base class
        // handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDimension returns pixels; dividing by scaledDensity turns the value back into the sp
        // number that setTextSize(float) expects. Example: an 18sp dimension on a density-2 screen
        // at font scale 1 gives 36px, and 36 / 2 = 18.
        textSize = getResources().getDimension(R.dimen.text_size_18sp) / getResources().getDisplayMetrics().scaledDensity;
        headerTextSize = getResources().getDimension(R.dimen.header_text_size_sp) / getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "OnCreateView");
        Bundle args = getArguments();
        // The options menu is shown unless the arguments explicitly hold false under this key. No
        // arguments, or arguments without the key, both mean the menu is shown.
        setHasOptionsMenu(args == null || !args.containsKey("com.zalrebex.wispapp.HAS_OPTIONS_MENU") || args.getBoolean("com.zalrebex.wispapp.HAS_OPTIONS_MENU", true));

        View view = inflater.inflate(R.layout.screen_sms, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.tab_sms_recycler_view);
        noMessagesLayout = (LinearLayout) view.findViewById(R.id.no_messages_layout);
        noMessagesTitleText = (TextView) view.findViewById(R.id.no_messages_title_text);
        noMessageText = (TextView) view.findViewById(R.id.no_message_text);

        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        items = new ArrayList<>();

        // The default listener is built only when none was injected through setItemClickListener
        // before the view was created.
        if (itemClickListener == null) {
            itemClickListener = new ChatItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Hides the keyboard before opening the item so it does not stay over the next
                    // screen, then collapses any open search.
                    if (searchMenuItem != null) {
                        hideKeyboard(searchMenuItem.getActionView());
                    }
                    openItem(position);
                    if (isSearchExpanded()) {
                        collapseSearch();
                    }
                }
            };
        }

        adapter = new ChatListAdapter(this, itemClickListener);
        // When the host is a MenuHost, this fragment registers as the host's SMS tab callback, and
        // the host's menu listener is set as the adapter's click listener and selection state.
        if (getActivity() instanceof MenuHost) {
            MenuHost activity = (MenuHost) getActivity();
            activity.getMenuListener().setSmsTabCallback(this);
            adapter.setItemClickListener(activity.getMenuListener());
            adapter.setSelectionState(activity.getMenuListener());
        }
        recyclerView.setAdapter(adapter);
        // The initial load reuses searchText, so a recreated view keeps the filter that was
        // active.
        searchConversations(searchText);

        // Registered on each view creation; onDestroyView unregisters them, keeping exactly one
        // registration per view.
        createReceivers();
        registerReceivers();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling first ensures that a pending search result is not delivered to views that are
        // being torn down.
        cancelSearch();
        unregisterReceivers();
    }

    private void createReceivers() {
        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A seen broadcast reloads only the named conversation and passes false for
                // refresh.
                String conversationJid = intent.getStringExtra("com.zalrebex.wispapp.c_jid");
                refreshConversation(conversationJid, false);
            }
        };

        messagesUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String conversationJid = intent.getStringExtra("com.zalrebex.wispapp.c_jid");
                refreshConversation(conversationJid, false);
            }
        };

        contactChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "contct change recent update");
                // A contact or image cache change refreshes the adapter's existing rows; no
                // conversation is reloaded.
                if (adapter != null)
                    adapter.refresh();
            }
        };

        muteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MuteItem.MuteDuration duration = (MuteItem.MuteDuration)intent.getSerializableExtra("com.zalrebex.wispapp.MUTE_CHANGED_TYPE");
                // A missing conversation id extra defaults to 0, and refreshConversationById
                // ignores 0.
                refreshConversationById(intent.getLongExtra("com.zalrebex.wispapp.MUTE_CHANGED_CONVID", 0L), false);
            }
        };

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For an avatar change, the cached image for the room id is invalidated first, so
                // the row reloads the new picture. String.valueOf turns a missing room id extra
                // into the text "null" rather than null.
                if (intent.getAction().equals("com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM_AVA")) {
                    ImageLoader.getImageCache().removeBitmap(String.valueOf(intent.getStringExtra("com.zalrebex.wispapp.GROUP_CHAT_ROOMID")));
                }
                // Received, sent and pinned broadcasts pass true as the refresh flag to
                // adapter.updateConversation; every other registered action passes false. A
                // broadcast with no c_jid extra, such as the badge action, ends up in
                // refreshConversation with null and does nothing.
                switch (intent.getAction()) {
                    case "com.zalrebex.wispapp.XMPP_MESSAGES_RECEIVED":
                    case "com.zalrebex.wispapp.XMPP_MESSAGES_SEND":
                        refreshConversation(intent.getStringExtra("com.zalrebex.wispapp.c_jid"), true);
                        break;
                    case "CHAT_IS_PINNED":
                        refreshConversation(intent.getStringExtra("com.zalrebex.wispapp.c_jid"), true);
                        break;
                    default:
                        refreshConversation(intent.getStringExtra("com.zalrebex.wispapp.c_jid"), false);
                        break;
                }

                Logger.info(TAG, "!!!!!Receive " + intent.getAction());
            }
        };
    }

    private void registerReceivers() {
        // This one filter covers every action that messageReceiver's switch handles.
        IntentFilter intentFilterXMPP = new IntentFilter();
        intentFilterXMPP.addAction("com.zalrebex.wispapp.XMPP_NOTIFICATION_UNREAD_MSG");
        intentFilterXMPP.addAction("com.zalrebex.wispapp.XMPP_MESSAGES_RECEIVED");
        intentFilterXMPP.addAction("com.zalrebex.wispapp.XMPP_MESSAGES_SEND");
        intentFilterXMPP.addAction("com.zalrebex.wispapp.ScreenTabSms.badge");
        intentFilterXMPP.addAction("com.zalrebex.wispapp.GROUP_CHAT_UPDATED");
        intentFilterXMPP.addAction("com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM_AVA");
        intentFilterXMPP.addAction("CHAT_IS_PINNED");
        getActivity().registerReceiver(messageReceiver, intentFilterXMPP);

        IntentFilter intentFilterMute = new IntentFilter("com.zalrebex.wispapp.MUTE_CHANGED");
        getActivity().registerReceiver(muteReceiver, intentFilterMute);

        IntentFilter intentFilter = new IntentFilter("com.zalrebex.wispapp.updateImageCache");
        getActivity().registerReceiver(contactChangeReceiver, intentFilter);

        IntentFilter intentFilterSeen = new IntentFilter("com.zalrebex.wispapp.INST_SEEN");
        getActivity().registerReceiver(seenReceiver, intentFilterSeen);

        IntentFilter intentFilterUpdated = new IntentFilter("com.zalrebex.wispapp.XMPP_MESSAGES_UPDATE");
        getActivity().registerReceiver(messagesUpdateReceiver, intentFilterUpdated);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * must run exactly once for each registerReceivers call.
     */
    private void unregisterReceivers() {
        getActivity().unregisterReceiver(messageReceiver);
        getActivity().unregisterReceiver(contactChangeReceiver);
        getActivity().unregisterReceiver(seenReceiver);
        getActivity().unregisterReceiver(messagesUpdateReceiver);
        getActivity().unregisterReceiver(muteReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mute service is resumed and paused together with the fragment's visible lifetime.
        getMuteService().startMuteTimer();
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "!!! onPause");
        super.onPause();
        getMuteService().stopMuteTimer();
    }


    @Override
    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearSelection() {
        adapter.refreshSelectedConversations();
    }

    @Override
    public List<Object> getSelectedItems() {
        return adapter.getItems();
    }

    @Override
    public void showConversations(List<ChatConversation> conversationList) {
        adapter.setItems(new ArrayList<Object>(conversationList), searchText);
    }

    @Override
    public void onMenuAction(MenuItem item) {
        if (item.getItemId() == R.id.settings_button_more) {
            openSettings();
        }
        if (item.getItemId() == R.id.delete_history_list_more) {
            showDeleteHistoryDialog();
        }
    }

    @Override
    public void addItems(List<ChatConversation> conversations, boolean needInsert) {
        for (int i = 0; i < conversations.size(); i++) {
            adapter.updateConversation(conversations.get(i), needInsert);
        }
        adapter.sortItems();
        notifyDataChanged();
    }

    /**
     * The item type decides what opens. Conversations and message hits both clear the local unread
     * count and mark the number as set before opening; a contact hit opens the contact instead.
     */
    @Override
    public void openItem(int position) {
        final HasType item = (HasType) adapter.getItem(position);
        switch (item.getType()) {
            case CHAT_CONTACTS:
                final ChatConversation conversation = (ChatConversation) item;
                if (conversation.getUnreadCount() > 0) {
                    conversation.setUnreadCount(0);
                }
                conversation.setNumberSet(true);
                openConversation(conversation);
                Logger.debug(TAG, "CHAT_CONTACTS");
                break;
            case ZANGI_CONTACT:
                Logger.debug(TAG, "OTHER_CONTACTS");
                final ZangiContact contact = (ZangiContact) item;
                startChatWithContact(contact);
                break;
            case ZANGI_MESSAGE:
                Logger.debug(TAG, "MESSAGES");
                final ZangiMessage message = (ZangiMessage) item;
                // A message hit is resolved to its conversation through the message's chat jid. If
                // that conversation is not found, nothing opens.
                final ChatConversation conversationWithMessage = getDatabaseManager().getConversationByJid(message.getChat());
                if (conversationWithMessage != null) {
                    if (conversationWithMessage.getUnreadCount() > 0) {
                        conversationWithMessage.setUnreadCount(0);
                    }
                    conversationWithMessage.setNumberSet(true);

                    // Passing the message id opens the conversation at the matched message.
                    openConversationAtMessage(conversationWithMessage, message.getId());
                }
                break;
            default:
                Logger.debug(TAG, "default");
                break;
        }
    }

    /**
     * Used when a non-empty query finds nothing; the secondary text is hidden and the title uses
     * the header text size.
     */
    private void showNoResults() {
        noMessageText.setVisibility(View.INVISIBLE);
        noMessagesLayout.setVisibility(View.VISIBLE);
        noMessagesTitleText.setText(R.string.no_found_results);
        noMessagesTitleText.setTextColor(getResources().getColor(R.color.bef_text_color_trans_6));
        noMessagesTitleText.setTextSize(headerTextSize);
    }

    /**
     * Resets the title text, colour and size to the normal messages style after a no-results
     * state.
     */
    private void showNoMessages() {
        noMessagesTitleText.setText(R.string.no_messages_title);
        noMessageText.setVisibility(View.VISIBLE);
        noMessagesLayout.setVisibility(View.INVISIBLE);
        noMessagesTitleText.setTextColor(getResources().getColor(R.color.color_black));
        noMessagesTitleText.setTextSize(textSize);
    }

    /**
     * Example: typing "a" then "ab" quickly cancels the "a" task, so only the "ab" results are
     * shown. The search runs on ZangiApplication's executor, and the UI changes happen in
     * onPostExecute.
     */
    public void searchConversations(final String query) {
        cancelSearch();
        searchTask = new AsyncTask<Void, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(Void... params) {
                return doSearch(query);
            }

            @Override
            protected void onPostExecute(List<Object> list) {
                showResults(list);
            }

            private List<Object> doSearch(final String query) {
                return ChatHelper.search(query, isGroupScreen, screenMode == ChatHistoryType.FORWARD_SCREEN);
            }

            private void showResults(List<Object> list) {
                super.onPostExecute(list);

                if (adapter != null) {
                    // An empty result for a non-empty query shows the no-results style; anything
                    // else restores the normal style before the items are set.
                    if (list.size() == 0 && query.length() > 0) {
                        ChatHistoryFragment.this.showNoResults();
                    } else {
                        ChatHistoryFragment.this.showNoMessages();
                    }

                    adapter.setItems(list, query);
                    // The delete state and the empty panel are decided only for the unfiltered
                    // list, so a search that finds nothing never disables delete.
                    if ((query == null) || query.isEmpty()) {
                        setDeleteItemEnabled(deleteMenuItem, list == null || (list.size() != 0));
                        // A list holding only a TabHeaderItem counts as empty. Example: [header]
                        // has size 1 and its first element is a header, so the empty panel is
                        // shown.
                        if (list.size() == 0 || (list.size() == 1 && list.get(0) instanceof TabHeaderItem)) {
                            if (isGroupScreen) {
                                noMessagesTitleText.setText(R.string.no_group_messages_title);
                            } else {
                                noMessagesTitleText.setText(R.string.no_messages_title);
                            }
                            noMessagesLayout.setVisibility(View.VISIBLE);
                        } else {
                            noMessagesLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * A null jid is ignored. Otherwise one conversation is looked up off the UI thread, with its
     * smileys replaced, and then the adapter row is updated. If the lookup finds nothing, the row
     * for that jid is removed; if the adapter becomes empty, the empty panel appears.
     */
    public void refreshConversation(final String jid, final boolean refresh) {
        if (jid != null) {
            loadTask = new AsyncTask<String, Void, List<ChatConversation>>() {
                @Override
                 protected List<ChatConversation> doInBackground(String... ids) {
                    return loadConversations(ids);
                }

                @Override
                protected void onPostExecute(List<ChatConversation> conversationList) {
                    applyConversations(conversationList);
                }

                protected List<ChatConversation> loadConversations(final String... ids) {
                    final List<ChatConversation> conversations = new ArrayList<>();
                    ChatConversation conversation = SmileUtils.replaceSmilesInMessage(getDatabaseManager().getConversationById(ids[0]));

                    if (conversation != null) {
                        conversations.add(conversation);
                    }

                    return conversations;
                }

                protected void applyConversations(List<ChatConversation> conversations) {
                    super.onPostExecute(conversations);
                    if (adapter != null) {
                        if (conversations.size() > 0) {
                            for (ChatConversation conversation: conversations) {
                                adapter.updateConversation(conversation, refresh);
                            }
                        } else {
                            // No conversation found for the jid means it is gone, so its row is
                            // dropped by jid.
                            adapter.removeConversation(jid);
                        }
                        // The delete item follows the adapter size after the update or removal.
                        setDeleteItemEnabled(deleteMenuItem, adapter.size() != 0);
                        if (conversations.size() == 0 && adapter.size() == 0) {
                            if (isGroupScreen) {
                                noMessagesTitleText.setText(R.string.no_group_messages_title);
                            } else {
                                noMessagesTitleText.setText(R.string.no_messages_title);
                            }
                            noMessagesLayout.setVisibility(View.VISIBLE);
                        } else {
                            noMessagesLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }.executeOnExecutor(ZangiApplication.getMainExecutorService(), jid);
        }
    }

    /**
     * An id of 0 is ignored. Unlike refreshConversation, an empty lookup result leaves the adapter
     * rows unchanged.
     */
    public void refreshConversationById(final long conversationId, final boolean refresh) {
        if (conversationId != 0) {
            loadTask = new AsyncTask<Long, Void, List<ChatConversation>>() {

                @Override
                protected List<ChatConversation> doInBackground(Long... conversationIds) {
                    return loadConversationById(conversationIds);
                }

                @Override
                protected void onPostExecute(List<ChatConversation> conversationList) {
                    applyConversations(conversationList);
                }

                protected List<ChatConversation> loadConversationById(final Long... conversationsId) {
                    final List<ChatConversation> conversations = new ArrayList<>();
                    ChatConversation conversation = SmileUtils.replaceSmilesInMessage(getDatabaseManager().findConversation(conversationsId[0]));

                    if (conversation != null) {
                        conversations.add(conversation);
                    }

                    return conversations;
                }

                protected void applyConversations(List<ChatConversation> conversations) {
                    super.onPostExecute(conversations);
                    if (adapter != null) {
                        if (conversations.size() > 0) {
                            for (ChatConversation conversation: conversations) {
                                adapter.updateConversation(conversation, refresh);
                            }
                        }

                        // Delete enablement and the empty panel follow the adapter size after the
                        // update.
                        setDeleteItemEnabled(deleteMenuItem, adapter.size() != 0);
                        if (conversations.size() == 0 && adapter.size() == 0) {
                            if (isGroupScreen) {
                                noMessagesTitleText.setText(R.string.no_group_messages_title);
                            } else {
                                noMessagesTitleText.setText(R.string.no_messages_title);
                            }
                            noMessagesLayout.setVisibility(View.VISIBLE);
                        } else {
                            noMessagesLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }.executeOnExecutor(ZangiApplication.getMainExecutorService(), conversationId);
        }
    }

    /**
     * With cancel(false), a running background search may still finish, but AsyncTask then calls
     * onCancelled instead of onPostExecute, so stale results never overwrite newer ones.
     */
    private void cancelSearch() {
        if ((searchTask != null) && !searchTask.isCancelled()) {
            searchTask.cancel(false);
        }
    }

    /**
     * After confirmation, the method deletes every group conversation or every conversation,
     * depending on isGroupScreen. It then broadcasts the badge action so counters update, and
     * reruns the current search to reload the list.
     */
    public void showDeleteHistoryDialog() {
        DialogUtils.createDialogBuilder(getActivity())
                .setTitle(R.string.delete_all)
                .setMessage(R.string.delete_all_conversations)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isGroupScreen) {
                            getDatabaseManager().deleteAllGroupConversations();
                        } else {
                            getDatabaseManager().deleteAllConversations();
                        }
                        getActivity().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenTabSms.badge"));
                        ChatHistoryFragment.this.searchConversations(searchText);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void openSettings() {
        // Opens MoreSettingsFragment through the screen service.
        getScreenService().showFragment(MoreSettingsFragment.class);
    }

    public ChatListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Takes effect only when called before onCreateView, which is where the listener is passed to
     * the adapter.
     */
    public void setItemClickListener(ChatItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public boolean isSearchExpanded() {
        // Returns false until the options menu has been created.
        return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
    }

    /**
     * Collapses the search view and restores the item's show-as-action flags. Returns whether a
     * search item existed to collapse.
     */
    public boolean collapseSearch() {
        boolean collapsed = false;
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            collapsed = true;
        }

        return collapsed;
    }
}
