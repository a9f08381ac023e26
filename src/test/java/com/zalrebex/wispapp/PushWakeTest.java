/*
 * Signs one account in, then waits until the Firebase token is both known to the backend and
 * stored in the app's preferences. It then stops the app's connection, so the later message has no
 * direct path in. A second account logs in over a raw signal link and sends a chat message to the
 * first. The test picks the service start that Robolectric recorded for the push listener, runs
 * that service with the recorded intent, and pumps the looper until the message is in storage. The
 * stop must come before the send for the push path to be the one exercised.
 */
package com.zalrebex.wispapp;

import android.app.Application;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalrebex.wispapp.alarm.ZGcmListener;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.PrefKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.robolectric.Shadows.shadowOf;

/**
 * Once signed in, the app registers its push token with the backend; while its link is down, a
 * message for it makes the server push, and the push wakes the app, which connects and gets the
 * message.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushWakeTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void registeredTokenGetsAPushThatWakesTheApp() throws Exception {
        backend.account("37499000421", "secret");
        backend.account("37499000422", "peer-secret");
        // connect returns the engine, whose preferences, connection manager and storage the later
        // checks read.
        WispEngine engine = StartApp.connect("37499000421");
        // the server has the token and the app has stored it
        until(() -> FirebaseInstanceId.getInstance().getToken().equals(backend.pushToken("37499000421"))
                && engine.getConfigurationService().getString(PrefKeys.REGISTRATION_ID, null) != null);
        // Takes the app's link down, so the message below cannot arrive over it and has to come
        // through the push.
        engine.getConnectionManager().stop();

        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the peer's link when the test ends, even when an assertion or
        // a wait fails.
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000422", "password", "peer-secret");
            // Blocks until the link has queued code 101, keeping the login ahead of anything else
            // sent.
            peer.await(101);
            // Built as the app's own message model and serialised with Jackson, so the body
            // carries the field names that model uses.
            ZangiMessage message = new ZangiMessage();
            message.setMsgId("m-421");
            message.setTo("37499000421");
            message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
            message.setMsg("wake up");
            message.setTime(System.currentTimeMillis());
            peer.link.send("op", "msg", "body", new ObjectMapper().writeValueAsString(message));
            // Waiting for code 307 before looking for the push keeps the search below from
            // starting ahead of the server's handling of the message.
            peer.await(307);

            // Started services are drained one by one, and any whose component is not ZGcmListener
            // is skipped.
            Intent push = shadowOf(app).getNextStartedService();
            while (push == null || !ZGcmListener.class.getName().equals(push.getComponent().getClassName())) {
                push = shadowOf(app).getNextStartedService();
            }
            // Creates the listener and hands the push intent to its start command with flags 0 and
            // start id 1, as the system would on delivery.
            Robolectric.buildService(ZGcmListener.class, push).create().startCommand(0, 1);
            until(() -> {
                // Each round advances the main looper by one second, so tasks the wake path posts
                // with a delay also run before storage is checked again.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return engine.getStorageService().getMessage("m-421") != null;
            });
        }
    }
}
