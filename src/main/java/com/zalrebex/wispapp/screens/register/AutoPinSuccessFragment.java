/*
 * Shows the congratulations screen after an automatic PIN check and lets the user leave the
 * registration flow. When its view is created, it sets the host's title, toolbar and back icon.
 * Its continue button asks the host to show FINISH_ACTIVITY_WITH_RESULT, which ends the activity
 * with SHOW_HOME_SCREEN.
 */
package com.zalrebex.wispapp.screens.register;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.util.Logger;

public class AutoPinSuccessFragment extends BaseActionFragment {
    private final String TAG = AutoPinSuccessFragment.class.getCanonicalName();

    private TextView congratulationsText;
    private AppCompatButton continueButton;

    public AutoPinSuccessFragment() {
        Logger.info(TAG, "Constructor");
    }

    public RegistrationHost getRegistrationActivity() {
        // Casts the hosting activity, so this fragment can only be attached to
        // RegistrationActivity; before it is attached, getActivity() returns null.
        RegistrationActivity activity = (RegistrationActivity) getActivity();
        return activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.auto_pin_success_screen, container, false);
        getRegistrationActivity().setTitle(R.string.reg_congratulations_title);
        getRegistrationActivity().setToolbarVisibility(true);
        getRegistrationActivity().setBackIconVisibility(true);

        congratulationsText = (TextView) view.findViewById(R.id.congratulations_text);
        continueButton = (AppCompatButton) view.findViewById(R.id.continue_btn);
        UiUtils.setEnabledButtonTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.FINISH_ACTIVITY_WITH_RESULT);
            }
        });

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads the title and texts from resources so a locale change shows without recreating
        // the view. The fields are set in onCreateView, which must have run first.
        super.onConfigurationChanged(newConfig);
        getRegistrationActivity().setTitle(R.string.reg_congratulations_title);
        congratulationsText.setText(getString(R.string.reg_congratulations_text));
        continueButton.setText(getString(R.string.continue_txt));
    }
}
