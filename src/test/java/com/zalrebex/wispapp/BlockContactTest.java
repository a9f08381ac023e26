/*
 * Starts the app on its contacts tab with an address-book contact, opens that contact's info and
 * presses its block button twice, confirming each time. After each press the server's block list
 * for the user, the engine's local list and the button's label must all agree.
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

/**
 * Contact info blocks the contact's number: the server is told and the block list holds it; then
 * it unblocks it again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BlockContactTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void blockAndUnblockReachServerAndList() throws Exception {
        ContactsStart.backend(backend, "37499000402");
        AddressBook.add("Anna Friend", "+37499000402");
        Activity home = ContactsStart.contactsTab();
        shows(home, "Anna Friend");
        Activity info = ContactsStart.open(home, "Anna Friend");
        shows(info, "Block contact");

        StartApp.tap(info.findViewById(R.id.block_contact));
        // Blocking and unblocking both wait for a confirmation before anything happens.
        ContactsStart.confirm();
        until(() -> backend.blocked(ContactsStart.ME).contains("37499000402"));
        // The local list is waited on by itself, as it need not change at the same moment as the
        // server's.
        until(() -> WispEngine.getInstance().getBlockListService().getBlockedNumbers().size() == 1);
        shows(info, "Unblock contact");

        StartApp.tap(info.findViewById(R.id.block_contact));
        ContactsStart.confirm();
        // Unblocking must empty both lists, since this contact was the only one blocked.
        until(() -> backend.blocked(ContactsStart.ME).isEmpty());
        until(() -> WispEngine.getInstance().getBlockListService().getBlockedNumbers().isEmpty());
        shows(info, "Block contact");
    }
}
