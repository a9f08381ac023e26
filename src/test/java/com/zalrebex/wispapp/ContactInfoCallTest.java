/*
 * Opens a signed-in user's contacts tab, goes to one contact's info screen and taps its call
 * button. A second connection, logged in on the signal server as that contact, watches what
 * arrives. The peer logs in, and its reply is awaited, before the tap. The test then checks the
 * caller number in the first call message and matches the later message's callId to it.
 */
package com.zalrebex.wispapp;

import android.app.Activity;

import com.zalrebex.wispapp.screens.CallingFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.CallScreens.click;
import static com.zalrebex.wispapp.CallScreens.grantMicrophone;
import static com.zalrebex.wispapp.CallScreens.next;
import static com.zalrebex.wispapp.ContactsStart.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The call button of a contact's info calls the contact's one number; the contact, an app user,
 * gets the invite from the user, and the hang-up when End call is tapped on the calling screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactInfoCallTest {
    /**
     * Gives each test its own backend; ContactsStart.backend registers ME and the contact's
     * account on it.
     */
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void callButtonCallsTheContact() throws Exception {
        // The account is registered without the plus sign that the address-book entry below
        // carries.
        ContactsStart.backend(backend, "37499000572");
        AddressBook.add("Bob Caller", "+37499000572");
        // Granted before launch, so it is in place before any call is placed.
        grantMicrophone();
        Activity home = ContactsStart.contactsTab();
        shows(home, "Bob Caller");
        // try-with-resources closes the peer link when the test ends, even when an assertion
        // fails.
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000572", "password", "secret");
            peer.await(101);

            Activity info = ContactsStart.open(home, "Bob Caller");
            StartApp.tap(info.findViewById(R.id.call_button_layout_id));
            Activity call = next(info);
            assertTrue(call instanceof CallingFragmentActivity);
            java.util.Map<String, Object> invite = peer.await(122);
            // The number in the received message must be ME, the signed-in caller, not the
            // contact's own number.
            assertEquals(ContactsStart.ME, invite.get("number"));
            click(call, R.id.vie1w_call_trying_imageButton_hang);
            // The hang-up must reach the peer with the same callId as the invite, which ties it to
            // this call.
            assertEquals(invite.get("callId"), peer.await(127).get("callId"));
        }
    }
}
