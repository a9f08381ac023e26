/*
 * Lets the user pick a country and enter a phone number, then registers that number as a roaming
 * number and activates roaming for that country. The country can come from three sources: a
 * location lookup when the view is created, a background lookup run on each edit of the code
 * field, or the country list screen returned through onActivityResult. Each source ends in
 * showCountry, which updates the country name, the code field, selectedCountry and the button
 * state. Submitting runs two requests in sequence, edit and then activate. Every outcome after the
 * first request is sent shows a toast and leaves the screen with goBack.
 */
package com.zalrebex.wispapp.screens.settings.roaming;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.BaseFragmentActivity;
import com.zalrebex.wispapp.screens.thumbs.CountryListFragment;
import com.zalrebex.wispapp.screens.register.EnterUserIdFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.callback.ServiceResultCallback;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AddRoamingFragment extends BaseActionFragment {

    private final String logTag = EnterUserIdFragment.class.getCanonicalName();

    private TextView countryNameView;
    private EditText countryCodeInput;

    private EditText userIdInput;
    private AppCompatButton continueButton;
    /**
     * The last country passed to showCountry, possibly null; addRoamingNumber refuses to send
     * anything while it is null.
     */
    private Country selectedCountry;

    /**
     * Opens the country list in a new activity with request code 1915, which onActivityResult
     * matches to read the chosen country back.
     */
    View.OnClickListener onCountryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(AppConstants.COUNTRY_ITEM_CLICK).putExtra(AppConstants.AFTER_COUNTRY_ITEM_CLICK, 0);
            startActivityWithFragment(CountryListFragment.class, BaseFragmentActivity.class, intent, 1915);
        }
    };

    // Cleared as soon as the user edits the country code, so the detected country no longer overrides it
    private boolean autoDetectPending = true;
    /**
     * True exactly when selectedCountry is non-null; together with hasUserInput it decides whether
     * the continue button is enabled.
     */
    private boolean countryValid = false;
    /**
     * Set by userIdWatcher whenever the number field is non-empty.
     */
    private boolean hasUserInput = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_add_roaming, container, false);

        countryNameView = (TextView) view.findViewById(R.id.country_name);
        UiUtils.setRtlTextDirection(countryNameView);
        countryNameView.setOnClickListener(onCountryClickListener);

        countryCodeInput = (EditText) view.findViewById(R.id.country_code);
        countryCodeInput.addTextChangedListener(countryCodeWatcher);

        userIdInput = (EditText) view.findViewById(R.id.user_id);

        countryCodeInput.setOnEditorActionListener(editorActionListener);

        userIdInput.setOnEditorActionListener(editorActionListener);

        userIdInput.addTextChangedListener(userIdWatcher);

        continueButton = (AppCompatButton) view.findViewById(R.id.continue_btn);
        UiUtils.setEnabledButtonTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        // The code field's text is passed as it is shown, possibly formatted by showCountry;
        // addRoamingNumber does all of the validation itself.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRoamingNumber(selectedCountry,countryCodeInput.getText().toString(),userIdInput.getText().toString());
            }
        });

        // Runs the location lookup only while no country has been typed or picked; after a code
        // edit or a country-list result the flag is false, so a recreated view does not detect
        // again.
        if (autoDetectPending) {
            detectCountry();
        }

        // Pans the window rather than resizing it when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    /**
     * Handles IME_ACTION_NEXT: from the country code field it moves the keyboard to the number
     * field, and from any other field it does nothing.
     */
    private void handleEditorAction(int viewId) {
        switch (viewId) {
            case R.id.country_code:
                showKeyboard(userIdInput);
                break;
            default:
                break;
        }
    }
    /**
     * Handles IME_ACTION_DONE: only the number field submits, calling addRoamingNumber directly,
     * which runs its own checks whatever the button state.
     */
    private void handleUserIdAction(int viewId) {
        switch (viewId) {
            case R.id.user_id:
                addRoamingNumber(selectedCountry, countryCodeInput.getText().toString(), userIdInput.getText().toString());
                break;
            default:
                break;
        }
    }

    private TextWatcher userIdWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any non-empty text counts here; the number format is checked only on submit.
            hasUserInput = editable.length() > 0;
            updateContinueButton();
        }
    };

    /**
     * Each edit of the code field starts a background lookup of the country for that dialing code.
     */
    private TextWatcher countryCodeWatcher = new TextWatcher() {

        // The lookup started by the most recent edit, if any; it is replaced on every edit.
        private AsyncTask task;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Any change made while this watcher is attached stops a pending location result from
            // overwriting the field; showCountry detaches the watcher, so its own writes do not
            // count.
            autoDetectPending = false;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            searchCountry(editable);
        }

        private void searchCountry(Editable number) {
            // cancel(false) does not interrupt a running lookup, but a cancelled AsyncTask skips
            // onPostExecute, so only the latest edit's result reaches showCountry.
            if (task != null && !task.isCancelled()) {
                task.cancel(false);
            }
            task = new AsyncTask<Editable, Void, Country>() {

                // Written in the background and read in onPostExecute; true means the field held a
                // number, so showCountry must leave the typed code untouched.
                boolean found;

                @Override
                protected Country doInBackground(Editable... editables) {
                    return lookupCountry(editables);
                }

                @Override
                protected void onPostExecute(Country country) {
                    showCountryResult(country);
                }

                protected Country lookupCountry(Editable... editables) {
                    Country country = null;
                    // Text that does not parse maps to -1 and is treated like an empty field.
                    int result = StringUtils.parseIntOr(editables[0].toString(), -1);

                    // Example: typing "44" looks up code 44 and takes the first country listed for
                    // it; a number with no match still sets found, giving showCountry(null, true),
                    // which shows the prompt but keeps the typed digits.
                    if (editables[0].length() > 0 && result != -1) {
                        List<Country> countries = ZangiApplication.getInstance().getZangiCommonStorageService().getCountriesByCode(Integer.valueOf(editables[0].toString()).intValue());
                        if (countries != null && !countries.isEmpty()) {
                            country = countries.get(0);
                        }
                        found = true;
                    } else {
                        // Empty or non-numeric text leads to showCountry(null, false), which also
                        // clears the field.
                        found = false;
                    }
                    return country;
                }

                protected void showCountryResult(Country country) {
                    super.onPostExecute(country);
                    showCountry(country, found);
                }
            };
            // A copy of the text is passed, so the background read does not see later edits to the
            // live field.
            task.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Editable[]{Editable.Factory.getInstance().newEditable(number)});
        }
    };

    /**
     * Returns false for actions other than Next and Done so the system handles them as usual.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = true;
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    handleEditorAction(textView.getId());
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    handleUserIdAction(textView.getId());
                    break;
                default:
                    handled = false;
            }
            return handled;
        }
    };

    /**
     * Asks the auth service for the device location and reads the ISO code from the response body,
     * treated as a map, under the key countryCode.
     */
    private void detectCountry() {
        getAuthService().requestLocation(new ServiceResultCallback() {
            @Override
            public Object onStart() {
                return null;
            }

            @Override
            public Object onResult(ServiceResult<?> result) {
                // The result is ignored if the user typed a code or picked a country in the
                // meantime; otherwise the flag is cleared whether or not a country was found, so
                // any later result is ignored.
                if (AddRoamingFragment.this.autoDetectPending) {
                    if (result != null && result.getBody() != null) {
                        String countryCode = (String) ((Map) result.getBody()).get("countryCode");
                        if (countryCode != null) {
                            Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(countryCode);
                            // Passing false makes showCountry write the detected dialing code into
                            // the field.
                            AddRoamingFragment.this.showCountry(country, false);
                        }
                    }
                    AddRoamingFragment.this.autoDetectPending = false;
                }
                return null;
            }
        });
    }

    /**
     * Makes a country the current selection. countryCodeInputEntered true means the code came from
     * the user's typing, so the field is left as it is; false means the field is rewritten to
     * match the country, or cleared when it is null.
     */
    private void showCountry(Country country, boolean countryCodeInputEntered) {
        // Detached so the setText below neither starts another lookup nor clears
        // autoDetectPending; it is reattached before returning.
        countryCodeInput.removeTextChangedListener(countryCodeWatcher);
        if (country != null) {
            countryNameView.setText(country.getTitle());
            if (!countryCodeInputEntered) {
                String zipCode = DisplayUtils.formatNumber(String.valueOf(country.getCode()));
                countryCodeInput.setText(String.format("%s", zipCode));
                // Once a country is filled in, focus moves on to the number field.
                showKeyboard(userIdInput);
            }
        } else {
            countryNameView.setText(R.string.choose_country);
            if (!countryCodeInputEntered) {
                countryCodeInput.setText("");
            }
        }
        countryCodeInput.addTextChangedListener(countryCodeWatcher);
        countryValid = (country != null);
        selectedCountry = country;
        updateContinueButton();
    }

    private void updateContinueButton() {
        // Both a resolved country and some number text are required.
        boolean enabled = countryValid && hasUserInput;
        continueButton.setEnabled(enabled);
    }

    /**
     * Checks run in this order, and each failure shows a toast without sending anything: number
     * format, network, non-empty code, then a successful parse of the number with the code plus a
     * selected country. Then editRoamingNumber registers the number, and only if its body is OK,
     * in any letter case, does setRoamingActive activate roaming for the country. The second task
     * is started from the first one's onPostExecute, so the two never overlap.
     */
    private void addRoamingNumber(final Country country, String countryCode, String userId) {

            if (DisplayUtils.isValidNumber(userId)) {

                if (isNetworkConnected()) {

                        if (countryCode.length() == 0) {
                            showToastResId(R.string.choose_country);
                        } else {
                            String parsedNumber = PhoneUtils.getNumberWithoutPlus(userId, countryCode, false);
                            if (parsedNumber == null || country == null) {
                                showToastResId(R.string.invalid_number_new);
                            } else {
                                hideKeyboard(userIdInput);
                                // The stored number is the parsed number including the country code,
                                // with no plus sign.
                                String fullNumber = parsedNumber;
                                final ZangiRoamingNumber roamingNumber = new ZangiRoamingNumber();
                                roamingNumber.setRoamingNumber(fullNumber);
                                // The country's ISO code goes into the country name field, and the
                                // same value is later sent to setRoamingActive.
                                roamingNumber.setCountryName(country.getIso());
                                new AsyncTask<Void, Void, ServiceResult<String>>() {
                                    @Override
                                    protected ServiceResult<String> doInBackground(Void... voids) {
                                        return sendRoamingNumber(voids);
                                    }

                                    @Override
                                    protected void onPostExecute(ServiceResult<String> result) {
                                        onRoamingSent(result);
                                    }

                                    protected ServiceResult<String> sendRoamingNumber(Void... voids) {
                                        ServiceResult<String> serviceResult = null;
                                        try {
                                            serviceResult = HttpServiceClient.getInstance().editRoamingNumber(roamingNumber, false);
                                        } catch (IOException e) {
                                            // A failed request is logged and returns null, which
                                            // onRoamingSent treats as an error.
                                            Logger.error(AddRoamingFragment.this.logTag, e.getMessage(), e);
                                        }
                                        return serviceResult;
                                    }

                                    protected void onRoamingSent(ServiceResult<String> serviceResult) {
                                        super.onPostExecute(serviceResult);
                                        if (serviceResult != null) {
                                            String answer = serviceResult.getBody();
                                            if ("OK".equalsIgnoreCase(answer)) {

                                                new AsyncTask<Void, Void, Boolean>() {
                                                    @Override
                                                    protected Boolean doInBackground(Void... voids) {
                                                        return activateRoaming(voids);
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Boolean result) {
                                                        onActivated(result);
                                                    }

                                                    protected Boolean activateRoaming(Void... voids) {
                                                        Boolean result = null;
                                                        try {
                                                            // A null response leaves result null, which
                                                            // onActivated handles the same as false.
                                                            ServiceResult<String> roamingResult = HttpServiceClient.getInstance().setRoamingActive(roamingNumber.getCountryName(), false);
                                                            if (roamingResult != null) {
                                                                result = roamingResult.isOk();
                                                            }
                                                        } catch (IOException e) {
                                                            Logger.error(AddRoamingFragment.this.logTag, e.getMessage(), e);
                                                        }
                                                        return result;
                                                    }

                                                    protected void onActivated(Boolean result) {
                                                        super.onPostExecute(result);
                                                        if (result != null) {
                                                            if (result) {
                                                                hideKeyboard(countryCodeInput);
                                                                showToast(getString(R.string.successfully_activated_roaming));
                                                                // Only a successful activation records the number in
                                                                // settings under ACTIV_ROAMING_NUMBER.
                                                                BaseActionFragment.getDatabaseManager().setSetting("ACTIV_ROAMING_NUMBER", roamingNumber.getRoamingNumber());
                                                                goBack();
                                                            } else {
                                                                hideKeyboard(countryCodeInput);
                                                                showToastResId(R.string.wrong_adding_roaming);
                                                                goBack();
                                                            }
                                                        } else {
                                                            hideKeyboard(countryCodeInput);
                                                            showToastResId(R.string.wrong_adding_roaming);
                                                            goBack();
                                                        }
                                                    }
                                                }.executeOnExecutor(ZangiApplication.getMainExecutorService());
                                            } else {
                                                hideKeyboard(countryCodeInput);
                                                showToastResId(R.string.wrong_adding_roaming);
                                                goBack();
                                            }
                                        } else {
                                            hideKeyboard(countryCodeInput);
                                            showToastResId(R.string.wrong_adding_roaming);
                                            goBack();
                                        }
                                    }
                                }.executeOnExecutor(ZangiApplication.getMainExecutorService());
                            }
                        }

                } else {
                    showToastResId(R.string.not_connected);
                }
            } else {
                showToastResId(R.string.invalid_number_new);
            }
    }

    /**
     * Receives the country list's answer: resultCode -1 is Activity.RESULT_OK, and 1915 is the
     * request code used by onCountryClickListener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(logTag, "onActivityResult");
        if (requestCode == 1915 && resultCode == -1) {
            // Cleared first so that a location result arriving later cannot replace the picked
            // country.
            autoDetectPending = false;
            Country country = (Country) data.getSerializableExtra("com.zalrebex.wispapp.active_country_new");
            if (country == null) {
                // With no country in the result, it falls back to the country saved under
                // ACTIVE_COUNTRY_ISO; if that lookup returns null too, showCountry shows the
                // choose-country prompt and clears the field.
                String activeCountryKey = getPreferences().getString("ACTIVE_COUNTRY_ISO", "");
                country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(activeCountryKey);
            }
            showCountry(country, false);
        }
    }
}
