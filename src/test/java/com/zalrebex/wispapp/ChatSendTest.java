package com.zalrebex.wispapp;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the chats tab the user starts a chat with a typed number; with nothing typed no send
 * button shows; a typed text is sent with the screen's button, the second user receives it, and its
 * row shows delivered and then seen after the peer's receipts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatSendTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void textTypedOnTheScreenReachesPeerAndShowsDeliveredAndSeen() throws Exception {
        backend.account("37499000321", "secret");
        backend.account("37499000322", "peer-secret");
        StartApp.connect("37499000321");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000322", "password", "peer-secret");
            peer.await(101);

            // home opens on the chats tab, whose button starts a new chat
            ConversationActivity chat = GallerySendTest.openChat("99000322", "+37499000322");

            // nothing typed: no send button shows, so nothing can be sent
            EditText input = chat.findViewById(R.id.message_input);
            assertFalse(chat.findViewById(R.id.send_button).isShown());
            input.setText("hello from the screen");
            send(chat);
            assertEquals("", input.getText().toString());

            Map<?, ?> received = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
            assertEquals("hello from the screen", received.get("msg"));
            assertEquals("37499000321", received.get("from"));
            until(() -> shown(chat.findViewById(R.id.conversationLinear2), "hello from the screen") != null);

            String receipt = "{\"msgId\":\"" + received.get("msgId") + "\",\"to\":\"37499000321\",\"from\":\"37499000321\"}";
            peer.link.send("op", "delivered", "body", receipt);
            until(() -> statusIcon(chat) == R.drawable.status_delivered);
            peer.link.send("op", "seen", "body", receipt);
            until(() -> statusIcon(chat) == R.drawable.status_seen);
        }
    }

    /** Taps the chat's send button once the screen has drawn it, as a finger does after typing or picking. */
    static void send(Activity chat) {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        StartApp.tap(chat.findViewById(R.id.send_button));
    }

    /** The status drawable at the end of the sent row's time. */
    static int statusIcon(Activity chat) {
        TextView time = find(chat.findViewById(R.id.conversationLinear2), TextView.class, R.id.message_outgoing_date);
        return time == null || time.getCompoundDrawables()[2] == null ? 0
                : shadowOf(time.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    static <T> T find(View view, Class<T> type) {
        return find(view, type, View.NO_ID);
    }

    /** The first shown view of the type (and id, unless NO_ID) under the view. */
    static <T> T find(View view, Class<T> type, int id) {
        if (type.isInstance(view) && view.isShown() && (id == View.NO_ID || view.getId() == id)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown text view under the view that holds the text, or null. */
    static TextView shown(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown row or button that holds the text, as a finger on it would. */
    static boolean tap(View view, String text) {
        for (View at = shown(view, text); at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.hasOnClickListeners()) {
                return StartApp.tap(at);
            }
        }
        return false;
    }
}
