/*
 * Lets the user choose a password by typing it twice and then hands it to the hosting registration
 * activity. One text watcher shared by both fields keeps the continue button enabled only while
 * each field holds at least six characters. The keyboard's next action moves focus to the
 * confirmation field, and its done action submits. submitPassword checks the network and the
 * input, stores the password on the host as user-chosen, and asks the host to show REGISTER_USER
 * for a new user or PIN_CODE otherwise.
 */
package com.zalrebex.wispapp.screens.register;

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
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Logger;

public class CreatePasswordFragment extends BaseActionFragment {
    private final String TAG = CreatePasswordFragment.class.getCanonicalName();

    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private AppCompatButton continueButton;
    /**
     * Added to both fields only after continueButton is found in onCreateView, because
     * afterTextChanged uses it; an edit in either field re-checks both lengths.
     */
    TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String password = passwordEditText.getText().toString();
            String confirmPassword = confirmPasswordEditText.getText().toString();

            // Checks length only. For example, 8 and 5 characters keep the button disabled until
            // the confirmation reaches 6, while two different texts of sufficient length enable
            // it, leaving the match check to submitPassword.
            continueButton.setEnabled((password.length() >= 6) && (confirmPassword.length() >= 6));
        }
    };

    public CreatePasswordFragment() {
        Logger.info(TAG, "Constructor");
    }

    public RegistrationHost getRegistrationActivity() {
        // Casts the hosting activity, so this fragment works only inside RegistrationActivity.
        RegistrationActivity activity = (RegistrationActivity) getActivity();
        return activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.create_password_screen, container, false);
        getRegistrationActivity().setTitle(R.string.title_create_password);
        getRegistrationActivity().setToolbarVisibility(true);
        getRegistrationActivity().setBackIconVisibility(true);

        passwordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        confirmPasswordEditText = (EditText) view.findViewById(R.id.password_confirm_edit_text);

        // Sets right-to-left aware text direction and alignment and hides the typed characters in
        // both fields.
        UiUtils.setRtlTextDirection(passwordEditText);
        UiUtils.setRtlTextDirection(confirmPasswordEditText);
        UiUtils.setRtlTextAlignment(passwordEditText);
        UiUtils.setRtlTextAlignment(confirmPasswordEditText);
        UiUtils.setPasswordVisible(passwordEditText, false);
        UiUtils.setPasswordVisible(confirmPasswordEditText, false);

        // One listener serves both fields and tells them apart by view id.
        passwordEditText.setOnEditorActionListener(editorActionListener);
        confirmPasswordEditText.setOnEditorActionListener(editorActionListener);
        continueButton = (AppCompatButton) view.findViewById(R.id.continue_btn);
        UiUtils.setEnabledButtonTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword(passwordEditText.getText().toString(), confirmPasswordEditText.getText().toString());
            }
        });

        passwordEditText.addTextChangedListener(passwordTextWatcher);
        confirmPasswordEditText.addTextChangedListener(passwordTextWatcher);

        // Runs the application's call and SMS permission check each time the view is created.
        ZangiApplication.haveCallAndSmsPermission(getActivity(), true);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads the title, hints and button text from resources so a locale change shows without
        // recreating the view.
        super.onConfigurationChanged(newConfig);
        getRegistrationActivity().setTitle(R.string.title_create_password);
        passwordEditText.setHint(getString(R.string.enter_your_password));
        confirmPasswordEditText.setHint(getString(R.string.confirm_password_text_fild));
        continueButton.setText(getString(R.string.continue_txt));
    }

    /**
     * The checks run in order and stop at the first failure: network, empty password, length under
     * 6, empty confirmation, mismatch, and characters rejected by DisplayUtils.isUrlSafe. For
     * example, "abc" fails the length check before the confirmation is looked at. The done key
     * also reaches this method, so the checks cannot rely on the watcher having disabled the
     * button.
     */
    private void submitPassword(String password, String confirmPassword) {
        if (!isNetworkConnected()) {
            showToastResId(R.string.not_connected);
            return;
        }

        if (password.isEmpty()) {
            showMessage(R.string.please_enter_password);
            return;
        }

        if (password.length() < 6) {
            showMessage(R.string.password_not_correct);
            return;
        }

        if (confirmPassword.length() == 0) {
            showMessage(R.string.confirm_password);
            return;
        }

        if (!password.equals(confirmPassword)) {
            showMessage(R.string.password_do_not_match);
            return;
        }

        if (!DisplayUtils.isUrlSafe(password)) {
            showMessage(R.string.space_in_password);
            return;
        }

        // Marks the password as user-chosen, so it is saved with password type 0, then sends a new
        // user to registration and an existing user to PIN verification.
        getRegistrationActivity().setPassword(password);
        getRegistrationActivity().setIsGeneratedPassword(false);
        boolean isNewUser = getRegistrationActivity().isNewUser();
        getRegistrationActivity().show(isNewUser ? RegistrationActivity.RegistrationScreen.REGISTER_USER : RegistrationActivity.RegistrationScreen.PIN_CODE);
    }

    /**
     * Returns true for next and done so the keyboard's default handling is skipped; any other
     * action is left to the default.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = true;

            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    onPasswordEditorAction(v.getId());
                    break;

                case EditorInfo.IME_ACTION_DONE:
                    onConfirmEditorAction(v.getId());
                    break;

                default:
                    handled = false;
            }

            return handled;
        }
    };

    /**
     * Next acts only on the first field, moving focus to the confirmation field.
     */
    private void onPasswordEditorAction(int id) {
        switch (id) {
            case R.id.password_edit_text:
                showKeyboard(confirmPasswordEditText);
                break;
        }
    }

    /**
     * Done submits only from the confirmation field, reading both fields' current text.
     */
    private void onConfirmEditorAction(int id) {
        switch (id) {
            case R.id.password_confirm_edit_text:
                submitPassword(passwordEditText.getText().toString(), confirmPasswordEditText.getText().toString());
                break;
        }
    }
}
