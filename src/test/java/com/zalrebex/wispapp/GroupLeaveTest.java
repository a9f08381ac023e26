/*
 * Makes a group with Bob and Carol, then has the user leave it through the sheet offered on the
 * group's info screen. The first choice on that sheet must read as leaving and keeping the
 * history, and it is the one picked. The test then checks the LEAVE_ROOM notice each peer gets. It
 * asks the server for the group's info through Bob, and finally checks the app's own stored group.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.zalrebex.wispapp.screens.GroupMembersActivity;
import com.zalrebex.wispapp.screens.contactinfo.CallTypeBottomSheet;
import com.zalrebex.wispapp.screens.sms.groupinfo.GroupInfoFragment;
import com.zalrebex.zangi.core.model.sms.ChatConversation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;

import static com.zalrebex.wispapp.GroupCreateTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The user leaves on the group screen, keeping the history: both members are told who left, the
 * server keeps the group with the two of them, and the app's group no longer has the user.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupLeaveTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void memberWhoLeavesIsGoneForAll() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            ChatConversation group = create(engine, newGroup(home), "Hikers");
            String room = group.getConversationJid();

            GroupMembersActivity info = groupInfo(home, "Hikers");
            StartApp.tap(info.findViewById(R.id.leave_group_layout));
            ShadowLooper.idleMainLooper();
            // The info screen's content is its first fragment. The sheet is a child of that
            // fragment, tagged with GroupInfoFragment's canonical name, so both lookups must go
            // through it.
            Fragment screen = info.getSupportFragmentManager().getFragments().get(0);
            CallTypeBottomSheet sheet = (CallTypeBottomSheet) screen.getChildFragmentManager()
                    .findFragmentByTag(GroupInfoFragment.class.getCanonicalName());
            ListView choices = sheet.getDialog().findViewById(R.id.call_type_list);
            // The first row's text is checked before it is clicked. A change in the order of the
            // choices then fails here instead of leaving the group in another way.
            assertEquals(info.getString(R.string.leave_and_keep_history), String.join("", StartApp.texts(choices.getChildAt(0))));
            choices.performItemClick(choices.getChildAt(0), 0, 0);
            ShadowLooper.idleMainLooper();

            for (SignalLink.Queued member : new SignalLink.Queued[] {bob, carol}) {
                Map<?, ?> notice = json(member.await(301));
                assertEquals("LEAVE_ROOM", notice.get("msgType"));
                assertEquals(ME + "/" + room, notice.get("from"));
            }
            bob.link.send("op", "group", "kind", "info", "body", "{\"roomUid\":\"" + room + "\"}");
            Map<?, ?> left = json(bob.await(310));
            // With the user gone the owners list is empty, since the user was the only owner, and
            // the two peers stay as members.
            assertEquals(List.of(), left.get("owners"));
            assertEquals(List.of(BOB, CAROL), left.get("members"));
            assertFalse(engine.getStorageService().getConversationByJid(room).getGroup().containsMemberJid(ME));
        }
    }
}
