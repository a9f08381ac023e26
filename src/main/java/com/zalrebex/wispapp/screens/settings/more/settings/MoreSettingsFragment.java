/*
 * Settings screen that binds rows and switches to stored boolean flags. The constructor reads the
 * low-bandwidth and VoIP-bypass flags from the contact manager into fields. onCreateView then
 * shows or hides their rows and sends every row click and switch toggle through applyLowBandwidth
 * or applyBypassVoip. Those two methods update the switch quietly, save the flag and never leave
 * both modes on together. The quick-chat and left/right switches write straight to the contact
 * manager, and the remaining rows open the privacy, language, background and font-scale screens.
 * The switch fields are only set in onCreateView, so the apply methods can only run once the view
 * exists.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.sms.ScreenChooseBackground;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

public class MoreSettingsFragment extends BaseActionFragment
{

    public MoreSettingsFragment()
    {
        // Each listener is created once and kept in a field, so the apply method can detach and
        // reattach this same instance around its own setChecked call; a toggle made by the user on
        // the switch passes the new state into the shared apply logic.
        lowBandwidthListener = new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                applyLowBandwidth(isChecked);
            }

        };
        bypassVoipListener = new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                applyBypassVoip(isChecked);
            }

        };
        // Low-bandwidth availability comes from a build constant, but bypass availability is fixed
        // to false here, so onCreateView always hides the bypass row.
        lowBandwidthAvailable = AppConstants.LOW_BANDWIDTH_MODE_AVAILABLE;
        bypassVoipAvailable = false;
        // TAG is the canonical class name, assigned in the static block at the end of the class.
        setScreenTag(TAG);
        setCurrentScreen(BaseActionFragment.ScreenType.MORE_T);
        // The starting values are read in the constructor, before any view exists, and default to
        // false when nothing is stored.
        bypassVoip = getDatabaseManager().getBooleanSetting(AppConstants.TURN_ON_VOIP_BLOCKING, false);
        lowBandwidth = getDatabaseManager().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        RelativeLayout privacyRow = (RelativeLayout)rootView.findViewById(R.id.privace_settings_layout);
        RelativeLayout lowBandwidthRow = (RelativeLayout)rootView.findViewById(R.id.low_bandwidch_container);
        lowBandwidthSwitch = (SwitchCompat)rootView.findViewById(R.id.low_bandwidch_switch);
        RelativeLayout bypassVoipRow = (RelativeLayout)rootView.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = (SwitchCompat)rootView.findViewById(R.id.bypass_voip_blocking_switch);
        // A feature that is not available never stays on: a stored true is written back as false
        // before its row is hidden.
        if(bypassVoipAvailable)
        {
            bypassVoipSwitch.setChecked(getBypassVoip());
            bypassVoipRow.setVisibility(View.VISIBLE);
        } else
        {
            if(getBypassVoip())
                setBypassVoip(false);
            bypassVoipRow.setVisibility(View.GONE);
        }
        if(lowBandwidthAvailable)
        {
            lowBandwidthRow.setVisibility(View.VISIBLE);
            lowBandwidthSwitch.setChecked(getLowBandwidth());
        } else
        {
            if(getLowBandwidth())
                setLowBandwidth(false);
            lowBandwidthRow.setVisibility(View.GONE);
        }
        // Row clicks invert the cached field, not the switch state; the two stay in step because
        // the apply methods always update both together.
        lowBandwidthRow.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                applyLowBandwidth(!getLowBandwidth());
            }

        });
        bypassVoipRow.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                applyBypassVoip(!getBypassVoip());
            }

        });
        // The listeners are attached only after the saved states are loaded above, so restoring a
        // switch does not trigger a save or a network notification.
        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
        bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);
        privacyRow.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                getScreenService().showFragment(PrivacySettingsFragment.class);
            }

        });
        RelativeLayout chatBackgroundRow = (RelativeLayout)rootView.findViewById(R.id.chat_background);
        RelativeLayout quickChatRow = (RelativeLayout)rootView.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout leftRightRow = (RelativeLayout)rootView.findViewById(R.id.switch_left_right);
        quickDialogSwitch = (SwitchCompat)rootView.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = (SwitchCompat)rootView.findViewById(R.id.check_switch_left_right);
        chatBackgroundRow.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                // Returns without opening the background picker when haveStoragePermission returns
                // false.
                if(!ZangiApplication.haveStoragePermission(getActivity(), true))
                    return;
                Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
                intent.putExtra(AppConstants.USER_INDIVIDUAL_BACKGROUND, "");
                startActivity(intent);
            }

        });
        // The contact manager value wins, and the preference store only supplies the default:
        // false for left/right and true for quick chat.
        leftRightSwitch.setChecked(getDatabaseManager().getBooleanSetting(AppConstants.SWITCH_TO_LEFT, getPreferences().getBoolean(AppConstants.SWITCH_TO_LEFT, false)));
        quickDialogSwitch.setChecked(getDatabaseManager().getBooleanSetting(AppConstants.QUICK_CHAT_ENABLE, getPreferences().getBoolean(AppConstants.QUICK_CHAT_ENABLE, true)));
        // The setChecked call here also fires the switch's checked-change listener, so the same
        // value is written twice.
        quickChatRow.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                if(quickDialogSwitch.isChecked())
                {
                    quickDialogSwitch.setChecked(false);
                    getDatabaseManager().setSetting(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(false));
                    return;
                } else
                {
                    quickDialogSwitch.setChecked(true);
                    getDatabaseManager().setSetting(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(true));
                    return;
                }
            }

        });
        // The setChecked call fires the checked-change listener attached below, which stores the
        // same value, and the putString here stores it again.
        leftRightRow.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                if(leftRightSwitch.isChecked())
                {
                    leftRightSwitch.setChecked(false);
                    getDatabaseManager().setSetting(AppConstants.SWITCH_TO_LEFT, String.valueOf(false));
                    return;
                } else
                {
                    leftRightSwitch.setChecked(true);
                    getDatabaseManager().setSetting(AppConstants.SWITCH_TO_LEFT, String.valueOf(true));
                    return;
                }
            }

        });
        quickDialogSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                getDatabaseManager().setSetting(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
            }

        });
        leftRightSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                getDatabaseManager().setSetting(AppConstants.SWITCH_TO_LEFT, String.valueOf(isChecked));
            }

        });
        View languageRow = rootView.findViewById(R.id.language_layout);
        // The language row is visible and clickable only when CHANGE_LANGUAGE_ENABLED is true;
        // otherwise it is GONE and gets no listener.
        if(AppConstants.CHANGE_LANGUAGE_ENABLED)
        {
            languageRow.setVisibility(View.VISIBLE);
            languageRow.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    getScreenService().showFragment(LanguageChooserScreen.class);
                }

            });
        } else
        {
            languageRow.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.font_scale_size).setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                showFontScaleDialog();
            }

        });
        return rootView;
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Returns the cached field rather than reading the contact manager again.
     */
    public boolean getBypassVoip()
    {
        return bypassVoip;
    }

    /**
     * Saves the flag as the string "true" or "false" and then updates the cache; the switch is not
     * touched here.
     */
    public void setBypassVoip(boolean flag)
    {
        getDatabaseManager().setSetting(AppConstants.TURN_ON_VOIP_BLOCKING, String.valueOf(flag));
        bypassVoip = flag;
    }

    public boolean getLowBandwidth()
    {
        return lowBandwidth;
    }

    public void setLowBandwidth(boolean flag)
    {
        getDatabaseManager().setSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, String.valueOf(flag));
        lowBandwidth = flag;
    }

    // Low bandwidth mode and VoIP blocking bypass exclude each other
    private void applyLowBandwidth(boolean flag)
    {
        // The listener is removed while setChecked runs so this programmatic change does not call
        // back into this method. Example: low bandwidth is off and bypass is on, and the user taps
        // the row. That gives applyLowBandwidth(true), which saves true, reports the network type
        // and calls applyBypassVoip(false). That call goes no further because its flag is false.
        lowBandwidthSwitch.setOnCheckedChangeListener(null);
        lowBandwidthSwitch.setChecked(flag);
        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
        setLowBandwidth(flag);
        // Reports the current network type to ZangiWrapper.onNetChange after every change,
        // including when the mode is turned off.
        ZangiWrapper.onNetChange(NetworkReachability.getReachability().getNetworkType());
        if(flag && getBypassVoip())
            applyBypassVoip(false);
    }

    private void applyBypassVoip(boolean flag)
    {
        // Works like applyLowBandwidth but without the network notification; turning bypass on
        // turns low bandwidth off.
        bypassVoipSwitch.setOnCheckedChangeListener(null);
        bypassVoipSwitch.setChecked(flag);
        bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);
        setBypassVoip(flag);
        if(flag && getLowBandwidth())
            applyLowBandwidth(false);
    }

    private static final String TAG;
    private android.widget.CompoundButton.OnCheckedChangeListener bypassVoipListener;
    private SwitchCompat bypassVoipSwitch;
    private boolean lowBandwidth;
    private SwitchCompat lowBandwidthSwitch;
    private android.widget.CompoundButton.OnCheckedChangeListener lowBandwidthListener;
    private boolean bypassVoipAvailable;
    private SwitchCompat leftRightSwitch;
    private SwitchCompat quickDialogSwitch;
    private boolean lowBandwidthAvailable;
    private boolean bypassVoip;

    /**
     * Runs once when the class is loaded, before any constructor uses TAG.
     */
    static 
    {
        TAG = MoreSettingsFragment.class.getCanonicalName();
    }
}
