/*
 * Types a text, adds one smiley from the conversation's emoji panel at the cursor, and sends the
 * text to a second account over the signalling server. The peer's text opens the chat from the
 * chats tab. The panel's grid is then found by walking the window's views. The payload the peer
 * receives must match the input's text exactly.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.adapter.ImageListAdapter;
import com.zalrebex.wispapp.screens.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A smiley picked in the conversation's emoji panel goes into the typed text, and the peer gets
 * the text with the smiley's code.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatEmojiTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void smileyFromThePanelReachesPeer() throws Exception {
        backend.account("37499000391", "secret");
        backend.account("37499000392", "peer-secret");
        StartApp.connect("37499000391");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000392", "password", "peer-secret");
            peer.await(101);

            Activity home = StartApp.launch();
            // A text from the peer puts a row in the chats tab, which is the way into the
            // conversation.
            peer.link.send("op", "msg", "body", "{\"msgId\":\"e1\",\"to\":\"37499000391\",\"msg\":\"how was it\""
                    + ",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + System.currentTimeMillis() + "}");
            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "how was it"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            EditText input = chat.findViewById(R.id.message_input);
            input.setText("great ");
            // The cursor is put at the end so that the smiley lands after "great ".
            input.setSelection(input.length());
            StartApp.tap(chat.findViewById(R.id.emotions_button));
            // Running the screen lets the panel show; smileGrid returns only a grid that is shown.
            StartApp.runFor(chat, Duration.ofSeconds(1));
            RecyclerView smileys = smileGrid(chat.getWindow().getDecorView());
            StartApp.tap(smileys.getChildAt(0));
            String typed = input.getText().toString();
            // Only the prefix and a longer length are checked, so the assertion does not rest on
            // the smiley's code; the failure message is the typed text.
            assertTrue(typed, typed.startsWith("great ") && typed.length() > "great ".length());

            ChatSendTest.send(chat);
            Map<?, ?> received = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
            // The peer's msg must equal the input exactly, with the smiley's code included.
            assertEquals(typed, received.get("msg"));
        }
    }

    /**
     * Searches the view tree depth-first, taking children in index order, for the first shown
     * RecyclerView whose adapter is an ImageListAdapter. It returns null when no such view is
     * found, which makes smileys.getChildAt throw in the test.
     */
    private static RecyclerView smileGrid(android.view.View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof ImageListAdapter && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = smileGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
