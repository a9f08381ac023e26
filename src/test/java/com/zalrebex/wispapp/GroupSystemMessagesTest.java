/*
 * Makes a group, then plays each peer as another member's app by sending group notices with say.
 * After each notice the test waits for home's chat list to show the line it leads to. The app
 * turns the sender's number and the number in msgInfo into address-book names, as in Bob Hiker
 * added Dan Hiker.
 */
package com.zalrebex.wispapp;

import android.app.Activity;

import com.zalrebex.zangi.core.model.sms.ChatConversation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;
import backend.SignalLink;

import static com.zalrebex.wispapp.GroupCreateTest.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertFalse;

/**
 * What the other members do in a group reaches the app as their notices, and the chat list on
 * home says who did what in the group's row: added, renamed, removed, left.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupSystemMessagesTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void chatListTellsWhoDidWhat() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            ChatConversation group = create(engine, newGroup(home), "Hikers");
            String room = group.getConversationJid();
            say(bob, room, "JOIN_ROOM", "", DAN);
            // Home's chats tab is opened only once the first notice is stored, so the group's row
            // exists when the list is read.
            until(() -> engine.getStorageService().getLastMessage(room) != null);
            chatsTab(home);
            until(() -> StartApp.visibleTexts(home).contains("Bob Hiker added Dan Hiker"));
            say(carol, room, "CHANGE_ROOM", "", "Climbers");
            until(() -> StartApp.visibleTexts(home).contains("Carol Hiker changed the group name"));
            say(bob, room, "KICK_ROOM", "", DAN);
            until(() -> StartApp.visibleTexts(home).contains("Bob Hiker removed Dan Hiker"));
            // For LEAVE_ROOM, msgInfo is the leaver's own number, and afterwards the app no longer
            // counts Carol among the stored members.
            say(carol, room, "LEAVE_ROOM", "", CAROL);
            until(() -> StartApp.visibleTexts(home).contains("Carol Hiker left"));
            assertFalse(engine.getStorageService().getConversationByJid(room).getGroup().containsMemberJid(CAROL));
        }
    }
}
