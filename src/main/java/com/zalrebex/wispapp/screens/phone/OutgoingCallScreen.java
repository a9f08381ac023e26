/*
 * Shows the screen for a call the user has placed while it connects and rings. It fills in the
 * callee's name, number and avatar, shows a calling, ringing or ended status, and lets the user
 * hang up or move audio between the phone or headset route, the speaker and Bluetooth. Call events
 * arrive through processUIEvent, which stores the event's session, updates the status text and
 * disables the controls once the call ends or fails. Audio-device callbacks from the app's audio
 * router keep the headsetOn and bluetoothOn flags and the speaker icon current. The fragment
 * registers for those callbacks in onAttach and unregisters in onDetach, so the flags are seeded
 * before onCreateView reads them. A no-credit event can open a dialog that closes the call and
 * offers credit purchase or an invite.
 */
package com.zalrebex.wispapp.screens.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.events.Analytics;
import com.analytics.events.AnalyticsLevel;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.BaseActionFragment.ScreenType;
import com.zalrebex.wispapp.screens.phone.listeners.UIEventListener;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.audio.routing.AppMediaRoutingType;
import com.zalrebex.zangi.core.media.listeners.BluetoothScoListener;
import com.zalrebex.zangi.core.media.listeners.HeadsetListener;
import com.zalrebex.zangi.core.media.listeners.MediaSessionListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.SafeTimer;

/**
 * Serves as the listener for call UI events, headset and Bluetooth changes and audio routing;
 * onAttach adds this instance to the router's three listener sets.
 */
