/*
 * Makes a group with Bob and Carol while Dan is signed in as a peer but left out. The add item on
 * the group's info screen shows the contact picker inside the same activity, so the picker's row
 * and its confirm item are reached through info itself. Once the JOIN_ROOM notice has reached all
 * three peers, the test waits for the app to store Dan as a member and then has Dan speak in the
 * group.
 */
package com.zalrebex.wispapp;

import android.app.Activity;

import com.zalrebex.wispapp.screens.GroupMembersActivity;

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

/**
 * A member added from the group's info screen through the contact picker it opens: the contact
 * tapped in the picker is confirmed, the new member and both others are told who was added, and
 * the new member then talks in the group.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupPickerAddTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void contactPickedOnTheInfoScreenJoinsTheGroupAndTalks() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL); SignalLink.Queued dan = peer(DAN)) {
            String room = create(engine, newGroup(home), "Hikers").getConversationJid();

            GroupMembersActivity info = groupInfo(home, "Hikers");
            StartApp.tap(info.findViewById(R.id.add_group_member));
            ShadowLooper.idleMainLooper();
            shows(info, "Dan Hiker");
            StartApp.tap(ContactsStart.row(info, "Dan Hiker"));
            confirm(info);

            for (SignalLink.Queued told : new SignalLink.Queued[] {bob, carol, dan}) {
                Map<?, ?> notice = json(told.await(301));
                assertEquals("JOIN_ROOM", notice.get("msgType"));
                // msgInfo carries the added member's number, and all three peers, Dan included,
                // get the same notice from the user.
                assertEquals(DAN, notice.get("msgInfo"));
                assertEquals(ME + "/" + room, notice.get("from"));
            }
            until(() -> engine.getStorageService().getConversationByJid(room).getGroup().containsMemberJid(DAN));
            say(dan, room, "TXT", "Thanks for adding me", "");
            assertEquals("Thanks for adding me", json(bob.await(301)).get("msg"));
            // Dan's text must reach both Bob and the app, where it becomes the last stored message
            // in the room.
            until(() -> "Thanks for adding me".equals(engine.getStorageService().getLastMessage(room).getMsg()));
        }
    }
}
