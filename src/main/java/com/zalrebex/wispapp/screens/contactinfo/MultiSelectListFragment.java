/*
 * A checklist of phone numbers whose purpose comes from the hosting activity's intent: blocking,
 * marking favorites, or inviting friends. onCreateView reads the action type and limits from the
 * intent, starts loadItems with the matching contact filter and labels the action button, and each
 * search change reruns loadItems with the query text. loadItems keeps one load task live,
 * replacing items and the adapter when results arrive, while row taps flip each item's selected
 * flag. The action button runs the chosen action in the background on the selected items and
 * returns to the previous screen when it reports success.
 */
package com.zalrebex.wispapp.screens.contactinfo;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.actions.ContactActionType;
import com.zalrebex.wispapp.adapter.MultiSelectListAdapter;
import com.zalrebex.wispapp.model.MultiSelectItem;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This fragment loads the contact numbers asynchronously.
 * After loading them it fills the ListView with selectable items.
 */
public class MultiSelectListFragment extends BaseActionFragment {

    private static final String CLASS_TAG = MultiSelectListFragment.class.getCanonicalName();

    private MultiSelectListAdapter adapter;
    private ListView listView;
    private List<MultiSelectItem> items;
    /**
     * Numbers that were favorites when the list last loaded; saveFavorites compares selections
     * against this to find what changed.
     */
    private List<ZangiNumber> favorites = new ArrayList<>();
    /**
     * The most recent load; loadItems cancels it before starting another so only the newest
     * query's results reach the list.
     */
    private AsyncTask loadTask;
    private FrameLayout progressLayout;
    /**
     * Set in onDestroy; a load finishing afterwards must not touch the destroyed views.
     */
    private boolean fragmentDestroyed = false;
    /**
     * Read from the intent in onCreateView; the -1 default lets any number of selected contacts
     * pass the gift check.
     */
    private int minInviteCount = -1;
    private String inviteSource;
    /**
     * Replaced in onCreateView by the intent's serializable extra, which decides the filter, the
     * button label and the action run.
     */
    private ContactActionType selectionType = ContactActionType.BLOCK_CONTACTS;

    /**
     * Captured once at construction and used to normalize numbers when blocking.
     */
    private String countryCode;

    public MultiSelectListFragment() {
        setScreenTag(CLASS_TAG);
        setCurrentScreen(ScreenType.MULTISELECT_LIST);
        countryCode = PhoneUtils.getZipCode();
    }

