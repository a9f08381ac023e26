/*
 * Starts voice and video calls from the UI and offers a menu of actions for a number. Calls flow
 * from tryCall, placeCall or callContactOrBlock, which check the connection state. callNumber adds
 * number normalization and block-list, own-number and busy checks. createCallSession then creates
 * the AvSession under AvSession.LOCK and opens the call screen. The CALL_VIDEO preference links
 * the steps: saveCallOutPreference writes it before dispatchCall goes on to tryCall, and
 * callNumber reads it to refuse video to short numbers. findCall and openExistingCall find an
 * active session by the number stored on it.
 */
package com.zalrebex.wispapp.callactions;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.util.ConnectingToast;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.MediaHandler;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.Predicate;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallHelper {

    private static String TAG = CallHelper.class.getCanonicalName();

    public CallHelper() {

    }

    /**
     * Returns true only when callNumber created a session. When offline it shows an error toast,
     * and when not connected outside the check phase it shows the connecting toast; both cases
     * return false. A null activity returns false with no feedback.
     */
    public static boolean tryCall(final Activity activity, final String localNumber) {
        boolean result = false;
        if (activity != null) {
            if (!AppServices.getInstance().getConnectionManager().isOnline()) {
                BaseActionFragment.showContextToastResId(activity, R.string.not_connected_system_error);
            } else if (!AppServices.getInstance().getConnectionManager().isConnected()
                    && !AppServices.getInstance().getConnectionManager().isCheckPhaseActive()) {
                ConnectingToast.toggleConnectingToast(true);
            } else {
                result = CallHelper.callNumber(activity, localNumber);
            }
        }
        return result;
    }

    /**
     * Strips the plus sign using the local zip code, then checks in order: block list (offers the
     * unblock dialog), online, valid number, not the user's own number, no video to short numbers,
     * and no call in progress. Empty input returns false silently; other failures show a toast and
     * return false.
     */
    public static boolean callNumber(final Activity activity, final String rawNumber) {
        boolean result = false;
        if (!StringUtils.isEmptyString(rawNumber)) {
            final String number = PhoneUtils.getNumberWithoutPlus(rawNumber, PhoneUtils.getZipCode(), true);
            if (WispEngine.getInstance().getBlockListService().getBlockNumber(number) == null) {
                if (AppServices.getInstance().getConnectionManager().isOnline()) {
                    if (number != null) {
                        // Comparing the normalized number with the registered display name stops
                        // the user from calling their own number.
                        if (number.equals(PhoneUtils.getDisplayName())) {
                            BaseActionFragment.showContextToastResId(activity, R.string.same_number_as_registred);
                            return result;
                        }
                        boolean videoCall = false;
                        boolean isShortNumber = PhoneUtils.isShortNumber(number);
                        // A short number cannot take a video call, so if the saved CALL_VIDEO
                        // choice is on, the call is refused rather than made as audio.
                        if (isShortNumber) {
                            SharedPreferences p = activity.getSharedPreferences(AppConstants.CALL_VIDEO_ACTION,
                                    Context.MODE_PRIVATE);
                            videoCall = p.getBoolean(AppConstants.CALL_VIDEO, false);
                            if (videoCall) {
                                BaseActionFragment.showContextToastResId(activity, R.string.invalid_number);
                                return result;
                            }
                        }

                        if (AvSession.getSessionCount() > 0) {
                            BaseActionFragment.showContextToastResId(activity, R.string.is_on_anoter_call);
                        } else {
                            // isShortNumber goes in as createCallSession's callOut flag, so a
                            // short number gets a fake session and any other number an outgoing
                            // audio/video session.
                            AvSession session = CallHelper.createCallSession(activity, rawNumber, number, isShortNumber);
                            // A null session means createCallSession found no mic permission or
                            // found another call already under way.
                            if (session == null) {
                                BaseActionFragment.showContextToastResId(activity, R.string.calling);

                            } else {
                                result = true;
                            }
                        }
                    } else {
                        BaseActionFragment.showContextToastResId(activity, R.string.invalid_number);
                    }
                } else {
                    BaseActionFragment.showContextToastResId(activity, R.string.not_connected_system_error);
                }
            } else {
                CallHelper.showBlockContactDialog(activity, number, null);
            }
        }
        return result;
    }

    /**
     * Like tryCall, but it checks calledNumber against the block list first and gives the caller
     * the session itself or null. Toasts are posted with runOnUiThread so they reach the UI thread
     * whichever thread calls this.
     */
    public static AvSession placeCall(final Activity activity, final String localNumber, final String calledNumber, boolean callOut) {
        AvSession result = null;
        if (activity != null) {
            if (WispEngine.getInstance().getBlockListService().getBlockNumber(calledNumber) == null) {
                if (!AppServices.getInstance().getConnectionManager().isOnline()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActionFragment.showContextToastResId(activity, R.string.not_connected_system_error);
                        }
                    });
                } else if (!AppServices.getInstance().getConnectionManager().isConnected()
                        && !AppServices.getInstance().getConnectionManager().isCheckPhaseActive()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectingToast.toggleConnectingToast(true);
                        }
                    });
                } else {
                    result = createCallSession(activity, localNumber, calledNumber, callOut);
                }
            } else {
                showBlockContactDialog(activity, calledNumber, null);
            }
        }
        return result;
    }

    /**
     * Without mic permission it returns null at once. Otherwise it stores callOut under
     * CALL_OUT_ACTION, creates the session and opens the call screen. It returns the session, or
     * null when none was created or another call exists.
     */
    private static AvSession createCallSession(final Activity activity, String localNumber, String calledNumber, boolean callOut) {
        AvSession result = null;
        boolean repeat = true;
        if (ZangiMainApplication.haveMicPermission(activity, repeat)) {
            AppServices.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION", callOut);

            Logger.debug(TAG, "!!!!!Calling to " + calledNumber);
            boolean isShort = PhoneUtils.isShortNumber(calledNumber);
            AvSession session;
            // The busy check and the session creation share AvSession.LOCK so two callers cannot
            // both see zero sessions and both start a call; the early return also releases the
            // lock.
            synchronized (AvSession.LOCK) {
                if (AvSession.getSessionCount() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActionFragment.showContextToastResId(activity, R.string.is_on_anoter_call);
                        }
                    });
                    return result;
                }
                long remainingCheckTime = AppServices.getInstance().getConnectionManager().getRemainingCheckTime();
                if (callOut) {
                    // A call-out gets a fake session labeled for display: a short number 123 shows
                    // as "#123", and other numbers go through DisplayUtils.formatNumber.
                    if (isShort)
                        session = AvSession.createFakeSession("#" + calledNumber, remainingCheckTime);
                    else
                        session = AvSession.createFakeSession(DisplayUtils.formatNumber(calledNumber), remainingCheckTime);

                } else {
                    session = AvSession.createOutgoingSession(MediaHandler.AudioVideo, calledNumber, remainingCheckTime);
                }
            }
            if (session != null) {
                // The called number is stored as the session's local number, with "+" prepended
                // unless it is short (12345678 becomes +12345678), which is the form findCall
                // matches. The caller's number goes into both the remote number and the extra
                // info.
                session.setLocalNumber(!isShort ? "+" + calledNumber : calledNumber);
                session.setRemoteNumber(localNumber);
                session.setExtraInfo(localNumber);
                openCallScreen(session);
                result = session;
            }
        }
        return result;
    }

    /**
     * The active call placed to this number, or null. Numbers are compared the way createCallSession
     * stores them: with a "+" added unless the number is short.
     */
    public static AvSession findCall(final String number) {
        return AvSession.findSessionWhere(new Predicate<AvSession>() {
            @Override
            public boolean test(AvSession session) {
                // Only active sessions count, and a null number matches nothing.
                return session.isActive() && number != null
                        && (number.equals(session.getLocalNumber()) || ("+" + number).equals(session.getLocalNumber()));
            }
        });
    }

    /**
     * Shows the call screen of the active call placed to this number.
     */
    public static boolean openExistingCall(final Activity activity, final String number, final Bundle extras) {
        AvSession session = findCall(number);
        if (session == null) {
            return false;
        }
        return openCallScreen(session);
    }

    private static boolean openCallScreen(final AvSession session) {
        boolean result = false;
        // The session id goes both into the shared MainZangiActivity arguments and into the bundle
        // handed to the screen service. CALL_ACTIVITY_TYPE is set to 1 before the screen is shown,
        // and the method returns true whenever it gets this far.
        MainZangiActivity.getArguments().putString("com.zalrebex.wispapp.AV_SESSION_ID", session.getSessionId());
        synchronized (AvSession.LOCK) {
            MainZangiActivity.getArguments().putInt(AppConstants.CALL_ACTIVITY_TYPE, 1);
            Intent intent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
            Bundle b = new Bundle();
            b.putString("com.zalrebex.wispapp.AV_SESSION_ID", session.getSessionId());
            result = true;
            intent.putExtras(b);
            getMainInstance().getScreenService().showCallScreenWithArgs(b);
        }
        return result;
    }

    public static void callContact(final Activity activity, final String number) {
        CallHelper.callContactOrBlock(activity, number, null);
    }

    /**
     * Requires a live connection; unlike tryCall, the check phase is not accepted. An unblocked
     * number goes to placeCall as a call-out, with rawNumber as the local number, and on success
     * rawNumber is saved in the configuration. A blocked number gets the unblock dialog, which
     * reports back through listener.
     */
    public static void callContactOrBlock(final Activity activity,
                                          final String rawNumber, final ConversationFragment.OnKeyboardListener listener) {
        if (activity != null) {
            final String number = PhoneUtils.getNumberWithoutPlus(rawNumber, PhoneUtils.getZipCode(), true);

            if (number != null) {
                if (!AppServices.getInstance().getConnectionManager().isConnected()) {
                    BaseActionFragment.showContextToastResId(activity, R.string.not_connected_system_error);
                } else if (AppServices.getInstance().getBlockListService().getBlockNumber(number) == null) {
                    AvSession session = CallHelper.placeCall(activity, rawNumber, number, true);
                    if (session != null) {
                        AppServices.getInstance().getConfigurationService().putString(
                                "IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", rawNumber, true);
                    }
                } else {
                    CallHelper.showBlockContactDialog(activity, number, listener);
                }
            } else {
                BaseActionFragment.showContextToastResId(activity, R.string.invalid_number);
            }
        }
    }

    /**
     * An audio choice is always saved. A video choice is saved only if camera and record
     * permissions are held for the engine's current activity. Returns whether it saved, and the
     * saved CALL_VIDEO value later decides in callNumber whether short numbers are refused.
     */
    public static boolean saveCallOutPreference(boolean videoCall) {
        boolean result = false;
        if (!videoCall) {
            result = true;
        } else {
            boolean loadPermission = true;
            if (ZangiMainApplication.haveCameraAndRecordPermission(WispEngine.getInstance().getActivity(), loadPermission)) {
                result = true;
            }
        }
        if (result) {
            SharedPreferences.Editor p = ZangiMainApplication.getContext().getSharedPreferences(AppConstants.CALL_VIDEO_ACTION,
                    Context.MODE_PRIVATE).edit();
            p.putBoolean(AppConstants.CALL_VIDEO, videoCall);
            // commit writes synchronously, so the choice is stored before dispatchCall goes on to
            // tryCall.
            p.commit();
        }
        return result;
    }

    private static WispEngine getMainInstance() {
        return WispEngine.getInstance();
    }

    /**
     * The positive button unblocks just this number, passed as a one-element list with the local
     * zip code. It then tells listener, if one was given, that the block state changed; cancel
     * does nothing.
     */
    public static void showBlockContactDialog(final Activity activity, final String phoneNumber,
                                              final ConversationFragment.OnKeyboardListener listener) {
        DialogUtils.showTwoButtonDialog(activity, R.string.titel_zangi, R.string.block_contact_call_or_send_message_text,
                R.string.unbloc_button, R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> number = new ArrayList<String>();
                        number.add(phoneNumber);
                        WispEngine.getInstance().getBlockListService().removeBlockedNumbers(number,
                                PhoneUtils.getZipCode());
                        if (listener != null)
                            listener.onBlockChanged(true);
                    }
                }, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, false);
    }

    /**
     * Lists the actions for the number held in title. The options depend on the CALL_OUT, CALLBACK
     * and VIDEO_CALL feature flags, and the chosen entry is routed by its string resource, not by
     * its position.
     */
    public static void showCallOptionsDialog(final String title, final Activity activity) {
        AlertDialog.Builder myBuilder = DialogUtils.createDialogBuilder(activity);
        myBuilder.setTitle(title);

        final Context context = ZangiMainApplication.getContext();
        int counter = 0;
        // Maps list position to the string resource of the option shown there
        final Map<Integer, Integer> items = new HashMap<Integer, Integer>();
        // counter hands out keys from 0 in a row, so key i matches label i. With only VIDEO_CALL
        // enabled the list is 0 call, 1 video, 2 message, 3 add contact, 4 copy.
        if (AppConstants.CALL_OUT_ENABLED)
            items.put(counter++, R.string.call_out);
        if (AppConstants.CALLBACK_ENABLED)
            items.put(counter++, R.string.call_back_from_message);
        items.put(counter++, R.string.call_from_message);
        if (AppConstants.VIDEO_CALL_ENABLED)
            items.put(counter++, R.string.video_call);
        items.put(counter++, R.string.message_from_message);
        items.put(counter++, R.string.add_contact_from_message);
        items.put(counter++, R.string.copy_title);

        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = context.getString(items.get(i));
        }
        myBuilder.setItems(labels, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped position; items turns it back into a resource id, so
                // positions that shift with the flags do not matter.
                switch (items.get(which)) {
                    case R.string.call_out:
                        CallHelper.callOut(activity, title);
                        break;
                    // Plain and video calls both take the VIDEO_CALL route and differ only in the
                    // videoCall flag that gets saved.
                    case R.string.call_from_message:
                        CallHelper.dispatchCall(activity, title,
                                "com.zalrebex.wispapp.MAKE_CALL_RECIVER", "com.zalrebex.wispapp.VIDEO_CALL", false);
                        break;
                    case R.string.call_back_from_message:
                        CallHelper.callBack(activity, title);
                        break;
                    case R.string.video_call:
                        CallHelper.dispatchCall(activity, title,
                                "com.zalrebex.wispapp.MAKE_CALL_RECIVER", "com.zalrebex.wispapp.VIDEO_CALL", true);
                        break;
                    case R.string.message_from_message:
                        CallHelper.startNewConversation(activity, title);
                        break;
                    case R.string.add_contact_from_message:
                        CallHelper.addContact(activity, title);
                        break;
                    case R.string.copy_title:
                        copyToClipboard(activity, "label", title);
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog currentDialog = myBuilder.create();
        // Touching outside dismisses the dialog, and DialogUtils keeps it as the current dialog.
        currentDialog.setCanceledOnTouchOutside(true);
        DialogUtils.setCurrentDialog(currentDialog);
        currentDialog.show();
    }

    /**
     * Replaces the primary clip with name as plain text under label.
     */
    public static void copyToClipboard(Activity activity, String label, String name) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, name);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Broadcasts START_NEW_CONVERSATION with the number for whichever receiver is registered for
     * that action.
     */
    private static void startNewConversation(Activity activity, String number) {
        Intent i = new Intent("com.zalrebex.wispapp.START_NEW_CONVERSATION");
        i.putExtra("com.zalrebex.wispapp.CALL_PHONE_NUMBER", number);
        activity.sendBroadcast(i);
    }

    private static void dispatchCall(Activity activity, String number, String intentId, String callOut, boolean videoCall) {
        // While CallingFragmentActivity.chatScreenButtonsState is set, no new call starts and a
        // toast says so.
        if (CallingFragmentActivity.chatScreenButtonsState) {
            BaseActionFragment.showContextToastResId(activity, R.string.in_another_cll);
        } else {
            // "VIDEO_CALL" sends both plain and video calls through tryCall after saving the
            // choice. CALL_BACK_CALL_OUT_EVENT with no video dials directly, and with video it broadcasts
            // intentId instead. Any other callOut value does nothing.
            if (!"com.zalrebex.wispapp.VIDEO_CALL".equals(callOut)) {
                if (AppConstants.CALL_BACK_CALL_OUT_EVENT.equals(callOut)) {
                    if (!videoCall) {
                        CallHelper.callContact(activity, number);
                    } else {
                        Intent callContact = new Intent(intentId);
                        callContact.putExtra("com.zalrebex.wispapp.CALL_PHONE_NUMBER", number);
                        callContact.putExtra(callOut, true);
                        activity.sendBroadcast(callContact);
                    }
                }
            } else {
                if (CallHelper.saveCallOutPreference(videoCall)) {
                    CallHelper.tryCall(activity, number);
                }
            }
        }
    }

    /**
     * A call-out without video: dispatchCall dials straight through callContact.
     */
    private static void callOut(Activity activity, String number) {
        CallHelper.dispatchCall(activity, number, AppConstants.CALL_BACK_CALL_OUT_RECEIVER, AppConstants.CALL_BACK_CALL_OUT_EVENT, false);
    }

    /**
     * Hands the number to the native contacts screen.
     */
    private static void addContact(Activity activity, String contact) {
        AbstractZangiActivity.startNativeContactActivity(activity, contact);
    }

    /**
     * The same event with videoCall set, so dispatchCall broadcasts to
     * CALL_BACK_CALL_OUT_RECEIVER, with the number and the event extra set to true, instead of
     * dialing.
     */
    private static void callBack(Activity activity, String number) {
        CallHelper.dispatchCall(activity, number, AppConstants.CALL_BACK_CALL_OUT_RECEIVER, AppConstants.CALL_BACK_CALL_OUT_EVENT, true);
    }
}
