package com.zalrebex.wispapp;

import android.app.Activity;

import com.zalrebex.wispapp.screens.register.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertTrue;

/**
 * The start command with no account on the phone: the launcher leads to registration.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirstStartTest {

    @Test
    public void firstStartOpensRegistration() throws Exception {
        Activity shown = StartApp.launch();
        assertTrue(shown.getClass().getName(), shown instanceof RegistrationActivity);
    }
}