    /**
     * Builds the search action and restyles its text field: side margins and padding set to zero,
     * white text and a translucent white hint.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.multyselect_list_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        LinearLayout autoColompleteLayout = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // The edit frame's params, with left and right margins zeroed, are then set on the text
        // field.
        if (autoColompleteLayout != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) autoColompleteLayout.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            searchAutoComplete.setLayoutParams(layoutParams);
        }

        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchAutoComplete.setHint(R.string.search);
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Returning false leaves submit handling to the SearchView; filtering happens on
                // each text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change restarts the load with the typed text, using the same filter per
                // type as onCreateView; a type not listed here loads nothing.
                switch(selectionType){
                    case BLOCK_CONTACTS:
                        loadItems(selectionType, ContactFilter.ALL, s);
                        break;
                    case ADD_TO_FAVORITES_All:
                        loadItems(selectionType,ContactFilter.ALL, s);
                        break;
                    case ADD_TO_FAVORITES_ZANGI:
                        loadItems(selectionType,  ContactFilter.ZANGI, s);
                        break;
                    case INVITE_FRIENDS:
                    case INVITE_FRIENDS_FOR_GET_GIFT:
                        loadItems(selectionType, ContactFilter.NON_ZANGI, s);
                        break;
                }


                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu so the search field appears.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.multi_select_list_fragment,
                container, false);
        listView = (ListView) root.findViewById(R.id.listview);
        final TextView functionalButton = (TextView) root.findViewById(R.id.multi_select_functional_button);
        progressLayout = (FrameLayout) root.findViewById(R.id.progress_layout);
        // Both invite settings come from the activity intent; a missing count stays -1 and a
        // missing gift code stays null.
        minInviteCount = getActivity().getIntent().getIntExtra(AppConstants.MIN_INVITATION_COUNT, -1);
        inviteSource = getActivity().getIntent().getStringExtra(AppConstants.INVITATION_GIFT_CODE);
        selectionType = (ContactActionType) getActivity().getIntent().getSerializableExtra(AppConstants.LOAD_ONLY_NOT_ZANGI_CONTACTS);

        // The filter follows the type: ALL for blocking and all-favorites, ZANGI for the zangi
        // favorites case, and NON_ZANGI for both invite types.
        switch(selectionType){
            case BLOCK_CONTACTS:
                loadItems(selectionType, ContactFilter.ALL,null);
                functionalButton.setText(R.string.bloc_button);
                break;
            case ADD_TO_FAVORITES_All:
                loadItems(ContactActionType.ADD_TO_FAVORITES_All,ContactFilter.ALL,null);
                functionalButton.setText(R.string.add_to_favorites);
                break;
            case ADD_TO_FAVORITES_ZANGI:
                // Passing ADD_TO_FAVORITES_All here gives the same items ADD_TO_FAVORITES_ZANGI
                // would, since loadNumbers handles both cases alike.
                loadItems(ContactActionType.ADD_TO_FAVORITES_All,  ContactFilter.ZANGI,null);
                functionalButton.setText(R.string.add_to_favorites);
                break;
            case INVITE_FRIENDS:
            case INVITE_FRIENDS_FOR_GET_GIFT:
                loadItems(selectionType, ContactFilter.NON_ZANGI, null);
                functionalButton.setText(R.string.send_invite_btn);
                break;
        }

        functionalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancels an earlier action still pending; cancel(false) does not interrupt one
                // already running, it only stops its onPostExecute.
                if (actionTask != null && !actionTask.isCancelled()) {
                    actionTask.cancel(false);
                }
                actionTask = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        onActionDone(aBoolean);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The button stays disabled and the spinner visible until onActionDone
                        // runs.
                        progressLayout.setVisibility(View.VISIBLE);
                        functionalButton.setEnabled(false);
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return runAction(params);
                    }

                    // Runs on the executor thread and reads items as last loaded; returns false
                    // only when the gift invite count is too low, which keeps the user on this
                    // screen.
                    protected Boolean runAction(Void[] params) {
                        switch(selectionType){
                            case BLOCK_CONTACTS:
                                // Numbers are stripped of their plus prefix against the stored
                                // country code; any that normalize to null are dropped.
                                List<String> numbersToDelete = new ArrayList<>();
                                for (int i = 0; i < items.size(); i++) {

                                    if (items.get(i).isSelected()) {

                                        String number = PhoneUtils.getNumberWithoutPlus(items.get(i).getZangiNumber().getNumber(), countryCode, false);

                                        if (number != null) {
                                            numbersToDelete.add(number);
                                        }
                                    }
                                }
                                getZangiApp().getBlockListService().addBlockedNumbers(numbersToDelete, countryCode);
                                break;
                            case ADD_TO_FAVORITES_All:
                            case ADD_TO_FAVORITES_ZANGI:
                                saveFavorites(items);
                                break;
                            case INVITE_FRIENDS:
                                // Builds a list led by a comma, e.g. selected 111 and 222 give
                                // ",111,222"; with nothing selected no number is appended.
                                String selectedContactsForInvite = "";
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).isSelected()) {
                                        selectedContactsForInvite +=
                                                "," + items.get(i).getZangiNumber().getNumber();
                                    }
                                }
                                sendInviteSmsDefault(selectedContactsForInvite);
                                break;
                            case INVITE_FRIENDS_FOR_GET_GIFT:
                                List<String> numberList = new ArrayList<>();
                                for (MultiSelectItem item : items) {
                                    if (item.isSelected()) {
                                        // Here the country code is read again from PhoneUtils
                                        // rather than taken from the field captured at
                                        // construction.
                                        String number = PhoneUtils.getNumberWithoutPlus(item.getZangiNumber().getNumber(), PhoneUtils.getZipCode(), false);
                                        if (number != null) {
                                            numberList.add(number);
                                        }
                                    }
                                }

                                // Example: minInviteCount 3 with two numbers fails and shows the
                                // message; with the default -1 even zero numbers pass.
                                if(numberList.size() >= minInviteCount){
                                    shareInviteLink(numberList, inviteSource);
                                }else {
                                    // Posted to the button's view because this runs off the UI
                                    // thread and the dialog must be shown on it.
                                    v.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            String text = String.format(Locale.getDefault(), getString(R.string.min_invitation_count), minInviteCount);
                                            DialogUtils.showMessageText(getContext(), text, true);
                                        }
                                    });
                                    return false;
                                }
                                break;

                        }
                        return true;
                    }

                    // Called from onPostExecute; hides the progress, re-enables the button and
                    // leaves the screen only on a true result.
                    protected void onActionDone(Boolean actionResult) {
                        super.onPostExecute(actionResult);
                        progressLayout.setVisibility(View.GONE);
                        functionalButton.setEnabled(true);
                        if (actionResult) {
                            goBack();
                        }
                    }
                }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Keeps the item's flag and the row's checkbox in step; the flag is what the
                // action reads.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                MultiSelectItem item = items.get(position);
                if (item.isSelected()) {
                    item.setSelected(false);
                    checkBox.setChecked(false);
                } else {
                    item.setSelected(true);
                    checkBox.setChecked(true);
                }
            }
        });

        return root;
    }


    /**
     * Writes only changes: a loaded favorite now unchecked is cleared, a non-favorite now checked
     * is set, and unchanged rows are skipped. Membership uses List.contains, so it depends on
     * ZangiNumber's equals.
     */
    private void saveFavorites(List<MultiSelectItem> items) {
        itemLoop:
        for (MultiSelectItem item : items) {
            ZangiNumber zangiNumber = item.getZangiNumber();
            boolean isChecked = item.isSelected();
            if (favorites.contains(zangiNumber) && !isChecked) {
                setFavorite(zangiNumber, false);
                continue itemLoop;
            } else if (!favorites.contains(zangiNumber) && isChecked) {
                setFavorite(zangiNumber, true);
            }

        }

        // Sent once after all writes, even when nothing changed.
        Intent intent = new Intent("com.zalrebex.wispapp.favoriteAdd");
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * The latest action task, kept so a second click can cancel a pending one.
     */
    AsyncTask actionTask;

    /**
     * Sets the flag on the list's own object, then mirrors it to storage: a number found by its
     * number string is updated, otherwise the number is inserted.
     */
    private void setFavorite(ZangiNumber zangiNumber, boolean favorite) {
        zangiNumber.setFavorite(favorite);
        ZangiNumber zn = WispEngine.getInstance().getStorageService().getNumber(zangiNumber.getNumber());
        if (zn == null) {
            WispEngine.getInstance().getStorageService().addNumber(zangiNumber);
        } else {
            zn.setFavorite(favorite);
            WispEngine.getInstance().getStorageService().updateNumber(zn);
        }
    }

    /**
     * Cancels the previous load and starts a new one on the main executor; the filter and text go
     * to the contact service, and the action type decides preselection.
     */
    private void loadItems(final ContactActionType actionType, final ContactFilter contactFilter, final String filterText) {
        cancelLoadTask();

        loadTask = new AsyncTask<Void, Void, List<MultiSelectItem>>() {

            // Per-task favorites, filled in the background and published to the fragment only in
            // onPostExecute, so a cancelled load never changes favorites.
            private List<ZangiNumber> loadedFavorites = new ArrayList<>();

            @Override
            protected void onPostExecute(List<MultiSelectItem> loaded) {
                super.onPostExecute(loaded);
                if (!fragmentDestroyed) {
                    favorites = loadedFavorites;
                    // A null result keeps the previous items but still rebuilds the adapter over
                    // them.
                    if (loaded != null) {
                        items = loaded;
                    }
                    progressLayout.setVisibility(View.GONE);
                    // A new adapter is built each time because items may now be a different list
                    // object; skipped when the fragment has no activity.
                    if (getActivity() != null) {
                        adapter = new MultiSelectListAdapter(getActivity(), items);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<MultiSelectItem> doInBackground(Void... params) {
                return loadNumbers(params);
            }

            protected List<MultiSelectItem> loadNumbers(Void[] params) {
                // Returns null when the service returns null, and an empty list when it finds no
                // numbers.
                loadedFavorites = new ArrayList<>();
                List<ZangiNumber> numberList = WispEngine.getInstance().getContactService().getNumbers(contactFilter, filterText);
                List<MultiSelectItem> loadedItems = null;
                if (numberList != null) {
                    loadedItems = new ArrayList<>();
                    for (ZangiNumber number : numberList) {

                        MultiSelectItem multiSelectedItem = new MultiSelectItem();
                        multiSelectedItem.setZangiNumber(number);
                        // Only the favorites actions preselect rows, checking exactly those
                        // already favorite and recording them; other types leave selection as
                        // MultiSelectItem starts.
                        switch (actionType) {

                            case ADD_TO_FAVORITES_All:
                            case ADD_TO_FAVORITES_ZANGI:
                                multiSelectedItem.setSelected(number.isFavorite());

                                if (number.isFavorite()) {
                                    loadedFavorites.add(number);
                                }
                                break;
                        }
                        loadedItems.add(multiSelectedItem);
                    }
                }

                return loadedItems;
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
    }

    /**
     * Cancels the pending load; cancel(false) lets a running query
     * finish, but its result is then delivered to onCancelled, not onPostExecute.
     */
    private void cancelLoadTask() {

        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(false);
        }
    }

    @Override
    public void onDestroy() {
        // Flagged before cancelling so any load result delivered from here on leaves the views
        // alone.
        fragmentDestroyed = true;
        cancelLoadTask();
        super.onDestroy();
    }
}
