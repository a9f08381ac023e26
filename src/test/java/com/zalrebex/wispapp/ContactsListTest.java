/*
 * Only the first contact's number is registered as an account, so of the four address-book entries
 * just that one shows before filtering. After the menu filter switches to all contacts, the test
 * checks that two same-named contacts from the contact service compare in a consistent order. It
 * then types into the toolbar search and waits for names that don't match to drop out. Every wait
 * goes through until, so list loading and search filtering are polled rather than assumed
 * finished.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;

import static com.zalrebex.wispapp.ContactsStart.shows;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The contacts tab lists the address book: first its app users, then, with the menu's filter, all
 * contacts; a search narrows the list.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsListTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void listsAppUsersThenAllThenSearched() throws Exception {
        // Besides ME, 37499000402 is the only account, so Anna is the only app user in the book.
        ContactsStart.backend(backend, "37499000402");
        AddressBook.add("Anna Friend", "+37499000402");
        AddressBook.add("Boris Stranger", "+37499000403");
        AddressBook.add("Carl Twin", "+37499000404");
        // Same name, different number: two separate entries, used below for the compareTo check.
        AddressBook.add("Carl Twin", "+37499000405");
        Activity home = ContactsStart.contactsTab();
        shows(home, "Anna Friend");
        // Checked only after Anna shows, so the list has loaded by the time Boris's absence is
        // asserted.
        assertFalse(StartApp.visibleTexts(home).contains("Boris Stranger"));

        ContactsStart.filter(home);
        shows(home, "Boris Stranger");
        shows(home, "Anna Friend");
        // two contacts of one name and no shared number are in one order, whichever is asked
        ZangiContact one = WispEngine.getInstance().getContactService().findContactByNumber("+37499000404");
        ZangiContact other = WispEngine.getInstance().getContactService().findContactByNumber("+37499000405");
        // The signs must be opposite. If one sorts first (-1), other against one must give 1. A
        // tie gives 0 on both sides and also passes.
        assertEquals(-Integer.signum(one.compareTo(other)), Integer.signum(other.compareTo(one)));

        MenuItem search = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Bor", false);
        // Waits for Anna to vanish first; checking Boris alone could pass before the search
        // applies, since he already shows.
        until(() -> !StartApp.visibleTexts(home).contains("Anna Friend"));
        shows(home, "Boris Stranger");
    }
}
