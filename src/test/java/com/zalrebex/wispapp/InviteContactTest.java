/*
 * Opens a contact who has no account with the app and checks that its invite button hands the
 * invitation to an SMS app. Robolectric records the started intent instead of running it, so the
 * test reads that intent's action, recipient and text.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;

import static com.zalrebex.wispapp.ContactsStart.shows;
import static org.junit.Assert.assertEquals;

/** A contact who doesn't use the app is invited from its info by SMS. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InviteContactTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void nonUserIsInvitedBySms() throws Exception {
        ContactsStart.backend(backend);
        AddressBook.add("Boris Stranger", "+37499000403");
        Activity home = ContactsStart.contactsTab();
        ContactsStart.filter(home);
        shows(home, "Boris Stranger");

        Activity info = ContactsStart.open(home, "Boris Stranger");
        shows(info, "+37499000403");
        StartApp.tap(info.findViewById(R.id.invite_long_button));
        Intent sms = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The plus sign of the number is percent-encoded in the smsto URI, as %2B.
        assertEquals("smsto:%2B37499000403", sms.getDataString());
        // The SMS body must be exactly the app's invitation string resource.
        assertEquals(info.getText(R.string.invitation_email_text), sms.getStringExtra("sms_body"));
    }
}
