/*
 * Collects a country code and phone number, resolves the code to a country, and asks the auth
 * service whether the number is invalid, new or already registered before handing off to the next
 * registration screen. The country can come from a location lookup on first load, from a
 * background lookup as the user types a code, or from the country list screen opened for a result.
 * All three paths end in applyCountry, which updates the label and code field and recomputes the
 * continue button. isFirstLoad is shared by these paths, so a late location reply cannot overwrite
 * a country the user already typed or picked. Submission runs local checks, then a network number
 * check whose reply chooses between an approval dialog and the password screens.
 */
package com.zalrebex.wispapp.screens.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.BaseFragmentActivity;
import com.zalrebex.wispapp.screens.thumbs.CountryListFragment;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.ProgressDialogHelper;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.callback.ServiceResultCallback;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.user.UserCredentials;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.List;
import java.util.Map;

public class EnterUserIdFragment extends BaseActionFragment {
    private final String TAG = EnterUserIdFragment.class.getCanonicalName();
    private TextView countryNameView;
    private EditText countryCodeInput;
    private EditText userIdInput;
    private AppCompatButton continueButton;
    private TextView exampleTextView;
    /**
     * Built in the constructor; opens the country list with request code 1915, the code
     * onActivityResult checks for.
     */
    View.OnClickListener countryClickListener;
    /**
     * Stays true until the code field is edited, a location reply arrives, or a country is picked
     * from the list; only while it is true are location results applied.
     */
    private boolean isFirstLoad = true;
    /**
     * Both this and hasUserId must be true for the continue button to be enabled; see
     * updateContinueButton.
     */
    private boolean isCountryValid = false;
    private boolean hasUserId = false;
    /**
     * Tallest keyboard-sized gap measured so far, in pixels; it is written to preferences in
     * onDestroy.
     */
    private int keyboardHeight = 0;

    /**
     * Casts the host activity, so the fragment must be attached to a RegistrationActivity; a
     * different host throws ClassCastException.
     */
    public RegistrationHost getRegistrationActivity() {
        return (RegistrationActivity) getActivity();
    }

    public EnterUserIdFragment() {
        countryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra 0 under AFTER_COUNTRY_ITEM_CLICK is passed to the list screen
                // unchanged; 1915 must match the check in onActivityResult.
                startActivityWithFragment(CountryListFragment.class, BaseFragmentActivity.class, new Intent(AppConstants.COUNTRY_ITEM_CLICK)
                        .putExtra(AppConstants.AFTER_COUNTRY_ITEM_CLICK, 0), 1915);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.enter_user_id, container, false);

        getRegistrationActivity().setTitle(R.string.title_enter_user_id);
        getRegistrationActivity().setToolbarVisibility(true);
        getRegistrationActivity().setBackIconVisibility(false);

        countryNameView = (TextView) view.findViewById(R.id.country_name);
        UiUtils.setRtlTextDirection(countryNameView);
        countryNameView.setOnClickListener(countryClickListener);
        // Shows a country name the host kept from an earlier submission, so returning to this
        // screen keeps it rather than the layout default.
        if (getRegistrationActivity().getCountryName() != null && !getRegistrationActivity().getCountryName().isEmpty())
            countryNameView.setText(getRegistrationActivity().getCountryName());

        countryCodeInput = (EditText) view.findViewById(R.id.country_code);
        countryCodeInput.addTextChangedListener(countryCodeWatcher);

        userIdInput = (EditText) view.findViewById(R.id.user_id);

        countryCodeInput.setOnEditorActionListener(editorActionListener);
        userIdInput.setOnEditorActionListener(editorActionListener);
        // Registered before the dummy number is filled in below, so that setText also sets
        // hasUserId.
        userIdInput.addTextChangedListener(userIdWatcher);

        exampleTextView = (TextView) view.findViewById(R.id.example_text_id);

        continueButton = (AppCompatButton) view.findViewById(R.id.continue_btn);

