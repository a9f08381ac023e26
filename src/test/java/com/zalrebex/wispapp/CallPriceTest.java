/*
 * Adds a contact with a French number, finds it on the contacts tab with the filter and opens its
 * info. The rates button must start the rates screen. The test builds that screen from the started
 * intent itself and waits until the server's prices fill in.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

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

import static com.zalrebex.wispapp.ContactsStart.shows;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a contact's info, the rates button of a number opens the call price the server gives for
 * it: the call out at the number's destination price, the callback at that and the price of
 * calling the user back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallPriceTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void ratesButtonShowsTheNumbersCallPrice() throws Exception {
        ContactsStart.backend(backend);
        AddressBook.add("Paul Durand", "+33612345678");
        Activity home = ContactsStart.contactsTab();
        ContactsStart.filter(home);
        shows(home, "Paul Durand");
        Activity info = ContactsStart.open(home, "Paul Durand");

        StartApp.tap(info.findViewById(R.id.rates_info_activity));
        // Robolectric only records the start on the application and creates no activity from it,
        // so the activity is built by hand from the same intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RatesInfoActivity.class.getName(), next.getComponent().getClassName());
        Activity price = Robolectric.buildActivity(RatesInfoActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        TextView out = price.findViewById(R.id.call_out_price);
        until(() -> out.getText().length() > 0);
        // Expected texts use String.format with two decimals: 0.06 gives "0.06 USD/min".
        assertEquals(String.format("%.2f USD/min", 0.06), out.getText().toString());
        // The callback price adds both parts: 0.06 + 0.14 formats as "0.20 USD/min".
        assertEquals(String.format("%.2f USD/min", 0.06 + 0.14),
                ((TextView) price.findViewById(R.id.call_back_price)).getText().toString());
        // The country line joins the country name and its dialing code with three spaces.
        assertEquals("France   +33", ((TextView) price.findViewById(R.id.country_name_code)).getText().toString());
    }
}
