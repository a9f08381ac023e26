package com.zalrebex.wispapp;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;

import static com.zalrebex.wispapp.ContactsStart.shows;
import static org.junit.Assert.assertFalse;

/**
 * A contact put in the address book while the app runs is synced with the server, which tells the
 * number is an app user, and joins the app users' list; a non-user's stays out of it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsSyncTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void addedContactSyncsAndShowsAsAppUser() throws Exception {
        ContactsStart.backend(backend, "37499000402", "37499000404");
        AddressBook.add("Anna Friend", "+37499000402");
        Activity home = ContactsStart.contactsTab();
        shows(home, "Anna Friend");

        AddressBook.add("Boris Stranger", "+37499000403");
        AddressBook.add("Carl Newcomer", "+37499000404");
        shows(home, "Carl Newcomer");
        assertFalse(StartApp.visibleTexts(home).contains("Boris Stranger"));
    }
}
