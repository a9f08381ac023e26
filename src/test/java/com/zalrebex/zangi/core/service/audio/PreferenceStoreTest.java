package com.zalrebex.zangi.core.service.audio;

import com.zalrebex.zangi.ZangiApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Uses new stores instead of the hub's singleton: that one keeps the context of the test
 * application it was first made in, and Robolectric makes a new application for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class PreferenceStoreTest {

    private static PreferenceStore newStore() throws Exception {
        Constructor<PreferenceStore> constructor = PreferenceStore.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void valuesOutliveTheStoreThatWroteThem() throws Exception {
        PreferenceStore store = newStore();
        store.putString("h8.name", "Ann", true);
        store.putInt("h8.count", 7, false);

        PreferenceStore fresh = newStore();
        assertEquals("Ann", fresh.getString("h8.name", null));
        assertEquals(7, fresh.getInt("h8.count", 0));

        assertTrue(store.clear());
        assertTrue(newStore().isEmpty());
    }
}
