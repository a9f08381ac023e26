package com.zalrebex.wispapp;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.stikers.StickersTabActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From home's "more" drawer the sticker store opens: its tabs are the market's categories, the
 * first tab lists the packages of the user's country and the world wide ones, and the country
 * menu lists the market's countries; a country's list that loads while the user is away is shown
 * on return.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StickerMarketTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void storeShowsTabsPackagesAndCountries() throws Exception {
        backend.account("37499000511", "secret");
        StickersTabActivity store = store("37499000511");
        until(() -> {
            ShadowLooper.idleMainLooper();
            List<String> shown = StartApp.visibleTexts(store);
            return shown.contains("Circles") && shown.contains("Stars") && shown.contains("Free") && shown.contains("Premium")
                    && !shown.contains("Squares");
        });
        Menu countries = shadowOf(store).getOptionsMenu().findItem(R.id.sticker_countries).getSubMenu();
        assertEquals(Arrays.asList("World wide", "Us"), Arrays.asList(countries.getItem(0).getTitle(), countries.getItem(1).getTitle()));
        assertTrue(countries.getItem(0).isChecked());
        countries.performIdentifierAction(countries.getItem(1).getItemId(), 0);
        // the user leaves (Home) while that list loads, and comes back to it loaded
        View progress = store.findViewById(R.id.progress_layout);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(store);
        until(() -> progress.getVisibility() == View.GONE);
        host.callActivityOnResume(store);
        until(() -> StartApp.visibleTexts(store).containsAll(Arrays.asList("Squares", "Circles")));
    }

    /** Signs the user in, starts the app at home and opens the sticker store from the "more" drawer. */
    static StickersTabActivity store(String number) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        HomeActivity home = SettingsScreensTest.home(number);
        return (StickersTabActivity) SettingsScreensTest.open(home.findViewById(R.id.stickers_store));
    }
}
