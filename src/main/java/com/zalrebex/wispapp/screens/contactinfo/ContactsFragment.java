/*
 * Shows the stored contacts in a RecyclerView and doubles as a number picker for a single chat, a
 * new group chat or new members of an existing group. A background search thread asks storage for
 * matching contacts, wraps them in ContactWrapper rows, adds favorites and header rows, and posts
 * the list to the adapter on the main thread. A separate AsyncTask counts contacts, and that count
 * decides whether the list, the invite layout or the permission layout is shown. Broadcast
 * receivers re-run the search when contacts or favorites change. In picker modes the chosen
 * numbers live in selectedNumbers, keyed by a counter that is also the view id of each avatar
 * chip, and the confirm menu item acts on that map.
 */
package com.zalrebex.wispapp.screens.contactinfo;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.actions.ContactActionType;
import com.zalrebex.wispapp.adapter.AledtDialogAdapter;
import com.zalrebex.wispapp.adapter.ContactsRecyclerAdapter;
import com.zalrebex.wispapp.listeners.ChatItemClickListener;
import com.zalrebex.wispapp.callbacks.ClickCallback;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.BaseFragmentActivity;
import com.zalrebex.wispapp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.GroupMembersActivity;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.SafeTimer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactsFragment extends BaseActionFragment implements ChatItemClickListener {

    /**
     * Canonical class name, used as the log tag and also handed to setScreenTag by the
     * constructor.
     */
    private static String TAG = ContactsFragment.class.getCanonicalName();

    /**
     * Created in onCreateView with the mode known at that moment; every list the search builds
     * reaches the screen through setContacts on this adapter.
     */
    private ContactsRecyclerAdapter contactsAdapter;

    /**
     * Made visible by loaderShowReceiver and hidden again when a load-failed or contact-update
     * broadcast has been handled.
     */
    private LinearLayout loaderBar;
    private LinearLayout inviteLayout;
    private LinearLayout permissionLayout;
    private LinearLayoutManager layoutManager;

    private RecyclerView contactsRecycler;
    private TextView abcLetterText;
    private RelativeLayout abcLetterContainer;
    private MenuItem searchMenuItem;
    private TextView zangiPlaceText;
    private TextView inviteTitleText;
    private TextView inviteText;
    private TextView noResultsText;

    /**
     * Set from outside through setHeaderListener; while it is null, updateMembersHeader does
     * nothing.
     */
    private ConversationActivity.HeaderListener chatCallbacks;
    /**
     * Holds one avatar chip per selected number, and each chip's view id equals that number's key
     * in selectedNumbers so it can be found and removed by id.
     */
    private LinearLayout groupMembersLayout;
    /**
     * Shown and hidden by showSelectedBar and hideSelectedBar; while it is visible the scroll
     * listener does not show the letter bubble.
     */
    private HorizontalScrollView membersScrollView;

    /**
     * Paused while the list settles after a fling and resumed on drag, idle and onPause.
     */
    private AvatarInitialLoader imageLoader;
    private AvatarInitialLoader avatarLoader = null;

    private LinearLayout progressLayout;
    /**
     * One-shot timer made by scheduleLoad when sync is not done yet; it is cleared by its own task
     * or cancelled by showAllContacts.
     */
    private SafeTimer reloadTimer;
    /**
     * loadFailedReceiver and loaderShowReceiver are registered in onResume and unregistered in
     * onPause, while favoriteAddReceiver and contactsReceiver live from onViewCreated until
     * onDestroy.
     */
    private BroadcastReceiver loadFailedReceiver;
    private BroadcastReceiver favoriteAddReceiver;
    private BroadcastReceiver loaderShowReceiver;
    private BroadcastReceiver contactsReceiver;

    /**
     * Set to 50 in onCreateView; toggleNumberSelection refuses new numbers once the map holds this
     * many, and the header shows it as the upper bound.
     */
    int maxGroupMembers;
    /**
     * The search thread sets it to true whenever the mode is SINGLE_CHAT,
     * GROUP_CHAT, GROUP_INFO or FORWARD_SCREEN; it decides the not-found row, the favorites
     * section, the invite header row and which activity the permission button uses.
     */
    private boolean inPickerMode;

    /**
     * CONTACTS_TAB is the plain tab; SINGLE_CHAT, GROUP_CHAT and GROUP_INFO make taps select
     * numbers when PICKER_TAP_SELECTS_NUMBER is set, and FORWARD_SCREEN shares their list layout without selection.
     */
    public enum ChatMode {
        CONTACTS_TAB,
        FORWARD_SCREEN,
        SINGLE_CHAT,
        GROUP_CHAT,
        GROUP_INFO
    }

    /**
     * Starts as CONTACTS_TAB, can be set through setMode, and is replaced in onCreateView by a
     * FOR_WHICH_SCREEN intent extra when present.
     */
    private ChatMode contactsMode = ChatMode.CONTACTS_TAB;
    /**
     * Only read in GROUP_INFO mode, where the confirm handler casts it to ChatConversation.
     */
    private Object modeData = null;

    /**
     * Records what the last posted list shows; only the zangi state makes broadcasts schedule a
     * reload and lets an empty count show the invite layout.
     */
    private enum ListState {
        all,
        zangi,
        favorite,
        search
    }

    /**
     * Updated on the main thread after each search is posted, so it lags behind a filter switch
     * until that search finishes.
     */
    private ListState currentFilter = ListState.zangi;

    /**
     * At most one count task is kept; loadContacts cancels the previous one with cancel(false), so
     * a running doInBackground finishes but AsyncTask skips its onPostExecute.
     */
    private AsyncTask contactLoadTask;
    /**
     * showZangiContacts and showAllContacts write literal 1 and 0, while onOptionsItemSelected and
     * onResume compare with ContactFilter.ZANGI and ALL values, so both forms have to stay in step
     * for the menu toggle to work.
     */
    private int contactType = 1;
    /**
     * Holds the latest search thread; each new search interrupts the one stored here, and a search
     * skips posting once its own thread is interrupted.
     */
    private Thread searchThread;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so search
     * results posted through it run on the main thread.
     */
    private Handler mainThreadHandler = new Handler();
    /**
     * When set, taps and the single-number confirm deliver the id or number here instead of
     * opening contact info or starting a conversation.
     */
    ClickCallback contactSelectListener;

    /**
     * Keys come from selectionCounter, start at 1 and only grow, so a removed and re-added number
     * gets a new key; for example A gets 1, B gets 2, A is removed, and C gets 3.
     */
    private Map<Integer, ZangiNumber> selectedNumbers = new HashMap<>();
    /**
     * Filled only by collectZangiNumbers; in GROUP_INFO mode contacts whose ext id matches one of
     * these numbers are dropped from search results.
     */
    private List<ZangiNumber> groupNumbers = new ArrayList<>();
    /**
     * Taken from the KEY_SELECTED_NUMBER extra and selected automatically one second after the
     * view is created.
     */
    private String selectedNumber = null;
    /**
     * -1 means no contact was passed in; otherwise wrapContacts flags that contact as added to the
     * group.
     */
    private Long selectedContactId = -1L;

    /**
     * Built in onViewCreated and attached in onCreateOptionsMenu, so the confirm item gets a null
     * listener if the menu is built before onViewCreated has run.
     */
    MenuItem.OnMenuItemClickListener confirmClickListener;

    /**
     * Handed out by getFavoriteListener: a click asks whether to remove the favorite, and a long
     * click either selects its number or opens its contact.
     */
    FavoriteNumberListener favoriteListener = new FavoriteNumberListener() {
        @Override
        public void onFavoriteClick(ZangiFavoriteNumber favorite) {
            confirmRemoveFavorite(favorite);
        }

        @Override
        public void onFavoriteLongClick(ZangiFavoriteNumber favorite) {
            // Only with PICKER_TAP_SELECTS_NUMBER set does a long click in a picker mode select the number;
            // otherwise it falls through to the normal open behaviour.
            if (AppConstants.PICKER_TAP_SELECTS_NUMBER) {
                switch (contactsMode) {
                    case SINGLE_CHAT:
                    case GROUP_CHAT:
                    case GROUP_INFO:
                        handleSelection(favorite);
                        return;
                    default:
                        break;
                }
            }
            // The ext id goes to contactSelectListener when one is set, otherwise it opens the
            // contact info screen.
            Long contactId = favorite.getContactExtId();
            if (contactSelectListener != null) {
                contactSelectListener.onCallback(contactId);
            } else {
                openContactInfo(contactId);
            }
        }
    };

    public ContactsFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.TAB_CONTACTS);
    }

    /**
     * Implemented by favoriteListener above for clicks and long clicks on favorite rows.
     */
    public interface FavoriteNumberListener {
        void onFavoriteClick(ZangiFavoriteNumber favorite);

        void onFavoriteLongClick(ZangiFavoriteNumber favorite);
    }

    /**
     * Builds the view, reads the mode and any preselected number from the host activity's intent,
     * wires the adapter, and starts the first search with an empty query, which finishes later on
     * the main thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.info(TAG, "OnCreateView");
        this.setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.screen_tab_contacts, container, false);
        loaderBar = (LinearLayout) view.findViewById(R.id.loader_bar);
        contactsRecycler = (RecyclerView) view.findViewById(R.id.rv_contacts);
        abcLetterText = (TextView) view.findViewById(R.id.abc_letter);
        abcLetterContainer = (RelativeLayout) view.findViewById(R.id.abc_letter_conteiner);
        inviteLayout = (LinearLayout) view.findViewById(R.id.invite_layout);
        permissionLayout = (LinearLayout) view.findViewById(R.id.contacts_permission_layout);
        Button permissionButton = (Button) view.findViewById(R.id.permission_settings_button);

        groupMembersLayout = (LinearLayout) view.findViewById(R.id.group_chat_members_layout);
        membersScrollView = (HorizontalScrollView) view.findViewById(R.id.members_horizontal_scroll_view);
        avatarLoader = new AvatarInitialLoader(getActivity(), R.drawable.default_contact_avatar);

        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);

        zangiPlaceText = (TextView) view.findViewById(R.id.zangi_contact_place);
        inviteTitleText = (TextView) view.findViewById(R.id.zangi_contact_invite_title);
        inviteText = (TextView) view.findViewById(R.id.zangi_contact_invite_text);
        noResultsText = (TextView) view.findViewById(R.id.tv_no_found);

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the picker modes the permission check runs against this fragment's
                // activity; in picker modes it runs against the ConversationActivity instance and
                // is skipped when there is none, and both pass true where the other checks pass
                // false.
                if (!inPickerMode) {
                    ZangiMainApplication.haveContactsPermission(getActivity(), true);
                } else {
                    if (ConversationActivity.getInstance() != null) {
                        ZangiMainApplication.haveContactsPermission(ConversationActivity.getInstance(), true);
                    }
                }
            }
        });

        int def_bitmap = R.drawable.chat_default_avatar;
        imageLoader = new AvatarInitialLoader(getActivity(), def_bitmap);
        maxGroupMembers = 50;

        Intent i = getActivity().getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null) {
                if (extras.containsKey("FOR_WHICH_SCREEN")) {
                    // The mode arrives as a serialized ChatMode enum and overrides anything set
                    // earlier through setMode.
                    contactsMode = (ChatMode) extras.get("FOR_WHICH_SCREEN");
                }
                if (extras.containsKey("KEY_SELECTED_NUMBER")) {
                    selectedNumber = extras.getString("KEY_SELECTED_NUMBER", null);
                }
                if (extras.containsKey("com.zalrebex.wispapp.selectedcontactextid")) {
                    selectedContactId = extras.getLong("com.zalrebex.wispapp.selectedcontactextid", -1L);
                }
            }
        }

        // The adapter must be created after the mode is final because it receives the mode only
        // here.
        contactsAdapter = new ContactsRecyclerAdapter(this, getActivity(), contactsMode);
        layoutManager = new LinearLayoutManager(getContext());
        contactsRecycler.setLayoutManager(layoutManager);
        contactsRecycler.setAdapter(contactsAdapter);
        contactsRecycler.setItemAnimator(new DefaultItemAnimator());

        // Runs on the search thread, so the list is still empty when onCreateView returns.
        searchContacts("");
        // GROUP_INFO starts with the member chips bar hidden and the members layout visible, the
        // plain tab hides the members layout, and the two chat modes leave the layout as inflated.
        switch (contactsMode) {
            case SINGLE_CHAT:
            case GROUP_CHAT:
                break;
            case GROUP_INFO:
                hideSelectedBar();
                groupMembersLayout.setVisibility(View.VISIBLE);
                break;
            default:
                groupMembersLayout.setVisibility(View.GONE);
                break;
        }

        // Both the passed number and each number of the contact are normalized the same way with
        // the user's zip code, so differently formatted forms of one number still match.
        if (selectedNumber != null) {
            String userCodeTelephone = PhoneUtils.getZipCode();
            String formattedNumber = PhoneUtils.getNumberWithoutPlus(selectedNumber, userCodeTelephone, false);
            if (!selectedContactId.equals(-1L)) {
                ZangiContact contact = getContactManager().getContact(selectedContactId);
                ZangiNumber matchedNumber = null;
                if (formattedNumber != null) {
                    for (ZangiNumber number : contact.getNumbers()) {
                        String numberFromList = PhoneUtils.getNumberWithoutPlus(number.getNumber(), userCodeTelephone, false);
                        if (formattedNumber.equals(numberFromList)) {
                            matchedNumber = number;
                            break;
                        }
                    }
                }
                if (matchedNumber != null) {
                    ZangiNumber finalMatchedNumber = matchedNumber;
                    // The toggle runs on the main thread one second later through the view's
                    // message queue and marks the matched number as if it had been tapped.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContactWrapper contactWrapper = new ContactWrapper();
                            contactWrapper.setContactObj(contact);
                            boolean currentlySelected = toggleNumberSelection(contactWrapper, contact, finalMatchedNumber);
                            updateSelectionState(contactWrapper, currentlySelected);
                        }
                    }, 1000L);
                }
            } else if (formattedNumber != null) {
                // With no contact id, a not-found row is built so handleSelection takes the lookup
                // and server-check path for the raw number.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactWrapper contactWrapper = new ContactWrapper();
                        contactWrapper.setNotFindedObj(selectedNumber);
                        handleSelection(contactWrapper);
                    }
                }, 1000L);
            }
        }
        return view;
    }

    /**
     * Makes the list visible, creates the broadcast receivers and the confirm handler, and
     * registers the two receivers that must stay active until onDestroy.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.info(TAG, "!!!!!onViewCreated");
        if (favoriteAddReceiver != null) {
            getActivity().unregisterReceiver(favoriteAddReceiver);
            getActivity().unregisterReceiver(contactsReceiver);
        }
        contactsRecycler.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= 21) {
            contactsRecycler.setNestedScrollingEnabled(true);
        }

        // On a load failure the zangi view schedules a new count 500 ms later, and every view
        // re-runs the search with the current query and hides the loader bar.
        loadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "!!!!!INFO_CONTACT_LOAD_FAILED");
                switch (currentFilter) {
                    case zangi:
                        scheduleLoad(500L);
                        break;
                    default:
                        break;
                }
                searchContacts(getSearchQuery());
                contactsAdapter.notifyDataSetChanged();
                loaderBar.setVisibility(View.GONE);
            }
        };

        favoriteAddReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                searchContacts(getSearchQuery());
            }
        };

        loaderShowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaderBar.setVisibility(View.VISIBLE);
            }
        };

        // A positive or zero ext id in the extra refreshes just that row first; the default -1
        // skips it, and the full search is re-run either way.
        contactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Long contactId = intent.getLongExtra("com.zalrebex.wispapp.updatedcontactextid", -1L);
                Logger.info(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + contactId);
                if (contactId > -1L) {
                    refreshContact(contactId);
                }
                switch (currentFilter) {
                    case zangi:
                        scheduleLoad(500L);
                        break;
                    default:
                        break;
                }
                searchContacts(getSearchQuery());
                contactsAdapter.notifyDataSetChanged();
                loaderBar.setVisibility(View.GONE);
            }
        };

        // Acts on the current selection: one number opens or reports a chat, several open the
        // group members screen, and in GROUP_INFO each number becomes a new member of the group.
        confirmClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch ((contactsMode)) {
                    case SINGLE_CHAT:
                    case GROUP_CHAT:
                        // With a listener and a non-null number the number is handed to the
                        // listener; otherwise the conversation is started directly and a
                        // BaseFragmentActivity host is closed.
                        if (selectedNumbers.size() == 1) {
                            String number = selectedNumbers.values().iterator().next().getNumber();
                            if (contactSelectListener != null && number != null) {
                                contactSelectListener.onCallback(number);
                            } else {
                                startConversation(number, null, null, false);
                                if (getActivity() instanceof BaseFragmentActivity) {
                                    getActivity().finish();
                                }
                            }
                        } else if (selectedNumbers.size() > 1) {
                            List<ZangiNumber> list = new ArrayList<>();
                            for (ZangiNumber number : selectedNumbers.values()) {
                                list.add(number);
                            }
                            Intent intent = new Intent(ZangiMainApplication.getContext(), GroupMembersActivity.class);
                            intent.putExtra("com.zalrebex.wispapp.GET_GROUP_CHAT_NUMBERS", (Serializable) list);
                            startActivity(intent);
                            if (getActivity() instanceof BaseFragmentActivity) {
                                getActivity().finish();
                            }
                        } else {
                            // Confirming with nothing selected only shows a hint toast.
                            showToastResId(R.string.enter_contact_number);
                        }

                        break;
                    // A null modeData makes confirm do nothing; a conversation without a group
                    // just goes back.
                    case GROUP_INFO:
                        if (modeData != null) {
                            ChatConversation conv = (ChatConversation) modeData;
                            if (!conv.hasGroup()) {
                                goBack();
                                break;
                            }
                            GroupChat groupChat = conv.getGroup();
                            for (ZangiNumber number : selectedNumbers.values()) {
                                // Each number is first stripped of its plus with the zip code and
                                // then turned into a plain number; a number that fails the first
                                // step gets a toast while the loop goes on with the rest.
                                String plainNumberStr = PhoneUtils.getNumberWithoutPlus(number.getNumber(), PhoneUtils.getZipCode(), false);
                                if (plainNumberStr != null) {
                                    plainNumberStr = PhoneUtils.toPlainNumber(plainNumberStr, PhoneUtils.getZipCode());
                                    GroupMember member = new GroupMember(plainNumberStr, GroupMember.MemberRole.GROUP_USER);
                                    member.setMemberChatUid(groupChat.getRoomUid());
                                    member.setGroupId(groupChat.getGroupId());
                                    WispEngine.getInstance().getMessagingService().joinGroup(conv, member);
                                } else {
                                    showToastResId(R.string.invalid_number);

                                }
                            }
                            // goBack runs once after all members have been handed to the message
                            // service.
                            goBack();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the menu item to the default menu handling as well.
                return false;
            }
        };

        // Paired with the unregister calls in onDestroy, so these two receivers also fire while
        // the fragment is paused.
        getActivity().registerReceiver(favoriteAddReceiver, new IntentFilter("com.zalrebex.wispapp.favoriteAdd"));
        getActivity().registerReceiver(contactsReceiver, new IntentFilter("com.zalrebex.wispapp.updateContactListUI"));
    }

    /**
     * Adds the touch hook and the scroll listener once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contactsRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                // Returning false lets the RecyclerView still handle the touch itself.
                return false;
            }
        });

        contactsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading pauses only while a fling settles and resumes on drag or idle, so
                // rows passed during a fast fling skip their avatar loads.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    imageLoader.setPaused(true);
                } else {
                    imageLoader.setPaused(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The bubble shows the full getName text of the first visible row; header,
                // favorite and not-found rows have no contact object and hide it.
                ContactWrapper firstVisibleItem = (ContactWrapper) contactsAdapter
                        .getItem(layoutManager.findFirstVisibleItemPosition());
                if (firstVisibleItem != null && firstVisibleItem.getContactObj() != null) {
                    String name = firstVisibleItem.getName();
                    if (!name.isEmpty() && !name.equals(" ")) {
                        // While the member chips bar is visible the bubble is neither updated nor
                        // hidden, so it keeps its last state.
                        if (membersScrollView.getVisibility() != View.VISIBLE) {
                            abcLetterText.setText(name);
                            abcLetterContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        abcLetterContainer.setVisibility(View.GONE);
                    }
                } else {
                    abcLetterContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Styles the search field, wires search and confirm, and picks the menu layout for the mode:
     * picker modes open the search at once and hide the filter and invite items, other modes hide
     * confirm.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_contact_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity()
                .getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
                .findViewById(R.id.search_src_text);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus with the search open collapses it, and onPause does the same.
                if (!hasFocus && isSearchExpanded()) {
                    collapseSearch();
                }
            }
        });
        // The edit frame's layout params are reused for the text field with both side margins set
        // to zero.
        LinearLayout searchFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        if (searchFrame != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchFrame
                    .getLayoutParams();
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
            searchAutoComplete.setLayoutParams(params);
        }
        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0,
                searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchAutoComplete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryTextSubmit) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryTextChange) {
                // Every keystroke starts a new search and interrupts the previous one, so only the
                // last query's results are posted.
                searchContacts(queryTextChange);
                return false;
            }
        });

        MenuItem confirmMenuItem = menu.findItem(R.id.confirm_button);
        confirmMenuItem.setOnMenuItemClickListener(confirmClickListener);

        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));

        MenuItem zangiAllContacts = menu.findItem(R.id.zangi_all);
        zangiAllContacts.setTitle(R.string.all_contacts);
        MenuItem inviteFriends = menu.findItem(R.id.invite_friends);
        switch (contactsMode) {
            case SINGLE_CHAT:
            case GROUP_CHAT:
            case GROUP_INFO:
                searchAutoComplete.setHint(R.string.enter_name_or_number);
                updateMembersHeader();
                expandSearch();
                zangiAllContacts.setVisible(false);
                inviteFriends.setVisible(false);
                break;
            default:
                confirmMenuItem.setVisible(false);
                searchAutoComplete.setHint(R.string.search);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * False before the menu exists, since searchMenuItem is still null then.
     */
    public boolean isSearchExpanded() {
        return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
    }

    /**
     * Returns an empty string before the menu is built or when the action view isn't a SearchView,
     * so early broadcasts search with an empty query.
     */
    public String getSearchQuery() {
        if (searchMenuItem != null && searchMenuItem.getActionView() != null &&
                searchMenuItem.getActionView() instanceof SearchView) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            return searchView.getQuery().toString();
        }
        return "";
    }

    /**
     * Besides collapsing, the show-as-action flags are applied again; the result is true only when
     * a menu item exists.
     */
    public boolean collapseSearch() {
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            MenuItemCompat.setShowAsAction(searchMenuItem,
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM
                            | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            return true;
        }
        return false;
    }

    /**
     * Returns the expand result from MenuItemCompat, or false before the menu exists.
     */
    public boolean expandSearch() {
        if (searchMenuItem != null) {
            return MenuItemCompat.expandActionView(searchMenuItem);
        }
        return false;
    }

    /**
     * Registers the two short-lived receivers and, on the zangi filter, asks for a count 3 s
     * later, or immediately if sync is already done.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG, "!!!!!onResume");
        getActivity().registerReceiver(loadFailedReceiver, new IntentFilter("com.zalrebex.wispapp.info_contact_load_failed"));
        getActivity().registerReceiver(loaderShowReceiver, new IntentFilter("com.zalrebex.wispapp.contact_show_loader"));
        if (contactType == ContactFilter.ZANGI.getValue()) {
            scheduleLoad(3000L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses the image loader so it is not left paused by a fling that was cut short by
        // leaving the screen.
        imageLoader.setPaused(false);
        Logger.info(TAG, "!!! onPause");
        if (isSearchExpanded()) {
            collapseSearch();
        }
        getActivity().unregisterReceiver(loadFailedReceiver);
        getActivity().unregisterReceiver(loaderShowReceiver);
    }

    /**
     * The filter item switches between zangi and all contacts, and its title always names the
     * filter the next tap will select.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.zangi_all:
                // showZangiContacts already sets contactType to 1, and the assignment after it
                // sets the ZANGI value again.
                if (contactType == ContactFilter.ALL.getValue()) {
                    showZangiContacts();
                    item.setTitle(R.string.all_contacts);
                    contactType = ContactFilter.ZANGI.getValue();
                } else if (contactType == ContactFilter.ZANGI.getValue()) {
                    showAllContacts();
                    item.setTitle(R.string.zangi_contacts);
                    contactType = ContactFilter.ALL.getValue();
                }
                break;
            case R.id.invite_friends:
                inviteFriends();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be called before onCreateView for the adapter to get the mode, and a FOR_WHICH_SCREEN
     * intent extra still wins over it.
     */
    public void setMode(ChatMode mode, Object data) {
        contactsMode = mode;
        modeData = data;
    }

    private void cancelContactLoad() {
        if (contactLoadTask != null &&
                !contactLoadTask.isCancelled()) {
            contactLoadTask.cancel(false);
        }
    }

    /**
     * Counts all stored contacts on getMainExecutor_2 and, back on the main thread, switches
     * between the list and the invite layout; any earlier count still pending is cancelled first.
     */
    public void loadContacts() {
        cancelContactLoad();
        contactLoadTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return countInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer count) {
                applyCount(count);
            }

            protected Integer countInBackground(Void... params) {
                return getDatabaseManager().getContacts().size();
            }

            // AsyncTask's own onPostExecute does nothing, so the work here is updateEmptyState.
            protected void applyCount(Integer count) {
                super.onPostExecute(count);
                updateEmptyState(count);
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * Cancels a pending delayed zangi count so it can't run after switching to all contacts, then
     * searches again with the current query.
     */
    public void showAllContacts() {
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
        this.contactType = 0;
        String query = getSearchQuery();
        searchContacts(query);
    }

    /**
     * Can be called from the search or timer thread because the view changes are posted to the UI
     * thread, and is skipped once the fragment has no activity.
     */
    private void showNoPermission() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    permissionLayout.setVisibility(View.VISIBLE);
                    contactsRecycler.setVisibility(View.GONE);
                    inviteLayout.setVisibility(View.GONE);
                    noResultsText.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showInviteLayout() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Permission is checked again on the UI thread; without it the layouts are
                    // left exactly as they were.
                    if (ZangiMainApplication.haveContactsPermission(getActivity(), false)) {
                        inviteLayout.setVisibility(View.VISIBLE);
                        zangiPlaceText.setVisibility(View.VISIBLE);
                        inviteTitleText.setVisibility(View.VISIBLE);
                        inviteText.setVisibility(View.VISIBLE);
                        permissionLayout.setVisibility(View.GONE);
                        contactsRecycler.setVisibility(View.GONE);
                        noResultsText.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Changes views directly, so it must run on the main thread, as it does from applyCount and
     * showContactListHeader.
     */
    private void showContactList() {
        contactsRecycler.setVisibility(View.VISIBLE);
        permissionLayout.setVisibility(View.GONE);
        inviteLayout.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
    }

    /**
     * Three outcomes: no contacts permission shows the permission layout, finished sync counts at
     * once, and otherwise a timer counts after the given delay, for example 500 ms after a
     * broadcast or 3000 ms from onResume.
     */
    private void scheduleLoad(final long delay) {
        if (!ZangiMainApplication.haveContactsPermission(getActivity(), false)) {
            showNoPermission();
            return;
        }
        if (getPreferences().getBoolean(AppConstants.SYNC_DONE, false)) {
            loadContacts();
            return;
        }
        if (reloadTimer != null) {
            reloadTimer.cancel();
        }
        reloadTimer = new SafeTimer("CHECKING TIMER");
        reloadTimer.schedule(createReloadTask(), delay);
    }

    private void updateEmptyState(int contactCount) {
        // The invite layout needs both zero contacts and the zangi filter; for example a count of
        // 0 while the filter is all still shows the empty list. The single & evaluates both sides,
        // which have no side effects.
        if (contactCount == 0 & currentFilter == ListState.zangi) {
            showInviteLayout();
        } else {
            showContactList();
        }
    }

    /**
     * The task runs on the SafeTimer thread, starts one count and then clears the timer so the
     * next scheduleLoad makes a new one.
     */
    private TimerTask createReloadTask() {
        return new TimerTask() {
            @Override
            public void run() {
                loadContacts();
                if (reloadTimer != null) {
                    reloadTimer.cancel();
                    reloadTimer = null;
                }
            }
        };
    }

    /**
     * Searches with the current query right away and also schedules a count, which may show the
     * invite layout when there are no zangi contacts.
     */
    public void showZangiContacts() {
        this.contactType = 1;
        String query = getSearchQuery();
        searchContacts(query);
        scheduleLoad(500L);
    }

    /**
     * interrupt only sets a flag; the search thread looks at it before posting, not during the
     * storage query.
     */
    private void cancelSearchThread() {
        if (searchThread != null &&
                !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }
    }

    /**
     * Builds the full row list off the main thread. On the contacts tab with an empty query and
     * favorites, the final order is the invite header, the favorite divider, the favorites, the
     * favorites header, the ABC row, then the contacts.
     */
    public void searchContacts(final String query) {
        cancelSearchThread();
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread thisThread = Thread.currentThread();
                try {
                    List<ZangiContact> searchResult = getContactManager().searchContacts(query, contactType, false);
                    final List<ContactWrapper> contacts = wrapContacts(searchResult);
                    boolean hasContacts = !contacts.isEmpty();
                    boolean hasQuery = !query.isEmpty();
                    // True for every mode except CONTACTS_TAB, compared through ordinals.
                    boolean isPickerMode = contactsMode.ordinal()
                            == ChatMode.SINGLE_CHAT.ordinal()
                            || contactsMode.ordinal()
                            == ChatMode.GROUP_CHAT.ordinal()
                            || contactsMode.ordinal()
                            == ChatMode.GROUP_INFO.ordinal()
                            || contactsMode.ordinal()
                            == ChatMode.FORWARD_SCREEN.ordinal();
                    inPickerMode = isPickerMode;
                    // Grouping runs before any header rows are inserted, so headers never affect
                    // which contact starts a group.
                    markFirstInGroup(contacts);
                    if (hasContacts) {
                        ContactWrapper contactWrapper = new ContactWrapper();
                        contactWrapper.setABCObj();
                        contacts.add(0, contactWrapper);
                        showContactListHeader();
                    } else if (!ZangiMainApplication.haveContactsPermission(getActivity(), false)) {
                        showNoPermission();
                    } else if (query.isEmpty()) {
                        scheduleLoad(3000L);
                    } else if (inPickerMode && hasQuery) {
                        ContactWrapper contactWrapper = new ContactWrapper();
                        contactWrapper.setNotFindedObj(query);
                        contacts.add(contactWrapper);
                    } else {
                        showNotFound();
                    }
                    // Favorites are listed above the contacts only on an unfiltered contacts tab
                    if (!hasQuery && !inPickerMode) {
                        // Inside this block inPickerMode is false, so the filter follows
                        // contactType: 1 gives ZANGI favorites and anything else gives ALL.
                        ContactFilter contactFilter = inPickerMode ?
                                ContactFilter.ZANGI : (contactType == 1 ?
                                ContactFilter.ZANGI : ContactFilter.ALL);
                        SortedSet<ZangiFavoriteNumber> favorites = WispEngine.getInstance().getContactService()
                                .getFavoriteNumbers(contactFilter);
                        boolean isHaveFavorites = favorites.size() > 0;

                        ArrayList<ContactWrapper> contactWrapperArrayList = new ArrayList<>();
                        Iterator iter = favorites.iterator();
                        while (iter.hasNext()) {
                            ZangiFavoriteNumber favorite = (ZangiFavoriteNumber) iter.next();
                            ContactWrapper contactWrapper = new ContactWrapper();
                            contactWrapper.setFavoriteObj(favorite);
                            contactWrapperArrayList.add(contactWrapper);
                        }

                        // The favorites header row is added even when there are no favorites; only
                        // the divider above them depends on having some.
                        ContactWrapper secondFavoriteSubList = new ContactWrapper();
                        secondFavoriteSubList.setSubListFavorite();
                        contacts.add(0, secondFavoriteSubList);
                        contacts.addAll(0, contactWrapperArrayList);
                        if (isHaveFavorites) {
                            ContactWrapper favoriteDivide = new ContactWrapper();
                            favoriteDivide.setFavoriteDivider();
                            contacts.add(0, favoriteDivide);
                        }
                    }
                    // The invite header row is always first on the plain contacts tab, whatever
                    // the query.
                    if (!inPickerMode) {
                        ContactWrapper firstFavoriteSubList = new ContactWrapper();
                        firstFavoriteSubList.setSubListInvite();
                        contacts.add(0, firstFavoriteSubList);
                    }

                    // Runs before posting so GROUP_INFO drops current members and other modes show
                    // existing selections as checked.
                    filterSelectedContacts(contacts);

                    // Checked once before posting and again on the main thread, so a newer search
                    // started in between keeps this result from reaching the adapter.
                    if (!thisThread.isInterrupted() && getActivity() != null && mainThreadHandler != null) {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!thisThread.isInterrupted() && getActivity() != null) {
                                    setContacts(contacts, query);
                                    // For example an empty query with contactType 0 gives all, an
                                    // empty query otherwise gives zangi, and any text gives
                                    // search.
                                    currentFilter = query.isEmpty() ? (contactType == 0 ? ListState.all : ListState.zangi) : ListState.search;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure is only logged, and the list shown before stays on screen.
                    Logger.error(TAG, "SearchContactThread " + e.toString());
                }
            }
        });
        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.setName("SearchContactThread");
        searchThread.start();
    }

    /**
     * The no-results view appears only if the search box still holds text when the runnable runs,
     * so clearing the box quickly does not leave it showing.
     */
    private void showNotFound() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getSearchQuery().length() != 0) {
                        noResultsText.setVisibility(View.VISIBLE);
                        inviteLayout.setVisibility(View.GONE);
                        zangiPlaceText.setVisibility(View.GONE);
                        inviteTitleText.setVisibility(View.GONE);
                        inviteText.setVisibility(View.GONE);
                        contactsRecycler.setVisibility(View.GONE);
                        permissionLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void showContactListHeader() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showContactList();
                }
            });
        }
    }

    /**
     * Compares each row's getName with the row before it, ignoring case, and the first row always
     * starts a group; for example "ann", "Ann", "bob" give true, false, true.
     */
    public void markFirstInGroup(List<ContactWrapper> list) {
        for (int j = 0; j < list.size(); j++) {
            if (j == 0) {
                list.get(j).setIsFirstInGroup(true);
            } else {
                String currentChar = list.get(j - 1).getName();
                String nextChar = list.get(j).getName();
                if (currentChar.equalsIgnoreCase(nextChar)) {
                    list.get(j).setIsFirstInGroup(false);
                } else {
                    list.get(j).setIsFirstInGroup(true);
                }
            }
        }
    }

    /**
     * Asks for confirmation, then removes the favorite from storage right away and reports the
     * removal to the server on its own thread; a success broadcast follows only when the server
     * answers OK.
     */
    public void confirmRemoveFavorite(ZangiFavoriteNumber favorite) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
        builder.setTitle(R.string.favorites);
        builder.setMessage(R.string.favorite_long_click_text);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (favorite != null &&
                        favorite.getNumber() != null) {
                    getContactManager().unsetFavorite(favorite);
                    final ZangiContact contact = getContactManager().getContact(favorite.getContactExtId());
                    new Thread("ContactFavorite") {
                        @Override
                        public void run() {
                            try {
                                // The contact is looked up on the click thread and passed with
                                // false to addToFavorite; an IOException is only logged.
                                ServiceResult<String> result = HttpServiceClient.getInstance().addToFavorite(contact, false);
                                if (result != null && result.isOk()) {
                                    ZangiMainApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.info_contact_delete_favorite_success"));
                                }
                            } catch (IOException e) {
                                Logger.error(TAG, e.getMessage(), e);
                            }
                        }
                    }.start();
                    // The list is refreshed from local storage at once without waiting for the
                    // server call.
                    switch (currentFilter) {
                        case zangi:
                            scheduleLoad(500L);
                            break;
                        default:
                            break;
                    }
                    searchContacts(getSearchQuery());
                }
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The dialog is registered with DialogUtils as the current dialog after it is shown.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        DialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * The row position comes from the adapter's ext id lookup; what happens for an id not in the
     * list depends on what getPositionForExtId returns.
     */
    public void refreshContact(Long contactId) {
        int position = contactsAdapter.getPositionForExtId(contactId);
        contactsAdapter.notifyItemChanged(position);
    }

    /**
     * Stops the search thread and any pending count and unregisters the two receivers registered
     * in onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSearchThread();
        cancelContactLoad();
        getActivity().unregisterReceiver(favoriteAddReceiver);
        getActivity().unregisterReceiver(contactsReceiver);
    }

    public FavoriteNumberListener getFavoriteListener() {
        return favoriteListener;
    }

    public void inviteFriends() {
        showInviteOptions(getActivity());
    }

    /**
     * The favorites picker opens with an action type that follows the current filter, 1 giving the
     * zangi variant and anything else the all variant.
     */
    public void addToFavorites() {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.LOAD_ONLY_NOT_ZANGI_CONTACTS,
                contactType == 1 ? ContactActionType.ADD_TO_FAVORITES_ZANGI : ContactActionType.ADD_TO_FAVORITES_All);
        WispEngine.getInstance().getScreenService()
                .showFragmentWithIntent(MultiSelectListFragment.class, intent, null, Boolean.valueOf(false));
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactSelectListener(ClickCallback listener) {
        this.contactSelectListener = listener;
    }

    /**
     * Resolves the tapped row to an id in the order contact ext id, favorite's contact ext id,
     * then the not-found text. A listener receives any of these, even null, while without a
     * listener only a Long opens contact info, so a not-found row does nothing.
     */
    private void onContactItemClick(int position) {
        ContactWrapper contactWrapper = (ContactWrapper) contactsAdapter.getItem(position);

        if (AppConstants.PICKER_TAP_SELECTS_NUMBER) {
            switch ((contactsMode)) {
                case SINGLE_CHAT:
                case GROUP_CHAT:
                case GROUP_INFO:
                    handleSelection(contactWrapper);
                    return;
                default:
                    break;
            }
        }

        Object contactId = null;
        if (contactWrapper.getContactObj() != null) {
            contactId = contactWrapper.getContactObj().getExtId();
        } else if (contactWrapper.getFavoriteObj() != null) {
            contactId = contactWrapper.getFavoriteObj().getContactExtId();
        } else if (contactWrapper.getNotFindedObj() != null) {
            contactId = contactWrapper.getNotFindedObj();
        }

        if (contactSelectListener != null) {
            contactSelectListener.onCallback(contactId);
        } else {
            if (contactId instanceof Long) {
                openContactInfo((Long) contactId);
            }
        }
    }

    /**
     * Linear search by equals that returns 0 when the number is absent; callers only use it after
     * a contains check, and keys start at 1, so 0 is never a real key.
     */
    private static int findNumberKey(Map<Integer, ZangiNumber> map, ZangiNumber value) {
        for (Map.Entry<Integer, ZangiNumber> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        return 0;
    }

    /**
     * Adds the number to the selection or removes it, and returns true only when it was added. Own
     * numbers, numbers that can't be normalized and additions beyond maxGroupMembers are refused
     * with false and change nothing.
     */
    private Boolean toggleNumberSelection(final ContactWrapper contactWrapper, final ZangiContact contact, final ZangiNumber number) {
        boolean result = false;
        // The user's own number is caught both by its full number and, further down, by its
        // normalized form.
        if (number.getFullNumber() != null && number.getFullNumber().equals(getIdentityUsername())) {
            showToastResId(R.string.send_message_same_number);
            return false;
        } else {
            String numberStr = number.getNumber();
            if (numberStr != null) {
                numberStr = PhoneUtils.getNumberWithoutPlus(numberStr, PhoneUtils.getZipCode(), false);
                if (numberStr == null) {
                    BaseActionFragment.showContextToastResId(getActivity(), R.string.invalid_number_for_message);
                    return false;
                }
                if (numberStr.equals(getIdentityUsername())) {
                    showToastResId(R.string.send_message_same_number);
                    return false;
                }
            }
            int selectedNumberOldSize = selectedNumbers.size();
            // Membership is tested with ZangiNumber.equals, so an equal number built elsewhere
            // also counts as selected.
            if (selectedNumbers.values().contains(number)) {
                int position = findNumberKey(selectedNumbers, number);
                groupMembersLayout.removeView(groupMembersLayout.findViewById(position));
                selectedNumbers.remove(position);
                result = false;
            } else {
                // For example, with 50 numbers already chosen a 51st is refused quietly, and the
                // header is not updated.
                if (selectedNumbers.size() == maxGroupMembers) {
                    return false;
                }
                // The new key and the chip id are both read from the counter, so they match as
                // long as only the main thread increments it.
                selectedNumbers.put(selectionCounter.addAndGet(1), number);
                groupMembersLayout.addView(createSelectedAvatar(contactWrapper, contact, number, selectionCounter.get()));
                result = true;
            }
            // The chips bar appears when the count goes from 0 to 1 and hides when it goes from 1
            // to 0.
            if (selectedNumbers.size() == 0 &&
                    selectedNumberOldSize == 1) {
                hideSelectedBar();
            } else if (selectedNumbers.size() == 1 &&
                    selectedNumberOldSize == 0) {
                showSelectedBar();
            }
            updateMembersHeader();
            return result;
        }
    }

    private void  showSelectedBar() {
        membersScrollView.setVisibility(View.VISIBLE);
        abcLetterContainer.setVisibility(View.GONE);
    }

    private void hideSelectedBar() {
        membersScrollView.setVisibility(View.GONE);
        abcLetterContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates one chip with no parent and gives it the selection key as its view id. The first
     * tap shows the delete icon and a second tap deselects the number, which also removes the
     * chip; a chip without a contact shows the raw number and the default avatar.
     */
    private RelativeLayout createSelectedAvatar(final ContactWrapper wrapper, final ZangiContact contact, final ZangiNumber number, int id) {
        RelativeLayout roundLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.group_chat_round_avatar, null);

        roundLayout.setId(id);
        roundLayout.setClickable(true);
        ImageView imageView = (ImageView) roundLayout.findViewById(R.id.avatar_image);
        final ImageView deleteIcon = (ImageView) roundLayout.findViewById(R.id.delete_image);
        TextView contactName = (TextView) roundLayout.findViewById(R.id.contact_name);
        if (contact == null) {
            contactName.setText(number.getNumber());
        } else {
            contactName.setText(contact.getName());
            avatarLoader.displayImage(contact, imageView, R.drawable.default_contact_avatar);
        }

        roundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteIcon.getVisibility() == View.GONE) {
                    deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    boolean currentlySelected = toggleNumberSelection(wrapper,contact, number);
                    updateSelectionState(wrapper,currentlySelected);
                }
            }
        });
        return roundLayout;
    }

    /**
     * An open search is cleared with submit set, which starts a fresh empty-query search. For a
     * row with a contact, its addGroup flag is set to match the selection and that row alone is
     * redrawn, and a null wrapper only clears the search.
     */
    private void updateSelectionState (ContactWrapper wrapper, boolean currentlySelected) {
        if (isSearchExpanded()) {
            ((SearchView) searchMenuItem.getActionView()).setQuery("", true);
        }
        if (wrapper != null && wrapper.getContactObj() != null) {
            if (!currentlySelected) {
                wrapper.getContactObj().setAddGroup(false);
            } else {
                wrapper.getContactObj().setAddGroup(true);
            }
            int position = contactsAdapter.getPositionForExtId(wrapper.getExtId());
            contactsAdapter.notifyItemChanged(position);
        }
    }

    /**
     * In GROUP_INFO, contacts owning any number in groupNumbers are removed through the iterator,
     * for example ext id 42 when a group number carries contact ext id 42. In other modes the
     * contacts of selected numbers get addGroup set to true and nothing is ever set back to false.
     */
    private void filterSelectedContacts(List<ContactWrapper> nonGroupNumberMembers) {
        if (contactsMode.ordinal() == ChatMode.GROUP_INFO.ordinal()) {
            for (ZangiNumber number: groupNumbers) {
                ListIterator<ContactWrapper> iterator = nonGroupNumberMembers.listIterator();
                while (iterator.hasNext()) {
                    ContactWrapper wrapper = iterator.next();
                    if (wrapper.getContactObj() != null &&
                            wrapper.getContactObj().getExtId().equals(number.getContactExtId())) {
                        iterator.remove();
                    }
                }
            }
        } else {
            for (ZangiNumber number: selectedNumbers.values()) {
                for (ContactWrapper wrapper : nonGroupNumberMembers) {
                    ZangiContact contact = wrapper.getContactObj();
                    if (number == null || contact == null || !contact.getExtId().equals(number.getContactExtId())) {
                        continue;
                    }
                    contact.setAddGroup(true);
                }
            }
        }
    }

    /**
     * Collects every zangi number of the given contacts, tagging each with its owner's ext id so
     * filterSelectedContacts can match it. groupNumbers is only appended to here, and only
     * searches run afterwards use the new numbers.
     */
    public void collectZangiNumbers(List<ZangiContact> nonGroupMembers) {
        if (nonGroupMembers == null) {
            return;
        } else if (nonGroupMembers.size() == 0) {
            return;
        }
        for (ZangiContact contact: nonGroupMembers) {
            List<ZangiNumber> numbers = contact.getNumbers();
            for (ZangiNumber number: numbers) {
                if (number.isZangi()) {
                    number.setContactExtId(contact.getExtId());
                    groupNumbers.add(number);
                }
            }
        }
    }

    /**
     * A null id is ignored; otherwise ContactInfoFragment opens inside BaseFragmentActivitySingle
     * with the ext id as an extra.
     */
    public void openContactInfo(Long id) {
        if (id != null) {
            getScreenService().showFragmentWithIntent(ContactInfoFragment.class, new Intent(ZangiMainApplication
                    .getContext(), BaseFragmentActivitySingle.class)
                    .putExtra("com.zalrebex.wispapp.selectedcontactextid",
                            id), getActivity(), true);
        }
    }

    /**
     * Touches the adapter, so callers post to the main thread, as the search thread does.
     */
    public void setContacts(List<ContactWrapper> contacts, String query) {
        contactsAdapter.setContacts(contacts, query);
    }

    /**
     * Runs on the search thread; the preselected contact is flagged on the ZangiContact object
     * itself, so the flag outlives this list.
     */
    public List<ContactWrapper> wrapContacts(List<ZangiContact> zangiContacts) {
        List<ContactWrapper> wrapedContacts = new ArrayList<>();
        for (ZangiContact contact : zangiContacts) {
            ContactWrapper wrapper = new ContactWrapper();
            wrapper.setContactObj(contact);
            if (selectedContactId != null
                    && !selectedContactId.equals(-1L) &&
                    contact.getExtId().equals(selectedContactId)) {
                contact.setAddGroup(true);
            }
            wrapedContacts.add(wrapper);
        }
        return wrapedContacts;
    }

    /**
     * Turns a tap in a picker mode into a number selection. A favorite needs to be zangi and have
     * a stored contact; a contact row is reloaded from storage and its zangi numbers decide what
     * happens; a not-found row is looked up locally and then checked with the server.
     */
    private void handleSelection(Object contactWrapperObj){
        if (contactWrapperObj != null) {
            if (contactWrapperObj instanceof ZangiFavoriteNumber) {
                final ZangiFavoriteNumber favorite = (ZangiFavoriteNumber) contactWrapperObj;
                if (contactWrapperObj != null && favorite.isZangi()) {
                    final ZangiContact contact = getContactManager().getContact(favorite.getContactExtId());
                    if (contact != null) {
                        boolean currentlySelected = toggleNumberSelection(null, contact, favorite);
                        updateSelectionState(null, currentlySelected);
                    }
                }
            } else if (contactWrapperObj instanceof ContactWrapper) {
                final ContactWrapper wrapper = (ContactWrapper) contactWrapperObj;
                if (wrapper.getContactObj() != null) {
                    final ZangiContact contactObj = wrapper.getContactObj();
                    final ZangiContact contact = getContactManager().getContact(contactObj.getExtId());
                    final List<ZangiNumber> numbers = contact.getNumbers();
                    // With one number it is selected only when it is zangi, so a contact with just
                    // a non-zangi number ignores the tap.
                    if (numbers.size() == 1) {
                        if (numbers.get(0).isZangi()) {
                            boolean currentlySelected = toggleNumberSelection(wrapper, contact, numbers.get(0));
                            updateSelectionState(wrapper, currentlySelected);
                        }
                    } else if (numbers.size() > 1) {
                        // For example numbers A, B, C where only B is zangi give a count of 1 and
                        // position 1, so B is selected directly; indexOf returns the first equal
                        // element.
                        int zangiCount = 0;
                        int position = -1;
                        for (ZangiNumber num: numbers) {
                            if (num.isZangi()) {
                                zangiCount ++;
                                position = numbers.indexOf(num);
                            }
                        }
                        if (zangiCount == 1) {
                            boolean currentlySelected = toggleNumberSelection(wrapper, contact, numbers.get(position));
                            updateSelectionState(wrapper, currentlySelected);
                        } else if (zangiCount != 0) {
                            AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.ContactFilterMode.ZANGI_CONTACTS);
                            AlertDialog.Builder builder =
                                    DialogUtils.createDialogBuilder(getActivity());
                            builder.setTitle(R.string.choose_number);
                            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    boolean currentlySelected = toggleNumberSelection(wrapper, contact, numbers.get(which));
                                    updateSelectionState(wrapper, currentlySelected);
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();
                            DialogUtils.setCurrentDialog(alertDialog);
                        }
                    }
                } else if (wrapper.getFavoriteObj() != null) {
                    final ZangiFavoriteNumber contactObj = wrapper.getFavoriteObj();
                    if (contactObj == null && contactObj.isZangi()) {
                        final ZangiContact contact = getContactManager().getContact(contactObj.getContactExtId());
                        if (contact != null) {
                            boolean currentlySelected = toggleNumberSelection(wrapper, contact, contactObj);
                            updateSelectionState(wrapper, currentlySelected);
                        }
                    }
                } else if (wrapper.getNotFindedObj() != null) {
                    final String notFindedNumber = wrapper.getNotFindedObj();
                    // A number the number service already knows is used as it is and selected only
                    // if it is zangi; an unknown one is normalized and checked with the server.
                    ZangiNumber number = getDatabaseManager().getNumber(notFindedNumber);
                    if (number == null) {
                            final String plainNumberStr  = PhoneUtils.getNumberWithoutPlus(notFindedNumber, PhoneUtils.getZipCode(), false);
                            if (plainNumberStr != null) {
                                // The progress layout stays visible until the server call returns,
                                // whatever its result.
                                progressLayout.setVisibility(View.VISIBLE);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<String> numbers = new ArrayList<>();
                                        numbers.add(plainNumberStr);
                                        ServiceResult<List<String>> res = HttpServiceClient.getInstance().checkNumbers(numbers, false);
                                        mainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressLayout.setVisibility(View.GONE);
                                            }
                                        });
                                        if (res != null && res.isOk()) {
                                            if (res.getBody().equals("INVALID")) {
                                                mainThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showToastResId(R.string.invalid_number);
                                                    }
                                                });
                                            } else if (res.getBody().size() > 0) {
                                                final ZangiNumber number = new ZangiNumber();
                                                number.setNumber(notFindedNumber);
                                                number.setZangi(true);
                                                number.setFullNumber(plainNumberStr);
                                                mainThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getActivity() != null) {
                                                            boolean currentlySelected = toggleNumberSelection(wrapper, null, number);
                                                            updateSelectionState(wrapper, currentlySelected);
                                                        }
                                                    }
                                                });
                                                List<String> chekResultNumberList = new ArrayList<>();
                                                chekResultNumberList.add(plainNumberStr);
                                                getContactManager().checkZangiNumbers(chekResultNumberList);
                                            } else {
                                                mainThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showToastResId(R.string.titel_not_zangi_number);
                                                    }
                                                });
                                            }
                                        } else {
                                            mainThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showToastResId(R.string.not_connected_system_error);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            } else {
                                // Text that can't be normalized is refused before any server call.
                                showToastResId(R.string.invalid_number);
                            }
                    } else if (number.isZangi()) {
                        boolean currentlySelected = toggleNumberSelection(wrapper, null, number);
                        updateSelectionState(wrapper, currentlySelected);
                    }
                }
            }
        }
    }

    public void setHeaderListener(ConversationActivity.HeaderListener conversationListener) {
        this.chatCallbacks = conversationListener;
    }

    /**
     * Shows the selection count against the limit in the chat header, for example "3 / 50" after
     * three selections.
     */
    private void updateMembersHeader() {
        if (chatCallbacks != null) {
            String membersNumber = String.format("%s / %s",selectedNumbers.size(), maxGroupMembers);
            String membersTitle = getString(R.string.chat_members_text);
            chatCallbacks.setTitle(membersTitle);
            chatCallbacks.setStatus(ConversationFragment.HeaderStatus.GROUP, membersNumber);
        }
    }

    /**
     * Starts at 0, so the first key handed out by addAndGet is 1.
     */
    private AtomicInteger selectionCounter = new AtomicInteger();

    /**
     * The adapter's row click callback, routed to onContactItemClick with the adapter position.
     */
    @Override
    public void onItemClick(View view, int position) {
        onContactItemClick(position);
    }
}
