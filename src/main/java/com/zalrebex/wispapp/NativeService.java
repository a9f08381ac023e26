/*
 * Runs as a long-lived Android service that turns broadcasts from the calling and messaging engine
 * into sounds, notifications, foreground state and UI broadcasts. onCreate registers receivers for
 * unread messages and missed-call pushes, loads sounds and starts the engine's sub-services when
 * the stored "continue" flag is set. onStartCommand registers the registration, invite and network
 * receivers at most once each, handles any invite carried by its own intent, and announces that
 * the service has started. handleInviteEvent maps each call event type to audio, power-lock and
 * notification steps and then re-sends it as a sticky UI broadcast. The onForegroundMode flag
 * pairs startOnForegroundService with stopOnForegroundService, and onDestroy cancels alarms and
 * unregisters every receiver still held.
 */
package com.zalrebex.wispapp;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.zalrebex.wispapp.alarm.AlarmReceiver;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.phone.PhoneScreenFlags;
import com.zalrebex.wispapp.screens.sms.QuickChatActivity;
import com.zalrebex.wispapp.util.PushRegistrar;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.UiEventType;
import com.zalrebex.zangi.core.media.MediaHandler;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.List;

public class NativeService extends ZangiNativeService {
    private static final String TAG = NativeService.class.getCanonicalName();
    /**
     * Built from the canonical class name, so the action reads
     * "com.zalrebex.wispapp.NativeService.ACTION_STATE_EVENT"; onStartCommand sends it with the
     * boolean extra "com.zalrebex.wispapp.started" set to true.
     */
    public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";
    private WifiManager.WifiLock mWiFiLock;
    private WifiManager mWiFiManager;
    /**
     * Written by the registration receiver: true only when the last registration event was
     * REGISTRATION_INPROGRESS or UNREGISTRATION_INPROGRESS, false for every other type. Being
     * static, it is shared by all instances of the service.
     */
    private static boolean registrationInProgress;
    private TelephonyManager telephonyManager;
    /**
     * Guards the foreground calls: true between a startOnForegroundService that took effect and
     * the next stopOnForegroundService, so repeated starts or stops are ignored.
     */
    private boolean onForegroundMode = false;

