/*
 * Lists countries for the user to pick one, filters the list as a search query changes, and
 * returns the picked country to the hosting activity. onCreateView loads every country from common
 * storage into an adapter. The search listener set up in onCreateOptionsMenu replaces both the
 * shared countries list and the adapter's items on each query change, so list positions refer to
 * the list currently shown, which may be filtered. A click reads the checked position and stores
 * the country's ISO in preferences. For modes 0 to 3 taken from the activity's intent, it also
 * sets the country as the OK result and finishes the activity. A sign-out receiver clears checked
 * items while the view exists.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.adapter.CountryItemListAdapter;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.util.AppConstants;

import java.util.List;

public class CountryListFragment extends BaseActionFragment {


    /**
     * Canonical class name, used as this screen's tag.
     */
    private static String className = CountryListFragment.class.getCanonicalName();

    public static int instanceCount = 0;

    private ListView listView;

    /**
     * Backing list for both the adapter and getSelectedCountry; search results replace it, so its
     * indices match whatever is on screen.
     */
    private List<Country> countries = null;

    CountryItemListAdapter adapter = null;

    /**
     * Non-null only between registerSignOutReceiver and onDestroyView; the null check in
     * onDestroyView keeps the unregister from running twice.
     */
    private BroadcastReceiver signOutReceiver = null;

    public CountryListFragment() {
        // The screen tag and type are set during construction, before any lifecycle callback runs.
        setScreenTag(CountryListFragment.className);
        super.setCurrentScreen(BaseActionFragment.ScreenType.COUNTRY_T);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.country_list_menu, menu);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Sets up the shared image cache (5% of memory) on the activity's fragment manager; only
        // the first call creates it.
        ImageLoader.initImageCache(fragmentManager, 0.05f);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Looks up the SearchView's inner text field and edit frame by id to restyle them: side
        // margins and padding become zero, and the text and hint turn white.
        SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        LinearLayout editFrame = (LinearLayout)searchView.findViewById(R.id.search_edit_frame);
        if (editFrame != null) {
            // The frame's own layout params are reused for the text field, with only the left and
            // right margins set to zero.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editFrame.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            searchEditText.setLayoutParams(layoutParams);
        }
        searchEditText.setPadding(0, searchEditText.getPaddingTop(), 0, searchEditText.getPaddingBottom());
        searchEditText.setTextColor(getResources().getColor(R.color.color_white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchEditText.setHint(R.string.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView perform its default submit action; filtering
                // happens only in onQueryTextChange.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs a storage search on every text change and swaps in the results. The adapter
                // is created in onCreateView and must exist before the first change arrives.
                countries = ZangiApplication.getInstance().getZangiCommonStorageService().searchCountries(newText);
                adapter.setItems(countries);
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        // Binds the view to the searchable configuration of the hosting activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opts this fragment into the options menu so that onCreateOptionsMenu is called.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.screen_country, container, false);

        listView = (ListView) v.findViewById(R.id.countrylistview);
        // Row children do not take focus, so a tap reaches the list and fires the click listener.
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(itemClickListener);

        countries = ZangiApplication.getInstance().getZangiCommonStorageService().getCountries();

        adapter = new CountryItemListAdapter(getActivity(), countries, listView);

        listView.setAdapter(adapter);

        // Paired with the unregister in onDestroyView.
        registerSignOutReceiver();
        return v;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position argument is not used; the selection comes from the list's
            // checked item, and a null result has already shown a toast.
            Country country = getSelectedCountry();
            if (country == null) {
                return;
            }
            String phoneNumber = null;

            // The ISO is saved before the mode check, so it is stored even when the activity stays
            // open.
            getPreferences().putString("ACTIVE_COUNTRY_ISO", country.getIso());

            Intent intent = getActivity().getIntent();
            // The value is -1 when the caller passed no mode; that value, like any other outside 0
            // to 3, leaves phoneNumber null and the activity open.
            int afterCountryItemClick = intent.getIntExtra(AppConstants.AFTER_COUNTRY_ITEM_CLICK, -1);

            switch (afterCountryItemClick) {
                case 0:
                    // Below, only whether phoneNumber is non-null matters, since the string itself
                    // is not put in the result; modes 2 and 3 set the same value.
                    phoneNumber = "com.zalrebex.wispapp.selectCountryfirstZipCode";
                    break;
                case 1:
                    phoneNumber = "com.zalrebex.wispapp.selectRoamingCountryZipCode";
                    break;
                case 2:
                    phoneNumber = "com.zalrebex.wispapp.USER_PHONE_NUMBER";
                    break;
                case 3:
                    phoneNumber = "com.zalrebex.wispapp.USER_PHONE_NUMBER";
                    break;
            }

            if (phoneNumber != null) {
                Intent resultIntent = new Intent();
                // The Country object itself is returned under the active-country key.
                resultIntent.putExtra("com.zalrebex.wispapp.active_country_new", country);
                Activity activity = getActivity();
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Marks in preferences that the user came from this list; this happens on every pause,
        // whether or not a country was picked.
        getPreferences().putBoolean("FROM_COUNTRY_LIST", true);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (signOutReceiver != null) {
            getActivity().unregisterReceiver(signOutReceiver);
            signOutReceiver = null;
        }
        super.onDestroyView();
    }

    public Country getSelectedCountry() {
        // getCheckedItemPosition gives INVALID_POSITION unless the list is in single-choice mode
        // with an item checked.
        int position = listView.getCheckedItemPosition();

        if (position == ListView.INVALID_POSITION) {
            showToastResId(R.string.not_selected);
            return null;
        }

        // Indexes into the current countries list, which may be filtered.
        Country selectedCountry = countries.get(position);
        return selectedCountry;
    }

    private void registerSignOutReceiver() {
        signOutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unchecks each checked entry, passing each id to setItemChecked as a position.
                long[] ids = listView.getCheckItemIds();
                int len = ids.length;
                for (long id : ids) {
                    listView.setItemChecked((int) id, false);
                }
            }
        };

        // Listens for the app's sign-out broadcast action for as long as the view exists.
        getActivity().registerReceiver(signOutReceiver, new IntentFilter("com.zalrebex.wispapp.signout"));
    }
}
