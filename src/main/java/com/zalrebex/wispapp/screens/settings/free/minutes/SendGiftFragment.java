/*
 * Shows a searchable contact list hosted in a child fragment, and opens the SMS app for the
 * contact number the user picks. onCreateView places the child list and wires the search field and
 * its clear control. onResume reloads the contacts and attaches the item click handler. A tap
 * either sends straight to a contact's only number or first asks which number to use. sendGiftSms
 * builds an encrypted token from the user's display name and the chosen E.164 number, forms an
 * application link from it, and launches an SMS intent addressed to the plain number.
 */
package com.zalrebex.wispapp.screens.settings.free.minutes;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.adapter.AledtDialogAdapter;
import com.zalrebex.wispapp.extended.EditTextBack;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.contactinfo.AllContactsFragment;
import com.zalrebex.wispapp.util.AesCrypto;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

public class SendGiftFragment extends BaseActionFragment {
    private static final String tag = SendGiftFragment.class.getCanonicalName();

    /**
     * Its view id serves as the slot into which the child contact list is placed.
     */
    private RelativeLayout contactListHolder;
    /**
     * Held per instance, so the text watcher reads the view inflated by this fragment.
     */
    private EditTextBack searchEditText;
    /**
     * Holds the latest search result from the contact manager.
     */
    private List<ZangiContact> contacts;
    /**
     * A child AllContactsFragment; its list view receives item clicks, and its adapter maps click
     * positions to contacts.
     */
    private AllContactsFragment contactsAdapter;

    private RelativeLayout deleteSearchKeyLayout;

    public SendGiftFragment() {
        setScreenTag(tag);
        setCurrentScreen(ScreenType.USER_PROMOTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_gift_fragment, container, false);

        contactListHolder = (RelativeLayout) view.findViewById(R.id.contact_list_holder);

        searchEditText = (EditTextBack) view.findViewById(R.id.contacts_search_et);
        searchEditText.addTextChangedListener(searchTextWatcher);

        deleteSearchKeyLayout = (RelativeLayout) view.findViewById(R.id.delete_search_key_layout);
        deleteSearchKeyLayout.setOnClickListener(clearSearchListener);

        contacts = new ArrayList<ZangiContact>();
        // A new child is created on each view creation, and replace swaps out any child already in
        // the holder. commitAllowingStateLoss does not throw when state is already saved, but the
        // transaction may then not survive a restore.
        contactsAdapter = new AllContactsFragment();

        getChildFragmentManager().beginTransaction().replace(contactListHolder.getId(), contactsAdapter).commitAllowingStateLoss();

        return view;
    }

    protected void sendGiftSms(String number, String e164Number) {
        String firstName = PhoneUtils.getDisplayName();
        // Example: display name Ann and number +15551234 give the plaintext "Ann,+15551234".
        String message = firstName + "," + e164Number;
        // encrypt's return value is not used, and the ciphertext is read afterwards through
        // getEncryptedText. The key is therefore set first and the read comes last.
        AesCrypto.setKey("REPLACE_WITH_KEY");
        AesCrypto.encrypt(message);
        String result = AesCrypto.getEncryptedText();
        // '+' and '/' carry meaning in URLs, so they are swapped for '-' and '_'. Example: "a+b/c"
        // becomes "a-b_c".
        String dashedToken = result.replace("+", "-");
        String token = dashedToken.replace("/", "_");
        String messageText = getActivity().getString(R.string.application_link) + "/i" + "/" + token;
        Logger.debug("SEND GIFT FRAGMENT", "ENCRIPT STRING " + " === " + token);
        Intent smsIntent;
        // From KitKat on, a SENDTO intent with an encoded smsto: URI is used, pinned to the
        // default SMS app when there is one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            if (defaultSmsPackageName != null)// Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
            {
                smsIntent.setPackage(defaultSmsPackageName);
            }
        } else // Older versions open the SMS app by MIME type
        {
            // Before KitKat, the SMS app is found by MIME type, and the recipient goes in the
            // "address" extra.
            smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", number);
        }
        // startActivity throws if no app can handle the intent; the error is logged so the tap
        // doesn't crash the screen.
        try {
            startActivity(smsIntent);
        } catch (Exception ex) {
            Logger.error(tag, ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Contacts are reloaded on every resume, and the click listener is attached here rather
        // than in onCreateView.
        contactsAdapter.loadContactsAsync();
        contactsAdapter.getListView().invalidate();
        if (contactsAdapter.getListView() != null) {
            contactsAdapter.getListView().setOnItemClickListener(itemClickListener);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped position is resolved through the child's adapter, not through the
            // contacts field.
            final ZangiContact zangiContact = (ZangiContact) contactsAdapter.adapter.getItem(position);
            final List<ZangiNumber> numbers = zangiContact.getNumbers();
            // With several numbers, a dialog lists them. Otherwise the first number is used, so a
            // contact with no numbers makes get(0) throw IndexOutOfBoundsException.
            if (numbers.size() > 1) {
                AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
                builder.setTitle(R.string.send_message);
                builder.setAdapter(new AledtDialogAdapter(getActivity(), zangiContact, AledtDialogAdapter.ContactFilterMode.ALL), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped dialog row index is used directly as an index into numbers,
                        // so the dialog rows must follow the same order.
                        sendGiftSms(numbers.get(which).getNumber(), numbers.get(which).getE164Number());
                    }
                });
                builder.create().show();
            } else {
                sendGiftSms(numbers.get(0).getNumber(), numbers.get(0).getE164Number());
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field's whole current text rather than the changed range, so each
            // keystroke searches with the full filter.
            String filter = searchEditText.getText().toString();
            contacts = getContactManager().searchContacts(filter, 2, false);
            // The child list is updated only when the search returns a list; a null result leaves
            // the old rows showing.
            if (contacts != null && filter != null) {
                contactsAdapter.updateContacts(contacts, filter);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener clearSearchListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Setting the text fires searchTextWatcher, so the list is refreshed for the emptied
            // filter before the keyboard is shown again.
            searchEditText.setText("");
            showKeyboard(searchEditText);
        }
    };
}
