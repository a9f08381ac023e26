/*
 * Collects the user's password on a registration screen and hands it to the hosting registration
 * activity. onCreateView inflates the layout, sets the host toolbar, and wires the password field,
 * the show-password checkbox, the Continue button and the forgot-password link. Both the Continue
 * button and the keyboard Done action end in validateAndSubmitPassword. That method checks the
 * network and the password, then either shows a toast or dialog or stores the password on the host
 * and moves to the next screen. The next screen depends on the host's isPasswordManuallyMode flag.
 */
package com.zalrebex.wispapp.screens.register;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.util.Logger;

public class EnterPasswordFragment extends BaseActionFragment {

    private final String TAG = EnterPasswordFragment.class.getCanonicalName();

    private EditText passwordEditText;
    private View forgotPasswordButton;
    private AppCompatButton continueButton;
    /**
     * Continue is enabled only when the text has at least 6 characters, so a 5-character entry
     * keeps it disabled. A short password therefore reaches validateAndSubmitPassword only through
     * the keyboard Done action.
     */
    TextWatcher passwordTextWatcher = new TextWatcher(){
        public void afterTextChanged(Editable s) {
            continueButton.setEnabled(s.length() >= 6);
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        public void onTextChanged(CharSequence s, int start, int before, int count){}
    };

    /**
     * Only IME_ACTION_DONE is consumed and routed by the editor's view id. Any other action
     * returns false so the default editor handling still runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    handleEditorAction(v.getId());
                    handled = true;
                    break;
            }
            return handled;
        }
    };

    public EnterPasswordFragment() {
        Logger.info(TAG, "Constructor");
    }

    /**
     * The host activity is cast to RegistrationActivity, so hosting this fragment in any other
     * activity throws ClassCastException here.
     */
    public RegistrationHost getRegistrationActivity() {
        return (RegistrationActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.enter_password_screen, container, false);

        getRegistrationActivity().setTitle(R.string.title_enter_password);
        getRegistrationActivity().setToolbarVisibility(true);
        getRegistrationActivity().setBackIconVisibility(true);

        passwordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        // Applies the right-to-left text direction and alignment helpers to the password field
        // before listeners are attached.
        UiUtils.setRtlTextDirection(passwordEditText);
        UiUtils.setRtlTextAlignment(passwordEditText);
        passwordEditText.setOnEditorActionListener(editorActionListener);

        continueButton = (AppCompatButton) view.findViewById(R.id.continue_btn);
        UiUtils.setEnabledButtonTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);

        CheckBox showPasswordCheckBox = (CheckBox) view.findViewById(R.id.show_password_checkbox);
        // The field starts masked, and the checkbox toggles masking on each change.
        UiUtils.setPasswordVisible(passwordEditText, false);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UiUtils.setPasswordVisible(passwordEditText, isChecked);
            }
        });
        // The watcher is attached only after the button reference is assigned, because
        // afterTextChanged dereferences continueButton.
        passwordEditText.addTextChangedListener(passwordTextWatcher);

        forgotPasswordButton = (TextView) view.findViewById(R.id.forgot_password_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmitPassword(passwordEditText.getText().toString());
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForgotPassword();
            }
        });

        return view;
    }

    /**
     * The views are built once in onCreateView, so after a configuration change such as a locale
     * switch, the title, hint and button label are re-read from resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getRegistrationActivity().setTitle(R.string.title_enter_password);
        passwordEditText.setHint(getString(R.string.enter_your_password));
        continueButton.setText(getString(R.string.continue_txt));
    }

    /**
     * The checks run in a fixed order: network, then empty, then DisplayUtils.isUrlSafe, then
     * length. For example, "abc" entered while online passes the first three checks and opens the
     * invalid-password dialog. Only a password that passes every check is stored on the host.
     */
    private void validateAndSubmitPassword(String password) {
         if(!isNetworkConnected()) {
             showToastResId(R.string.not_connected);
            return;
        }
        if (password.isEmpty()) {
            showToastResId(R.string.please_enter_your_password);
        } else if (!DisplayUtils.isUrlSafe(password)) {
            showToastResId(R.string.space_in_password);
        } else if (password.length() < 6) {
            // In the dialog, the forgot-password button runs the same navigation as the
            // forgot-password link, and try again reopens the keyboard on the field.
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openForgotPassword();
                }
            };
            DialogInterface.OnClickListener tryAgainListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showKeyboard(passwordEditText);
                }
            };
            DialogUtils.showTwoButtonDialog(getActivity(), R.string.invalid_passweord,
                    R.string.password_not_correct, R.string.button_try_again, R.string.forgot_pass_btn, tryAgainListener,
                    confirmListener, false);
        } else {
            // The host receives the password and is told it was typed by the user rather than
            // generated, before the screen switches.
            hideKeyboard(passwordEditText);
            getRegistrationActivity().setPassword(password);
            getRegistrationActivity().setIsGeneratedPassword(false);
            // Manual-password mode continues to the ID-and-password check screen, and every other
            // case goes to the login screen.
            getRegistrationActivity().show(getRegistrationActivity().isPasswordManuallyMode() ? RegistrationActivity.RegistrationScreen.CHECK_ID_AND_PASSWORD : RegistrationActivity.RegistrationScreen.LOGIN_USER);
        }
    }

    /**
     * Manual-password mode leads to the reset-password screen, and every other case leads to the
     * confirmation screen for a forgotten password.
     */
    private void openForgotPassword() {
        if (getRegistrationActivity().isPasswordManuallyMode()) {
            getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.RESET_PASSWORD);
        } else {
            getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.CONFIRM_FORGOTTEN_PASSWORD);
        }
    }

    /**
     * Only the password field is handled, so a Done action from any other view id does nothing.
     */
    private void handleEditorAction(int editorId) {
        switch (editorId) {
            case R.id.password_edit_text:
                validateAndSubmitPassword(passwordEditText.getText().toString());
                break;
        }
    }
}
