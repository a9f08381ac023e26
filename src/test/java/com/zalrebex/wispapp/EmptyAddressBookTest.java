/*
 * Sets up the backend with only the user's own account and an empty address book, opens the
 * contacts tab, and waits for both invite texts to show.
 */
package com.zalrebex.wispapp;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;

/** With an empty address book the contacts tab shows its invite layout instead of the list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EmptyAddressBookTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void emptyBookShowsInvite() throws Exception {
        // No account numbers are passed and no AddressBook.add runs, so the installed book stays
        // empty.
        ContactsStart.backend(backend);
        Activity home = ContactsStart.contactsTab();
        ContactsStart.shows(home, "No contacts");
        ContactsStart.shows(home, "Invite to Wisp");
    }
}
