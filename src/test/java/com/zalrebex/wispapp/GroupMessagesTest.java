/*
 * Makes a group, sends one text from the app and one from each peer, and then reads the group's
 * stored messages. The peers' texts go through say, which stamps each with a time later than the
 * one before. Each peer's text is awaited by the other before the next one is sent. Because of
 * both, the stored messages are expected in the order they were sent.
 */
package com.zalrebex.wispapp;

import android.app.Activity;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;

import static com.zalrebex.wispapp.GroupCreateTest.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;

/**
 * The three members of a group made in the app talk in it: the app's text reaches both others
 * from "app/group", and each other member's text reaches the app, stored in the group's chat
 * under its sender, and the third member.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupMessagesTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void allThreeTalkInTheGroup() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            String room = create(engine, newGroup(home), "Hikers").getConversationJid();

            engine.getMessagingService().createTextMessage(room, "Saturday at eight?", true);
            for (SignalLink.Queued member : new SignalLink.Queued[] {bob, carol}) {
                Map<?, ?> text = json(member.await(301));
                assertEquals("Saturday at eight?", text.get("msg"));
                // Group texts reach members from the sender's number and the room joined by a
                // slash; the peers' texts below are checked the same way.
                assertEquals(ME + "/" + room, text.get("from"));
            }

            say(bob, room, "TXT", "Fine by me", "");
            assertEquals(BOB + "/" + room, json(carol.await(301)).get("from"));
            say(carol, room, "TXT", "Me too", "");
            assertEquals(CAROL + "/" + room, json(bob.await(301)).get("from"));
            // The peers' texts reach the app asynchronously, so the test waits until at least
            // three messages are stored before listing them.
            until(() -> engine.getStorageService().getMessages(room, 10, 0).size() >= 3);
            List<String> texts = new ArrayList<>();
            for (ZangiMessage message : engine.getStorageService().getMessages(room, 10, 0)) {
                texts.add(message.getFrom() + ": " + message.getMsg());
            }
            assertEquals(List.of(ME + ": Saturday at eight?", BOB + ": Fine by me", CAROL + ": Me too"), texts);
        }
    }
}
