/*
 * Opens the dial pad for a signed-in user and presses call twice: first with an empty field, then
 * after typing 12345. The empty press must leave the field empty and show no call-type sheet. The
 * second press must show the sheet, and its first list item is clicked through performItemClick,
 * as a tap would. The test then polls for a toast whose text view holds the invalid-number string,
 * and asserts that no activity started and no AvSession is active.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.contactinfo.CallTypeBottomSheet;
import com.zalrebex.zangi.core.signal.AvSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static com.zalrebex.wispapp.CallScreens.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Harmless mistakes on the dial pad: call with no number typed (and none dialled before) calls
 * nobody and asks nothing; an audio call to a number that is no phone number is refused with the
 * invalid-number message and no call starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DialerMistakeTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void emptyAndInvalidNumbersCallNobody() throws Exception {
        backend.account("37499000541", "secret");
        StartApp.connect("37499000541");

        Activity dialer = openDialer();
        EditText field = dialer.findViewById(R.id.screen_tab_dialer_editText_number);
        click(dialer, R.id.screen_tab_dialer_button_video);
        // The press leaves the field empty; nothing is filled in.
        assertEquals("", field.getText().toString());
        // Checked right after the click, not polled, so the sheet must be absent at this point.
        assertNull(sheet(dialer));

        type(dialer, "12345");
        click(dialer, R.id.screen_tab_dialer_button_video);
        // The sheet shows asynchronously, so its appearance is polled.
        until(() -> sheet(dialer) != null);
        ListView list = sheet(dialer).getView().findViewById(R.id.call_type_list);
        // Passing the first child, position 0 and that position's id runs the list's item-click
        // listener as a tap on the first row would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        String invalid = dialer.getString(R.string.invalid_number);
        // The text is read from the toast's own layout view, so getLatestToast must be non-null
        // first. Comparing against the string resource keeps the expected text out of the test.
        until(() -> ShadowToast.getLatestToast() != null && invalid.equals(((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.toast_layout_text)).getText().toString()));
        // Null here means no screen was launched for the call.
        assertNull(shadowOf(dialer).getNextStartedActivity());
        assertFalse(AvSession.hasActiveSession());
    }

    private static CallTypeBottomSheet sheet(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // A fragment counts only while it has a view, so one whose view is gone is not
            // returned. The first match is returned, or null when none is found.
            if (fragment instanceof CallTypeBottomSheet && fragment.getView() != null) {
                return (CallTypeBottomSheet) fragment;
            }
        }
        return null;
    }
}
