/*
 * Shows all stored contacts without favorites: the constructor clears the favorites flag, and this
 * setupAdapter fills the list synchronously from storage getContacts(0) instead of using the
 * parent's background loaders.
 */
package com.zalrebex.wispapp.screens.contactinfo;

import android.os.Bundle;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.adapter.ContactsAdapter;

public class AllContactsFragment extends ContactListFragment{

    public AllContactsFragment() {
        setShowFavorites(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already run this override, so the null check makes this call a no-op.
        setupAdapter();
    }

    @Override
    public void setupAdapter() {

        if (adapter == null) {

            adapter = new ContactsAdapter(this,getActivity());

            setListAdapter(adapter);

            adapter.update(WispEngine.getInstance().getStorageService().getContacts(0));

        }
    }
}
