/*
 * Signs in an account with no credit, dials a second account's number and opens the call-type
 * sheet with the video button. The sheet's fifth row is the call back; picking it must bring up an
 * alert dialog whose message is the no-balance-for-callback text.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.contactinfo.CallTypeBottomSheet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import static com.zalrebex.wispapp.CallScreens.click;
import static com.zalrebex.wispapp.CallScreens.openDialer;
import static com.zalrebex.wispapp.CallScreens.type;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;

/**
 * A call back from the dial pad to an app user's number, with no credit on the account: the
 * backend refuses the call back for credit and the app says so.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallBackNoCreditTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void callBackWithoutCreditIsRefused() throws Exception {
        backend.account("37499000361", "secret");
        backend.account("37499000362", "peer-secret");
        StartApp.connect("37499000361");

        Activity dialer = openDialer();
        type(dialer, "37499000362");
        click(dialer, R.id.screen_tab_dialer_button_video);
        // The sheet is a fragment whose view exists only some time after the tap, and its list
        // fills later still, so both are waited for before row 4 is clicked.
        until(() -> sheet(dialer) != null);
        ListView list = sheet(dialer).getView().findViewById(R.id.call_type_list);
        until(() -> list.getChildCount() == 5);
        list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));

        // The latest dialog must be an open alert whose message matches this string exactly.
        String text = dialer.getString(R.string.not_balance_callback);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    /**
     * Finds the first call-type sheet among the activity's fragments whose view already exists,
     * skipping one still without a view; it returns null when there is none, and until keeps
     * polling on that.
     */
    private static CallTypeBottomSheet sheet(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallTypeBottomSheet && fragment.getView() != null) {
                return (CallTypeBottomSheet) fragment;
            }
        }
        return null;
    }
}
