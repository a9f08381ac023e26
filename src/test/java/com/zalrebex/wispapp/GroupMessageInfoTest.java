/*
 * Makes a group and sends a text from the app's messaging service. Bob answers it with a delivered
 * receipt and Carol with a seen receipt, both keyed by the msgId and from of the text as Bob
 * received it. The test opens the chat only after the app has stored both receipts. It opens it
 * from home's chats tab, picks the info item from the text's menu, and reads the info screen's
 * visible texts in order.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.view.View;

import com.zalrebex.wispapp.screens.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;

import static com.zalrebex.wispapp.ChatActionsTest.choose;
import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.GroupCreateTest.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;

/**
 * The info of a text the app sent to a group, opened from the text's menu in the group's chat:
 * one member got it, the other saw it, and the screen lists each under its status.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupMessageInfoTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void infoListsWhoGotAndWhoSawTheText() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            String room = create(engine, newGroup(home), "Hikers").getConversationJid();
            engine.getMessagingService().createTextMessage(room, "Saturday at eight?", true);
            Map<?, ?> text = json(bob.await(301));
            // Carol's copy is read only to take it off her queue.
            json(carol.await(301));
            bob.link.send("op", "delivered", "body", "{\"msgId\":\"" + text.get("msgId") + "\",\"to\":\"" + text.get("from") + "\"}");
            carol.link.send("op", "seen", "body", "{\"msgId\":\"" + text.get("msgId") + "\",\"from\":\"" + text.get("from") + "\"}");
            // Waits until one entry is stored under 2 and one under 3 for the text's msgId, so the
            // info screen opened next already has both receipts.
            until(() -> engine.getStorageService().getSmsInfoList((String) text.get("msgId"), 2).size() == 1
                    && engine.getStorageService().getSmsInfoList((String) text.get("msgId"), 3).size() == 1);

            chatsTab(home);
            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "Hikers"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            View list = chat.findViewById(R.id.conversationLinear2);
            until(() -> tap(list, "Saturday at eight?"));
            choose(chat.getString(R.string.msg_status_info));
            Activity info = StartApp.runFor(chat, Duration.ofSeconds(1));
            List<String> texts = StartApp.visibleTexts(info);
            // The seen heading and Carol come before the delivered heading and Bob; the text at
            // index 2 between them is left out of the comparison.
            assertEquals(List.of(chat.getString(R.string.msg_status_seen_by), "Carol Hiker", chat.getString(R.string.msg_status_delivered_to), "Bob Hiker"),
                    List.of(texts.get(0), texts.get(1), texts.get(3), texts.get(4)));
        }
    }
}
