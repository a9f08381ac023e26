package com.zalrebex.wispapp;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.GroupMembersActivity;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group made on the group screen as the contact picker opens it for two numbers: the server
 * confirms it and both members are told, with its name and members. Confirming with no name is
 * refused with the code's message and nothing is made.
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
        WispEngine engine = signInAll(backend);
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            GroupMembersActivity screen = openNewGroup(BOB, CAROL);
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

    /** Accounts for the app's user and three others; the app signs in. */
    static WispEngine signInAll(BackendServer backend) throws Exception {
        for (String user : new String[] {ME, BOB, CAROL, DAN}) {
            backend.account(user, "secret");
        }
        return StartApp.connect(ME);
    }

    /** A second user signed in to the signalling stand-in. */
    static SignalLink.Queued peer(String user) throws Exception {
        SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223);
        peer.link.send("op", "login", "user", user, "password", "secret");
        peer.await(101);
        return peer;
    }

    /** The group screen for a new group, as the contact picker starts it for the chosen numbers. */
    static GroupMembersActivity openNewGroup(String... numbers) {
        List<ZangiNumber> list = new ArrayList<>();
        for (String number : numbers) {
            ZangiNumber zangiNumber = new ZangiNumber();
            zangiNumber.setNumber("+" + number);
            zangiNumber.setFullNumber("+" + number);
            list.add(zangiNumber);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class)
                .putExtra("com.zalrebex.wispapp.GET_GROUP_CHAT_NUMBERS", (Serializable) list);
        GroupMembersActivity screen = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The group screen for an existing group, as it is opened with the group's conversation. */
    static GroupMembersActivity openGroupInfo(ChatConversation group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class)
                .putExtra("com.zalrebex.wispapp.GET_GROUP_CHAT", group);
        GroupMembersActivity screen = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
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
        // once the server has it, the screen closes and asks for the group's chat
        List<String> opened = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent().getShortClassName());
        }
        assertTrue(opened.toString(), opened.contains(".screens.ConversationActivity"));
        assertTrue(screen.isFinishing());
        String roomUid = engine.getStorageService().getGroupConversations().get(0).getConversationJid();
        return engine.getStorageService().getConversationByJid(roomUid);
    }

    /** Taps the screen's confirm item in its action bar menu. */
    static void confirm(GroupMembersActivity screen) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        menu.performIdentifierAction(R.id.confirm_button, 0);
        ShadowLooper.idleMainLooper();
    }

    /** A member's message to the group, as its app sends one (msgType TXT or a group notice). */
    static void say(SignalLink.Queued member, String roomUid, String msgType, String msg, String msgInfo) throws Exception {
        long time = System.nanoTime();
        member.link.send("op", "msg", "body", new ObjectMapper().writeValueAsString(Map.of("type", "groupchat",
                "to", roomUid, "msgId", "msgId" + time, "time", String.valueOf(time), "msgType", msgType,
                "msg", msg, "msgInfo", msgInfo)));
    }

    static Map<?, ?> json(Map<String, Object> frame) throws Exception {
        return new ObjectMapper().readValue((String) frame.get("msg"), Map.class);
    }
}
