package com.zalrebex.zangi;

import com.zalrebex.wispapp.NativeService;
import com.zalrebex.wispapp.StartApp;
import com.zalrebex.wispapp.WispEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine as the app runs it: both service groups start and stop through WispEngine.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppServicesTest {

    @Test
    public void servicesStartAndStop() throws Exception {
        StartApp.installNativeLibrary();
        RuntimeEnvironment.getApplication();
        WispEngine engine = WispEngine.getInstance();
        // the app starts the engine for a signed-in user, whose database the second group opens
        StartApp.signIn("37499000001");
        // initialize(), as the app calls it after sign-in, is this call without its result
        assertTrue(engine.startSecondary());
        assertTrue(engine.start());
        assertEquals(NativeService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertTrue(engine.isStarted());
        assertTrue(engine.stop());
        assertFalse(engine.isStarted());
    }
}
