package com.zalrebex.wispapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.shown;
import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The actions on messages in an open conversation: a tapped sent text's menu copies it to the
 * clipboard, edits it (the peer gets the edit and the row shows the new text marked edited), and
 * deletes it everywhere (the peer gets the deletion); a long-pressed received text is selected in
 * the screen's menu and deleted here.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatActionsTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void copyEditDeleteEverywhereAndDeleteHere() throws Exception {
        backend.account("37499000341", "secret");
        backend.account("37499000342", "peer-secret");
        WispEngine engine = StartApp.connect("37499000341");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000342", "password", "peer-secret");
            peer.await(101);

            Activity home = StartApp.launch();
            // written two seconds before the reply: the app moves a received time on by the server's
            // offset, 900 ms more than the clocks differ, and a reply older than the chat's newest
            // text isn't added to the open list
            peer.link.send("op", "msg", "body", "{\"msgId\":\"m1\",\"to\":\"37499000341\",\"msg\":\"hi from the peer\""
                    + ",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + (System.currentTimeMillis() - 2000) + "}");
            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "hi from the peer"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            View list = chat.findViewById(R.id.conversationLinear2);
            EditText input = chat.findViewById(R.id.message_input);
            send(chat, input, "first text");
            Map<?, ?> first = received(peer);
            send(chat, input, "second text");
            Map<?, ?> second = received(peer);

            // copy
            until(() -> tap(list, "first text"));
            choose(chat.getString(R.string.copy_title_message));
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("first text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // edit
            until(() -> tap(list, "first text"));
            choose(chat.getString(R.string.edit));
            assertEquals("first text", input.getText().toString());
            send(chat, input, "first text edited");
            Map<?, ?> edit = received(peer);
            assertEquals("EDITE_MSG", edit.get("msgType"));
            assertEquals(first.get("msgId"), edit.get("rel"));
            assertEquals("first text edited", edit.get("msg"));
            until(() -> shown(list, "first text edited") != null);
            TextView time = ChatSendTest.find((View) shown(list, "first text edited").getParent(), TextView.class, R.id.message_outgoing_date);
            assertEquals(R.drawable.edited_outgoing, shadowOf(time.getCompoundDrawables()[0]).getCreatedFromResId());

            // delete everywhere
            until(() -> tap(list, "second text"));
            choose(chat.getString(R.string.delete));
            choose(chat.getString(R.string.delete_message_everywhere));
            StartApp.runFor(chat, Duration.ofMillis(300));
            StartApp.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
            StartApp.runFor(chat, Duration.ofSeconds(1));
            Map<?, ?> deletion = received(peer);
            assertEquals("DELETE_MSG", deletion.get("msgType"));
            assertEquals(second.get("msgId"), deletion.get("rel"));
            until(() -> shown(list, "second text") == null);

            // delete here: a long press selects the received text for the screen's menu
            until(() -> shown(list, "hi from the peer") != null);
            ((View) shown(list, "hi from the peer").getParent()).performLongClick();
            StartApp.runFor(chat, Duration.ofMillis(300));
            StartApp.tap(chat.findViewById(R.id.clear_message));
            until(() -> shown(list, "hi from the peer") == null);
            assertNull(engine.getStorageService().getMessage("m1"));
        }
    }

    private static void send(Activity chat, EditText input, String text) {
        input.setText(text);
        ChatSendTest.send(chat);
    }

    private static Map<?, ?> received(SignalLink.Queued peer) throws Exception {
        return new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
    }

    /** Picks the item with the label in the dialog that is showing. */
    static void choose(String label) throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }
}