public class OutgoingCallScreen extends BaseActionFragment
        implements UIEventListener, HeadsetListener, BluetoothScoListener , MediaSessionListener {
    /**
     * Read once in the constructor; it decides which of the two layouts onCreateView inflates.
     */
    private boolean                 videoEnabled;
    private ImageView               hangUpButton;
    private TextView                displayNumberView;
    private TextView                displayNameView;
    private ImageView               avatarView;
    private Drawable                defaultAvatar;
    private TextView                statusText;
    /**
     * Holds the most recently built credit or invite dialog, so its button handlers can cancel it
     * and onDestroy can dismiss it; each new dialog replaces the previous reference.
     */
    AlertDialog dialog;
    /**
     * Set by setSession, or by processUIEvent whenever an event carries a session;
     * handleCallOutCredit and the invite button read it, while the rest of the class asks
     * getCurrentSession.
     */
    private ZangiAVSessionUI session;

    private ZangiContact            contact;
    private String                  phoneNumber;
    /**
     * True when loadContactAvatar reports a matching contact; updateCallStatus then hides the
     * number view.
     */
    private boolean                 contactFound;
    private RelativeLayout          optionsLayout;
    private LinearLayout            speakerLayout;

    private ImageView               speakerButton;
    /**
     * Each route-choice click cancels and clears it before hiding the route chooser.
     */
    private SafeTimer               callTimer                   = null;
    protected static final String   CLASS_NAME                  = OutgoingCallScreen.class.getCanonicalName();
    private float                   volume                      = 0.0f;
    private ImageView               headsetButton;
    private ImageView               bluetoothButton;
    private ImageView               speakerButtonImage;

    /**
     * Seeded in onAttach from the audio router and kept current by the headset and Bluetooth
     * callbacks; onCreateView, the route clicks and onHeadsetRouted read them to choose the
     * speaker icon.
     */
    private boolean                 headsetOn;
    private boolean                 bluetoothOn;
    private RelativeLayout          videoSpeakerLayout;
    private ImageView               backgroundView;
    private View                    bgLayerView;

    /**
     * Drawable alpha runs from 0 to 255, so 75 leaves the round button backgrounds about 29
     * percent opaque.
     */
    private int overlayAlpha = 75;

    /**
     * Set by the RINGING event and not cleared in this class; updateCallStatus uses it to choose
     * ringing text over calling text.
     */
    private boolean ringing = false;

    Intent unregisterIntent;

    /**
     * Sets the class name as the screen tag and OUTGOING_CALL as the screen type, and fixes the
     * layout choice for this instance.
     */
    public OutgoingCallScreen(){
        setScreenTag(CLASS_NAME);
        setCurrentScreen(ScreenType.OUTGOING_CALL);
        this.videoEnabled =  AppConstants.VIDEO_CALL_ENABLED;

    }

    /**
     * Lets the caller supply the session before any event arrives; processUIEvent overwrites it
     * with any non-null session an event carries.
     */
    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unregisterIntent = new Intent("com.zalrebex.wispapp.PROXIMITY_SENSOR_UNREGISTER");
        Logger.debug(CLASS_NAME, "OnCreate session=!!!!!" + getCurrentSession());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView;
        // The video layout has an extra camera button, and its background gets the same
        // translucency as the other round buttons; the audio-only layout is inflated without it.
        if (this.videoEnabled) {
            contentView = inflater.inflate(R.layout.screen_outgoing_call, container, false);
            ImageView b = (ImageView) contentView.findViewById(R.id.video_phone_camera);
            b.getBackground().setAlpha(overlayAlpha);
        } else {
            contentView = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);
        }

        // The low-bandwidth notice is null-checked because a layout may lack it; when the mode is
        // off it becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
        View lowBandwidthInfo = contentView.findViewById(R.id.low_bandwidth_info);
        boolean isLow = getDatabaseManager().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false);

        if (lowBandwidthInfo != null) {
            lowBandwidthInfo.setVisibility(isLow ? View.VISIBLE : View.INVISIBLE);
        }

        optionsLayout = (RelativeLayout) contentView.findViewById(R.id.layout_options);


        hangUpButton = (ImageView) contentView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        displayNameView = (TextView) contentView.findViewById(R.id.dial_display_name);
        displayNumberView = (TextView) contentView.findViewById(R.id.dial_display_number);

        speakerButton = (ImageView) contentView.findViewById(R.id.video_phone_speaker);



        avatarView = (ImageView) contentView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        statusText = (TextView) contentView.findViewById(R.id.view_call_trying_textView_info);


        headsetButton = (ImageView) contentView.findViewById(R.id.headset_image);
        backgroundView = (ImageView) contentView.findViewById(R.id.calling_screen_bg);
        bgLayerView = contentView.findViewById(R.id.bg_layer_view);

        bluetoothButton = (ImageView) contentView.findViewById(R.id.bluetooth_image);
        speakerButtonImage = (ImageView) contentView.findViewById(R.id.speaker_image);

        speakerLayout = (LinearLayout) contentView.findViewById(R.id.speaker_layout);
        videoSpeakerLayout = (RelativeLayout) contentView.findViewById(R.id.video_speaker_layout_id);

        UiUtils.setRtlTextDirection(displayNameView);
        // These four buttons must exist in both layouts, because their backgrounds are used
        // without a null check.
        ImageView b;
        b = (ImageView) contentView.findViewById(R.id.video_phone_call_message);
        b.getBackground().setAlpha(overlayAlpha);
        b = (ImageView) contentView.findViewById(R.id.video_phone_mute);
        b.getBackground().setAlpha(overlayAlpha);
        b = (ImageView) contentView.findViewById(R.id.video_phone_keypad);
        b.getBackground().setAlpha(overlayAlpha);
        b = (ImageView) contentView.findViewById(R.id.video_phone_hold);
        b.getBackground().setAlpha(overlayAlpha);


        // Picks the first speaker icon from the flags set in onAttach; when both flags are true,
        // the headset icon wins because it is applied last.
        if (bluetoothOn) {
            speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
        }

        if (headsetOn) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }

        // Disables the button at once so repeated taps cannot start a second hang-up, and enables
        // it again only when hangUpCall returns false, so the user can retry.
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUpButton.setEnabled(false);
                statusText.setText(R.string.call_end);
                if (!hangUpCall()) {
                    hangUpButton.setEnabled(true);
                }

            }
        });

        // Chooses the phone or headset route, turns off the session's audio processing and closes
        // the route chooser; the icon depends on whether a headset is plugged in.
        headsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (headsetOn) {
                    speakerButton.setBackgroundResource(R.drawable.headset_select);
                } else {
                    speakerButton.setBackgroundResource(R.drawable.phone_select);
                }
                if (callTimer != null) {
                    callTimer.cancel();
                    callTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
                AvSession session = getCurrentSession();
                if (session != null) {
                    session.setAudioProcessing(false);
                }
                getZangiApp().getAudioRouter().routeToHeadset();
            }
        });

        // Follows the headset choice but uses the Bluetooth route and icon; audio processing is
        // switched off here too.
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AvSession session = getCurrentSession();
                if (session != null) {
                    session.setAudioProcessing(false);
                }
                speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
                getZangiApp().getAudioRouter().routeToBluetooth();
                if (callTimer != null) {
                    callTimer.cancel();
                    callTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });

        // Only the speaker route turns the session's audio processing on; the headset and
        // Bluetooth choices turn it off.
        speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakerButton.setBackgroundResource(R.drawable.speaker_select);
                AvSession s = getCurrentSession();
                if (s != null) s.setAudioProcessing(true);
                getZangiApp().getAudioRouter().routeToSpeaker();

                if (callTimer != null) {
                    callTimer.cancel();
                    callTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);

            }
        });

        // Turns the speaker on from the earpiece and off from the speaker, and updates the icon to
        // match. A Bluetooth route is reapplied; if no Bluetooth device is connected, it falls
        // back to the phone route.
        videoSpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AvSession s = getCurrentSession();
                // Reads the current route on every click rather than caching it, so a route
                // changed elsewhere is honoured; any other routing type makes the click do
                // nothing.
                if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_EARPIECE) {
                    if (s != null) s.setAudioProcessing(true);
                    getZangiApp().getAudioRouter().routeToSpeaker();
                    speakerButton.setBackgroundResource(R.drawable.speaker_select);
                } else if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_SPEAKER) {
                    if (s != null)
                        s.setAudioProcessing(false);
                    getZangiApp().getAudioRouter().routeToHeadset();
                    if (headsetOn) {
                        speakerButton.setBackgroundResource(R.drawable.headset_select);
                    } else {
                        speakerButton.setBackgroundResource(R.drawable.phone_select);
                    }
                } else if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_BLUETOOTH) {
                    // bluetoothOn is cleared by onBluetoothDisconnected. If the router still
                    // reports the Bluetooth route after that, this branch goes to the fallback.
                    if (bluetoothOn) {
                        if (s != null) {
                            s.setAudioProcessing(false);
                        }
                        getZangiApp().getAudioRouter().routeToBluetooth();
                        speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
                    } else {
                        // Unlike the other branches, this fallback leaves the session's audio
                        // processing setting unchanged.
                        getZangiApp().getAudioRouter().routeToHeadset();
                        if (headsetOn) {
                            speakerButton.setBackgroundResource(R.drawable.headset_select);
                        } else {
                            speakerButton.setBackgroundResource(R.drawable.phone_select);
                        }
                    }

                }
            }
        });

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logged each time the view is created, so a recreated view logs the event again.
        Analytics.logEvent("Start outgoing call", AnalyticsLevel.Info);
    }

    /**
     * Fills in the callee's details and the status from the current session, and runs on every
     * onResume. With no session, the status shows busy and finishIfNoCalls is called before
     * returning.
     */
    public void updateCallStatus() {
        AvSession session = getCurrentSession();
        if (session == null) {
            Logger.debug(CLASS_NAME, "AVSESSION NULL!!!!!");
            statusText.setText(getActivity().getText(R.string.user_busy));
            finishIfNoCalls();
            return;
        }

        // The session's local number is both the number shown and the key for the contact lookup.
        phoneNumber = session.getLocalNumber();
        String zipCode = PhoneUtils.getZipCode();
        contact = getContactManager().findContactByNumber(phoneNumber);

        displayNumberView.setText(phoneNumber);
        // The number without its plus, worked out against the zip code, is passed to
        // loadContactAvatar, which returns whether a contact was found.
        String numberWithoutPlus = PhoneUtils.getNumberWithoutPlus(phoneNumber, zipCode, true);
        contactFound = loadContactAvatar(contact, avatarView, backgroundView, bgLayerView, displayNameView, numberWithoutPlus, R.drawable.default_contact_avatar);

        // Fitting the name waits for a posted runnable because a view has no width until it is
        // laid out; isAdded skips the work if the fragment has been detached by then.
        displayNameView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    fitTextToWidth(displayNameView, displayNameView.getTextSize());
                }
            }
        });
        boolean isShortNumber = PhoneUtils.isShortNumber(phoneNumber);
        // from here on: true when a non-short number is called in an audio-only session
        isShortNumber = !isShortNumber && getCurrentSession().isAudioOnly();
        // Two independent if/else pairs follow, one for each value of the flag, so exactly one
        // status text is set. Example: a non-short number in an audio-only session shows calling
        // plus the call-out word before any RINGING event, and ringing plus it afterwards.
        if (!ringing && isShortNumber) {
            if (this.contactFound) displayNumberView.setVisibility(View.GONE);
            String text = getText(R.string.calling).toString() +" "+ getText(R.string.call_out).toString();
            statusText.setText(text);
        }

        else if (ringing && isShortNumber) {
            if (contactFound) displayNumberView.setVisibility(View.GONE);
            String text = getText(R.string.ringing_txt).toString() +" "+ getText(R.string.call_out).toString();
            statusText.setText(text);
        }

        if (!ringing && !isShortNumber) {
            if (this.contactFound) displayNumberView.setVisibility(View.GONE);
            statusText.setText(getText(R.string.calling));
        }

        else if (ringing && !isShortNumber) {
            if (this.contactFound) displayNumberView.setVisibility(View.GONE);
            statusText.setText(getText(R.string.ringing_txt));
        }
    }


    /**
     * Builds a non-cancelable dialog, or does nothing while the fragment has no activity. Cancel
     * closes the call only when a class is passed, and every caller here passes one; Learn how
     * closes the call and then calls openBuyCredit.
     */
    protected void showCallDialog(int messageId, int titleId, final Class<?> cls) {
        if (getActivity() != null) {
            dialog = DialogUtils.createDialogBuilder(getActivity()).create();
            dialog.setTitle(titleId);
            dialog.setCancelable(false);
            dialog.setMessage(getString(messageId));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.cancel();
                    if (cls != null) {
                        closeCall();
                    }
                }
            });

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeCall();
                    openBuyCredit();
                }
            });
            dialog.show();
        }
    }

    /**
     * Clears the saved call-out preference first, then picks a dialog. An internal call shows the
     * add-credit prompt if CALL_OUT_ACTION is set and clears that flag, so the next time shows the
     * timeout text. A call that is not internal, or has no call info, gets the invite dialog. With
     * no stored session the timeout dialog is shown.
     */
    private void handleCallOutCredit() {
        CallHelper.saveCallOutPreference(false);
        if (session != null) {
            if (session.getCallInfo() != null && session.getCallInfo().isInternal()) {
                boolean callOutAction = getPreferences().getBoolean("CALL_OUT_ACTION", false);
                if (callOutAction) {
                    getPreferences().putBoolean("CALL_OUT_ACTION", false);
                    showCallDialog(R.string.call_out_text, R.string.call_out_add_credit, HomeActivity.class);
                } else {
                    showCallDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
                }
            } else {
                showInviteDialog(R.string.send_invitation);
            }
        } else {
            showCallDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
        }
    }

    /**
     * Every one of its three buttons closes the call: Invite first sends the default invite SMS to
     * the session's conversation JID, Learn how then calls openBuyCredit, and Cancel dismisses the
     * dialog first.
     */
    private void showInviteDialog(int messageId) {
        dialog = DialogUtils.createDialogBuilder(getActivity()).create();
        dialog.setTitle(R.string.call_out_add_credit);
        dialog.setMessage(getString(messageId));
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.invite_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getCurrentSession();
                // Needs the stored session to be non-null, which handleCallOutCredit checks before
                // it opens this dialog.
                sendInviteSmsDefault(session.getConvJid());
                closeCall();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                closeCall();
                openBuyCredit();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.cancel();
                closeCall();
            }
        });
        dialog.show();
    }

    /**
     * Refreshing on every resume brings the contact details and status up to date when the user
     * returns, and a session that has gone by then takes the busy path.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateCallStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Dismisses any dialog still showing so it does not outlive the fragment's activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Takes the event's session when it has one, then updates the screen by event type; the end
     * states disable the controls so nothing acts on a closed call. Event types not listed return
     * without changes.
     */
    @Override
    public void processUIEvent(ZangiUIEventArgs e) {
        ZangiAVSessionUI s = e.getSession();
        if (s != null) {
            this.session = s;
        }
        switch (e.getEventType()) {
            case INCOMING:
                CallHelper.saveCallOutPreference(false);
                break;
            case RINGING:
                // In an audio-only call the call-out word follows ringing unless the number is
                // short; a short number still gets the separating space, as in ringing text plus a
                // trailing space. ringing is set afterwards, so a later updateCallStatus keeps
                // ringing text.
                if (getCurrentSession().isAudioOnly()) {
                    boolean isShortNumber = PhoneUtils.isShortNumber(phoneNumber);
                    String text = getText(R.string.ringing_txt).toString() +" "+ (isShortNumber == true ? "" : getText(R.string.call_out).toString());
                    statusText.setText(text);
                } else {
                    statusText.setText(getText(R.string.ringing_txt));
                }
                ringing = true;
                break;
            case TERMINATED:
            case TERMWAIT:
                Logger.debug(CLASS_NAME, "!!!!!TERMINATED");
                Logger.debug(CLASS_NAME, "PING-PONG processUIEvent TERMINATED");
                disableControls();
                statusText.setText(R.string.call_end);
                break;
            // A failed close shows the failure text instead of the ended text.
            case CLOSE_CALL_RESULT:
                Logger.debug(CLASS_NAME, "!!!!!TERMINATED");
                Logger.debug(CLASS_NAME, "PING-PONG processUIEvent TERMINATED");
                statusText.setText(R.string.call_failed);
                disableControls();
                break;

            case REQUEST_TIME_OUT:
            case UNAVAILABLE:
                Logger.debug(CLASS_NAME, "UNAVAILABLE");
                statusText.setText(R.string.call_end);
                disableControls();
                break;
            // With the no-credit dialog switched off, the preference is cleared and the calling
            // activity is closed at once.
            case NOCREDIT:
                if (AppConstants.NO_CREDIT_DIALOG_ENABLED) {
                    handleCallOutCredit();
                } else {
                    CallHelper.saveCallOutPreference(false);
                    closeCallingActivity();
                }
                break;
            case INFO:
                Logger.debug(CLASS_NAME, "INFO");
                break;
            default:
                return;
        }
    }

    /**
     * Disables the hang-up button, the speaker toggle and the three route-choice images; nothing
     * in this class enables them again.
     */
    private void disableControls() {
        hangUpButton.setEnabled(false);
        videoSpeakerLayout.setEnabled(false);
        headsetButton.setEnabled(false);
        bluetoothButton.setEnabled(false);
        speakerButtonImage.setEnabled(false);
    }

    public void onAudioRouteReset() {
    }

    public void onAudioRouteReady() {
    }

    /**
     * Clears both flags. The speaker icon is highlighted only while the router still reports the
     * Bluetooth route. When the route chooser is visible, its Bluetooth button is dimmed to the
     * overlay alpha.
     */
    @Override
    public void onBluetoothDisconnected() {
        headsetOn = false;
        bluetoothOn = false;
        if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_BLUETOOTH) {
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
        } else {
            speakerButton.setBackgroundResource(R.drawable.speaker);
        }
        if (speakerLayout.isShown()) {
            bluetoothButton.getBackground().setAlpha(overlayAlpha);
        }
    }

    /**
     * Only records the flag; the icon changes when onBluetoothRouted reports the route.
     */
    @Override
    public void onBluetoothConnected() {
        bluetoothOn = true;
    }

    @Override
    public void onHeadsetDisconnected() {
        headsetOn = false;
            // The icon is changed only when the call manager reports the earpiece route.
            if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_EARPIECE) {
                speakerButton.setBackgroundResource(R.drawable.phone_select);
            }

        // While the route chooser is showing, its headset button goes back to the phone icon.
        if (speakerLayout.isShown()) {
            headsetButton.setBackgroundResource(R.drawable.phone);
        }
    }

    /**
     * Mirrors onHeadsetDisconnected: the icon changes only on the earpiece route, so a speaker or
     * Bluetooth route keeps its icon.
     */
    @Override
    public void onHeadsetConnected() {
        headsetOn = true;
        if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_EARPIECE) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }
        if (speakerLayout.isShown()) {
            headsetButton.setBackgroundResource(R.drawable.headset);
        }
    }

    /**
     * Shows the Bluetooth icon; the headset choice also shows the phone icon unless a wired
     * headset is plugged in.
     */
    @Override
    public void onBluetoothRouted() {
        speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
        if (!headsetOn) {
            headsetButton.setBackgroundResource(R.drawable.phone);
        }
    }

    /**
     * Every branch resets the toggle's background. The speaker icon changes only while Bluetooth
     * is connected, and then shows headset or phone by the headset flag; without Bluetooth the
     * icon set by the click handlers stays.
     */
    @Override
    public void onHeadsetRouted() {
        if (bluetoothOn && headsetOn) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        } else if (bluetoothOn && !headsetOn) {
            speakerButton.setBackgroundResource(R.drawable.phone_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        } else {
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        }
    }

    @Override
    public void onSpeakerRouted() {
        speakerButton.setBackgroundResource(R.drawable.speaker_select);
    }


    /**
     * Registers for Bluetooth, headset and routing callbacks, then seeds the flags. Bluetooth
     * counts as connected when the router has a device address, and the headset flag comes from
     * whether audio currently goes through a headset.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getZangiApp().getAudioRouter().getBluetoothListeners().addListener(this);
        getZangiApp().getAudioRouter().getHeadsetListeners().addListener(this);
        getZangiApp().getAudioRouter().getRoutingListeners().addListener(this);

        bluetoothOn = getZangiApp().getAudioRouter().getConnectedDeviceAddress() != null;

        headsetOn = getZangiApp().getAudioRouter().isAudioGoesByHeadset();
    }

    /**
     * Removes the three registrations made in onAttach, so callbacks that touch views stop once
     * the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getZangiApp().getAudioRouter().getBluetoothListeners().removeListener(this);
        getZangiApp().getAudioRouter().getHeadsetListeners().removeListener(this);
        getZangiApp().getAudioRouter().getRoutingListeners().removeListener(this);
        Logger.error(CLASS_NAME, "!!!!!onDetach!!!");
    }
}
