/*
 * Checks that a call the peer starts and hangs up before the app answers ends as a missed call.
 * The peer logs in over the signalling link, calls the app's number, and hangs up once its await
 * for 124 returns; the link is closed before any check. The test then waits for a notification
 * titled with the missed-call string, checks there is one recents group, drains the activities
 * already started, and fires the notification's intent. That intent must start
 * NavigationManagerActivity, which, built with it, turns into home on tab 1 listing the caller.
 */
package com.zalrebex.wispapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.wispapp.screens.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A second user calls the app and hangs up before it is answered: the app keeps a missed call and
 * shows its notification, whose tap opens home on the recents tab.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MissedCallTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void callHungUpBeforeAnswerIsNotifiedAndTapOpensRecents() throws Exception {
        backend.account("37499000431", "secret");
        backend.account("37499000432", "peer-secret");
        WispEngine engine = StartApp.connect("37499000431");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000432", "password", "peer-secret");
            peer.await(101);
            peer.link.send("op", "call", "to", "37499000431", "callId", "c-431", "video", "audio");
            peer.await(124);
            peer.link.send("op", "hangup", "callId", "c-431");
        }
        String missed = app.getString(R.string.missed_call_title);
        // Titles go through String.valueOf, so a notification with no title becomes "null" and
        // simply does not match.
        until(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                missed.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));

        // The same filter is used once the wait has proved such a notification exists, so get()
        // finds one here.
        Notification shown = shadowOf(notifications).getAllNotifications().stream().filter(n ->
                missed.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
        // The single call must leave exactly one recents group.
        assertEquals(1, engine.getRecentService().getRecentGroups(true).size());
        // Empties the queue of started activities so the next one read is the one the
        // notification's tap starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the calling screen that the ringing opened has closed with the call
        }
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NavigationManagerActivity.class.getName(), tap.getComponent().getClassName());
        // The cast expects the activity that runFor gives back, after the navigation screen has
        // run for a second, to be home.
        HomeActivity home = (HomeActivity) StartApp.runFor(Robolectric.buildActivity(NavigationManagerActivity.class, tap)
                .setup().get(), Duration.ofSeconds(1));
        assertEquals(1, HomeActivity.tabLayout.getSelectedTabPosition());
        // The recents list must show the caller by its number in plus-prefixed form.
        assertTrue(StartApp.visibleTexts(home).contains("+37499000432"));
    }
}
