/*
 * Drives the favourite flow for one contact across home's contacts tab and the contact info
 * screen, with the backend recording the change; how many times the name shows on home tells the
 * favourite state.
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

import static com.zalrebex.wispapp.ContactsStart.shows;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;

/**
 * Contact info adds a favourite, which the contacts tab lists above the contacts; a tap on it
 * there removes it, and the server is told.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FavoriteContactTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void favouriteAddedInInfoAndRemovedFromList() throws Exception {
        ContactsStart.backend(backend, "37499000402");
        AddressBook.add("Anna Friend", "+37499000402");
        Activity home = ContactsStart.contactsTab();
        shows(home, "Anna Friend");

        Activity info = ContactsStart.open(home, "Anna Friend");
        shows(info, "+37499000402");
        StartApp.tap(info.findViewById(R.id.add_to_favorite));
        info.finish();
        // Two visible copies of the name mean it shows both among the favourites and in the
        // contacts list; the count is polled because home redraws only after the info screen
        // closes.
        until(() -> StartApp.visibleTexts(home).stream().filter("Anna Friend"::equals).count() == 2);

        StartApp.tap(ContactsStart.row(home, "Anna Friend"));
        ContactsStart.confirm();
        until(() -> StartApp.visibleTexts(home).stream().filter("Anna Friend"::equals).count() == 1);
        // A missing entry does not end this wait, since Boolean.FALSE.equals(null) is false: the
        // backend must hold false for the number.
        until(() -> Boolean.FALSE.equals(backend.favorites(ContactsStart.ME).get("37499000402")));
    }
}
