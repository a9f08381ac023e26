package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.GroupMembersActivity;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A group made from a contact's info (create group, a second contact picked in the picker,
 * confirm, a name): the server confirms it and both members are told, with its name and members.
 * Confirming with no name is refused with the code's message and nothing is made.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupCreateTest {
    static final String ME = "37499000401", BOB = "37499000402", CAROL = "37499000403", DAN = "37499000404";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void groupOfTwoIsMadeAndBothMembersAreTold() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            GroupMembersActivity screen = newGroup(home);
            confirm(screen);
            assertEquals(screen.getString(R.string.set_group_name_text), ((TextView) ShadowToast.getLatestToast()
                    .getView().findViewById(R.id.toast_layout_text)).getText().toString());
            assertTrue(engine.getStorageService().getGroupConversations().isEmpty());

            ChatConversation group = create(engine, screen, "Hikers");
            for (SignalLink.Queued member : new SignalLink.Queued[] {bob, carol}) {
                Map<?, ?> info = json(member.await(310));
                assertEquals(group.getConversationJid(), info.get("roomUid"));
                assertEquals("Hikers", info.get("title"));
                assertEquals(List.of(ME), info.get("owners"));
                assertEquals(List.of(BOB, CAROL), info.get("members"));
            }
            until(() -> !engine.getStorageService().getConversationByJid(group.getConversationJid())
                    .getGroup().getFlags().contains(GroupChat.GroupFlag.GROUP_CREATED));
        }
    }

    /**
     * Accounts for the app's user and three others, who are Bob, Carol and Dan Hiker in the
     * address book; the app signs in and home shows its contacts tab.
     */
    static Activity signInAll(BackendServer backend) throws Exception {
        ContactsStart.backend(backend, BOB, CAROL, DAN);
        AddressBook.add("Bob Hiker", "+" + BOB);
        AddressBook.add("Carol Hiker", "+" + CAROL);
        AddressBook.add("Dan Hiker", "+" + DAN);
        Activity home = ContactsStart.contactsTab();
        ContactsStart.shows(home, "Bob Hiker");
        return home;
    }

    /** A second user signed in to the signalling stand-in. */
    static SignalLink.Queued peer(String user) throws Exception {
        SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223);
        peer.link.send("op", "login", "user", user, "password", "secret");
        peer.await(101);
        return peer;
    }

    /** From home's contacts tab: Bob's info, create group, Carol picked as well, confirm: the new group's screen. */
    static GroupMembersActivity newGroup(Activity home) {
        Activity info = ContactsStart.open(home, "Bob Hiker");
        StartApp.tap(info.findViewById(R.id.create_group_layout));
        Activity picker = StartApp.runFor(info, Duration.ofSeconds(2));
        StartApp.tap(ContactsStart.row(picker, "Carol Hiker"));
        confirm(picker);
        return (GroupMembersActivity) StartApp.runFor(picker, Duration.ofSeconds(2));
    }

    /** The group's info as the user opens it: home's chats tab, the group's row, the chat's header. */
    static GroupMembersActivity groupInfo(Activity home, String name) throws Exception {
        chatsTab(home);
        until(() -> ChatSendTest.tap(home.findViewById(R.id.tab_sms_recycler_view), name));
        Activity chat = StartApp.runFor(home, Duration.ofSeconds(1));
        StartApp.tap(chat.findViewById(R.id.toolbar));
        return (GroupMembersActivity) StartApp.runFor(chat, Duration.ofSeconds(1));
    }

    /** Taps home's chats tab. */
    static void chatsTab(Activity home) {
        StartApp.tap(((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).view);
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the member rows on the group screen, in order. */
    static List<String> memberRows(GroupMembersActivity screen) {
        List<String> rows = new ArrayList<>();
        android.view.ViewGroup list = screen.findViewById(R.id.group_contacts_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" ", StartApp.texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** Types the name on the new-group screen, confirms, and waits until the server has the group. */
    static ChatConversation create(WispEngine engine, GroupMembersActivity screen, String name) throws Exception {
        ((EditText) screen.findViewById(R.id.group_name_edit)).setText(name);
        confirm(screen);
        // once the server has it, the screen closes and opens the group's chat
        assertTrue(StartApp.runFor(screen, Duration.ofSeconds(1)) instanceof ConversationActivity);
        assertTrue(screen.isFinishing());
        String roomUid = engine.getStorageService().getGroupConversations().get(0).getConversationJid();
        return engine.getStorageService().getConversationByJid(roomUid);
    }

    /** Taps the confirm item in the screen's action bar. */
    static void confirm(Activity screen) {
        ShadowLooper.idleMainLooper();
        StartApp.tap(screen.findViewById(R.id.confirm_button));
        ShadowLooper.idleMainLooper();
    }

    /** The time of the last member's message: each is later than the one before, as the app orders them. */
    private static long lastTime;

    /** A member's message to the group, as its app sends one (msgType TXT or a group notice). */
    static void say(SignalLink.Queued member, String roomUid, String msgType, String msg, String msgInfo) throws Exception {
        long time = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        member.link.send("op", "msg", "body", new ObjectMapper().writeValueAsString(Map.of("type", "groupchat",
                "to", roomUid, "msgId", "msgId" + time, "time", String.valueOf(time), "msgType", msgType,
                "msg", msg, "msgInfo", msgInfo)));
    }

    static Map<?, ?> json(Map<String, Object> frame) throws Exception {
        return new ObjectMapper().readValue((String) frame.get("msg"), Map.class);
    }
}
