/*
 * Invites two contacts who are not app users by SMS from the contacts tab. The backend gets no
 * accounts for their numbers; the tab is filtered, the invite row tapped and the SMS choice
 * picked, and the activity runFor gives back is taken as the multi-select list. After both names
 * are ticked and confirmed the list finishes. The next started activity must then be a single SMS
 * intent to both numbers carrying the invitation text.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import backend.BackendServer;

import static com.zalrebex.wispapp.ContactsStart.shows;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab's invite row, by SMS, opens the multi-select list of non-users; the ticked
 * contacts get the invitation text in one SMS.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MultiSelectInviteTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void tickedNonUsersAreInvitedBySms() throws Exception {
        ContactsStart.backend(backend);
        AddressBook.add("Boris Stranger", "+37499000403");
        AddressBook.add("Vera Stranger", "+37499000404");
        Activity home = ContactsStart.contactsTab();
        ContactsStart.filter(home);
        shows(home, home.getString(R.string.title_invite_to_zangi));
        StartApp.tap(ContactsStart.row(home, home.getString(R.string.title_invite_to_zangi)));
        ChatActionsTest.choose(home.getString(R.string.invite_by_SMS));
        Activity list = StartApp.runFor(home, Duration.ofSeconds(1));

        MultiSelectFavoritesTest.tick(list, "Boris Stranger");
        MultiSelectFavoritesTest.tick(list, "Vera Stranger");
        StartApp.tap(list.findViewById(R.id.multi_select_functional_button));
        until(list::isFinishing);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The expected address has a comma before the first number and is URI-encoded as a whole,
        // so any change in how the numbers are joined breaks this check.
        assertEquals("smsto:" + android.net.Uri.encode(",+37499000403,+37499000404"), sms.getDataString());
        // sms_body is the extra that messaging apps read as the prefilled text.
        assertEquals(list.getText(R.string.invitation_email_text), sms.getStringExtra("sms_body"));
    }
}
