/*
 * Checks that a connectivity broadcast reaches the native layer as a network type. NetChangeProbe
 * shadows ZangiWrapper.onNetChange and records each type in a shared static list instead of
 * calling the library. The test signs in, starts the engine and its native service by hand, and
 * asserts that nothing has been recorded yet. It then sets an active Wi-Fi network, sends
 * CONNECTIVITY_ACTION, and polls for up to five seconds before comparing the first recorded type
 * with the Wi-Fi reachability type.
 */
package com.zalrebex.wispapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A connectivity broadcast for a new network makes the running engine tell the signalling library
 * about it, which reconnects there.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = NetworkChangeTest.NetChangeProbe.class)
public class NetworkChangeTest {

    /** Records what the engine hands the native library's onNetChange. */
    @Implements(ZangiWrapper.class)
    public static class NetChangeProbe {
        /**
         * Static because the shadowed method is static; a copy-on-write list so the test thread
         * can read it while the engine adds to it.
         */
        static final List<Integer> types = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void onNetChange(int type) {
            types.add(type);
        }
    }

    @Test
    public void networkChangeMakesEngineReconnect() throws Exception {
        StartApp.installNativeLibrary();
        Application app = RuntimeEnvironment.getApplication();
        WispEngine engine = WispEngine.getInstance();
        StartApp.signIn("37499000141");
        engine.startSecondary();
        engine.start();
        // Robolectric records startService calls without running them, so the service the engine
        // asked for is built and started here.
        Robolectric.buildService(NativeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Nothing may be recorded before the broadcast, so any later entry can only come from it.
        assertTrue(NetChangeProbe.types.isEmpty());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long end = System.currentTimeMillis() + 5000;
        // Each pass idles the main looper so the receiver and whatever it posts run, then sleeps;
        // after 5000 ms the loop stops and get(0) fails on an empty list.
        while (NetChangeProbe.types.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(NetworkReachability.ReachabilityStatus.TBIReachableViaWiFi.getNetworkType(),
                (int) NetChangeProbe.types.get(0));
    }
}
