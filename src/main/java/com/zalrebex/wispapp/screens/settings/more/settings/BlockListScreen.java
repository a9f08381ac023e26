/*
 * Builds the blocked-contact rows on every resume from the block-list service, looking each number
 * up in the contact manager for a display name and number label. The list field is replaced on
 * each load, and the click handler reads from it by position, so it must stay in step with the
 * adapter's data. Unblocking removes the number through the service and the row from the list,
 * then redraws without reloading.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.adapter.BlockContactsListAdapter;
import com.zalrebex.wispapp.model.BlockedContact;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the blocked numbers with their contact names; tapping one offers to unblock it.
 */
public class BlockListScreen extends BaseActionFragment {
    private final static String TAG = BlockListScreen.class.getCanonicalName();
    private ListView blockListView;
    /**
     * Shared by the click listener and the adapter. loadBlockedContacts assigns a new list and a
     * new adapter over it together, so tapped positions match the rows.
     */
    private List<BlockedContact> blockedContacts = new ArrayList<>();

    public BlockListScreen() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.SETTINGS_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.block_list_screen, container, false);
        blockListView = (ListView) root.findViewById(R.id.block_list_view);
        // Shown while the adapter has no rows, which includes the case where the service returns
        // null.
        blockListView.setEmptyView(root.findViewById(R.id.block_list_empty));
        blockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmUnblock(blockedContacts.get(position));
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadBlockedContacts();
    }

    private void loadBlockedContacts() {
        blockedContacts = new ArrayList<>();
        List<ZangiBlockNumber> blockNumbers = getZangiApp().getBlockListService().getBlockedNumbers();
        if (blockNumbers != null) {
            for (ZangiBlockNumber blockNumber : blockNumbers) {
                BlockedContact blockedContact = new BlockedContact();
                String number = blockNumber.getBlockedNumber();
                blockedContact.setNumber(number);
                // The number doubles as the name until a matching contact replaces it, so unknown
                // numbers still get a visible label.
                blockedContact.setName(number);
                ZangiContact contact = getContactManager().findContactByNumber(number);
                if (contact != null) {
                    blockedContact.setName(contact.getName());
                    // The label comes from the contact number equal to the blocked one. If several
                    // are equal the last one wins; if none match, the type stays unset.
                    for (ZangiNumber zangiNumber : contact.getNumbers()) {
                        if (number.equals(zangiNumber.getNumber())) {
                            blockedContact.setNumberType(zangiNumber.getLabel());
                        }
                    }
                }
                blockedContacts.add(blockedContact);
            }
        }
        // A new adapter is built on each load, so onResume also picks up numbers blocked or
        // unblocked elsewhere.
        blockListView.setAdapter(new BlockContactsListAdapter(blockedContacts, getActivity()));
    }

    private void confirmUnblock(final BlockedContact blockedContact) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
        builder.setTitle(R.string.unbloc_button);
        builder.setMessage(R.string.unblock_contact_text);
        builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The service gets a one-element list and the current zip code. The local row is
                // then dropped and the adapter notified, which redraws from the same list without
                // a reload.
                getZangiApp().getBlockListService().removeBlockedNumbers(Collections.singletonList(blockedContact.getNumber()), PhoneUtils.getZipCode());
                // The exact instance that was tapped is removed, so the match does not depend on
                // how BlockedContact defines equals.
                blockedContacts.remove(blockedContact);
                ((BlockContactsListAdapter) blockListView.getAdapter()).notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
        DialogUtils.setCurrentDialog(alert);
    }
}
