/*
 * Builds a group with Bob and Carol through the GroupCreateTest helpers, then opens its info
 * screen the way a user would. It checks both what the screen shows and what the app's storage
 * holds for each member. Both peers are signed in to the signalling server before the group is
 * made, so the server has live members to tell. The try block closes their links when the test
 * ends.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.GroupMembersActivity;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupMember;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.SignalLink;

import static com.zalrebex.wispapp.GroupCreateTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The group screen of a group made in the app shows its name, the member count and a row for
 * each member, the user first as its owner ("Me"), with leave and add offered to a member.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupInfoMembersTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void groupScreenShowsMembersAndRoles() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            ChatConversation group = create(engine, newGroup(home), "Hikers");

            GroupMembersActivity info = groupInfo(home, "Hikers");
            assertEquals("Hikers", ((TextView) info.findViewById(R.id.group_name)).getText().toString());
            // The count is 3, not 2, because the user who made the group is a member too and is
            // listed first as Me.
            assertEquals("3", ((TextView) info.findViewById(R.id.member_size)).getText().toString());
            assertEquals(List.of("Me", "Bob Hiker", "Carol Hiker"), memberRows(info));
            assertTrue(info.findViewById(R.id.leave_group_layout).isShown());
            assertTrue(info.findViewById(R.id.add_group_member).isShown());

            List<String> roles = new ArrayList<>();
            for (GroupMember member : engine.getStorageService().getConversationByJid(group.getConversationJid())
                    .getGroup().getMemberList()) {
                // getRole is used as an index into MemberRole's constants, so the stored int must
                // follow the enum's order; the part of the chat JID before the @ is the phone
                // number compared below.
                roles.add(member.getChatJid().split("@")[0] + " " + GroupMember.MemberRole.values()[member.getRole()]);
            }
            assertEquals(List.of(ME + " GROUP_OWNER", BOB + " GROUP_USER", CAROL + " GROUP_USER"), roles);
        }
    }
}
