/*
 * Adds two contacts to favourites through the multi-select list and checks the contacts tab's
 * order afterwards. Both numbers are backend users and address-book entries before the tab opens.
 * Each name is ticked with tick, which clicks the list row as an item click, and the functional
 * button confirms and closes the list. The last check looks for the favourites heading followed
 * directly by each name and its number.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import static com.zalrebex.wispapp.ContactsStart.shows;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;

/**
 * The contacts tab's add-to-favourites row opens the multi-select list; two ticked contacts are
 * added at once, and the tab lists them above the contacts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MultiSelectFavoritesTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void tickedContactsBecomeFavourites() throws Exception {
        ContactsStart.backend(backend, "37499000402", "37499000403");
        AddressBook.add("Anna Friend", "+37499000402");
        AddressBook.add("Boris Friend", "+37499000403");
        Activity home = ContactsStart.contactsTab();
        shows(home, "Anna Friend");
        shows(home, home.getString(R.string.add_to_favorites));
        Activity list = ContactsStart.open(home, home.getString(R.string.add_to_favorites));

        tick(list, "Anna Friend");
        tick(list, "Boris Friend");
        StartApp.tap(list.findViewById(R.id.multi_select_functional_button));
        // The list finishing marks the selection as taken; home then runs for a second so it can
        // refresh.
        until(list::isFinishing);
        StartApp.runFor(home, Duration.ofSeconds(1));
        // indexOfSubList needs all five texts adjacent and in this order; any other text between
        // them keeps the wait going.
        until(() -> Collections.indexOfSubList(StartApp.visibleTexts(home), List.of(home.getString(R.string.favorites),
                "Anna Friend", "+37499000402", "Boris Friend", "+37499000403")) >= 0);
    }

    /** Taps the multi-select list's row that shows the name. */
    static void tick(Activity list, String name) throws InterruptedException {
        // Waits until the name is shown, so the row lookup below has a view to find.
        shows(list, name);
        ListView view = list.findViewById(R.id.listview);
        View row = ContactsStart.row(list, name);
        // The row's own position and item id are passed so performItemClick reaches the list's
        // item-click listener with the values an adapter would report.
        int position = view.getPositionForView(row);
        view.performItemClick(row, position, view.getItemIdAtPosition(position));
    }
}
