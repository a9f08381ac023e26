/*
 * Builds the settings menu screen by inflating the layout and wiring each row to its destination.
 * Most rows open a sub-screen through getListItemHeight().showScreen, while the font-size row
 * opens a dialog in place. The call-forwarding and language rows are shown or hidden by
 * AppConstants flags. The referral row depends on referralVisible, which onCreateView sets to true
 * just before reading it, so that row is always visible.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.BaseFragmentActivity;
import com.zalrebex.wispapp.screens.settings.roaming.CallForwardingScreen;
import com.zalrebex.zangi.core.util.AppConstants;

public class SettingsScreen extends BaseActionFragment {
    /**
     * Decides whether the referral-code row is shown. It is assigned only in onCreateView, where
     * it is always true by the time it is read.
     */
    private boolean referralVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.global_settings_layout, container, false);

        View cfContainer = view.findViewById(R.id.call_forwarding);
        // When the flag is off, the row is GONE and never gets a click listener, so nothing can
        // open call forwarding from here.
        if (AppConstants.CALL_FORWARDING_ENABLED) {
            cfContainer.setVisibility(View.VISIBLE);
            cfContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the other rows, call forwarding opens through startScreenActivity,
                    // with an Intent aimed at BaseFragmentActivity built from the application
                    // context.
                    getScreenService().showFragmentWithIntent(CallForwardingScreen.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), getActivity(), true);
                }
            });

        } else {
            cfContainer.setVisibility(View.GONE);
        }



        referralVisible = true;

        view.findViewById(R.id.chat_settings_container).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
               getScreenService().showFragment(MoreSettingsFragment.class);
            }
        });

        view.findViewById(R.id.privacy_container).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                getScreenService().showFragment(PrivacySettingsFragment.class);
            }
        });


        view.findViewById(R.id.notification_container).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                getScreenService().showFragment(NotificationSettingsFragment.class);
            }
        });


        // The font-size row shows a dialog on this screen instead of navigating away.
        view.findViewById(R.id.font_scale_size).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showFontScaleDialog();
            }
        });


        final View languageContainer = view.findViewById(R.id.change_language);
        // Same pattern as call forwarding: if the flag is off, the row is hidden and left without
        // a listener.
        if (AppConstants.CHANGE_LANGUAGE_ENABLED) {
            languageContainer.setVisibility(View.VISIBLE);
            languageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getScreenService().showFragment(LanguageChooserScreen.class);
                }
            });
        } else {
            languageContainer.setVisibility(View.GONE);
        }


        final RelativeLayout referralContainer = (RelativeLayout) view.findViewById(R.id.referral_code_container);
        // Because referralVisible was set to true above, this visible branch is the one taken.
        if (referralVisible) {
            referralContainer.setVisibility(View.VISIBLE);
            referralContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getScreenService().showFragment(ReferralCodeFragment.class);
                }
            });
        } else {
            referralContainer.setVisibility(View.GONE);
        }
      return view;
    }
}
