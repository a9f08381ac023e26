/*
 * Walks the registration screens against the backend in three steps that share one activity and
 * must run in order. First, it picks Armenia from the country list after a search and hands the
 * list's result back to the enter-number screen. Next, it registers a new number, confirms it and
 * reaches the PIN screen, then types a PIN that differs from the one the backend sent and expects
 * the failure dialog while staying there. Finally, it advances the clock until the call option
 * appears, asks for the PIN by call, and waits for the backend to make a new PIN.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.register.RegistrationActivity;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.core.model.country.Country;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zalrebex.wispapp.RegistrationScreensTest.launchToNumberEntry;
import static com.zalrebex.wispapp.RegistrationScreensTest.submit;
import static com.zalrebex.wispapp.RegistrationScreensTest.top;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks on the registration screens against the backend stand-in: the country picked from the
 * searched country list, a wrong PIN refused, and the PIN asked for by call after the SMS wait.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegistrationChecksTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void countryFromSearchWrongPinAndPinByCall() throws Exception {
        RegistrationActivity registration = launchToNumberEntry();

        // the country list, narrowed by its search, gives the country to the enter-number screen
        StartApp.tap(registration.findViewById(R.id.country_name));
        // The country list is a separate activity; its class is read from the started intent and
        // built by reflection, so the test does not name it.
        ShadowLooper.idleMainLooper();
        Intent listIntent = shadowOf(registration).getNextStartedActivity();
        assertNotNull("the country list was not opened", listIntent);
        Activity list = Robolectric.buildActivity(Class.forName(listIntent.getComponent().getClassName())
                .asSubclass(Activity.class), listIntent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView countries = list.findViewById(R.id.countrylistview);
        // The full count, kept to prove the search below narrows the list.
        int all = countries.getAdapter().getCount();
        // the search is in the host's action bar
        android.view.Menu menu = shadowOf(list).getOptionsMenu();
        // The search sits in the list's options menu as the action view of the search item.
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        assertNotNull("no search view", search);
        // The query is set without submitting, so the list filters as if typed.
        search.setQuery("Armen", false);
        ShadowLooper.idleMainLooper();
        int shown = countries.getAdapter().getCount();
        // Strictly between zero and the full count: the filter has applied, and it has not emptied
        // the list.
        assertTrue(shown + " of " + all, shown > 0 && shown < all);
        int armenia = -1;
        // Every shown title must contain "armen" in lower case, and the index of the exact
        // "Armenia" is kept for the click.
        for (int i = 0; i < shown; i++) {
            String title = ((Country) countries.getAdapter().getItem(i)).getTitle();
            assertTrue(title, title.toLowerCase().contains("armen"));
            if (title.equals("Armenia")) {
                armenia = i;
            }
        }
        assertTrue("Armenia not listed", armenia >= 0);
        // The click passes a null view; the position and the adapter's item id are what reach the
        // list's handler.
        countries.performItemClick(null, armenia, countries.getAdapter().getItemId(armenia));
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Robolectric does not route the result itself, so the list's result intent is delivered
        // to registration against the intent that started the list.
        shadowOf(registration).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Armenia", ((TextView) registration.findViewById(R.id.country_name)).getText().toString());
        // Non-digits are stripped, so a shown "+374" compares as "374".
        assertEquals("374", ((EditText) registration.findViewById(R.id.country_code)).getText().toString()
                .replaceAll("[^0-9]", ""));

        // a new number, confirmed, reaches the PIN screen
        submit(registration, "99000003");
        until(() -> DialogUtils.getCurrentDialog() != null && DialogUtils.getCurrentDialog().isShowing());
        StartApp.tap(DialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> top(registration).equals("PIN_CODE"));
        // The backend keys PINs by the full number, the country code followed by the typed number:
        // "374" + "99000003".
        String sent = backend.pin("37499000003");
        assertNotNull(sent);

        // a wrong PIN: the app says verification failed and stays on the PIN screen
        EditText pin = registration.findViewById(R.id.pin_code);
        until(pin::isEnabled);
        // Picks "1111" when the sent PIN is "0000" and "0000" otherwise, so the typed PIN always
        // differs from the sent one.
        pin.setText(sent.equals("0000") ? "1111" : "0000");
        until(() -> DialogUtils.getCurrentDialog() != null && DialogUtils.getCurrentDialog().isShowing());
        TextView message = DialogUtils.getCurrentDialog().findViewById(android.R.id.message);
        assertEquals(registration.getString(R.string.verification_failed_message), message.getText().toString());
        StartApp.tap(DialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertEquals("PIN_CODE", top(registration));
        // The failure must leave the activity running, not finish it.
        assertTrue(!registration.isFinishing());

        // after the SMS wait, the PIN can be asked for by call; the server makes a new one
        View byCall = registration.findViewById(R.id.get_audio_pin_text_view);
        // The call option is hidden while the SMS wait runs.
        assertEquals(View.GONE, byCall.getVisibility());
        // Advances the main looper's clock by 91 seconds, which must be past the SMS wait for the
        // option to show.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, byCall.getVisibility());
        StartApp.tap(byCall);
        ShadowLooper.idleMainLooper();
        // A single idle is enough for the confirm dialog, as it appears before any server reply.
        assertTrue(DialogUtils.getCurrentDialog() != null && DialogUtils.getCurrentDialog().isShowing());
        StartApp.tap(DialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // sent holds the first PIN, so the wait ends only once the backend has replaced it with a
        // new one.
        until(() -> !sent.equals(backend.pin("37499000003")));
        assertEquals("PIN_CODE", top(registration));
    }
}
