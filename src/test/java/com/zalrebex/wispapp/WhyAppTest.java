package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zalrebex.wispapp.screens.HomeActivity;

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

import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Why the app" in the drawer opens the five getting-started pages; next steps through them to
 * the last, which has no next, and close leaves.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WhyAppTest {
    private static final String NUMBER = "37499000491";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void whyAppPagesStepThroughAndClose() throws Exception {
        backend.account(NUMBER, "secret");
        HomeActivity home = home(NUMBER);

        assertTrue(StartApp.tap(home.findViewById(R.id.about_zangi_fild)));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WhyZangiFragmentActivity.class.getName(), next.getComponent().getClassName());
        Activity why = Robolectric.buildActivity(WhyZangiFragmentActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pages = why.findViewById(R.id.view_pager);
        assertEquals(5, pages.getAdapter().getCount());
        assertTrue(why.findViewById(R.id.learn_more_button).isShown());
        for (int page = 1; page < 5; page++) {
            StartApp.tap(why.findViewById(R.id.next_button_id));
            ShadowLooper.idleMainLooper();
            assertEquals(page, pages.getCurrentItem());
        }
        assertFalse(why.findViewById(R.id.next_button_id).isShown());
        assertTrue(why.findViewById(R.id.preview_button_id).isShown());
        StartApp.tap(why.findViewById(R.id.close_button));
        assertTrue(why.isFinishing());
    }
}