    /**
     * When the user swipes the task away, schedules a one-shot restart of this service one second
     * later. ELAPSED_REALTIME_WAKEUP counts from boot, sleep included, and wakes the device; for
     * example, elapsedRealtime 50000 ms sets the alarm for 51000 ms. FLAG_ONE_SHOT lets the
     * PendingIntent fire once, and request code 1001 identifies it.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        Logger.info(TAG, "SVC-Taskremoved");
        PendingIntent restartIntent = PendingIntent.getService(getApplicationContext(), 1001, new Intent(getApplicationContext(), NativeService.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartIntent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate()");
        // Kept in a field, though the unread-message receiver below fetches its own local
        // TelephonyManager that shadows this one.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Handles an unread message. If the matching conversation is on screen in the foreground,
        // it is only marked read. Otherwise a notification and badge update follow, and, when
        // quick chat is enabled and the phone is idle, a QuickChatActivity may be launched for the
        // message.
        mUnreadSmsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                MsgNotification msgNotification = intent.getParcelableExtra(AppConstants.UNREAD_MSG_ACTION);
                // All four conditions must hold to skip the notification: a calling screen
                // instance exists, the chat is maximized or a ConversationActivity exists, the
                // current conversation's JID equals the notification title, and the engine is not
                // in background mode. The title is therefore compared directly with a conversation
                // JID.
                if (CallingFragmentActivity.getInstance() != null && (PhoneScreenFlags.isChatMaximized || hasConversationActivity())
                        && WispEngine.getInstance().getMessagingService().getCurrentConversation() != null
                        && WispEngine.getInstance().getMessagingService().getCurrentConversation().getConversationJid().equals(msgNotification.getTitle())
                        && !WispEngine.getInstance().isBackgroundMode()) {
                    WispEngine.getInstance().getStorageService().markAsRead(msgNotification.getTitle());
                } else {
                    // The icon is picked by comparing the notification target with the localized
                    // send_audio_message string: equal means a voice message icon, anything else
                    // the plain message icon.
                    if (msgNotification.getTarget().equals(context.getString(R.string.send_audio_message)))
                        WispEngine.getInstance().showMessageNotification(R.drawable.voice_icn_notification, intent.getParcelableExtra(AppConstants.UNREAD_MSG_ACTION));
                    else WispEngine.getInstance().showMessageNotification(R.drawable.message_icon_notifi, intent.getParcelableExtra(AppConstants.UNREAD_MSG_ACTION));
                    // Refreshes the launcher badge after each new notification so the count
                    // includes this message.
                    ZangiMainApplication.setAppIconBadge(context);
                    // The setting defaults to true, so quick chat is on until the user turns it
                    // off.
                    if (WispEngine.getInstance().getStorageService().getBooleanSetting(AppConstants.QUICK_CHAT_ENABLE, true)) {
                        // Quick chat is only considered while the phone is idle; a ringing or
                        // off-hook GSM call skips it so no window pops up over the call.
                        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            // Asks for at most one running task, the one on top; its base activity
                            // is later compared with this app's package to tell whether the app
                            // itself is in front.
                            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                            if (taskInfo != null && !taskInfo.isEmpty()) {
                                ComponentName componentInfo = taskInfo.get(0).baseActivity;
                                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                                // An empty default means "no chat is open in quick chat".
                                String currentJid = WispEngine.getInstance().getConfigurationService().getString(AppConstants.CURRENT_JID_FROM_QUICK_CHAT, "");

                                Logger.info("QUICK_CHAT_ACTIVITY", currentJid);
                                boolean isQuickChatOpened = QuickChatActivity.isQuickChatOpened;
                                // The message is looked up by the id string carried in the intent;
                                // if storage has no such message, nothing further happens.
                                ZangiMessage message = WispEngine.getInstance().getStorageService().getMessage(intent.getStringExtra("com.zalrebex.wispapp.QUICK_SMS_VALUE_SERIALIZABLE"));
                                // A stored JID left over while quick chat is closed is cleared,
                                // both in settings and locally, so later checks do not see it. A
                                // length of 0 or 1 counts as no JID.
                                if (!isQuickChatOpened && currentJid.length() > 1) {
                                    WispEngine.getInstance().getConfigurationService().putString(AppConstants.CURRENT_JID_FROM_QUICK_CHAT, "", true);
                                    currentJid = "";
                                }

                                if (message != null){
                                    // While quick chat is already showing a different chat, the
                                    // new message does not replace it; the method returns early.
                                    if (isQuickChatOpened && currentJid.length() > 1 && !currentJid.equals(message.getChat())) {
                                        return;
                                    }
                                    // noStart is true when no top component is known, quick chat
                                    // is already open, the top task belongs to another package, or
                                    // the keyguard is restricting input. The launch below needs it
                                    // true, so quick chat is not started over this app's own
                                    // foreground screens.
                                    boolean noStart = componentInfo == null || isQuickChatOpened || !componentInfo.getPackageName().equals(getPackageName()) || keyguardManager.inKeyguardRestrictedInputMode();
                                    if (CallingFragmentActivity.getInstance() == null) {
                                        // A 50 ms debounce: with lastQuickChat at 1000 and the
                                        // clock at 1030 the gap is 30, so nothing starts; at 1060
                                        // the gap is 60 and the activity starts. The initial -1
                                        // lets the first message pass.
                                        if (System.currentTimeMillis() - lastQuickChat > 50 && noStart) {
                                            // Started from the application context, so
                                            // FLAG_ACTIVITY_NEW_TASK is required. SINGLE_TOP
                                            // reuses an instance already on top instead of
                                            // stacking a new one. The message id is passed on
                                            // under the QUICK_SMS_VALUE key.
                                            Intent quickChatIntent = new Intent(ZangiMainApplication.getContext(), QuickChatActivity.class);
                                            quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            quickChatIntent.putExtra("com.zalrebex.wispapp.QUICK_SMS_VALUE", intent.getStringExtra("com.zalrebex.wispapp.QUICK_SMS_VALUE_SERIALIZABLE"));
                                            ZangiMainApplication.getContext().startActivity(quickChatIntent);
                                            // Recorded only after a launch, so skipped messages do
                                            // not push the debounce window forward.
                                            lastQuickChat = System.currentTimeMillis();
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    }
                }
            }
        };
        registerAppReceiver(mUnreadSmsReceiver, new IntentFilter("com.zalrebex.wispapp.XMPP_NOTIFICATION_UNREAD_MSG"));
        // Builds a missed-call notification. With more than one missed call counted in settings, a
        // single summary is shown. Otherwise the caller's number is shown with a "+" prefix, named
        // from contacts when the number matches one.
        missedPushNotify = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                int count = WispEngine.getInstance().getConfigurationService().getInt(AppConstants.MISSED_CALLS_LABEL, 0);
                RecentCall recentCall = new RecentCall();
                // Example: a stored count of 3 gives the title "Missed calls(3)" with an empty
                // body. A count of 0 or 1 takes the single-call branch.
                if (count > 1) {
                    recentCall.setTitle("Missed calls(" + count + ")");
                    recentCall.setBody("");
                } else {
                    // The lookup uses the display number without the "+" prefix that is added for
                    // display below.
                    ZangiContact contact = WispEngine.getInstance().getContactService().findContactByNumber(intent.getStringExtra(AppConstants.MISSED_CALL_DISPLAY_NUMBER));
                    String number = intent.getStringExtra(AppConstants.MISSED_CALL_DISPLAY_NUMBER);
                    if (contact != null) {
                        recentCall.setTitle("Missed call");
                        recentCall.setBody("+" + number);
                        recentCall.setName(contact.getName());
                        recentCall.setAliasNumber(intent.getStringExtra(AppConstants.MISSED_CALL_ALIAS_NUMBER));
                    } else {
                        recentCall.setTitle("Missed call");
                        recentCall.setBody("+" + number);
                        // With no matching contact, the name falls back to the same "+number" text
                        // used as the body.
                        recentCall.setName("+" + number);
                        recentCall.setAliasNumber(intent.getStringExtra(AppConstants.MISSED_CALL_ALIAS_NUMBER));
                    }
                }
                WispEngine.getInstance().showMissedCallNotification(R.drawable.missed_icn_notification, recentCall);

                int unreadCount = WispEngine.getInstance().getStorageService().getUnreadCount();
                int unreadAndMissedCount = unreadCount + WispEngine.getInstance().getConfigurationService().getInt(AppConstants.MISSED_CALLS_LABEL, 0);
                // Refreshes the launcher badge so it reflects the new missed call along with
                // unread messages.
                ZangiMainApplication.setAppIconBadge(context);
            }
        };
        registerAppReceiver(missedPushNotify, new IntentFilter(AppConstants.MISSED_PUSH_NOTIFY));
        // Sounds and ringtones are loaded before the services start, so they are ready for the
        // first call or message event.
        WispEngine.getInstance().getSoundService().loadClickSound(R.raw.delete);
        WispEngine.getInstance().getSoundService().loadMessageSound(R.raw.sms);
        WispEngine.getInstance().getAudioService().setRingtone(R.raw.rington);
        WispEngine.getInstance().getAudioService().setInCallRingtone(R.raw.in_call_ringtone);
        WispEngine.getInstance().getAudioService().setInCallRingtone(R.raw.in_call_ringtone);
        startZangiServices();
    }

    /**
     * The configuration service is started first because the "continue" flag is read from it. That
     * flag defaults to false, so without a stored true value only configuration runs and no
     * connection, storage, contact, messaging or alarm work begins.
     */
    private void startZangiServices() {
        WispEngine.getInstance().getConfigurationService().start();
        if (WispEngine.getInstance().getConfigurationService().getBoolean("continue", false)) {
            WispEngine.getInstance().getConnectionManager().start();
            WispEngine.getInstance().getRecentService().start();
            WispEngine.getInstance().getStorageService().start();
            WispEngine.getInstance().getContactService().start();
            WispEngine.getInstance().getConfigurationService().start();
            WispEngine.getInstance().getMessagingService().start();
            // The alarm receiver is stored on the engine so that onDestroy can later cancel both
            // its foreground and background alarms.
            AlarmReceiver alarm = new AlarmReceiver();
            alarm.setAlarmIntentBackground(ZangiApplication.getContext());
            WispEngine.getInstance().setAlarmReceiver(alarm);
        }
    }

