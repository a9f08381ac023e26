/*
 * Builds the notification settings screen: each option is a row with a switch, and each state is
 * stored as the text form of a boolean under a fixed key through PreferenceHelper.putString.
 * onCreateView wires every row and switch, reads the initial states through getBoolean with a
 * default for each key, fills the three sound labels, and on some devices may raise an auto-start
 * permission dialog. Tapping a row flips its switch and stores the value, and the switch listeners
 * store it as well. The preview and quick chat switches keep each other consistent: turning quick
 * chat on forces preview on, and turning preview off forces quick chat off. Sound rows open a
 * two-item picker that stores whether the phone default or the app's own sound is used, a reset
 * row restores every default after confirmation, and the join setting is also sent to the server
 * on a background executor.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.adapter.AlertStringListAdapter;
import com.zalrebex.wispapp.model.AlertStringItem;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NotificationSettingsFragment extends BaseActionFragment {
    /**
     * Tag passed to Logger.error by the background join request, the auto-start settings launcher
     * and the language lookup.
     */
    private static final String LOG_TAG = NotificationSettingsFragment.class.getCanonicalName();

    private RelativeLayout showPreviewLayout;
    private SwitchCompat showPreviewSwitch, messageInappSoundSwitch, messageInappVibrateSwitch, groupInappSoundSwitch, groupInappVibrateSwitch;
    private RelativeLayout messageInappSoundLayout, messageInappVibrateLayout, messageSoundLayout, groupInappSoundLayout, groupInappVibrateLayout, groupSoundLayout, showQuickChatDialogLayout;
    private TextView messageSoundText, groupSoundText, callSoundText;
    /**
     * These mirror the MESSAGE_SOUND_TYPE and GROUP_SOUND_TYPE keys: true means the phone default
     * sound and false the app's own sound. The pickers read them to mark the current entry, so
     * every write to those keys in this class also updates the matching field.
     */
    private boolean messageSoundIsDefault, groupSoundIsDefault;
    private SwitchCompat callInappSoundSwitch, callInappVibrateSwitch, quickChatDialogSwitch, joinNotificationSwitch;
    private RelativeLayout callInappSoundLayout, callInappVibrateLayout, callSoundLayout, resetNotificationLayout, joinNotificationLayout;

    /**
     * Same meaning for CALL_SOUND_TYPE. The initial true is overwritten by loadCallSoundType in
     * onCreateView, and it matches the default that method and resetSettings use.
     */
    private boolean callSoundIsDefaultFlag = true;
    /**
     * Set by the auto-start dialog's checkbox and read only when one of that dialog's buttons is
     * pressed.
     */
    private boolean dontShowAutostartAgain = false;

    /**
     * Copied from AppConstants.JOIN_NOTIFICATION_SUPPORTED once per instance. It decides whether
     * the join row is shown and wired at all, and it also serves as the default when JOIN_PUSH has
     * no stored value.
     */
    private boolean joinNotificationEnabledFlag = AppConstants.JOIN_NOTIFICATION_SUPPORTED;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every row below follows the same pattern: find the layout and the switch, set the row's
        // click listener from a field, set the initial checked state, then attach a change
        // listener. Because the initial setChecked runs before the change listener is attached,
        // loading the screen writes nothing back to the preferences.
        View view = inflater.inflate(R.layout.notification_settings_layout, container, false);
        showPreviewLayout = (RelativeLayout) view.findViewById(R.id.show_preview_layout);
        // The click listeners are instance fields assigned by field initializers, which run at
        // construction, so they already exist when onCreateView attaches them here.
        showPreviewLayout.setOnClickListener(showPreviewClickListener);
        showPreviewSwitch = (SwitchCompat) view.findViewById(R.id.check_box_show_preview_status);
        // A missing key defaults to true, so previews start on.
        showPreviewSwitch.setChecked(getDatabaseManager().getBooleanSetting("com.zalrebex.wispapp.SHOW_PREVIEW", true));
        showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.wispapp.SHOW_PREVIEW", String.valueOf(isChecked));
                // the quick chat dialog needs the preview, so it goes off with it
                if (!isChecked) {
                    // If quick chat was on, this setChecked also runs quick chat's change
                    // listener, which writes QUICK_CHAT_ENABLE false; the explicit write on the
                    // next line stores the same value.
                    quickChatDialogSwitch.setChecked(isChecked);
                    PreferenceHelper.putString(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
                }
            }
        });


        messageInappSoundLayout = (RelativeLayout) view.findViewById(R.id.message_inapp_sound_layout);
        messageInappSoundLayout.setOnClickListener(messageInappSoundClickListener);
        messageInappSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_sound_status);
        // Each in-app sound and vibrate switch defaults to true when its key is unset, and its
        // listener stores exactly the new state. The row click listeners further down toggle the
        // same switch and the same key.
        messageInappSoundSwitch.setChecked(getDatabaseManager().getBooleanSetting("com.zalrebex.wispapp.MESSAGE_SOUND", true));
        messageInappSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_SOUND", String.valueOf(isChecked));

            }
        });

        messageInappVibrateLayout = (RelativeLayout) view.findViewById(R.id.message_inapp_vibrate_layout);
        messageInappVibrateLayout.setOnClickListener(messageInappVibrateClickListener);
        messageInappVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageInappVibrateSwitch.setChecked(getDatabaseManager().getBooleanSetting("com.zalrebex.wispapp.MESSAGE_VIBRATE", true));
        messageInappVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });

        // Sound rows have no switch; a click opens the picker instead, and the TextView only shows
        // one of two labels for the active source.
        messageSoundLayout = (RelativeLayout) view.findViewById(R.id.message_sound_layout);
        messageSoundLayout.setOnClickListener(messageSoundClickListener);
        messageSoundText = (TextView) view.findViewById(R.id.choosen_message_sound_text);

        groupInappSoundLayout = (RelativeLayout) view.findViewById(R.id.group_inapp_sound_layout);
        groupInappSoundLayout.setOnClickListener(groupInappSoundClickListener);
        groupInappSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_sound_status);
        groupInappSoundSwitch.setChecked(getDatabaseManager().getBooleanSetting("com.zalrebex.wispapp.GROUP_SOUND", true));
        groupInappSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_SOUND", String.valueOf(isChecked));
            }
        });

        groupInappVibrateLayout = (RelativeLayout) view.findViewById(R.id.group_inapp_vibrate_layout);
        groupInappVibrateLayout.setOnClickListener(groupInappVibrateClickListener);
        groupInappVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupInappVibrateSwitch.setChecked(getDatabaseManager().getBooleanSetting("com.zalrebex.wispapp.GROUP_VIBRATE", true));
        groupInappVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });

        groupSoundLayout = (RelativeLayout) view.findViewById(R.id.group_sound_layout);
        groupSoundLayout.setOnClickListener(groupSoundClickListener);
        groupSoundText = (TextView) view.findViewById(R.id.choosen_groupsound_text);

        callInappSoundLayout = (RelativeLayout) view.findViewById(R.id.call_inapp_sound_layout);
        callInappSoundLayout.setOnClickListener(callInappSoundClickListener);
        callInappSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_sound_status);
        // The call settings follow the same pattern and also default to true.
        callInappSoundSwitch.setChecked(getDatabaseManager().getBooleanSetting("com.zalrebex.wispapp.CALL_SOUND", true));
        callInappSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.wispapp.CALL_SOUND", String.valueOf(isChecked));
            }
        });

        callInappVibrateLayout = (RelativeLayout) view.findViewById(R.id.call_inapp_vibrate_layout);
        callInappVibrateLayout.setOnClickListener(callInappVibrateClickListener);
        callInappVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callInappVibrateSwitch.setChecked(getDatabaseManager().getBooleanSetting("com.zalrebex.wispapp.CALL_VIBRATE", true));
        callInappVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.wispapp.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });

        callSoundLayout = (RelativeLayout) view.findViewById(R.id.call_sound_layout);
        callSoundLayout.setOnClickListener(callSoundClickListener);
        callSoundText = (TextView) view.findViewById(R.id.choosen_callsound_text);


        showQuickChatDialogLayout = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        showQuickChatDialogLayout.setOnClickListener(quickChatDialogClickListener);
        quickChatDialogSwitch = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        // Nested fallback: the value from getContactManager() is used if present; if that key is
        // absent, the value from getPreferences() is used, and true if neither store has the key.
        quickChatDialogSwitch.setChecked(getDatabaseManager().getBooleanSetting(AppConstants.QUICK_CHAT_ENABLE, getPreferences().getBoolean(AppConstants.QUICK_CHAT_ENABLE, true)));
        quickChatDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning quick chat on forces preview on, and the preview listener then writes
                // SHOW_PREVIEW true. Turning quick chat off leaves preview unchanged. Together
                // with the preview listener, this keeps quick chat on only while preview is on.
                if (isChecked) {
                    showPreviewSwitch.setChecked(isChecked);
                }
                PreferenceHelper.putString(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
            }
        });

        joinNotificationLayout = (RelativeLayout) view.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = (SwitchCompat) view.findViewById(R.id.check_box_join_notification);
        // Applied whether or not the join row ends up visible.
        UiUtils.setRtlTextDirection((TextView) view.findViewById(R.id.juin_notification_textview));
        if (joinNotificationEnabledFlag) {
            joinNotificationLayout.setVisibility(View.VISIBLE);
            // Inside this branch the flag is true, so a missing JOIN_PUSH reads as enabled.
            joinNotificationSwitch.setChecked(getDatabaseManager().getBooleanSetting(AppConstants.JOIN_PUSH, joinNotificationEnabledFlag));
            joinNotificationLayout.setOnClickListener(joinNotificationClickListener);
            // Both this listener and the row click call setJoinNotificationEnabled, so a change
            // stores JOIN_PUSH and starts a server request.
            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setJoinNotificationEnabled(isChecked);
                }
            });
        } else {
            // When the feature is unsupported, the row is hidden and no listeners are attached, so
            // only resetSettings can change JOIN_PUSH from this screen.
            joinNotificationLayout.setVisibility(View.GONE);
        }


        resetNotificationLayout = (RelativeLayout) view.findViewById(R.id.reset_notification_layout);
        resetNotificationLayout.setOnClickListener(resetClickListener);

        // These must run after the three sound TextViews are found, since they set text on them.
        // They also set the fields the pickers use to mark the current choice.
        loadCallSoundType();
        loadMessageSoundType();
        loadGroupSoundType();

        // On the device makers checked by ZangiApplication, the dialog is offered each time the
        // view is created, until the user ticks its checkbox and presses one of its buttons.
        if (ZangiApplication.isXiaomi() || ZangiApplication.isHuawei()) {
            if (shouldShowAutostartDialog()) {
                showAutostartDialog();
            }
        }

        return view;
    }

    /**
     * Reads MESSAGE_SOUND_TYPE from the account service with default false, so an unset key means
     * the app's own sound; true selects the phone default label.
     */
    private void loadMessageSoundType() {
        messageSoundIsDefault = AppServices.getInstance().getStorageService().getBooleanSetting("com.zalrebex.wispapp.MESSAGE_SOUND_TYPE", false);

        if (messageSoundIsDefault) {
            messageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            messageSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Same as the message loader, but for GROUP_SOUND_TYPE, which also defaults to the app's own
     * sound.
     */
    private void loadGroupSoundType() {
        groupSoundIsDefault = AppServices.getInstance().getStorageService().getBooleanSetting("com.zalrebex.wispapp.GROUP_SOUND_TYPE", false);

        if (groupSoundIsDefault) {
            groupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            groupSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Unlike the other two, CALL_SOUND_TYPE defaults to true, so calls use the phone default label
     * unless the key says otherwise.
     */
    private void loadCallSoundType() {
        callSoundIsDefaultFlag = AppServices.getInstance().getStorageService().getBooleanSetting("com.zalrebex.wispapp.CALL_SOUND_TYPE", true);

        if (callSoundIsDefaultFlag) {
            callSoundText.setText(getString(R.string.phone_default_text));
        } else {
            callSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * A row click inverts the switch and stores the new value. setChecked also fires the switch's
     * change listener, so turning preview off from the row still switches quick chat off.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (showPreviewSwitch.isChecked()) {
                showPreviewSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.wispapp.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.wispapp.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };

    /**
     * Same toggle pattern as the preview row, for MESSAGE_SOUND; the value is written by both the
     * change listener and this listener.
     */
    View.OnClickListener messageInappSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (messageInappSoundSwitch.isChecked()) {
                messageInappSoundSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageInappSoundSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener messageInappVibrateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (messageInappVibrateSwitch.isChecked()) {
                messageInappVibrateSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageInappVibrateSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes the current field so the picker can flag the active entry; the key string
            // selects which dialog is built.
            showSoundPicker(messageSoundIsDefault, R.string.message_sound_text, "com.zalrebex.wispapp.MESSAGE_SOUND_TYPE");
        }
    };

    View.OnClickListener groupInappSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (groupInappSoundSwitch.isChecked()) {
                groupInappSoundSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_SOUND", String.valueOf(false));
            } else {
                groupInappSoundSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener groupInappVibrateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (groupInappVibrateSwitch.isChecked()) {
                groupInappVibrateSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupInappVibrateSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showSoundPicker(groupSoundIsDefault, R.string.group_sound_text, "com.zalrebex.wispapp.GROUP_SOUND_TYPE");
        }
    };

    View.OnClickListener callInappSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (callInappSoundSwitch.isChecked()) {
                callInappSoundSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.wispapp.CALL_SOUND", String.valueOf(false));
            } else {
                callInappSoundSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.wispapp.CALL_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener callInappVibrateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (callInappVibrateSwitch.isChecked()) {
                callInappVibrateSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.wispapp.CALL_VIBRATE", String.valueOf(false));
            } else {
                callInappVibrateSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.wispapp.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener callSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showSoundPicker(callSoundIsDefaultFlag, R.string.call_sound_text, "com.zalrebex.wispapp.CALL_SOUND_TYPE");
        }
    };

    /**
     * setChecked also fires the switch's change listener, so turning quick chat on here turns
     * preview on as well. Notifications read QUICK_CHAT_ENABLE each time they are built.
     */
    View.OnClickListener quickChatDialogClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (quickChatDialogSwitch.isChecked()) {
                quickChatDialogSwitch.setChecked(false);
                PreferenceHelper.putString(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(false));
            } else {
                quickChatDialogSwitch.setChecked(true);
                PreferenceHelper.putString(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(true));
            }
        }
    };


    /**
     * setChecked also fires the switch's change listener, which calls setJoinNotificationEnabled
     * with the same value as the explicit call below.
     */
    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (joinNotificationSwitch.isChecked()) {
                joinNotificationSwitch.setChecked(false);
                setJoinNotificationEnabled(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                setJoinNotificationEnabled(true);
            }
        }
    };


    View.OnClickListener resetClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Asks for confirmation first. Only the confirm listener calls resetSettings; the last
            // argument is passed as true.
            DialogUtils.showTwoButtonDialog(getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text, R.string.reset_button_text, R.string.cancel, resetConfirmListener, resetCancelListener, true);
        }
    };

    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetSettings();
        }
    };

    /**
     * Does nothing, so cancelling leaves every setting as it was.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };


    /**
     * Stores JOIN_PUSH locally at once, then sends the same value to the server as a task on
     * ZangiApplication.getMainExecutorService(). The parameter is final so the anonymous task can
     * capture it. A failed request is only logged and the local value is kept, so the local and
     * server states can differ until the next change.
     */
    private void setJoinNotificationEnabled(final boolean enabled) {
        PreferenceHelper.putString(AppConstants.JOIN_PUSH, String.valueOf(enabled));
        // the server is told in the background
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HttpServiceClient.getInstance().setUserSettings(enabled);
                } catch (Exception e) {
                    // Only the exception message is logged, not its type or stack.
                    Logger.error(LOG_TAG, "Error" + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * Restores the same defaults the loaders use: every switch on, message and group sounds back
     * to the app's own sound (false), and the call sound back to the phone default (true). A
     * switch that was off fires its change listener, which writes the same key, so the explicit
     * writes are what store the value for switches that were already on.
     */
    private void resetSettings() {
        showPreviewSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.wispapp.SHOW_PREVIEW", String.valueOf(true));

        messageInappSoundSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_SOUND", String.valueOf(true));

        messageInappVibrateSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_VIBRATE", String.valueOf(true));

        // The sound fields and labels are set directly because no loader runs again, and the
        // fields must match the keys so a later picker flags the right entry.
        PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_SOUND_TYPE", String.valueOf(false));
        messageSoundIsDefault = false;
        messageSoundText.setText(R.string.titel_zangi);

        groupInappSoundSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_SOUND", String.valueOf(true));

        groupInappVibrateSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_VIBRATE", String.valueOf(true));

        PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_SOUND_TYPE", String.valueOf(false));
        groupSoundIsDefault = false;
        groupSoundText.setText(R.string.titel_zangi);

        callInappSoundSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.wispapp.CALL_SOUND", String.valueOf(true));

        callInappVibrateSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.wispapp.CALL_VIBRATE", String.valueOf(true));

        PreferenceHelper.putString("com.zalrebex.wispapp.CALL_SOUND_TYPE", String.valueOf(true));
        callSoundIsDefaultFlag = true;
        callSoundText.setText(R.string.phone_default_text);

        // When this setChecked turns quick chat on, its listener sets preview on again, which the
        // earlier preview reset already did.
        quickChatDialogSwitch.setChecked(true);
        PreferenceHelper.putString(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(true));


        // Runs regardless of joinNotificationEnabledFlag, so JOIN_PUSH is set true and a server
        // request is sent even when the join row is hidden.
        joinNotificationSwitch.setChecked(true);
        setJoinNotificationEnabled(true);
    }

    // entry 0 is the app's own sound, entry 1 the phone default
    private void showSoundPicker(boolean soundIsDefault, int titelId, String type) {
        // Builds the two items and flags the active one true. For example, with CALL_SOUND_TYPE
        // true, the list is rongbao unflagged, then sitem flagged. The order is fixed so the
        // dialogs can map position 0 to false and any other position to true.
        String rongbao = getString(R.string.zangi_sound_text);
        String sitem = getString(R.string.phone_default_sound_text);
        ArrayList<AlertStringItem> list = new ArrayList<AlertStringItem>();
        if (soundIsDefault) {
            list.add(new AlertStringItem(rongbao, false));
            list.add(new AlertStringItem(sitem, true));
        } else {
            list.add(new AlertStringItem(rongbao, true));
            list.add(new AlertStringItem(sitem, false));
        }

        // Dispatches on the key passed by the row listener, and titelId becomes the dialog title;
        // a key matching none of the cases shows nothing.
        switch (type) {
            case "com.zalrebex.wispapp.MESSAGE_SOUND_TYPE":
                showMessageSoundDialog(list, titelId);
                break;
            case "com.zalrebex.wispapp.CALL_SOUND_TYPE":
                showCallSoundDialog(list, titelId);
                break;
            case "com.zalrebex.wispapp.GROUP_SOUND_TYPE":
                showGroupSoundDialog(list, titelId);
                break;
        }
    }

    /**
     * Shows the list through AlertStringListAdapter. Picking row 0 stores CALL_SOUND_TYPE false
     * and row 1 stores true, updating the field and the label together. For example, if the call
     * sound is the phone default and the user taps the first row, "false" is stored,
     * callSoundIsDefaultFlag becomes false and the label switches to titel_zangi. Cancelling or
     * touching outside stores nothing.
     */
    private void showCallSoundDialog(List<AlertStringItem> list, int id) {
        AlertStringListAdapter adapter = new AlertStringListAdapter(list, getActivity());
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
        builder.setTitle(id);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped list position.
                if (which == 0) {
                    PreferenceHelper.putString("com.zalrebex.wispapp.CALL_SOUND_TYPE", String.valueOf(false));
                    callSoundIsDefaultFlag = false;
                    callSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceHelper.putString("com.zalrebex.wispapp.CALL_SOUND_TYPE", String.valueOf(true));
                    callSoundIsDefaultFlag = true;
                    callSoundText.setText(getString(R.string.phone_default_text));
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Same mapping as the call dialog, applied to MESSAGE_SOUND_TYPE, messageSoundIsDefault and
     * messageSoundText.
     */
    private void showMessageSoundDialog(List<AlertStringItem> list, int id) {
        AlertStringListAdapter adapter = new AlertStringListAdapter(list, getActivity());
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
        builder.setTitle(id);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    messageSoundIsDefault = false;
                    messageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceHelper.putString("com.zalrebex.wispapp.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    messageSoundIsDefault = true;
                    messageSoundText.setText(getString(R.string.phone_default_text));
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Same mapping again, for GROUP_SOUND_TYPE, groupSoundIsDefault and groupSoundText.
     */
    private void showGroupSoundDialog(List<AlertStringItem> list, int id) {
        AlertStringListAdapter adapter = new AlertStringListAdapter(list, getActivity());
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
        builder.setTitle(id);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_SOUND_TYPE", String.valueOf(false));
                    groupSoundIsDefault = false;
                    groupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceHelper.putString("com.zalrebex.wispapp.GROUP_SOUND_TYPE", String.valueOf(true));
                    groupSoundIsDefault = true;
                    groupSoundText.setText(getString(R.string.phone_default_text));
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Builds a custom view with three buttons and a checkbox and shows it through
     * DialogUtils.showCustomViewDialog. Nothing is shown if the fragment has no activity. Every
     * button first records the checkbox choice through onAutostartDialogDismissed, then closes the
     * dialog with DialogUtils.dismissCurrentDialog, then performs its own action.
     */
    private void showAutostartDialog() {
        if (getActivity() != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            View v = inflater.inflate(R.layout.alert_dialog_view, null);
            Button okButton = (Button) v.findViewById(R.id.ok);
            Button learnMoreButton = (Button) v.findViewById(R.id.learn_more);
            Button settingsButton = (Button) v.findViewById(R.id.settings);
            CheckBox dontShowAgainBox = (CheckBox) v.findViewById(R.id.dont_show_again);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAutostartDialogDismissed();
                    DialogUtils.dismissCurrentDialog();
                }
            });

            learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAutostartDialogDismissed();
                    DialogUtils.dismissCurrentDialog();
                    openPushNotificationsLink();
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAutostartDialogDismissed();
                    DialogUtils.dismissCurrentDialog();
                    // Opens the maker's auto-start settings screen by explicit component name. If
                    // that activity is missing or cannot start, the exception is caught and only
                    // logged, and the dialog is already closed by then.
                    try {
                        if (ZangiApplication.isXiaomi()) {
                            Intent intent = new Intent();
                            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                            getActivity().startActivity(intent);
                        } else if (ZangiApplication.isHuawei()) {
                            Intent intent = new Intent();
                            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                            getActivity().startActivity(intent);
                        }
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, "Couldnt open autostart permission Activity" + e.toString());
                    }
                }
            });

            dontShowAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The choice is only kept in the field. Nothing is stored until a button is
                    // pressed, so if the dialog closes without a button press, it is asked again
                    // next time.
                    dontShowAutostartAgain = isChecked;
                }
            });

            // Stays empty on other devices, though this method is reached only after one of the
            // same two checks passed in onCreateView. The result is passed as the single format
            // argument of the message.
            String phoneManufacturer = "";
            if (ZangiApplication.isXiaomi()) {
                phoneManufacturer = "Xiaomi";
            } else if (ZangiApplication.isHuawei()) {
                phoneManufacturer = "Huawei";
            }
            String autoStartMessage = String.format(getResources().getString(R.string.autostart_perm_message), phoneManufacturer);
            DialogUtils.showCustomViewDialog(getActivity(), R.string.autostart_perm_title, autoStartMessage, v, true);
        }
    }

    /**
     * Opens, with an ACTION_VIEW intent, the address formed from R.string.application_link, a
     * fixed path segment and a language code. A stored LANGUAGE_CODE of "default" means the device
     * locale's language is used. The code must appear in R.array.language_cod, otherwise "en" is
     * used. For example, a device language missing from the array yields an address ending in
     * "/en".
     */
    private void openPushNotificationsLink() {
        String langCode = WispEngine.getInstance().getStorageService().getStringSetting(AppConstants.LANGUAGE_CODE, "default");

        if (langCode.equals("default")) {
            langCode = Locale.getDefault().getLanguage();
        }

        try {
            // Any failure while reading the array also falls back to "en".
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.language_cod)));
            if (!list.contains(langCode)) {
                langCode = "en";
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
            langCode = "en";
        }
        Uri uri = Uri.parse(getString(R.string.application_link) + "/android-push-notifications/" + langCode);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Writes AUTOSTART_ASK_AGAIN false only when the box is ticked. An unticked box writes
     * nothing, so this method never turns a stored false back to true.
     */
    private void onAutostartDialogDismissed() {
        if (dontShowAutostartAgain) {
            getPreferences().putBoolean("com.zalrebex.wispapp.AUTOSTART_ASK_AGAIN", !dontShowAutostartAgain, true);
        }
    }

    /**
     * A missing key means ask, so the dialog keeps appearing until onAutostartDialogDismissed
     * stores false.
     */
    private boolean shouldShowAutostartDialog() {
        return getPreferences().getBoolean("com.zalrebex.wispapp.AUTOSTART_ASK_AGAIN", true);
    }

}
