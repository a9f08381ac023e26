/*
 * Shows three privacy switches (online status, typing and seen) plus entries for the block list
 * and account deletion. The switch values are kept as strings in getContactManager(). Tapping a
 * row flips its switch, and each switch's own change listener writes the same key; online-status
 * changes also call updatePresence. Account deletion runs in this order: a confirmation dialog,
 * then a storage-permission check, then sendDeleteAccountRequest on a background executor. On
 * success, clearAccountData wipes local state, relaunches MainZangiActivity and kills the process.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.ProgressDialogHelper;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database.AppDatabaseHelper;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.PrefKeys;

import java.io.File;

public class PrivacySettingsFragment extends BaseActionFragment {

    /**
     * The canonical class name serves both as the identifier passed to setScreenTag and as the
     * log tag in clearAccountData.
     */
    private final static String TAG = PrivacySettingsFragment.class.getCanonicalName();

    /**
     * The switches are kept as fields so the row click listeners can read and flip them.
     */
    private SwitchCompat onlineStatusSwitch;
    private SwitchCompat typingSwitch;
    private SwitchCompat seenSwitch;

    /**
     * The constructor registers the tag and the MORE_T screen type with the base class before any
     * view is created.
     */
    public PrivacySettingsFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privicy_settings_fragment, container, false);


        RelativeLayout onlineStatusButton = (RelativeLayout) view.findViewById(R.id.on_line_status);
        RelativeLayout typingButton = (RelativeLayout) view.findViewById(R.id.typing_layout);
        RelativeLayout seenButton = (RelativeLayout) view.findViewById(R.id.seen_layout);
        RelativeLayout blockListItem = (RelativeLayout) view.findViewById(R.id.block_list);
        RelativeLayout deleteAccountItem = (RelativeLayout) view.findViewById(R.id.delete_account_list);


        onlineStatusSwitch = (SwitchCompat) view.findViewById(R.id.check_box_on_line_status);
        typingSwitch = (SwitchCompat) view.findViewById(R.id.check_box_typing);
        seenSwitch = (SwitchCompat) view.findViewById(R.id.check_box_seen);


        // Typing and online status fall back to the stored preference when no setting exists yet
        boolean showTyping = getDatabaseManager().getBooleanSetting("SHOW_TYPING", getPreferences().getBoolean("SHOW_TYPING", true));
        boolean showOnline = getDatabaseManager().getBooleanSetting("SHOW_ONLINE_STATUS", getPreferences().getBoolean("SHOW_ONLINE_STATUS", true));
        // Seen reads only the contact manager, with no preference fallback, so it starts checked
        // when nothing is stored.
        boolean showSeen = getDatabaseManager().getBooleanSetting("SHOW_SEEN", true);

        // The initial state is set before the change listeners are attached below, so these calls
        // neither write storage nor trigger updatePresence.
        typingSwitch.setChecked(showTyping);
        onlineStatusSwitch.setChecked(showOnline);
        seenSwitch.setChecked(showSeen);

        onlineStatusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A row tap flips the switch. Because setChecked also fires the checked-change
                // listener attached below, that listener writes the same key and calls
                // updatePresence again.
                if (onlineStatusSwitch.isChecked()) {
                    onlineStatusSwitch.setChecked(false);
                    getDatabaseManager().setSetting("SHOW_ONLINE_STATUS", String.valueOf(false));
                    WispEngine.getInstance().getMessagingService().publishOnlineStatus();
                } else {
                    onlineStatusSwitch.setChecked(true);
                    getDatabaseManager().setSetting("SHOW_ONLINE_STATUS", String.valueOf(true));
                    WispEngine.getInstance().getMessagingService().publishOnlineStatus();
                }
            }
        });

        typingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same toggle as the online row, but typing has no presence update.
                if (typingSwitch.isChecked()) {
                    typingSwitch.setChecked(false);
                    getDatabaseManager().setSetting("SHOW_TYPING", String.valueOf(false));
                } else {
                    typingSwitch.setChecked(true);
                    getDatabaseManager().setSetting("SHOW_TYPING", String.valueOf(true));
                }
            }
        });

        seenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The seen toggle mirrors the typing toggle, writing under SHOW_SEEN.
                if (seenSwitch.isChecked()) {
                    seenSwitch.setChecked(false);
                    getDatabaseManager().setSetting("SHOW_SEEN", String.valueOf(false));
                } else {
                    seenSwitch.setChecked(true);
                    getDatabaseManager().setSetting("SHOW_SEEN", String.valueOf(true));
                }
            }
        });


        // This listener covers changes made on the switch widget itself as well as those from row
        // taps. Every online-status change stores the new value and then notifies the presence
        // service.
        onlineStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                getDatabaseManager().setSetting("SHOW_ONLINE_STATUS", String.valueOf(isChecked));
                WispEngine.getInstance().getMessagingService().publishOnlineStatus();


            }
        });

        typingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getDatabaseManager().setSetting("SHOW_TYPING", String.valueOf(isChecked));
            }
        });

        seenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getDatabaseManager().setSetting("SHOW_SEEN", String.valueOf(isChecked));
            }
        });

        // The block list opens as a sub-screen through showScreen.
        blockListItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getScreenService().showFragment(BlockListScreen.class);
            }
        });

        deleteAccountItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDeleteAccountDialog();
            }
        });


        return view;
    }


    /**
     * Shows a non-cancelable confirmation dialog. If the user confirms and storage permission is
     * already granted, the delete request is sent directly; otherwise the permission explanation
     * dialog is shown first. Cancel only closes the dialog.
     */
    private void showDeleteAccountDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.are_you_sure);
        alertDialogBuilder.setMessage(R.string.delete_account_alert_msg).setCancelable(false).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                if (ZangiApplication.haveStoragePermission(getContext(), false)) {
                    sendDeleteAccountRequest();
                } else {
                    showStoragePermissionDialog();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Explains the storage permission. Continue requests WRITE_EXTERNAL_STORAGE with request code
     * 1007 and then calls sendDeleteAccountRequest straight after, so the request is sent whatever
     * the user answers. Not now just closes the dialog.
     */
    private void showStoragePermissionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialogBuilder.setTitle(R.string.permission_storage_title);
        alertDialogBuilder.setMessage(R.string.permission_storage_delete_account).setPositiveButton(R.string.permission_continue_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1007);
                sendDeleteAccountRequest();
            }
        }).setNegativeButton(R.string.permission_not_now_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Runs the deleteAccount call off the UI thread. A null or not-ok result shows an error alert
     * on the UI thread, but only while the fragment still has an activity. On success,
     * clearAccountData is called on the UI thread, which its progress dialog needs.
     */
    private void sendDeleteAccountRequest() {
        ZangiApplication.getMainExecutorService().submit(new Runnable() {

            @Override
            public void run() {
                ServiceResult<String> responce = HttpServiceClient.getInstance().deleteAccount(getIdentityUsername());
                if (responce == null || !responce.isOk()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showContextToastResId(getActivity(), R.string.not_connected_system_error);
                            }
                        });
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            clearAccountData();
                        }
                    });
                }
            }
        });
    }

    private void clearAccountData() {
        // The token and the database file name are read up front and captured by the AsyncTask.
        // The name is the display name, or "zangi" as a fallback, plus ".db", which gives
        // "zangi.db" when the fallback is used.
        String token = getPreferences().getString(PrefKeys.REGISTRATION_ID, "");
        String name = PhoneUtils.getDisplayNameOr("zangi") + ".db";

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                String text = ZangiApplication.getContext().getResources().getString(R.string.delete_all);
                if (getActivity() != null) {
                    ProgressDialogHelper.showProgress(getActivity(), text, "", true);
                }
            };
            @Override
            protected Void doInBackground(Void... params) {
                // The steps run in order: log out, unregister push with the saved token, clear
                // arguments and preferences, reset and stop the engine and HTTP client, then
                // delete the database and app directory. Each step has its own try, so an
                // exception is logged, the remaining steps still run, and onPostExecute still
                // runs.
                try { ZangiMainApplication.callFacebookLogout(getActivity()); } catch (Exception ex) { Logger.error(TAG, "Error" + ex.getMessage()); }
                try { HttpServiceClient.getInstance().unregisterPushNotification(token, false); } catch (Exception ex) { Logger.error(TAG, "Error" + ex.getMessage()); }
                try { MainZangiActivity.getArguments().clear(); } catch (Exception ex) { Logger.error(TAG, "Error" + ex.getMessage()); }
                try { getPreferences().clear(); } catch (Exception ex) { Logger.error(TAG, "Error" + ex.getMessage()); }
                try { WispEngine.getInstance().reset(); } catch (Exception ex) { Logger.error(TAG, "Error" + ex.getMessage()); }
                try { HttpServiceClient.getInstance().stop(); } catch (Exception ex) { Logger.error(TAG, "Error" + ex.getMessage()); }
                try { WispEngine.getInstance().stop(); } catch (Exception ex) { Logger.error(TAG, "Error" + ex.getMessage()); }
                try { AppDatabaseHelper.deleteDatabase(ZangiApplication.getContext(), name); } catch (Exception ex) { Logger.error(TAG, "Error" + ex.getMessage()); }
                try { FileUtils.deleteDirectory(new File(StorageFacade.appDir)); } catch (Exception ex) { Logger.error(TAG, "Error" + ex.getMessage()); }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Static flags on MainZangiActivity are reset before the restart, the notification
                // is hidden, and the progress dialog is dismissed.
                MainZangiActivity.firstLogin = true;
                MainZangiActivity.actionHandled = false;
                WispEngine.getInstance().hideNotification(null);
                ProgressDialogHelper.dismissProgress();
                Intent intent = new Intent(ZangiApplication.getContext(), MainZangiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // NEW_TASK is required because startActivity is called on an application context
                // rather than an Activity. CLEAR_TASK removes the activities already in that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ZangiMainApplication.getContext().startActivity(intent);
                // The process is killed right after launching the new activity.
                Process.killProcess(Process.myPid());
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }
}
