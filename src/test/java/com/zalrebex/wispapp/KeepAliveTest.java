/*
 * Shows that the app's keep-alive keeps reaching the signalling server, both after its alarm fires
 * and after the link drops. Each check compares the backend's ping count for the account with a
 * baseline taken just before the step. The alarm is fired by hand, and the service it starts is
 * run by hand, because Robolectric does neither on its own.
 */
package com.zalrebex.wispapp;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.wispapp.alarm.SchedulingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The keep-alive alarm that the service arms makes the engine ping the signalling server; when the
 * server drops the link, the engine signs in again and keeps pinging.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class KeepAliveTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void alarmPingsAndEngineReconnectsAfterTheLinkDrops() throws Exception {
        backend.account("37499000411", "secret");
        StartApp.connect("37499000411");
        Application app = RuntimeEnvironment.getApplication();
        // Waiting for the first ping makes sure the engine is signed in before a baseline is
        // taken.
        until(() -> backend.pings("37499000411") > 0);

        int pings = backend.pings("37499000411");
        fireAlarm(app);
        until(() -> backend.pings("37499000411") > pings);

        int beforeDrop = backend.pings("37499000411");
        backend.dropLink("37499000411");
        // Once the link is dropped, the count can only go up if the engine signs in again and
        // pings.
        until(() -> backend.pings("37499000411") > beforeDrop);
    }

    /** Fires the armed alarm and runs the service its receiver starts. */
    private static void fireAlarm(Application app) throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sends the PendingIntent of the next scheduled alarm, which is how the alarm would fire
        // on a device.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // The receiver may start other services first, so their intents are skipped until the one
        // for SchedulingService.
        while (!SchedulingService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is built with that intent, created and given one start command with flags 0
        // and start id 1.
        Robolectric.buildService(SchedulingService.class, started).create().startCommand(0, 1);
    }
}
