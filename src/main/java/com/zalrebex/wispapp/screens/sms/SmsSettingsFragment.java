/*
 * Reuses the more-settings screen and only sets the action bar title to the settings string once
 * the parent has built the view.
 */
package com.zalrebex.wispapp.screens.sms;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.settings.more.settings.MoreSettingsFragment;

public class SmsSettingsFragment extends MoreSettingsFragment {
    private final static String CLASS_NAME = SmsSettingsFragment.class.getCanonicalName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The host activity must be an AppCompatActivity for this cast; if there is no support
        // action bar, the title is left unchanged.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