    /**
     * super runs first so the base service's own start handling comes before this class adds its
     * receivers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The intent is null when the system restarts the service under START_STICKY, hence the
        // check. An intent that carries event args is handled at once as an invite event.
        if (intent != null && intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS) != null) {
            handleInviteEvent(intent);
        }
        // Each receiver field is null until registered here and is set back to null in onDestroy,
        // so repeated start commands do not register a second copy.
        if (mRegistrationReceiver == null) {
            Logger.debug(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    Logger.debug(TAG,"!!!!! onReceive");
                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                    if (args == null) {
                        Logger.error(TAG, "Invalid event args");
                        return;
                    }
                    // A missing args extra is logged and ignored, so the in-progress flag below
                    // keeps its old value in that case.
                    RegistrationEventType state = args.getEventType();
                    // Only REGISTRATION_OK has an effect. The engine is initialized first, then
                    // the RTMP_REGISTRATION_OK broadcast is sent, "isRegistred" is stored as true,
                    // messaging is told the engine is connected, and push registration runs.
                    switch (state) {
                        case REGISTRATION_OK:
                            WispEngine.getInstance().initialize();
                            sendBroadcast(new Intent("com.zalrebex.wispapp.RTMP_REGISTRATION_OK"));
                            WispEngine.getInstance().getConfigurationService().putBoolean("isRegistred", true, true);
                            WispEngine.getInstance().getMessagingService().onEngineConnected();
                            PushRegistrar.registerForPush(ZangiApplication.getContext());
                            break;
                        default:
                            break;
                    }
                    // Updated for every registration event type, including those the switch
                    // ignores.
                    registrationInProgress = state == RegistrationEventType.REGISTRATION_INPROGRESS || state == RegistrationEventType.UNREGISTRATION_INPROGRESS;
                    Logger.debug(TAG,"!!!!! args ="+state.toString());
                }
            };
            registerAppReceiver(mRegistrationReceiver, new IntentFilter("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED"));
        }
        if (mInviteReceiver == null) {
            Logger.debug(TAG, "!!!!!Register Invite receiver");
            mInviteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    Logger.debug(TAG,"!!!!!Handle Invite");
                    handleInviteEvent(intent);
                }
            };
            registerAppReceiver(mInviteReceiver, new IntentFilter("com.zalrebex.wispapp.ACTION_INVITE_EVENT"));
        }
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Network events without args are ignored; otherwise the connection manager
                    // reacts to the change.
                    ZangiNetworkChangeEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);

                    if (args == null) {
                        Logger.error(TAG, "Invalid event args");
                        return;
                    }
                    WispEngine.getInstance().getConnectionManager().onNetworkChange();
                }
            };
            registerAppReceiver(mNetworkReceiver, new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE));
        }

        // Tells listeners for ACTION_STATE_EVENT that the service is running, on every start
        // command.
        Intent starterIntent = new Intent(ACTION_STATE_EVENT);
        starterIntent.putExtra("com.zalrebex.wispapp.started", true);
        sendBroadcast(starterIntent);
        // Push registration also runs here, so it happens on each start command and not only after
        // REGISTRATION_OK.
        PushRegistrar.registerForPush(ZangiApplication.getContext());
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }

    /**
     * Turns one invite event into call-side effects and a UI broadcast. It returns early, doing
     * nothing, when the args extra is missing or no AvSession exists for its session id. Otherwise
     * it runs the branch for the event type and finally starts the engine if it is not yet
     * running.
     */
    private void handleInviteEvent(final Intent intent) {
        ZangiInviteEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
        if (args == null) {
            Logger.error(TAG, "!!!!!Invalid event args");
            return;
        }

        Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.getSessionId());
        AvSession avSession = AvSession.getSession(args.getSessionId());

