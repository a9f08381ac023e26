/*
 * Makes a group, opens its info screen and renames the group there. The new name is then checked
 * in four places: on the screen, in each peer's CHANGE_ROOM notice, in the server's info reply to
 * Bob, and in the app's stored group.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.GroupMembersActivity;
import com.zalrebex.zangi.core.model.sms.ChatConversation;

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
import static org.junit.Assert.assertEquals;

/**
 * The group renamed on its screen (edit, new name, confirm): the screen shows the name, both
 * members hear of it, and the server then gives the new name to a member who asks.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupRenameTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void renamedGroupIsKnownByItsNewName() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            ChatConversation group = create(engine, newGroup(home), "Hikers");
            String room = group.getConversationJid();

            GroupMembersActivity info = groupInfo(home, "Hikers");
            // The confirm item is pressed twice: the first press makes the name editable, and the
            // second, after the text is set, saves it.
            confirm(info);
            ((EditText) info.findViewById(R.id.group_name_edit)).setText("Climbers");
            confirm(info);
            assertEquals("Climbers", ((TextView) info.findViewById(R.id.group_name)).getText().toString());

            for (SignalLink.Queued member : new SignalLink.Queued[] {bob, carol}) {
                Map<?, ?> notice = json(member.await(301));
                assertEquals("CHANGE_ROOM", notice.get("msgType"));
                // Unlike the kick and join notices, msgInfo here holds the new name instead of a
                // member's number.
                assertEquals("Climbers", notice.get("msgInfo"));
                assertEquals(ME + "/" + room, notice.get("from"));
            }
            bob.link.send("op", "group", "kind", "info", "body", "{\"roomUid\":\"" + room + "\"}");
            // The server's reply and the app's store are both checked, so each side must hold the
            // new title.
            assertEquals("Climbers", json(bob.await(310)).get("title"));
            assertEquals("Climbers", engine.getStorageService().getConversationByJid(room).getGroup().getTitle());
        }
    }
}
