/*
 * Fetches the roaming-number set from HttpServiceClient on the app's main executor each time the
 * screen resumes, showing a progress layout until the result arrives. The result replaces
 * roamingNumbers and is shown as plain "+number" rows in the same order, so a tapped row's
 * position indexes the matching entry. Editing splits the country calling code off the chosen
 * number and hands the parts to EditRoamingFragment through preferences.
 */
package com.zalrebex.wispapp.screens.settings.roaming;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the user's roaming numbers from the server. Tapping one opens EditRoamingFragment for it;
 * the add row opens AddRoamingFragment.
 */
public class CallForwardingScreen extends BaseActionFragment {
    private static final String TAG = CallForwardingScreen.class.getCanonicalName();
    private ListView roamingListView;
    private FrameLayout progressLayout;
    /**
     * Its order must match the adapter rows, and both are built in one pass in onPostExecute. The
     * list stays empty until the first successful load.
     */
    private List<ZangiRoamingNumber> roamingNumbers = new ArrayList<>();

    public CallForwardingScreen() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.ROAMING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.call_forwarding_screen, container, false);
        roamingListView = (ListView) root.findViewById(R.id.roaming_list);
        progressLayout = (FrameLayout) root.findViewById(R.id.progress_bar_layout);
        root.findViewById(R.id.add_roaming_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScreenService().showFragment(AddRoamingFragment.class);
            }
        });
        roamingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editRoamingNumber(roamingNumbers.get(position));
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadRoamingNumbers();
    }

    private void loadRoamingNumbers() {
        progressLayout.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<Set<ZangiRoamingNumber>>>() {
            @Override
            protected ServiceResult<Set<ZangiRoamingNumber>> doInBackground(Void... voids) {
                // An IOException is logged and becomes a null result, which onPostExecute handles
                // like a failed response.
                ServiceResult<Set<ZangiRoamingNumber>> result = null;
                try {
                    result = HttpServiceClient.getInstance().getRoamingList(false);
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Set<ZangiRoamingNumber>> result) {
                // Hidden before any early return, so the progress layout comes down whichever way
                // the request ended.
                progressLayout.setVisibility(View.GONE);
                // The fragment may have left its activity while the request ran, and the toast and
                // adapter below need it.
                if (getActivity() == null) {
                    return;
                }
                // A null result, a non-OK status and a missing body all give the same server-error
                // toast and leave the previous list in place.
                if (result == null || !result.isOk() || result.getBody() == null) {
                    showToastResId(R.string.not_connected_server_error);
                    return;
                }
                // Copying the set into a list fixes one order for both the rows and the click
                // lookup; that order is the set's iteration order.
                roamingNumbers = new ArrayList<>(result.getBody());
                List<String> rows = new ArrayList<>();
                for (ZangiRoamingNumber roamingNumber : roamingNumbers) {
                    // Stored numbers carry no plus sign; for example, 4412345 is shown as
                    // +4412345.
                    rows.add("+" + roamingNumber.getRoamingNumber());
                }
                roamingListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * EditRoamingFragment reads the number, its country ISO and calling code from the preferences.
     */
    private void editRoamingNumber(ZangiRoamingNumber roamingNumber) {
        // The roaming entry's country name is looked up as an ISO code. An unknown code shows the
        // invalid-number toast, and the editor is not opened.
        Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(roamingNumber.getCountryName());
        if (country == null) {
            showToastResId(R.string.invalid_number);
            return;
        }
        String zipCode = String.valueOf(country.getCode());
        String number = roamingNumber.getRoamingNumber();
        // Example: calling code 44 with stored number 447700 gives 7700. A number that does not
        // start with the code is passed whole.
        if (number.startsWith(zipCode)) {
            number = number.substring(zipCode.length());
        }
        // All three keys are written before showFragment, so the editor finds them when it starts;
        // values from a previous edit are overwritten.
        getPreferences().putString("putNumber", number);
        getPreferences().putString("putCountry", country.getIso());
        getPreferences().putString("putZipCode", zipCode);
        getScreenService().showFragment(EditRoamingFragment.class);
    }
}
