/*
 * Installs the native library, starts the application and stores a registration for one number. It
 * then launches the start command, which must land on HomeActivity. Selecting the third tab must
 * move the pager to the same index.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.zalrebex.wispapp.screens.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start command for a user whose registration is stored: home with its chats, recents and
 * contacts tabs, which switch.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeStartTest {

    @Test
    public void registeredUserStartsAtHomeAndSwitchesTabs() throws Exception {
        StartApp.installNativeLibrary();
        RuntimeEnvironment.getApplication();
        StartApp.signIn("37499000111");

        Activity shown = StartApp.launch();
        // The shown activity's class name is the failure message, so a wrong start screen names
        // itself.
        assertTrue(shown.getClass().getName(), shown instanceof HomeActivity);
        TabLayout tabs = shown.findViewById(R.id.tab_layout);
        ViewPager pager = shown.findViewById(R.id.pager);
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(2).select();
        // The tab change reaches the pager through the main looper, so the looper is idled before
        // the pager is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
    }
}
