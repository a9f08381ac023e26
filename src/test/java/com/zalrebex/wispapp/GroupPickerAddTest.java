package com.zalrebex.wispapp;

import android.app.Activity;
import android.view.Menu;

import com.zalrebex.wispapp.screens.GroupMembersActivity;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;

import static com.zalrebex.wispapp.ContactsStart.shows;
import static com.zalrebex.wispapp.GroupCreateTest.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A member added from the group's info screen through the contact picker it opens: the contact
 * tapped in the picker is confirmed, and the new member and both others are told who was added.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupPickerAddTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void contactPickedOnTheInfoScreenJoinsTheGroup() throws Exception {
        ContactsStart.backend(backend, BOB, CAROL, DAN);
        AddressBook.add("Dan Hiker", "+" + DAN);
        Activity home = ContactsStart.contactsTab();
        shows(home, "Dan Hiker");
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL); SignalLink.Queued dan = peer(DAN)) {
            ChatConversation group = create(engine, openNewGroup(BOB, CAROL), "Hikers");
            String room = group.getConversationJid();

            GroupMembersActivity info = openGroupInfo(group);
            StartApp.tap(info.findViewById(R.id.add_group_member));
            ShadowLooper.idleMainLooper();
            // the build's switch that lets a tap select a number in the pickers
            AppConstants.FLAG_12 = true;
            shows(info, "Dan Hiker");
            StartApp.tap(ContactsStart.row(info, "Dan Hiker"));
            Menu menu = shadowOf(info).getOptionsMenu();
            menu.performIdentifierAction(R.id.confirm_button, 0);

            for (SignalLink.Queued told : new SignalLink.Queued[] {bob, carol, dan}) {
                Map<?, ?> notice = json(told.await(301));
                assertEquals("JOIN_ROOM", notice.get("msgType"));
                assertEquals(DAN, notice.get("msgInfo"));
                assertEquals(ME + "/" + room, notice.get("from"));
            }
            until(() -> engine.getStorageService().getConversationByJid(room).getGroup().containsMemberJid(DAN));
        }
    }
}