        if (avSession == null) {
            Logger.info(TAG,"PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
            return;
        }

        Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent Session" + avSession);

        // The media type decides, through MediaHandler.isCallMedia, whether call-only steps such
        // as ringtones, power lock and the foreground notification run.
        MediaHandler mediaType = args.getMediaType();
        Logger.error(TAG, "!!!!!Native invite: " + args.getEventType());
        switch (args.getEventType()) {
            case REMOTE_HOLD: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + avSession.getSessionId());
                // The hold sound starts only if this side is not already holding, so a remote hold
                // during a local hold plays no tone.
                if (!avSession.isOnHold()) {
                    WispEngine.getInstance().getAudioService().setHoldSound(R.raw.hold);
                    WispEngine.getInstance().getAudioService().playHoldSound();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REMOTE_HOLD, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case REMOTE_RESUME: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + avSession.getSessionId());
                // Resuming from the remote side stops the hold tone that REMOTE_HOLD may have
                // started.
                WispEngine.getInstance().getAudioService().stopHoldSound();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REMOTE_RESUME, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case LOCAL_HOLD_OK: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + avSession.getSessionId());
                WispEngine.getInstance().getAudioService().stopHoldSound();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.LOCAL_HOLD_OK, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case LOCAL_RESUME_OK: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + avSession.getSessionId());
                // After a local resume, the hold tone plays again only if the remote side still
                // holds the call.
                if (avSession.isRemoteHold()) {
                    WispEngine.getInstance().getAudioService().setHoldSound(R.raw.hold);
                    WispEngine.getInstance().getAudioService().playHoldSound();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.LOCAL_RESUME_OK, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            // An incoming call stops its ringtone and an outgoing one stops its ringback. Then the
            // code continues into the EARLY_MEDIA block below.
            case CONNECTED:
                if (avSession.isIncoming()) {
                    WispEngine.getInstance().getAudioService().stopRingtone();
                } else {
                    WispEngine.getInstance().getSoundService().stopRingback();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CONNECTED, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                // falls through: a connected call also switches to the in-call notification
            case EARLY_MEDIA: {
                if (MediaHandler.isCallMedia(mediaType)) {
                    // Stopping first matters: startOnForegroundService ignores calls while already
                    // in foreground, so without it the calling notification would stay instead of
                    // the in-call one.
                    stopOnForegroundService();
                    startOnForegroundService(19833898,
                            WispEngine.getInstance().createOngoingCallNotification(R.drawable.call_notification_icon, getString(R.string.string_incall)));

                }
                break;
            }
            case RINGING: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + avSession.getSessionId());
                Logger.info(TAG,"!!!!!Ringing start "+System.currentTimeMillis());
                if (MediaHandler.isCallMedia(mediaType)) {
                }
                Logger.info(TAG,"!!!!!Ringing stop"+System.currentTimeMillis());

                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.RINGING, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case OUTGOING:
            // Both types start an outgoing call, but only for call media and only when the session
            // has not started a fake call. In that case audio is reset and prepared, ringback
            // plays, the power lock is taken, the service goes to the foreground and the UI event
            // is sent. Otherwise no UI event is broadcast for these types.
            case INPROGRESS: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + avSession.getSessionId());
                if (MediaHandler.isCallMedia(mediaType)) {
                    if (!avSession.isFakeCallStarted()) {
                        WispEngine.getInstance().getAudioService().resetAudio();
                        WispEngine.getInstance().getAudioService().prepareOutgoingAudio();
                        WispEngine.getInstance().getSoundService().playRingback();
                        ZangiMainApplication.acquirePowerLock();
                        // Uses the same notification id as the INCOMING branch, so the incoming
                        // and outgoing calling notifications share one slot.
                        startOnForegroundService(19833892,
                                WispEngine.getInstance().createCallingNotification(R.drawable.call_notification_icon, getString(R.string.string_call_outgoing)));

                        Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + avSession.getSessionId());
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.OUTGOING, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                    }
                }
                break;
            }
            case VIDEO_ON: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.getInfo());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.VIDEO_ON, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case INFO: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + avSession.getSessionId());
                if (MediaHandler.isCallMedia(mediaType)) {
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INFO, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case POOR_CONNECTION: {
                // The session is fetched again by id, and the warning is only broadcast while the
                // call is not on hold.
                AvSession currentSession = AvSession.getSession(args.getSessionId());
                if (!currentSession.isOnHold()) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.POOR_CONNECTION, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                }
                break;
            }
            case MEDIA_UPDATED: {
                // Like POOR_CONNECTION, a media update reaches the UI only while the session is
                // not on hold.
                AvSession currentSession = AvSession.getSession(args.getSessionId());
                Logger.info(TAG,"MEDIA_UPDATED !!!!!!!!!!" + currentSession);
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + avSession.getSessionId());
                if (!currentSession.isOnHold() ) {
                    Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + avSession.getSessionId());
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.MEDIA_UPDATED, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                }
                break;
            }
            case AUDIO: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + avSession.getSessionId());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.AUDIO, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            // Ends the call and tears down every call resource: session hang-up, audio reset,
            // ringtone, ringback and hold tone, audio focus, power lock and foreground state. The
            // call_drop sound marks the failure before the UI is told.
            case FAILED: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + avSession.getSessionId());
                AvSession.hangUpSession(avSession);
                WispEngine.getInstance().getAudioService().resetAudio();
                WispEngine.getInstance().getAudioService().stopRingtone();
                WispEngine.getInstance().getSoundService().stopRingback();
                WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.call_drop);
                WispEngine.getInstance().getAudioService().playEndCallSound();
                WispEngine.getInstance().getAudioService().stopHoldSound();
                WispEngine.getInstance().getAudioService().releaseAudioFocus();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.FAILED, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case TERMWAIT:
            // Both types end the call with the same teardown as FAILED. The hang_up sound plays
            // only when the session is not waiting for an answer.
            case TERMINATED: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + avSession.getSessionId());
                AvSession.hangUpSession(avSession);
                WispEngine.getInstance().getAudioService().resetAudio();
                WispEngine.getInstance().getAudioService().stopRingtone();
                WispEngine.getInstance().getSoundService().stopRingback();
                WispEngine.getInstance().getAudioService().stopHoldSound();
                if (avSession != null && !avSession.isAnswerPending()) {
                    WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.hang_up);
                    WispEngine.getInstance().getAudioService().playEndCallSound();
                }
                WispEngine.getInstance().getAudioService().releaseAudioFocus();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.TERMINATED, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case INCOMPLETEADDRESS: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + avSession.getSessionId());
                // Same teardown as TERMINATED, except that the end sound is call_drop.
                AvSession.hangUpSession(avSession);
                WispEngine.getInstance().getAudioService().resetAudio();
                WispEngine.getInstance().getAudioService().stopRingtone();
                WispEngine.getInstance().getSoundService().stopRingback();
                WispEngine.getInstance().getAudioService().stopHoldSound();
                if (avSession != null && !avSession.isAnswerPending()) {
                    WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.call_drop);
                    WispEngine.getInstance().getAudioService().playEndCallSound();
                }
                WispEngine.getInstance().getAudioService().releaseAudioFocus();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INCOMPLETEADDRESS, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case UNAVAILABLE: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + avSession.getSessionId());
                // Teardown runs only for call media. Clearing FLAG_DISMISS_KEYGUARD on the
                // engine's current activity lets the lock screen come back after the call screen.
                // The UI event is sent for any media type.
                if (MediaHandler.isCallMedia(mediaType)) {
                    AvSession.hangUpSession(avSession);
                    WispEngine.getInstance().getSoundService().stopRingback();
                    WispEngine.getInstance().getAudioService().stopRingtone();
                    WispEngine.getInstance().getAudioService().stopHoldSound();
                    WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.call_drop);
                    WispEngine.getInstance().getAudioService().playEndCallSound();
                    WispEngine.getInstance().getAudioService().releaseAudioFocus();
                    if (WispEngine.getInstance().getActivity() != null) {
                        WispEngine.getInstance().getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.UNAVAILABLE, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case NOT_FOUND: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + avSession.getSessionId());
                // Same call-media-only teardown and keyguard handling as UNAVAILABLE.
                if (MediaHandler.isCallMedia(mediaType)) {
                    AvSession.hangUpSession(avSession);
                    WispEngine.getInstance().getSoundService().stopRingback();
                    WispEngine.getInstance().getAudioService().stopRingtone();
                    WispEngine.getInstance().getAudioService().stopHoldSound();
                    WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.call_drop);
                    WispEngine.getInstance().getAudioService().playEndCallSound();
                    WispEngine.getInstance().getAudioService().releaseAudioFocus();
                    if (WispEngine.getInstance().getActivity() != null) {
                        WispEngine.getInstance().getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
                }

                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NOT_FOUND, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case REQUEST_TIME_OUT: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + avSession.getSessionId());
                // Same call-media-only teardown and keyguard handling as UNAVAILABLE and
                // NOT_FOUND.
                if (MediaHandler.isCallMedia(mediaType)) {
                    AvSession.hangUpSession(avSession);
                    WispEngine.getInstance().getSoundService().stopRingback();
                    WispEngine.getInstance().getAudioService().stopRingtone();
                    WispEngine.getInstance().getAudioService().stopHoldSound();
                    WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.call_drop);
                    WispEngine.getInstance().getAudioService().playEndCallSound();
                    WispEngine.getInstance().getAudioService().releaseAudioFocus();
                    if (WispEngine.getInstance().getActivity() != null) {
                        WispEngine.getInstance().getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REQUEST_TIME_OUT, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case RESULT_CALL:
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + avSession.getSessionId());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.RESULT_CALL, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            case BUSY: {
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + avSession.getSessionId());
                // The session is hung up for any media type, but ringback and ringtone stop and
                // the busy tone plays only for call media. The power lock and foreground state are
                // released in both cases.
                AvSession.hangUpSession(avSession);
                if (MediaHandler.isCallMedia(mediaType)) {
                    WispEngine.getInstance().getSoundService().stopRingback();
                    WispEngine.getInstance().getAudioService().stopRingtone();
                    WispEngine.getInstance().getAudioService().playBusyTone();
                }
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.BUSY, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case NOCREDIT: {
                // The engine's no-credit handling runs before the call is hung up and its sounds
                // stop.
                WispEngine.getInstance().handleNoCredit();
                WispEngine.getInstance().getSoundService().stopRingback();
                AvSession.hangUpSession(avSession);
                WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.call_drop);
                WispEngine.getInstance().getAudioService().playEndCallSound();
                WispEngine.getInstance().getAudioService().stopHoldSound();
                WispEngine.getInstance().getAudioService().releaseAudioFocus();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NOCREDIT, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case NO_AUDIO: {
                // Same teardown and call_drop sound as FAILED.
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + avSession.getSessionId());
                AvSession.hangUpSession(avSession);
                WispEngine.getInstance().getAudioService().resetAudio();
                WispEngine.getInstance().getAudioService().stopRingtone();
                WispEngine.getInstance().getSoundService().stopRingback();
                WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.call_drop);
                WispEngine.getInstance().getAudioService().playEndCallSound();
                WispEngine.getInstance().getAudioService().stopHoldSound();
                WispEngine.getInstance().getAudioService().releaseAudioFocus();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NO_AUDIO, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                break;
            }
            case CLOSE_ANSWERING: {
                // After the usual teardown, the UI event type depends on direction:
                // CLOSE_ANSWERING_OUTGOING for an outgoing session, CLOSE_ANSWERING_INCOMING
                // otherwise.
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + avSession.getSessionId());
                AvSession.hangUpSession(avSession);
                WispEngine.getInstance().getAudioService().stopRingtone();
                WispEngine.getInstance().getSoundService().stopRingback();
                WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.call_drop);
                WispEngine.getInstance().getAudioService().playEndCallSound();
                WispEngine.getInstance().getAudioService().stopHoldSound();
                WispEngine.getInstance().getAudioService().releaseAudioFocus();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                if (avSession != null) {
                    if (avSession.isOutgoing()) {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_ANSWERING_OUTGOING, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                    } else {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_ANSWERING_INCOMING, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                    }
                }
                break;
            }
            case CLOSE_CALL_RESULT: {
                // Same teardown as CLOSE_ANSWERING, with a single CLOSE_CALL_RESULT event for
                // either direction.
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + avSession.getSessionId());
                AvSession.hangUpSession(avSession);
                WispEngine.getInstance().getAudioService().stopRingtone();
                WispEngine.getInstance().getSoundService().stopRingback();
                WispEngine.getInstance().getAudioService().setEndCallSound(R.raw.call_drop);
                WispEngine.getInstance().getAudioService().playEndCallSound();
                WispEngine.getInstance().getAudioService().stopHoldSound();
                WispEngine.getInstance().getAudioService().releaseAudioFocus();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                if (avSession != null) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_CALL_RESULT, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                }
                break;
            }
            // For call media, the session id is stored in MainZangiActivity's arguments, and the
            // service goes to the foreground with the incoming notification before the call screen
            // is shown. CALL_SCREEN_ACTION is set to 0, then audio is prepared, the ringtone
            // starts, the power lock is taken and the UI event is sent. Other media types do
            // nothing here.
            case INCOMING:
                Logger.info(TAG,"PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + avSession.getSessionId());
                if (MediaHandler.isCallMedia(mediaType)) {
                    Logger.info(TAG,"Native Incoming !!!!!!!!!!" + avSession);
                    if (avSession != null) {
                        MainZangiActivity.getArguments().putString("com.zalrebex.wispapp.AV_SESSION_ID", args.getSessionId());

                        startOnForegroundService(19833892,
                                WispEngine.getInstance().createCallingNotification(R.drawable.call_notification_icon, getString(R.string.string_call_incoming)));

                        MainZangiActivity.getArguments().putInt(AppConstants.CALL_SCREEN_ACTION, 0);
                        WispEngine.getInstance().getScreenService().showCallScreen();
                        WispEngine.getInstance().getAudioService().resetAudio();
                        WispEngine.getInstance().getAudioService().prepareIncomingAudio();
                        WispEngine.getInstance().getAudioService().setRingtone(R.raw.rington);
                        WispEngine.getInstance().getAudioService().startRingtone();
                        ZangiMainApplication.acquirePowerLock();
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INCOMING, avSession.getMediaSession(), args.getInfo(), avSession.createUi()));
                    }
                }
                break;
            default:
                break;
        }
        // Starts the engine lazily once an event with a valid session has been handled; events
        // rejected by the early returns do not reach this.
        if(!WispEngine.getInstance().isStarted())
            WispEngine.getInstance().start();
    }

    /**
     * Cancels both alarms set through the engine's alarm receiver, then unregisters each receiver
     * still held. Each field is set to null so a later onStartCommand would register a fresh copy,
     * and super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy()");
        if (WispEngine.getInstance().getAlarmReceiver() != null) {
            WispEngine.getInstance().getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
            WispEngine.getInstance().getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
        }

        if (mRegistrationReceiver != null) {
            unregisterReceiver(mRegistrationReceiver);
            mRegistrationReceiver = null;
        }
        if (mUnreadSmsReceiver != null) {
            unregisterReceiver(mUnreadSmsReceiver);
            mUnreadSmsReceiver = null;
        }
        if (mInviteReceiver != null) {
            unregisterReceiver(mInviteReceiver);
            mInviteReceiver = null;
        }
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        if(missedPushNotify != null){
            unregisterReceiver(missedPushNotify);
            missedPushNotify = null;
        }
        super.onDestroy();

    }

    /**
     * A null field means the receiver is not registered; onCreate, onStartCommand and onDestroy
     * rely on that to avoid double registration and double unregistration.
     */
    private BroadcastReceiver mUnreadSmsReceiver;
    private BroadcastReceiver mRegistrationReceiver;
    private BroadcastReceiver mInviteReceiver;
    private BroadcastReceiver mNetworkReceiver;
    private BroadcastReceiver missedPushNotify;

    /**
     * Time of the last quick chat launch in milliseconds, used for the 50 ms debounce. Being
     * static, it survives service re-creation within the process.
     */
    private static long lastQuickChat = -1;

    /**
     * On API 33 and above, receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps are not delivered to them. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sent as a sticky broadcast through the application context, so a UI receiver that registers
     * after the event still gets the last one.
     */
    private void broadcastUIEvent(ZangiUIEventArgs uiEventArgs) {
        Intent intent = new Intent("com.zalrebex.wispapp.ACTION_UI_EVENT");
        intent.putExtra(ZangiUIEventArgs.EXTRA_UI_ARGS, uiEventArgs);
        ZangiApplication.getContext().sendStickyBroadcast(intent);
    }

    /**
     * The result depends only on whether a ConversationActivity instance exists; the engine's
     * current activity is read only to be logged.
     */
    public boolean hasConversationActivity() {
        String currentActivity = String.valueOf(WispEngine.getInstance().getActivity());
        Logger.info(TAG, "!!!!!currentActivity" + currentActivity);
        return ConversationActivity.getInstance() != null;

    }

    /**
     * Only the first call while not in foreground takes effect. Later calls, even with another id
     * or notification, are ignored until stopOnForegroundService runs.
     */
    public void startOnForegroundService(int notificationId, Notification notification) {
        if (!onForegroundMode) {
            onForegroundMode = true;
            startForeground(notificationId, notification);
        }
    }

    /**
     * stopForeground(true) also removes the notification. A call while not in foreground does
     * nothing.
     */
    public void stopOnForegroundService() {
        if (onForegroundMode) {
            onForegroundMode = false;
            stopForeground(true);
        }
    }
}
