package com.zalrebex.wispapp;

import android.app.Activity;

import org.junit.After;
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
    private BackendServer backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void emptyBookShowsInvite() throws Exception {
        backend = ContactsStart.backend();
        Activity home = ContactsStart.contactsTab();
        ContactsStart.shows(home, "No contacts");
        ContactsStart.shows(home, "Invite to Wisp");
    }
}
