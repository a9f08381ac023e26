/*
 * Holds the drawer walk plus the static navigation helpers that RoamingTest and SettingsStoredTest
 * import. home signs in and opens the drawer. open and started turn a tap into a running activity:
 * they read the next intent the application started and build that activity with Robolectric.
 * hosted checks which fragment an activity's container shows. Each helper idles the main looper
 * after acting, so posted UI work has run before the caller reads views.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.settings.more.settings.AboutCreditScreen;
import com.zalrebex.wispapp.screens.settings.more.settings.AccountScreen;
import com.zalrebex.wispapp.screens.settings.more.settings.LanguageChooserScreen;
import com.zalrebex.wispapp.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.wispapp.screens.settings.more.settings.NotificationSettingsFragment;
import com.zalrebex.wispapp.screens.settings.more.settings.PrivacySettingsFragment;
import com.zalrebex.wispapp.screens.settings.more.settings.SettingsScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From home's "more" drawer, a signed-in user opens the account screen, the settings screen and
 * from it the privacy, notification, chat and language screens, and from buy credit the page
 * about credit.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsScreensTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void drawerOpensTheSettingsScreens() throws Exception {
        // The backend account has to exist before home() signs in with the same number.
        backend.account("37499000401", "secret");
        HomeActivity home = home("37499000401");

        // This confirms that the drawer opened by home() shows its content before any row in it is
        // tapped.
        assertTrue(home.findViewById(R.id.screen_tab_more).isShown());
        hosted(open(home.findViewById(R.id.my_accaunt)), AccountScreen.class);
        // The settings activity is kept so its rows can be tapped one after another; each open
        // starts a separate child activity while this one stays.
        AppCompatActivity settings = open(home.findViewById(R.id.settings_layout));
        hosted(settings, SettingsScreen.class);
        hosted(open(settings.findViewById(R.id.privacy_container)), PrivacySettingsFragment.class);
        hosted(open(settings.findViewById(R.id.notification_container)), NotificationSettingsFragment.class);
        hosted(open(settings.findViewById(R.id.chat_settings_container)), MoreSettingsFragment.class);
        hosted(open(settings.findViewById(R.id.change_language)), LanguageChooserScreen.class);
        // Buy credit is opened from home, not from settings, and the about page is reached from
        // it.
        AppCompatActivity credit = open(home.findViewById(R.id.add_credit_button));
        hosted(open(credit.findViewById(R.id.about_credit)), AboutCreditScreen.class);
    }

    /** Signs the user in, starts the app at home and opens the "more" drawer. */
    static HomeActivity home(String number) throws Exception {
        // Connect runs before launch; if the launch shows anything other than HomeActivity, the
        // assertion fails with that activity's class name as its message.
        StartApp.connect(number);
        Activity shown = StartApp.launch();
        assertTrue(shown.getClass().getName(), shown instanceof HomeActivity);
        DrawerLayout drawer = shown.findViewById(R.id.drawer_layout);
        // Passing false turns off the animation, so the drawer is fully open once the looper
        // idles.
        drawer.openDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper();
        return (HomeActivity) shown;
    }

    /** Taps the row and starts the screen it asked for. */
    static AppCompatActivity open(View row) throws Exception {
        // setup() has already driven the activity to resumed and visible; idling after that lets
        // posted work and fragment transactions finish.
        AppCompatActivity screen = (AppCompatActivity) started(row).get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Taps the row and starts the screen it asked for, whose life the caller then drives. */
    static ActivityController<? extends Activity> started(View row) throws Exception {
        // The tap has to report success, since the test needs a click to reach the row.
        assertTrue(StartApp.tap(row));
        ShadowLooper.idleMainLooper();
        // The intent is taken from the application's shadow, so it does not matter which activity
        // fired it; only the next queued intent is used.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was opened", next);
        // Class.forName turns the component name into a class, so any screen the tap asked for can
        // be built; setup runs create, start, resume and visible.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
    }

    /** The fragment the host shows, checked to be of the class. */
    static <T extends Fragment> T hosted(AppCompatActivity host, Class<T> type) {
        // Each of these screens is expected to show its one fragment in R.id.fragment_container.
        Fragment fragment = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull("no screen in " + host.getClass().getSimpleName(), fragment);
        // The classes must be exactly equal, so a subclass of the expected type does not match.
        assertEquals(type, fragment.getClass());
        // isShown also requires every ancestor to be visible, not just the fragment's own view.
        assertTrue(fragment.getView().isShown());
        return type.cast(fragment);
    }
}
