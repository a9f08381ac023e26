package com.zalrebex.wispapp;

import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;

import static com.zalrebex.wispapp.GroupCreateTest.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A fourth user added to the group as the contact picker adds a chosen number: the new member and
 * both others are told who was added, and the new member then talks in the group.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupAddMemberTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void addedMemberIsToldAndTalks() throws Exception {
        WispEngine engine = signInAll(backend);
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL); SignalLink.Queued dan = peer(DAN)) {
            ChatConversation group = create(engine, openNewGroup(BOB, CAROL), "Hikers");
            String room = group.getConversationJid();

            GroupChat chat = group.getGroup();
            GroupMember member = new GroupMember(DAN, GroupMember.MemberRole.GROUP_USER);
            member.setMemberChatUid(chat.getRoomUid());
            member.setGroupId(chat.getGroupId());
            engine.getMessagingService().joinGroup(group, member);

            for (SignalLink.Queued told : new SignalLink.Queued[] {bob, carol, dan}) {
                Map<?, ?> notice = json(told.await(301));
                assertEquals("JOIN_ROOM", notice.get("msgType"));
                assertEquals(DAN, notice.get("msgInfo"));
                assertEquals(ME + "/" + room, notice.get("from"));
            }
            assertTrue(engine.getStorageService().getConversationByJid(room).getGroup().containsMemberJid(DAN));
            say(dan, room, "TXT", "Thanks for adding me", "");
            assertEquals("Thanks for adding me", json(bob.await(301)).get("msg"));
            until(() -> "Thanks for adding me".equals(engine.getStorageService().getLastMessage(room).getMsg()));
        }
    }
}