        UiUtils.setEnabledButtonTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNumber(countryCodeInput.getText().toString(),
                        userIdInput.getText().toString(),countryNameView.getText().toString());
            }
        });

        // For a dummy user the stored number is filled in once and then cleared from the shared
        // arguments, so a recreated view does not fill it again.
        final boolean isDummyUser = getPreferences().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false);
        if (isDummyUser) {
            final String dummyUserNumber = MainZangiActivity.getArguments().getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null);
            if (dummyUserNumber != null) {
                userIdInput.setText(dummyUserNumber);
                MainZangiActivity.getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null);
            }
        }

        // Location is requested only while no country has been typed or chosen.
        if (isFirstLoad) detectCountry();

        final View finalView = view;

        // On each layout pass the visible window frame is compared with the root view height; the
        // gap minus the status bar height is taken as the keyboard height. Example: root 1920,
        // visible frame 0 to 1100, status bar 75 gives 1920 - 1100 - 75 = 745.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // getResources needs an attached fragment, so layout passes after detach are
                // skipped.
                if (isAdded()){
                Rect r = new Rect();
                finalView.getWindowVisibleDisplayFrame(r);
                int screenHeight = finalView.getRootView().getHeight();
                int heightDiff = screenHeight - (r.bottom - r.top);

                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDiff -= getResources().getDimensionPixelSize(resourceId);
                }

                // Gaps of 100 pixels or less are not counted, and the value only grows, so it
                // keeps the tallest keyboard seen.
                if (heightDiff > 100 && heightDiff > keyboardHeight) {
                    keyboardHeight = heightDiff;
                    Logger.debug(TAG, "KEYBOARD HEIGHT = " + keyboardHeight);
                }
            }
            }
        });
        // When this returns true the call and SMS permission check runs straight away; otherwise
        // it runs from the cancel listener passed in.
        Boolean flag=ZangiMainApplication.haveStorageAndContactsPermission(getActivity(),true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ZangiMainApplication.haveCallAndSmsPermission(getActivity(),true);
            }
        });
        if (flag){
            ZangiMainApplication.haveCallAndSmsPermission(getActivity(),true);
        }
        return view;
    }

    /**
     * Reloads every visible string so a locale change shows without rebuilding the view; the
     * country label goes back to the choose prompt, and location detection runs again if no
     * country has been set yet.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getRegistrationActivity().setTitle(R.string.title_enter_user_id);
        countryNameView.setText(R.string.choose_country);
        countryCodeInput.setHint(getString(R.string.code));
        userIdInput.setHint(getString(R.string.enter_phone_number));
        exampleTextView.setText(getString(R.string.number_example_text_in_registration));
        continueButton.setText(getString(R.string.continue_txt));
        if (isFirstLoad) detectCountry();
    }

    private TextWatcher userIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Only emptiness is tracked here; the digits themselves are checked in submitNumber.
            hasUserId = s.length() > 0;
            updateContinueButton();
        }
    };

    /**
     * Keeps at most one pending lookup: each edit cancels the previous task before starting a new
     * one.
     */
    private TextWatcher countryCodeWatcher = new TextWatcher() {
        private AsyncTask task;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Any edit made while this watcher is attached ends the first-load phase, so a pending
            // location reply is no longer applied.
            isFirstLoad = false;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            lookupCountry(s);
        }

        private void lookupCountry(Editable s) {
            // cancel(false) lets a running background lookup finish, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so the stale result is not applied.
            if (task != null && !task.isCancelled()) {
                task.cancel(false);
            }
            task = new AsyncTask<Editable, Void, Country>() {
                // Written in findCountry on the background thread and read in publishCountry on
                // the main thread after it.
                boolean hasValidCode;
                @Override
                protected Country doInBackground(Editable... params) {
                    return findCountry(params);
                }

                @Override
                protected void onPostExecute(Country country) {
                    publishCountry(country);
                }

                protected Country findCountry(Editable... params) {
                    Country country = null;
                    // Text that does not parse becomes -1 and is treated as invalid, as is an
                    // empty field; for example "7" looks up code 7.
                    int code = StringUtils.parseIntOr(params[0].toString(), -1);
                    if (params[0].length() > 0 && code != -1) {
                        List<Country> countries = ZangiApplication.getInstance().getZangiCommonStorageService().getCountriesByCode(Integer.valueOf(params[0].toString()));
                        if (countries != null && !countries.isEmpty()) {
                            // Several countries can share one dialling code; the first one storage
                            // returns is used.
                            country = countries.get(0);
                        }
                        // A code counts as valid as soon as it parses, even if no country matches,
                        // so applyCountry leaves the user's typed digits alone.
                        hasValidCode = true;
                    } else{
                        hasValidCode = false;
                    }
                    return country;
                }

                protected void publishCountry(Country country) {
                    super.onPostExecute(country);
                    applyCountry(country, hasValidCode);
                }
            }.executeOnExecutor(ZangiApplication.getMainExecutorService(), s);
        }
    };

    /**
     * Shared by both inputs. NEXT moves from the code field to the number field and DONE submits
     * from the number field, each filtered by view id; other actions return false so the default
     * handling runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean actionHandled = true;
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    onCountryCodeAction(v.getId());
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    onUserIdAction(v.getId());
                    break;
                default:
                    actionHandled = false;
            }
            return actionHandled;
        }
    };

    private void onCountryCodeAction(int id) {
        switch (id) {
            case R.id.country_code:
                showKeyboard(userIdInput);
                break;
        }
    }

    private void onUserIdAction(int id) {
        switch (id) {
            case R.id.user_id:
                // The DONE key checks only that both fields are non-empty; it does not wait for a
                // matched country as the button does.
                if (!countryCodeInput.getText().toString().isEmpty() && !userIdInput.getText().toString().isEmpty()) {
                    submitNumber(countryCodeInput.getText().toString(), userIdInput.getText().toString(), countryNameView.getText().toString());
                }
                break;
        }
    }

    /**
     * Asks the auth service for the device's location; the reply body is read as a map whose
     * "countryCode" entry is an ISO code resolved through local storage.
     */
    private void detectCountry() {
        getAuthService().requestLocation(new ServiceResultCallback() {
            @Override
            public Object onPreExecute() {
                Logger.info(TAG, "REGISTRATION getLocation() onPreExecute");
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                Logger.info(TAG, "REGISTRATION getLocation() onPostExecute");
                if (isFirstLoad) {
                    if (result != null && result.getBody() != null) {
                        String countryIso = (String) ((Map) result.getBody()).get("countryCode");
                        if (countryIso != null) {
                            Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(countryIso);
                            // Passing false makes applyCountry write this country's dialling code
                            // into the code field.
                            applyCountry(country, false);
                        }
                    }
                    // Cleared even when the reply carries no country, so a single reply ends
                    // detection.
                    isFirstLoad = false;
                }
                return null;
            }
        });
    }

    /**
     * The watcher is detached while the code field is rewritten, so the write neither starts
     * another lookup nor clears isFirstLoad. With hasValidCode true the typed code is kept and
     * only the label changes. With false the field is set from the country, or cleared when there
     * is none, and a found country moves focus to the number field.
     */
    private void applyCountry(Country country, boolean hasValidCode) {
        countryCodeInput.removeTextChangedListener(countryCodeWatcher);
        if (country != null) {
            countryNameView.setText(country.getTitle());
            if (!hasValidCode) {
                String code = DisplayUtils.formatNumber(String.valueOf(country.getCode()));
                countryCodeInput.setText(String.format("%s", code));
                showKeyboard(userIdInput);
            }
        } else {
            countryNameView.setText(R.string.choose_country);
            if (!hasValidCode) {
                countryCodeInput.setText("");
            }
        }
        countryCodeInput.addTextChangedListener(countryCodeWatcher);
        // A typed code that matches no country leaves the continue button disabled.
        isCountryValid = country != null;
        updateContinueButton();
    }

    private void updateContinueButton() {
        boolean state = isCountryValid && hasUserId;
        continueButton.setEnabled(state);
    }

    /**
     * Checks run in order and the first failure shows a toast and returns. Both parts must parse
     * as long, the number must pass DisplayUtils.isValidNumber, the device must be online, and
     * PhoneUtils must build a full number from them. Going through Long drops leading zeros:
     * "0049" becomes "49" and "0123" becomes "123". More than 19 digits does not parse.
     */
    private void submitNumber(String countryCode, String userNumber, final String countryName) {
        String validCountryCode = null;
        String validUserPhone = null;
        try {
            validCountryCode = Long.valueOf(countryCode).toString();
            validUserPhone = Long.valueOf(userNumber).toString();
        } catch (NumberFormatException ignore) {
            validCountryCode = null;
        }

        if (validCountryCode == null || validCountryCode.isEmpty()) {
            showToastResId(R.string.choose_country_to_join);
            return;
        }

        if (validUserPhone == null || validUserPhone.isEmpty()) {
            showToastResId(R.string.invalid_number_new);
            return;
        }

        if (!DisplayUtils.isValidNumber(validUserPhone)) {
            showToastResId(R.string.invalid_number_new);
            return;
        }

        if (!isNetworkConnected()) {

            showToastResId(R.string.not_connected);
            return;
        }

        if (validCountryCode.length() == 0) {
            showToastResId(R.string.choose_country_to_join);
            return;
        }

        if (PhoneUtils.getNumberWithoutPlus(validUserPhone, validCountryCode, false) == null) {
            showToastResId(R.string.invalid_number_new);
            return;
        }

        hideKeyboard(userIdInput);

        // Final copies so the callback below can use the cleaned values.
        final String finalCountryCode = validCountryCode;
        final String finalUserPhone = validUserPhone;

        getAuthService().checkNumber(validUserPhone, validCountryCode, new ServiceResultCallback() {
            @Override
            public Object onPreExecute() {
                // If resources cannot be read, for example after detach, the progress dialog shows
                // an empty message.
                String text = "";
                try {
                    text = getResources().getString(R.string.progress_text_check_number);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.error(TAG, e.getMessage());
                }
                ProgressDialogHelper.showProgress(getActivity(), "", text, true);
                Logger.info(TAG, "REGISTRATION onPreExecute");
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                // The body is a status string: "INVALID" rejects the number, "NONE" marks a new
                // user, and any other value is treated as an existing account.
                if (result != null && result.isOk()) {
                    if(((String) result.getBody()).equals("INVALID")) {
                        showToastResId(R.string.invalid_number_new);
                    } else {
                        boolean isNewUser = ((String) result.getBody()).equals("NONE");
                        getRegistrationActivity().setIsNewUser(isNewUser);
                        getRegistrationActivity().setCountryName(countryName);
                        UserCredentials credentials = ZangiApplication.getInstance().getZangiCommonStorageService().getUserCredentials(finalCountryCode + finalUserPhone);
                        // Password sign-in is chosen only when credentials are stored under code
                        // plus number (code "49" and number "1512" give key "491512") and their
                        // generated-password flag is 0; with no stored credentials it is false.
                        boolean signInWithPassword = credentials!=null?credentials.getIsGeneratedPassword()==0: false;
                        getRegistrationActivity().setSignInWithPassword(signInWithPassword);
                        // New users confirm the number in a dialog first. Existing users go
                        // straight to ENTER_PASSWORD_SCREEN when signing in with a password, and
                        // to GENERATE_PASSWORD otherwise.
                        if (isNewUser) {
                            showApproveDialog(finalCountryCode, finalUserPhone, getRegistrationActivity().getSignInWithPassword());
                        }
                        else {
                            openRegistrationScreen(getRegistrationActivity().getSignInWithPassword()?RegistrationActivity.RegistrationScreen.ENTER_PASSWORD_SCREEN:RegistrationActivity.RegistrationScreen.GENERATE_PASSWORD, finalCountryCode, finalUserPhone);
                        }
                    }
                } else {
                    showToastResId(R.string.not_connected_server_error);
                }
                // Dismissed on every reply path, including the INVALID and server-error branches.
                ProgressDialogHelper.dismissProgress();
                Logger.info(TAG, "REGISTRATION onPostExecute");
                return null;
            }
        });
    }

    /**
     * Shows the code followed by the number for the user to confirm. Confirm opens
     * CREATE_PASSWORD_SCREEN when createPassword is set and GENERATE_PASSWORD otherwise. The edit
     * button only brings the keyboard back to the number field.
     */
    private void showApproveDialog(final String countryCode, final String userPhone, final boolean createPassword) {
        String message = String.format(getResources().getString(R.string.send_pin_code), countryCode + userPhone);
        DialogInterface.OnClickListener onClickConfirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface v, int which) {
                RegistrationActivity.RegistrationScreen screen = RegistrationActivity.RegistrationScreen.GENERATE_PASSWORD;
                if(createPassword) {
                    screen = RegistrationActivity.RegistrationScreen.CREATE_PASSWORD_SCREEN;
                }
                openRegistrationScreen(screen, countryCode, userPhone);
            }
        };

        DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface v, int which) {
                showKeyboard(userIdInput);
            }
        };

        DialogUtils.showTitledTwoButtonDialog(getActivity(),
                R.string.approve_number,
                message,
                R.string.confirm,
                R.string.edit_number,
                onClickConfirm,
                onClickCancel,
                false);
    }

    /**
     * Stores the code and number on the host before showing the screen, so that screen can read
     * them from the host.
     */
    private void openRegistrationScreen(RegistrationActivity.RegistrationScreen screen, String countryCode, String userNumber) {
        getRegistrationActivity().setCountryCode(countryCode);
        getRegistrationActivity().setUserNumber(userNumber);
        getRegistrationActivity().show(screen);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult");
        // Only the country list's result is handled; the chosen country comes as a serializable
        // extra, with the ISO code in ACTIVE_COUNTRY_ISO preferences used when the extra is
        // missing.
        if (requestCode == 1915) {
            if (resultCode == Activity.RESULT_OK) {
                // Ends the first-load phase so a late location reply cannot replace the user's
                // pick.
                isFirstLoad = false;
                Country country = (Country) data.getSerializableExtra("com.zalrebex.wispapp.active_country_new");
                if (country == null) {
                    String isoCode = getPreferences().getString("ACTIVE_COUNTRY_ISO", "");
                    country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(isoCode);
                }
                // false makes the code field show the picked country's dialling code.
                applyCountry(country, false);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saved under KEYBOARD_HEIGHT so the measured height is kept after this fragment is gone.
        getPreferences().putInt(AppConstants.KEYBOARD_HEIGHT, keyboardHeight);
    }
}
