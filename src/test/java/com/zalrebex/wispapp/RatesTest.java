/*
 * Opens buy credit and waits until the balance shows its currency, then opens the rates screen. It
 * checks the country list and the user's own country, and it checks the top destinations with a
 * formatted price. It then picks the second country, reads the info fragment that replaces the
 * list in the rates container, and types a number prefix to narrow that country's destinations.
 * Each list is read only after its adapter is set, because the data arrives asynchronously and
 * until pumps the looper meanwhile.
 */
package com.zalrebex.wispapp;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.settings.more.settings.CountryInfoFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;

/**
 * From buy credit, "see our rates": the rates host lists the countries in the currency of the
 * user's balance with the user's own country and the top destinations; a country picked in the list shows its destinations,
 * which the number search narrows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RatesTest {
    /**
     * The account whose balance and rates the screens load.
     */
    private static final String NUMBER = "37499000441";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void countriesTopDestinationsAndACountrysPrices() throws Exception {
        backend.account(NUMBER, "secret");
        HomeActivity home = home(NUMBER);
        AppCompatActivity credit = open(home.findViewById(R.id.add_credit_button));
        TextView balance = credit.findViewById(R.id.balance);
        // The rates are opened only once the balance ends in USD, so the balance's currency is
        // known before rates are asked for.
        until(() -> balance.getText().toString().endsWith("USD"));

        AppCompatActivity rates = open(credit.findViewById(R.id.see_our_rates));
        ListView countries = rates.findViewById(R.id.rates_country_list);
        until(() -> countries.getAdapter() != null);
        // Four countries are listed, and the first country_name view in the tree holds the user's
        // own country.
        assertEquals(4, countries.getAdapter().getCount());
        assertEquals("Armenia", ((TextView) rates.findViewById(R.id.country_name)).getText().toString());
        LinearLayout top = rates.findViewById(R.id.top_destination_layout);
        // Two top destinations: 0.03 through "%.2f" gives "0.03 USD/min" for the first one's
        // landline price.
        assertEquals(2, top.getChildCount());
        assertEquals("Russia", ((TextView) top.getChildAt(0).findViewById(R.id.country_name)).getText().toString());
        assertEquals(String.format("%.2f USD/min", 0.03),
                ((TextView) top.getChildAt(0).findViewById(R.id.landline_price)).getText().toString());

        // Clicks position 1 with id 1, using a view freshly built from the adapter; the idle lets
        // the fragment transaction run.
        countries.performItemClick(countries.getAdapter().getView(1, null, countries), 1, 1);
        ShadowLooper.idleMainLooper();
        CountryInfoFragment info = (CountryInfoFragment) rates.getSupportFragmentManager().findFragmentById(R.id.rates_fragment_container);
        assertEquals("France", ((TextView) info.getView().findViewById(R.id.choose_country_name)).getText().toString());
        // France's mobile price, 0.06, is expected as "0.06 USD/min".
        assertEquals(String.format("%.2f USD/min", 0.06),
                ((TextView) info.getView().findViewById(R.id.choose_country_mobile_price)).getText().toString());
        ListView destinations = info.getView().findViewById(R.id.choosen_country_number_info);
        until(() -> destinations.getAdapter() != null);
        // Three destinations before the search, and typing "+336" must leave exactly one.
        assertEquals(3, destinations.getAdapter().getCount());
        ((EditText) info.getView().findViewById(R.id.number_search_et)).setText("+336");
        until(() -> destinations.getAdapter().getCount() == 1);
    }
}
