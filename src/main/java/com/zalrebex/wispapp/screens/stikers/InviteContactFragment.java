/*
 * Lists the device's contacts as one row per phone number and, when a row is tapped, opens the SMS
 * app with an invite message holding an encrypted link. The full list and each search result are
 * built on a background executor and then swapped into the ListView together with the contacts
 * field, so a click position always indexes the list that is on screen. Typing a non-empty query
 * runs a contact search, and clearing the field reloads the full list. Results that arrive after
 * onDestroyView are dropped by checking the viewDestroyed flag.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.adapter.InviteContactListAdapter;
import com.zalrebex.wispapp.model.InviteContactItem;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.AesCrypto;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteContactFragment extends BaseActionFragment {

    private static final String logTag = InviteContactFragment.class.getCanonicalName();
    private EditText searchEditText;
    private ImageView clearSearchButton;
    private ListView listView;
    private FrameLayout progressLayout;
    private InviteContactListAdapter adapter;
    /**
     * Backs the current adapter; replaced as a whole by each load or search and never changed in
     * place.
     */
    private List<InviteContactItem> contacts;
    /**
     * Read from preferences in onCreateView (0 when unset) and put into every invite payload.
     */
    private int userId;
    /**
     * False from onCreateView until onDestroyView; background callbacks check it before touching
     * views.
     */
    private boolean viewDestroyed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setViewDestroyed(false);
        View content = inflater.inflate(R.layout.send_invite_contact_list, container, false);
        progressLayout = (FrameLayout) content.findViewById(R.id.progress_layout);
        listView = (ListView) content.findViewById(R.id.listview);
        searchEditText = (EditText) content.findViewById(R.id.contacts_search_et);
        clearSearchButton = (ImageView) content.findViewById(R.id.delete_search_key);
        // The watcher is attached before the first load, but it only fires on user edits or the
        // clear button.
        searchEditText.addTextChangedListener(searchWatcher);
        userId = getPreferences().getInt(AppConstants.STICKERS_GROUP_ID, 0);

        // Starts the full list at once; rows appear only when the background load completes.
        loadContacts();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the list in contacts, which each load or search replaces;
                // it is set together with the adapter, so it lines up with the shown rows.
                if (contacts.get(position).getNumberWithoutPlus() != null) {
                    sendInviteSms(contacts.get(position).getNumberWithoutPlus(), userId);
                } else {
                    showToastResId(R.string.invalid_number);
                }
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
            }
        });

        return content;
    }

    protected void sendInviteSms(String number, int userId) {
        // Comma-joined payload of display name, number and group id; for example a number
        // 37411222333 and userId 42 give "<name>,37411222333,42".
        String content = PhoneUtils.getDisplayName() + "," + number + "," + userId;
        AesCrypto.setKey("AES_KEY_PLACEHOLDER");
        // The return value of encrypt is not used; the ciphertext is read back through
        // getEncryptedText, so the three AesCrypto calls must stay in this order.
        AesCrypto.encrypt(content);
        String caption = AesCrypto.getEncryptedText();
        // make the encrypted text safe for use in a URL
        caption = caption.replace("+", "-");
        caption = caption.replace("/", "_");

        // The invite link is the application link, then "/i/", then the URL-safe caption.
        String link = getActivity().getString(R.string.application_link) + "/i/" + caption;
        String inviteText = String.format(getResources().getString(R.string.sticker_invite_message_text)) + " " + link;
        String defaultSmsPackageName = null;
        Logger.info("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + caption);
        Intent sendIntent = null;
        // From KitKat on, a SENDTO intent with an smsto: URI is used; older versions use the
        // generic mms-sms VIEW intent with the number in the address extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  // At least KitKat
            defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            sendIntent.putExtra("sms_body", inviteText);
            // There is no default SMS package when this is null; the intent is then left open to
            // any app that handles smsto:.
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", number);
            sendIntent.putExtra("sms_body", inviteText);
        }
        // If no app can handle the intent, startActivity throws; the error is only logged and the
        // user sees nothing.
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
        }
    }

    /**
     * Shows the progress overlay, builds the rows off the main thread and hides the overlay in
     * onPostExecute whether or not a list came back.
     */
    private void loadContacts() {
        progressLayout.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<InviteContactItem>>() {

            @Override
            protected List<InviteContactItem> doInBackground(Void... voids) {
                List<InviteContactItem> list = null;
                List<ZangiContact> allContacts = WispEngine.getInstance().getContactService().getAllContacts();
                // If the contact service returns null, list stays null and onPostExecute keeps the
                // current rows.
                if (allContacts != null) {
                    list = new ArrayList<>();
                    for (int i = 0; i < allContacts.size(); i++) {
                        // One row per number: a contact with three numbers yields three rows with
                        // the same name.
                        for (int j = 0; j < allContacts.get(i).getNumbers().size(); j++) {
                            InviteContactItem item = new InviteContactItem();
                            item.setName(allContacts.get(i).getName());
                            item.setNumber(allContacts.get(i).getNumbers().get(j).getNumber());
                            // Normalised using the device's zip code; a null result makes a tap on
                            // the row show the invalid-number toast.
                            item.setNumberWithoutPlus(PhoneUtils.getNumberWithoutPlus(allContacts.get(i).getNumbers().get(j).getNumber(), PhoneUtils.getZipCode(), false));
                            list.add(item);
                        }
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<InviteContactItem> list) {
                super.onPostExecute(list);
                progressLayout.setVisibility(View.GONE);
                // Skipping the update when the view is gone keeps the callback away from a
                // destroyed ListView.
                if (list != null && !isViewDestroyed()) {
                    contacts = list;
                    // A new adapter is built on each result rather than updating the old one, so
                    // contacts and the adapter always hold the same list.
                    adapter = new InviteContactListAdapter(getActivity(), list);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }

        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Reads the field's current text instead of the callback arguments; each change starts
            // a separate search task.
            final String query = searchEditText.getText().toString();
            if (query.length() != 0) {
                new AsyncTask<Void, Void, List<InviteContactItem>>() {

                    @Override
                    protected List<InviteContactItem> doInBackground(Void... voids) {

                        List<InviteContactItem> filteredInviteList = null;
                        // Runs on the background thread; a null result leaves the list as it was.
                        List<ZangiContact> contactList = getContactManager().searchContacts(query, 0, false);
                        if (contactList != null) {
                            filteredInviteList = new ArrayList<>();
                            for (int i = 0; i < contactList.size(); i++) {
                                // Each hit is looked up again by its external id to get its
                                // numbers, while the row name still comes from the search hit.
                                ZangiContact zangiContact = getContactManager().getContact(contactList.get(i).getExtId());
                                List<ZangiNumber> filteredNumberList = zangiContact.getNumbers();
                                for (int j = 0; j < filteredNumberList.size(); j++) {
                                    InviteContactItem item = new InviteContactItem();
                                    item.setName(contactList.get(i).getName());
                                    item.setNumber(filteredNumberList.get(j).getNumber());
                                    item.setNumberWithoutPlus(PhoneUtils.getNumberWithoutPlus(filteredNumberList.get(j).getNumber(), PhoneUtils.getZipCode(), false));
                                    filteredInviteList.add(item);
                                }
                            }
                        }


                        return filteredInviteList;
                    }

                    @Override
                    protected void onPostExecute(List<InviteContactItem> result) {
                        super.onPostExecute(result);
                        if (result != null && !isViewDestroyed()) {
                            contacts = result;
                            adapter = new InviteContactListAdapter(getActivity(), result);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }

                }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
            } else {
                // An empty query, for example after the clear button, rebuilds the full list and
                // shows the progress overlay again.
                loadContacts();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public boolean isViewDestroyed() {
        return viewDestroyed;
    }

    public void setViewDestroyed(boolean viewDestroyed) {
        this.viewDestroyed = viewDestroyed;
    }

    @Override
    public void onDestroyView() {
        // The flag is set before the superclass tears the view down, so callbacks that arrive
        // later see it as destroyed.
        setViewDestroyed(true);
        super.onDestroyView();

    }
}
