/*
 * Makes a group with Bob and Carol, then kicks Bob from its info screen and checks the outcome in
 * three places in turn: the notice each peer gets, the rows the screen shows, and the member list
 * the server reports when Carol asks for the group's info. The order matters. Both notices are
 * read from the peers' queues before the info request is sent, so the frame Carol awaits last is
 * the answer to that request.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.zalrebex.wispapp.screens.GroupMembersActivity;
import com.zalrebex.wispapp.util.DialogUtils;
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
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A member kicked on the group screen (long press on the row, confirm): the kicked member and the
 * other are told, the screen's rows drop the member, and the server keeps only the other.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupKickTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void kickedMemberIsToldAndRemoved() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            ChatConversation group = create(engine, newGroup(home), "Hikers");
            String room = group.getConversationJid();

            GroupMembersActivity info = groupInfo(home, "Hikers");
            // a long press offers the kick and opens nothing
            StartApp.longPress(((ViewGroup) info.findViewById(R.id.group_contacts_layout)).getChildAt(1));
            assertNull(shadowOf(info).getNextStartedActivity());
            StartApp.tap(DialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            // Idling the main looper lets the work started by the confirmed kick run before the
            // peers' queues are read.
            ShadowLooper.idleMainLooper();

            for (SignalLink.Queued member : new SignalLink.Queued[] {bob, carol}) {
                Map<?, ?> notice = json(member.await(301));
                assertEquals("KICK_ROOM", notice.get("msgType"));
                // msgInfo names the kicked member, and from is the user's number joined to the
                // room by a slash.
                assertEquals(BOB, notice.get("msgInfo"));
                assertEquals(ME + "/" + room, notice.get("from"));
            }
            // The screen's rows change only after the app has handled the kick, so they are polled
            // rather than read once.
            until(() -> memberRows(info).equals(List.of("Me", "Carol Hiker")));
            carol.link.send("op", "group", "kind", "info", "body", "{\"roomUid\":\"" + room + "\"}");
            assertEquals(List.of(CAROL), json(carol.await(310)).get("members"));
        }
    }
}
