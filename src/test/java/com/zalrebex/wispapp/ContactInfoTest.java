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
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import static com.zalrebex.wispapp.ContactsStart.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A tap on a contact opens its info: name, numbers, call and chat buttons and the placeholder
 * picture (the address book has no photo); chat opens the conversation with the number.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactInfoTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void infoShowsNumbersButtonsAndPicture() throws Exception {
        ContactsStart.backend(backend, "37499000402");
        AddressBook.add("Anna Friend", "+37499000402", "+37499000412");
        Activity home = ContactsStart.contactsTab();
        shows(home, "Anna Friend");

        Activity info = ContactsStart.open(home, "Anna Friend");
        shows(info, "Anna Friend");
        shows(info, "+37499000402");
        shows(info, "+37499000412");
        assertTrue(info.findViewById(R.id.call_button_layout_id).isShown());
        assertTrue(info.findViewById(R.id.message_button_layout_id).isShown());
        assertNotNull(((android.widget.ImageView) info.findViewById(R.id.contact_image)).getDrawable());

        // a long press on a number offers to copy it and calls nobody
        StartApp.longPress(ContactsStart.row(info, "+37499000412"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Shadows.shadowOf(info).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();

        StartApp.tap(info.findViewById(R.id.message_button_layout_id));
        Intent chat = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals("37499000402", chat.getStringExtra("com.zalrebex.wispapp.c_jid"));
    }
}
