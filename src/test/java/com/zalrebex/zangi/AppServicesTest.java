package com.zalrebex.zangi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class AppServicesTest {

    @Before
    public void setUp() {
        TestServices.install();
        // the second group works on the signed-in user's database
        AppServices.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "37499000001", true);
        AppServices.getInstance().getStorageService().stop();
    }

    @After
    public void tearDown() {
        // stop() only acts after start(), which needs the native library, so the thread that
        // ProfileService starts is stopped here
        AppServices.getInstance().getProfileManager().stop();
    }

    @Test
    public void secondaryServicesStart() {
        assertTrue(AppServices.getInstance().startSecondary());
    }
}
