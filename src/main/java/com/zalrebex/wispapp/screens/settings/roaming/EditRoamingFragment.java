/*
 * Lets the user change the number of an existing roaming entry. onResume loads the stored country,
 * dialing code and number from preferences into the fields each time the fragment resumes. Only
 * the number field is watched, and the continue button is enabled while it has text. Submitting
 * validates the code and number and sends editRoamingNumber on a background task, then goes back
 * on an OK reply or shows an error dialog otherwise.
 */
package com.zalrebex.wispapp.screens.settings.roaming;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.IOException;

public class EditRoamingFragment extends BaseActionFragment {

    private static final String TAG = EditRoamingFragment.class.getCanonicalName();
    private TextView countryNameView;
    private EditText countryCodeInput;
    private EditText userIdInput;
    private AppCompatButton continueButton;

    /**
     * Registers the screen tag and screen type with the base fragment at construction.
     */
    public EditRoamingFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.EDITROAMING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_edit_roaming, container, false);
        countryNameView = (TextView) view.findViewById(R.id.country_name);
        countryCodeInput = (EditText) view.findViewById(R.id.country_code);
        UiUtils.setRtlTextDirection(countryNameView);
        userIdInput = (EditText) view.findViewById(R.id.user_id);
        userIdInput.addTextChangedListener(inputWatcher);
        continueButton = (AppCompatButton) view.findViewById(R.id.continue_btn);
        UiUtils.setEnabledButtonTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitNumber();
            }
        });

        userIdInput.addTextChangedListener(inputWatcher);
        // Posted so the keyboard request runs after onCreateView returns and the view has been
        // attached.
        userIdInput.post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(userIdInput);
            }
        });
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Reads the field itself rather than the callback arguments; one character is enough
            // to enable the button.
            final boolean hasInput = userIdInput.getText().toString().length() >= 1;
            continueButton.setEnabled(hasInput);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Validation needs all three: isValidNumber on the number alone, a non-null parse of "+" plus
     * code plus number, and more than 9 characters of code and number text combined. Example: code
     * "44" with a 7-digit number gives 9 and is rejected, while 8 digits gives 10 and passes. The
     * parsed number replaces the typed one, and the country ISO is taken from preferences, not
     * from the fields.
     */
    private void submitNumber() {
        hideKeyboard();
        String number;
        if (userIdInput.getText().length() == 0) {
            showToastResId(R.string.enter_phone_number);
        } else {
            number = userIdInput.getText().toString();
            String code = countryCodeInput.getText().toString();
            String country = getPreferences().getString("putCountry", "222222");
            String parsedCountryCode = PhoneUtils.getNumberWithoutPlus("+" + code +  number, code, false);
            boolean result = DisplayUtils.isValidNumber(number);

            int numberLength =  (code + number).length();

            if (result && parsedCountryCode != null && numberLength > 9) {
                number = parsedCountryCode;
                final ZangiRoamingNumber roamingNumber = new ZangiRoamingNumber();
                roamingNumber.setRoamingNumber(number);
                roamingNumber.setCountryName(country);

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
                        ServiceResult<String> result = null;
                        try {
                            result = HttpServiceClient.getInstance().editRoamingNumber(roamingNumber, false);
                        } catch (IOException e) {
                            Logger.error(TAG, e.getMessage(), e);
                        }
                        return result;
                    }

                    protected void onRoamingSent(ServiceResult<String> result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            String answer = result.getBody();
                            if ("OK".equalsIgnoreCase(answer)) {
                                goBack();
                            } else {
                                // Passing a class makes the dialog's OK button go back; the
                                // invalid-number case below passes null, which keeps the user here
                                // to correct the number.
                                showErrorDialog(R.string.wrong_adding_roaming, CallForwardingScreen.class);
                            }
                        } else {
                            showErrorDialog(R.string.wrong_adding_roaming, CallForwardingScreen.class);
                        }
                    }
                }.executeOnExecutor(ZangiApplication.getMainExecutorService());
            } else {
                showErrorDialog(R.string.invalid_number, null);
            }
        }
    }
    /**
     * Shows a non-cancelable alert; the OK button goes back only when theClass is non-null, and
     * nothing else about theClass is used.
     */
    protected void showErrorDialog(int messageResId, final Class<?> theClass) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(messageResId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (theClass != null) {
                    goBack();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on each resume, so the fields are reset to the stored values and replace any edits made
     * before the fragment was paused. The stored ISO code must resolve to a country, because
     * getTitle is called directly on the lookup result.
     */
    @Override
    public void onResume() {
        super.onResume();

        String currentNumber = getPreferences().getString("putNumber", "11111");
        String currentCountry =  getPreferences().getString("putCountry", "222222");
        String zipCode =  getPreferences().getString("putZipCode", "333333");
        String countryName = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(currentCountry).getTitle();

        countryNameView.setText(countryName);
        // The stored code is shown in the same display format that the add screen uses for its
        // code field.
        zipCode = DisplayUtils.formatNumber(zipCode);
        countryCodeInput.setText(zipCode);
        userIdInput.setText(currentNumber);
    }

    /**
     * Hides the keyboard using the number field's window token; "input_method" is the input method
     * service name.
     */
    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService("input_method");
        keyboard.isFullscreenMode();
        keyboard.hideSoftInputFromWindow(userIdInput.getWindowToken(), 0);
        keyboard.isFullscreenMode();
    }

}
