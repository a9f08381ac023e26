package com.zalrebex.wispapp.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.wispapp.NativeService;
import com.zalrebex.wispapp.StartApp;
import com.zalrebex.wispapp.WispEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * After boot the manifest's receiver starts NativeService; for a stored account the service starts
 * the connection and arms the keep-alive alarm.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BootTest {

    @Test
    public void bootStartsNativeServiceWhichConnectsOnlyWithAnAccount() throws Exception {
        StartApp.installNativeLibrary();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        bootAndCreateService(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        StartApp.signIn("37499000121");
        bootAndCreateService(app);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        assertNotNull(((WispEngine) WispEngine.getInstance()).getAlarmReceiver());
    }

    private static void bootAndCreateService(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NativeService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NativeService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }
}
