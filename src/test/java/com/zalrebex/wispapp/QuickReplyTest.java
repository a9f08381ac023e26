/*
 * Signs one account in, then makes the phone look locked: the running task list holds a single
 * task based on home, and the keyguard reports restricted input mode. A second account logs in
 * over a raw signal link and sends a text. The test catches the activity start the app makes for
 * QuickChatActivity and builds that activity from the same intent. It checks that the text is
 * shown, types a reply and taps send. The reply is read off the peer's link and decoded with
 * Jackson to check its body and its sender.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.sms.QuickChatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the phone locked, a text from a second user opens the quick chat over the lock screen;
 * the reply typed there reaches the peer.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QuickReplyTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void replyFromQuickChatReachesPeer() throws Exception {
        backend.account("37499000371", "secret");
        backend.account("37499000372", "peer-secret");
        StartApp.connect("37499000371");
        Context app = RuntimeEnvironment.getApplication();
        // A single task based on home, so the app sees home as its running task when the text
        // arrives.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, HomeActivity.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Sets the flag that KeyguardManager reports as keyguard restricted input mode, the state
        // the lock screen puts the phone in.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000372", "password", "peer-secret");
            peer.await(101);

            // The body is hand-written JSON with msgType TXT and type chat, stamped with the
            // current time in milliseconds.
            peer.link.send("op", "msg", "body", "{\"msgId\":\"q1\",\"to\":\"37499000371\",\"msg\":\"are you there?\""
                    + ",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + System.currentTimeMillis() + "}");
            // The lambda can only capture an effectively final holder, and the matching intent is
            // needed after the wait; each round consumes one started activity, so starts for other
            // screens are dropped.
            AtomicReference<Intent> started = new AtomicReference<>();
            until(() -> {
                started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
                return started.get() != null && QuickChatActivity.class.getName().equals(started.get().getComponent().getClassName());
            });
            // setup takes the activity through create, start and resume with the intent the app
            // fired.
            Activity quick = Robolectric.buildActivity(QuickChatActivity.class, started.get()).setup().get();
            until(() -> "are you there?".equals(((TextView) quick.findViewById(R.id.text_message)).getText().toString()));

            ((EditText) quick.findViewById(R.id.message_input)).setText("yes, here");
            StartApp.tap(quick.findViewById(R.id.send_button));
            // Code 301 is awaited on the peer's link; its "msg" field holds the message as a JSON
            // string, which is parsed a second time into a Map.
            Map<?, ?> received = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
            assertEquals("yes, here", received.get("msg"));
            // The sender must be the signed-in account, showing the reply went out under that
            // user.
            assertEquals("37499000371", received.get("from"));
        }
    }
}
