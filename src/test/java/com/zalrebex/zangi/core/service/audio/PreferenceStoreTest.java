package com.zalrebex.zangi.core.service.audio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrebex.wispapp.StartApp;
import com.zalrebex.wispapp.WispEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The hub's store writes to the app's default preferences, where the next store (after a restart)
 * reads them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreferenceStoreTest {

    @Test
    public void valuesOutliveTheStoreThatWroteThem() throws Exception {
        StartApp.installNativeLibrary();
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        PreferenceStore store = WispEngine.getInstance().getConfigurationService();
        store.putString("h8.name", "Ann", true);
        store.putInt("h8.count", 7, false);

        assertEquals("Ann", saved.getString("h8.name", null));
        assertEquals(7, saved.getInt("h8.count", 0));
        assertEquals("Ann", store.getString("h8.name", null));

        assertTrue(store.clear());
        assertTrue(store.isEmpty());
        assertTrue(saved.getAll().isEmpty());
    }
}
