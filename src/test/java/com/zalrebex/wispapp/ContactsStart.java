package com.zalrebex.wispapp;

import android.Manifest;
import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;

/**
 * The contacts tests' start: the backend with the user and the accounts given, the address book
 * with the contacts the test puts in (READ_CONTACTS granted), the user signed in, home launched
 * and its contacts tab selected.
 */
class ContactsStart {
    static final String ME = "37499000401";

    /** Fills the started backend and the address book; fill them before {@link #contactsTab()}. */
    static void backend(BackendServer backend, String... accounts) throws Exception {
        backend.account(ME, "secret");
        for (String account : accounts) {
            backend.account(account, "secret");
        }
        StartApp.installNativeLibrary();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddressBook.install();
    }

    static Activity contactsTab() throws Exception {
        StartApp.connect(ME);
        Activity home = StartApp.launch();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        return home;
    }

    /** Switches the list between app users and all contacts with the menu's filter item. */
    static void filter(Activity home) throws InterruptedException {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        until(() -> menu.findItem(R.id.zangi_all) != null);
        menu.performIdentifierAction(R.id.zangi_all, 0);
    }

    /** Waits until the text shows on the activity's screen. */
    static void shows(Activity activity, String text) throws InterruptedException {
        until(() -> StartApp.visibleTexts(activity).contains(text));
    }

    /** The list row (of a RecyclerView or ListView) that shows the text. */
    static View row(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof ViewGroup && isList((ViewGroup) view.getParent()))) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static boolean isList(ViewGroup group) {
        return group instanceof android.support.v7.widget.RecyclerView || group instanceof AdapterView;
    }

    static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the positive button of the dialog shown last, once it has been laid out. */
    static void confirm() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        StartApp.tap(((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps the row showing the text and follows to the screen it opens. */
    static Activity open(Activity activity, String text) {
        StartApp.tap(row(activity, text));
        return StartApp.runFor(activity, Duration.ofSeconds(2));
    }
}
