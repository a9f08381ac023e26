/*
 * Picks a language in settings and checks both where it is stored and how the reopened chooser
 * marks it. After the pick, the stored code is read back from the engine's configuration. A fresh
 * chooser is then opened, and only the picked row may show its mark.
 */
package com.zalrebex.wispapp;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;

/**
 * A language picked in settings is stored for the app's next start, and the language screen
 * opened again marks it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LanguageChangeTest {
    /**
     * One account number serves for both the backend account and the home screen's sign-in.
     */
    private static final String NUMBER = "37499000521";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void pickedLanguageIsStored() throws Exception {
        backend.account(NUMBER, "secret");
        HomeActivity home = home(NUMBER);
        AppCompatActivity settings = open(home.findViewById(R.id.settings_layout));

        AppCompatActivity chooser = open(settings.findViewById(R.id.change_language));
        RecyclerView list = chooser.findViewById(R.id.language_list);
        // A RecyclerView under Robolectric makes no view holders until it has been measured and
        // laid out, so this is done by hand at 480 by 800.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 1 is tapped, and the assertion below expects "en" to be stored for it.
        StartApp.tap(list.findViewHolderForAdapterPosition(1).itemView);
        ShadowLooper.idleMainLooper();
        // Nothing stored yields the default "default", so this fails if the pick was not saved.
        assertEquals("en", WispEngine.getInstance().getConfigurationService().getString(AppConstants.LANGUAGE_CODE, "default"));

        AppCompatActivity again = open(settings.findViewById(R.id.change_language));
        RecyclerView marked = again.findViewById(R.id.language_list);
        marked.measure(0, 0);
        marked.layout(0, 0, 480, 800);
        // In the reopened list, the mark is hidden on row 0 and shown on row 1.
        assertEquals(View.GONE, marked.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_img).getVisibility());
        assertEquals(View.VISIBLE, marked.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_img).getVisibility());
    }
}
