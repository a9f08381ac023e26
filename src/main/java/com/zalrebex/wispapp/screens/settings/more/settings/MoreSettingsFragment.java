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

            public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
            {
                applyLowBandwidth(flag);
            }

        };
        bypassVoipListener = new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
            {
                applyBypassVoip(flag);
            }

        };
        // Low-bandwidth availability comes from a build constant, but bypass availability is fixed
        // to false here, so onCreateView always hides the bypass row.
        lowBandwidthEnabled = AppConstants.LOW_BANDWIDTH_MODE_AVAILABLE;
        bypassVoipAvailable = false;
        // TAG is the canonical class name, assigned in the static block at the end of the class.
        setPendingNumber(TAG);
        setCurrentScreen(BaseActionFragment.ScreenType.MORE_T);
        // The starting values are read in the constructor, before any view exists, and default to
        // false when nothing is stored.
        bypassVoip = getDatabaseManager().getBooleanSetting(AppConstants.TURN_ON_VOIP_BLOCKING, false);
        lowBandwidth = getDatabaseManager().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false);
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view1 = layoutinflater.inflate(R.layout.settings_fragment_layout, viewgroup, false);
        RelativeLayout relativelayout = (RelativeLayout)view1.findViewById(R.id.privace_settings_layout);
        RelativeLayout relativelayout1 = (RelativeLayout)view1.findViewById(R.id.low_bandwidch_container);
        lowBandwidthSwitch = (SwitchCompat)view1.findViewById(R.id.low_bandwidch_switch);
        RelativeLayout relativelayout2 = (RelativeLayout)view1.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = (SwitchCompat)view1.findViewById(R.id.bypass_voip_blocking_switch);
        // A feature that is not available never stays on: a stored true is written back as false
        // before its row is hidden. Visibility 0 and 8 are View.VISIBLE and View.GONE.
        if(bypassVoipAvailable)
        {
            bypassVoipSwitch.setChecked(getBypassVoip());
            relativelayout2.setVisibility(0);
        } else
        {
            if(getBypassVoip())
                setBypassVoip(false);
            relativelayout2.setVisibility(8);
        }
        if(lowBandwidthEnabled)
        {
            relativelayout1.setVisibility(0);
            lowBandwidthSwitch.setChecked(getLowBandwidth());
        } else
        {
            if(getLowBandwidth())
                setLowBandwidth(false);
            relativelayout1.setVisibility(8);
        }
        // Row clicks invert the cached field, not the switch state; the two stay in step because
        // the apply methods always update both together.
        relativelayout1.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view2)
            {
                applyLowBandwidth(!getLowBandwidth());
            }

        });
        relativelayout2.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view2)
            {
                applyBypassVoip(!getBypassVoip());
            }

        });
        // The listeners are attached only after the saved states are loaded above, so restoring a
        // switch does not trigger a save or a network notification.
        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
        bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);
        relativelayout.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view2)
            {
                getScreenService().showFragment(PrivacySettingsFragment.class);
            }

        });
        RelativeLayout relativelayout3 = (RelativeLayout)view1.findViewById(R.id.chat_background);
        RelativeLayout relativelayout4 = (RelativeLayout)view1.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout relativelayout5 = (RelativeLayout)view1.findViewById(R.id.switch_left_right);
        quickDialogSwitch = (SwitchCompat)view1.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = (SwitchCompat)view1.findViewById(R.id.check_switch_left_right);
        relativelayout3.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view2)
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
        relativelayout4.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view2)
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
        relativelayout5.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view2)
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

            public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
            {
                getDatabaseManager().setSetting(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(flag));
            }

        });
        leftRightSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
            {
                getDatabaseManager().setSetting(AppConstants.SWITCH_TO_LEFT, String.valueOf(flag));
            }

        });
        View view = view1.findViewById(R.id.language_layout);
        // The language row is visible and clickable only when LANGUAGE_SETTINGS_AVAILABLE is true;
        // otherwise it is GONE and gets no listener.
        if(AppConstants.CHANGE_LANGUAGE_ENABLED)
        {
            view.setVisibility(0);
            view.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view2)
                {
                    getScreenService().showFragment(LanguageChooserScreen.class);
                }

            });
        } else
        {
            view.setVisibility(8);
        }
        view1.findViewById(R.id.font_scale_size).setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view2)
            {
                showFontScaleDialog();
            }

        });
        return view1;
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
    private boolean lowBandwidthEnabled;
    private boolean bypassVoip;

    /**
     * Runs once when the class is loaded, before any constructor uses TAG.
     */
    static 
    {
        TAG = MoreSettingsFragment.class.getCanonicalName();
    }
}
