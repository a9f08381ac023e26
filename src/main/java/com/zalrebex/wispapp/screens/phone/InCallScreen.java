/*
 * Shows an ongoing voice or video call and lets the user control it. onCreateView inflates one of
 * two layouts, depending on whether video calling is enabled, and wires the call controls: hangup,
 * mute, hold, the DTMF keypad sheet, audio route choice, video upgrade and a jump to the home
 * screen. bindSession then finds the call session, fills in the caller's name, number and avatar,
 * and either starts a once-per-second timer or first waits for audio. processUIEvent receives call
 * events that stop or start these timers and set the status text. The audio router's routing,
 * headset and bluetooth callbacks, registered in onAttach and removed in onDetach, keep the
 * speaker button icon in step with the real output. The session is held in a static field, so
 * every instance works on the same call.
 */
package com.zalrebex.wispapp.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.BaseActionFragment.ScreenType;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.phone.listeners.UIEventListener;
import com.zalrebex.wispapp.screens.phone.listeners.VideoCallListener;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.routing.AppMediaRoutingType;
import com.zalrebex.zangi.core.media.listeners.BluetoothScoListener;
import com.zalrebex.zangi.core.media.listeners.HeadsetListener;
import com.zalrebex.zangi.core.media.listeners.MediaSessionListener;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.Predicate;
import com.zalrebex.zangi.core.util.SafeTimer;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.text.SimpleDateFormat;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own UI event, headset, bluetooth, routing and statistics listener. The three router
 * listener lists are joined in onAttach and left in onDetach. The statistics listener is set in
 * onCreateView and cleared in onDestroy.
 */
public class InCallScreen extends BaseActionFragment implements UIEventListener, HeadsetListener, BluetoothScoListener,
    MediaSessionListener, StatisticListener {
    private static final String TAG = InCallScreen.class.getCanonicalName();

    private final SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
    /**
     * True after lockControls has disabled and dimmed the call buttons. The per-second timer task
     * checks it so it locks or unlocks only when the state actually changes.
     */
    private boolean controlsLocked = false;
    /**
     * Whether audio goes through a wired headset. It is read from the router in onAttach and
     * updated by onHeadsetConnected and onHeadsetDisconnected. It picks the headset icon over the
     * phone icon wherever the earpiece route is shown.
     */
    private boolean headsetSelected;
    /**
     * Starts true when the route is the earpiece at attach time. onHeadsetRouted sets it and
     * onSpeakerRouted clears it. onCreateView and the route cycle read it.
     */
    private boolean earpieceSelected;
    /**
     * Milliseconds since the session start time. It is recomputed on each timer tick while the
     * call is neither held nor remotely held.
     */
    private long callElapsedMs;
    /**
     * One-shot task scheduled 1500 ms after binding a session that is not pending. While it is
     * non-null the screen is still waiting for the AUDIO event, which cancels it and starts the
     * call timer.
     */
    private TimerTask audioWaitTask = null;
    /**
     * Alpha on Drawable's 0 to 255 scale, used for dimmed, disabled buttons. Enabled buttons use
     * 250.
     */
    private int dimAlpha = 75;
    /**
     * Set only by startCallTimer. Its null check there keeps a single repeating task per screen.
     * Hangup and the end, no-audio and close events cancel it and set it back to null.
     */
    private TimerTask callTimerTask = null;
    private SafeTimer audioWaitingTimer;
    private SafeTimer timerInCall;
    private boolean videoEnabled;
    private ZangiContact contact;
    private View.OnClickListener keypadListener;
    private View.OnClickListener hangupListener;
    private View.OnClickListener videoCallListener;
    private String remoteNumber;
    private ImageView speakerButton;
    private boolean speakerEnabled;
    private TextView displayNumber;
    private TextView displayName;
    private ImageView avatarView;
    private Drawable defaultAvatar;
    private View bgLayerView;
    private boolean returnToCallPending;
    private RelativeLayout layoutOptions;
    private ImageView callingScreenBg;
    private LinearLayout speakerLayout;
    /**
     * Cancelled and cleared each time a route is picked from the route menu.
     */
    private SafeTimer routeMenuTimer = null;
    private ImageView headsetImage;
    private ImageView bluetoothImage;
    private ImageView speakerImage;
    private RelativeLayout videoSpeakerLayout;
    private RelativeLayout videoCallMessageLayout;
    private ImageView videoPhoneMessage;
    View inCallView;
    /**
     * Static, so it is shared by every instance of this screen. bindSession assigns it, either the
     * first active session or the one for a connected call id, and LOCAL_RESUME_OK fills it from
     * getCurrentSession when it is null.
     */
    public static AvSession avSession;
    private ImageView hangupButton;
    private ImageView cameraButton;
    private ImageView muteButton;
    private ImageView holdButton;
    private LinearLayout endCallLayout;
    private LinearLayout endCallOpenKeypadLayout;
    private RelativeLayout videoCameraLayout;
    private RelativeLayout videoMuteLayout;
    private RelativeLayout videoHoldLayout;
    private TextView infoText;
    /**
     * Static hold flag. toggleHold writes it, and LOCAL_RESUME_OK clears it.
     */
    public static boolean onHold;
    private AudioManager audioManager;
    private LinearLayout dtmfKeypadLayout;
    private TextView bcStatsText;
    /**
     * Created in the constructor and cancelled in onDestroy through cancelBlankTimer.
     */
    private final SafeTimer blankPacketTimer;

    /**
     * Builds the click listeners before any view exists. They reference view fields such as
     * hangupButton and infoText, which onCreateView assigns, so they only work once the view has
     * been created.
     */
    public InCallScreen() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.IN_CALL);
        videoEnabled = AppConstants.VIDEO_CALL_ENABLED;
        blankPacketTimer = new SafeTimer("Timer Blank Packet");
        keypadListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored when no session is bound.
                if (avSession != null) {
                    // Each keypad button carries its key as a tag. Tag 10 becomes "*", 11 becomes
                    // "#", and any other value is sent as its decimal digits, so tag "7" sends
                    // "7".
                    int digit = StringUtils.parseIntOr(v.getTag().toString(), -1);
                    String tone;
                    if (digit == 10) {
                        tone = "*";
                    } else if (digit == 11) {
                        tone = "#";
                    } else {
                        tone = Integer.toString(digit);
                    }
                    avSession.handleDigits(tone);
                }
            }
        };
        hangupListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Disables the button so another tap cannot start a second hangup. onResume
                // enables it again.
                hangupButton.setEnabled(false);
                // Stops the per-second timer before clearing the task reference. The null check on
                // callTimerTask then shows that no timer is running. The same cancel sequence
                // appears in processUIEvent.
                if(callTimerTask != null) {
                    timerInCall.cancel();
                    timerInCall.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                // Also drops any pending "answering" update, so it cannot overwrite the
                // end-of-call text set next.
                if(audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                infoText.setText(R.string.call_end);
                hangUpCall();
            }
        };
        videoCallListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video starts only when camera and record permission are granted; the argument
                // writes come first so that the activity handling the video call can read them.
                if (ZangiMainApplication.haveCameraAndRecordPermission(WispEngine.getInstance().getActivity(), true)) {
                    getActivityArgs().putBoolean(AppConstants.TURN_ON_LOCAL_VIDEO, true);
                    getActivityArgs().putInt(AppConstants.CALL_SCREEN_ACTION, 3);
                    Logger.info(TAG, "ScreenInCall videoCall Button clicked");
                    ((VideoCallListener) getActivity()).processVideoCall("true");
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreateView");
        // Only the video layout has the camera controls. With video disabled, videoCameraLayout
        // and cameraButton stay null, and every later use of them is guarded by videoEnabled.
        if (videoEnabled) {
            inCallView = inflater.inflate(R.layout.screen_in_call, container, false);
            videoCameraLayout = (RelativeLayout) inCallView.findViewById(R.id.video_camera_layout_id);
            cameraButton = (ImageView) inCallView.findViewById(R.id.video_phone_camera);
            videoCameraLayout.setOnClickListener(videoCallListener);
            cameraButton.getBackground().setAlpha(250);
        } else {
            inCallView = inflater.inflate(R.layout.screen_in_call_when_video_disable, container, false);
        }
        // The low-bandwidth view may be missing from the inflated layout, hence the null check.
        // When the preference is off (the default is false) the view is INVISIBLE, so it still
        // takes up its space.
        View lowBandwidth = inCallView.findViewById(R.id.low_bandwidth_info);
        int bandwidthVisibility = getPreferences().getBoolean(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false) ? View.VISIBLE : View.INVISIBLE;
        if (lowBandwidth != null) {
            lowBandwidth.setVisibility(bandwidthVisibility);
        }
        Logger.info(TAG, "stopRingBackTone from in call screen");
        layoutOptions = (RelativeLayout) inCallView.findViewById(R.id.layout_options);
        callingScreenBg = (ImageView) inCallView.findViewById(R.id.calling_screen_bg);
        speakerLayout = (LinearLayout) inCallView.findViewById(R.id.speaker_layout);
        // Keeps the screen awake while the options layout is shown.
        layoutOptions.setKeepScreenOn(true);

        hangupButton = (ImageView) inCallView.findViewById(R.id.view_call_trying_imageButton_hang);
        endCallLayout = (LinearLayout) inCallView.findViewById(R.id.end_call_ayout);
        ImageView endCallImage = (ImageView) inCallView.findViewById(R.id.call_trying_imageButton_hang_image_view);
        ImageView hideKeypad = (ImageView) inCallView.findViewById(R.id.hide_keypad_button_image);
        endCallOpenKeypadLayout = (LinearLayout) inCallView.findViewById(R.id.end_call_ayout_oppen_keypad);
        displayName = (TextView) inCallView.findViewById(R.id.incall_display_name);
        displayNumber = (TextView) inCallView.findViewById(R.id.incall_display_number);
        headsetImage = (ImageView) inCallView.findViewById(R.id.headset_image);
        bluetoothImage = (ImageView) inCallView.findViewById(R.id.bluetooth_image);
        speakerImage = (ImageView) inCallView.findViewById(R.id.speaker_image);
        videoPhoneMessage = (ImageView) inCallView.findViewById(R.id.video_phone_message);
        bcStatsText = (TextView) inCallView.findViewById(R.id.in_call_screen_bc);
        videoSpeakerLayout = (RelativeLayout) inCallView.findViewById(R.id.video_speaker_layout_id);
        // Hidden from the start, although updateBCStatistic keeps its text current.
        bcStatsText.setVisibility(View.GONE);
        UiUtils.setRtlTextDirection(displayName);

        // Headset entry of the route menu. It shows the headset icon when a wired headset is
        // connected and the phone icon otherwise. It then closes the menu, turns audio processing
        // off and routes to the headset.
        headsetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headsetSelected) {
                    speakerButton.setBackgroundResource(R.drawable.headset_select);
                } else {
                        speakerButton.setBackgroundResource(R.drawable.phone_select);
                }
                if (routeMenuTimer != null) {
                    routeMenuTimer.cancel();
                    routeMenuTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
                avSession.setAudioProcessing(false);
                getZangiApp().getAudioRouter().routeToHeadset();
            }
        });

        // Bluetooth entry of the route menu. Like the headset entry, it turns audio processing off
        // before rerouting.
        bluetoothImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avSession.setAudioProcessing(false);
                speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
                getZangiApp().getAudioRouter().routeToBluetooth();
                if (routeMenuTimer != null) {
                    routeMenuTimer.cancel();
                    routeMenuTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });

        // Speaker entry. It is the only menu choice that turns audio processing on; the route
        // cycle below also turns it on only when it moves to the speaker.
        speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerButton.setBackgroundResource(R.drawable.speaker_select);
                avSession.setAudioProcessing(true);
                getZangiApp().getAudioRouter().routeToSpeaker();
                if (routeMenuTimer != null) {
                    routeMenuTimer.cancel();
                    routeMenuTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });

        avatarView = (ImageView) inCallView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        ImageView videoKeypad = (ImageView) inCallView.findViewById(R.id.video_phone_keypad);
        RelativeLayout videoKeypadLayout = (RelativeLayout) inCallView.findViewById(R.id.video_keypad_layout_id);
        videoCallMessageLayout = (RelativeLayout) inCallView.findViewById(R.id.video_call_message_layout_id);
        muteButton = (ImageView) inCallView.findViewById(R.id.video_phone_mute);
        holdButton = (ImageView) inCallView.findViewById(R.id.video_phone_hold);
        speakerButton = (ImageView) inCallView.findViewById(R.id.video_phone_speaker);
        videoMuteLayout = (RelativeLayout) inCallView.findViewById(R.id.video_mute_layout_id);
        videoHoldLayout = (RelativeLayout) inCallView.findViewById(R.id.video_hold_layout_id);
        // 250 of 255 keeps the enabled buttons almost opaque; lockControls lowers these same
        // backgrounds to dimAlpha.
        videoKeypad.getBackground().setAlpha(250);
        holdButton.getBackground().setAlpha(250);
        speakerButton.getBackground().setAlpha(250);
        muteButton.getBackground().setAlpha(250);
        videoPhoneMessage.getBackground().setAlpha(250);
        // An active audio session makes this call setMixerMuted(true) and switch the mute button to
        // its selected look, so the mute and selected states line up the way toggleMute sets them.
        if (avSession != null && (avSession.isAudioActive())) {
            avSession.setMixerMuted(true);
            muteButton.setBackgroundResource(R.drawable.mic_select);
            videoMuteLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
        // Restores the selected hold look if the screen is rebuilt while the call is held.
        if (avSession != null && (avSession.isOnHold())) {
            holdButton.setBackgroundResource(R.drawable.hold_select);
            videoHoldLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
        // Picks the speaker button icon from the router's current route. On the earpiece route the
        // icon depends on the flags: headset first, then phone, else the plain speaker.
        if(getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_BLUETOOTH) {
            speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
        }
        if(getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_EARPIECE) {
            if (headsetSelected) {
                speakerButton.setBackgroundResource(R.drawable.headset_select);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
            } else if (earpieceSelected)  {
                    speakerButton.setBackgroundResource(R.drawable.phone_select);
                    videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
            } else {
                speakerButton.setBackgroundResource(R.drawable.speaker);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
            }
        }
        if(getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_SPEAKER) {
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
        // Runs after the route checks, so a connected wired headset shows the headset icon
        // whatever the route. For example, it replaces the speaker_select set just above.
        if (headsetSelected) {
            headsetImage.setBackgroundResource(R.drawable.phone);
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        dtmfKeypadLayout = (LinearLayout) inCallView.findViewById(R.id.view_incall_layout_dtmf_keypad);
        // The hangup button goes through the shared listener, which cancels the timers. The
        // end-call image below calls hangUpCall directly.
        hangupButton.setOnClickListener(hangupListener);
        endCallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUpCall();
            }
        });
        // Opens the keypad bottom sheet with the same hangup listener, so ending the call from the
        // sheet runs the same timer cleanup.
        videoKeypadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeypadBottomSheet keypadBottomSheet = new KeypadBottomSheet();
                keypadBottomSheet.setHangUpListener(hangupListener);
                keypadBottomSheet.show(getActivity().getSupportFragmentManager(), " Keypad BottomSheet ");
            }
        });

        // Hides the inline keypad and its end-call row and brings back the normal end-call row.
        // restoreAudioRoute does the same.
        hideKeypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dtmfKeypadLayout.setVisibility(View.GONE);
                endCallOpenKeypadLayout.setVisibility(View.GONE);
                endCallLayout.setVisibility(View.VISIBLE);
            }
        });

        videoMuteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute(muteButton);
            }
        });

        videoHoldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHold();
            }
        });

        // Cycles the audio route depending on the currently routed output
        videoSpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The route cycle depends on the current route: the earpiece moves to the speaker,
                // bluetooth moves to the earpiece, and the speaker moves to bluetooth only when
                // earpieceSelected is set; otherwise to the earpiece.
                AvSession session = getCurrentSession();
                if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_EARPIECE) {
                    if(session != null) {
                        session.setAudioProcessing(true);
                    }
                    getZangiApp().getAudioRouter().routeToSpeaker();
                    speakerButton.setBackgroundResource(R.drawable.speaker_select);
                } else if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_BLUETOOTH) {
                    if(session != null) {
                        session.setAudioProcessing(false);
                    }
                    getZangiApp().getAudioRouter().routeToHeadset();
                    if (headsetSelected) {
                        speakerButton.setBackgroundResource(R.drawable.headset_select);
                    } else {
                        speakerButton.setBackgroundResource(R.drawable.phone_select);
                    }
                } else if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_SPEAKER) {
                    if(earpieceSelected)  {
                        if(session != null) {
                            session.setAudioProcessing(false);
                        }
                        getZangiApp().getAudioRouter().routeToBluetooth();
                        speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
                    } else {
                        if(session != null) {
                            session.setAudioProcessing(false);
                        }
                        getZangiApp().getAudioRouter().routeToHeadset();
                        if (headsetSelected) {
                            speakerButton.setBackgroundResource(R.drawable.headset_select);
                        } else {
                            speakerButton.setBackgroundResource(R.drawable.phone_select);
                        }
                    }
                }
            }
        });

        // Sets returnToCallPending before leaving for HomeActivity. onDetach reads the flag and
        // shows the home screen's return-to-call control.
        videoCallMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToCallPending = true;
                Intent intent = new Intent(getContext(), HomeActivity.class);
                startActivity(intent);
            }
        });
        // Receives the statistics callbacks; onDestroy unregisters it.
        ZangiWrapper.setStatisticListener(this);
        // A null call id makes bindSession pick the first active session. This must come after
        // infoText's parent view and the display fields have been found.
        bindSession(null, inCallView);
        // Shows the last stored bc value, or 6 when none has been saved yet.
        bcStatsText.setText(String.format("bc: %d", getPreferences().getInt("BC_COUNT", 6)));
        return inCallView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Binds the screen to a session. A null callId selects the first session that is active;
     * otherwise the session is looked up by id, which is the path for the CONNECTED event. With no
     * session found, the static field becomes null and nothing else changes. infoText is assigned
     * in either case.
     */
    private void bindSession(String callId, View view) {
        if (callId == null) {
            avSession = AvSession.findSessionWhere(new Predicate<AvSession>() {
                @Override
                public boolean test(AvSession session) {
                    return session != null && session.isActive();
                }
            });
        } else {
            avSession = AvSession.getSession(callId);
        }
        Logger.info(TAG, "!!!!!handleSipEventInCall avSession =" + avSession);
        infoText = (TextView) view.findViewById(R.id.view_call_trying_textView_info);
        if (avSession != null) {
            // The contact lookup uses the raw remote number; the name fallback below uses a
            // version without the plus sign, formatted with the zip code.
            remoteNumber = avSession.getRemoteNumber();
            contact = getContactManager().findContactByNumber(remoteNumber);
            displayNumber.setText(remoteNumber);
            // flag becomes 1 only when an unknown video caller is named by the session's local
            // number. It keeps the number line visible even when an avatar loads.
            int flag = 0;
            String zipCode = PhoneUtils.getZipCode();
            String number = PhoneUtils.getNumberWithoutPlus(avSession.getRemoteNumber(), zipCode, true);
            // An unknown voice caller is shown by the number itself, so the separate number line
            // is hidden. An unknown video caller is named by the local number, or by the extra
            // info when the local number is empty.
            if (contact == null) {
                if (avSession.isVideoCall()) {
                    if (avSession.getLocalNumber().length() != 0) {
                        number = avSession.getLocalNumber();
                        flag = 1;
                    } else {
                        number = avSession.getExtraInfo();
                    }
                } else {
                    displayNumber.setVisibility(View.GONE);
                }
            }
            bgLayerView = view.findViewById(R.id.bg_layer_view);
            boolean isContactAvatarExists = loadContactAvatar(contact, avatarView, callingScreenBg, bgLayerView, displayName,
                number, R.drawable.default_contact_avatar);
            // Posted so the text is fitted after layout, when the view has a real width. isAdded
            // skips the work if the fragment was removed before the runnable ran.
            displayName.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        fitTextToWidth(displayName, displayName.getTextSize());
                    }
                }
            });
            // Example: a known contact with an avatar and flag 0 hides the number. An unknown
            // video caller named by the local number (flag 1) shows it. An unknown voice caller
            // keeps the GONE set above.
            if (isContactAvatarExists && flag == 0) {
                displayNumber.setVisibility(View.GONE);
            } else if (contact != null || avSession.isVideoCall()) {
                displayNumber.setVisibility(View.VISIBLE);
            }

            // A session that is not pending gets a 1500 ms wait before "answering" is shown, and
            // the call timer starts later on the AUDIO event. A pending session starts the timer
            // at once. Any earlier waiting timer is cancelled first, since CONNECTED can call
            // bindSession again.
            if (!avSession.isPendingFlag()) {
                if (audioWaitingTimer != null) {
                    audioWaitingTimer.cancel();
                }
                audioWaitingTimer = new SafeTimer("Audio Waiting Timer");
                audioWaitTask = createAudioWaitTask();
                audioWaitingTimer.schedule(audioWaitTask, 1500);
            } else {
                startCallTimer();
            }
        }
    }

    /**
     * Starts the repeating status task only if none exists and the session is accepted. The task
     * first runs immediately and then every 1000 ms on a SafeTimer thread. It posts all view
     * changes to the UI thread.
     */
    private void startCallTimer() {
        if(callTimerTask == null && avSession.isAccepted()) {
                timerInCall = new SafeTimer("Timer In Call");
                callTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A null activity means the fragment is detached, so the tick does
                        // nothing.
                        Activity activity = getActivity();
                        final String text;
                        if (activity != null) {
                            if(avSession == null) {
                                return;
                            }
                            // While held locally, the text says whether the remote side is also
                            // holding. Controls are locked while the router reports an active
                            // call; otherwise they are unlocked and the camera is disabled and
                            // dimmed.
                            if (avSession.isOnHold()) {
                                if(avSession.isRemoteHeld()) {
                                    text = getString(R.string.is_on_anoter_call_hold);
                                } else {
                                    text = getString(R.string.call_on_hold);
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean routerCallActive = getZangiApp().getAudioRouter().isCallActive();
                                        if(routerCallActive) {
                                            if(!controlsLocked) {
                                                lockControls();
                                            }
                                        } else {
                                            if(controlsLocked) {
                                                unlockControls();
                                            }
                                            if (videoEnabled) {
                                                videoCameraLayout.setEnabled(false);
                                                cameraButton.getBackground().setAlpha(dimAlpha);
                                            }
                                        }
                                    }
                                });
                            } else if (avSession.isRemoteHeld()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (videoEnabled) {
                                            videoCameraLayout.setEnabled(false);
                                            cameraButton.getBackground().setAlpha(dimAlpha);
                                        }
                                    }
                                });
                                text = getString(R.string.is_on_anoter_call_hold);
                            } else {
                                // In a normal call each tick re-enables the camera and undoes any
                                // lock, then recomputes the elapsed time.
                                if (infoText != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (videoEnabled) {
                                                videoCameraLayout.setEnabled(true);
                                                cameraButton.getBackground().setAlpha(250);
                                            }
                                            if(controlsLocked) {
                                                unlockControls();
                                            }
                                        }
                                    });
                                    // The start time is subtracted from
                                    // SystemClock.elapsedRealtime(), so it must use the same
                                    // clock. Example: 3,725,000 ms gives 1 hour, 62 minus 60 = 2
                                    // minutes and 3725 minus 3720 = 5 seconds, shown as
                                    // "01:02:05".
                                    callElapsedMs = SystemClock.elapsedRealtime() - avSession.getStartTime();
                                    text = String.format("%02d:%02d:%02d",
                                        TimeUnit.MILLISECONDS.toHours(callElapsedMs),
                                        TimeUnit.MILLISECONDS.toMinutes(callElapsedMs) -
                                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(callElapsedMs)),
                                        TimeUnit.MILLISECONDS.toSeconds(callElapsedMs) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callElapsedMs))
                                    );
                                } else {
                                    text = "";
                                }
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    infoText.setText(text);
                                }
                            });
                        }
                    }
                };
                // No initial delay, then a 1000 ms period.
                timerInCall.schedule(callTimerTask, 0, 1000);
        } else {
            // Runs when the session is not accepted yet, and also when a task already exists.
            infoText.setText(R.string.connecting);
        }
    }

    /**
     * Disables the speaker, mute, hold and, with video, camera controls and dims their backgrounds
     * to dimAlpha. unlockControls reverses each step with alpha 250. Both keep controlsLocked in
     * step with the buttons.
     */
    private void lockControls() {
        if (videoEnabled) {
            videoCameraLayout.setEnabled(false);
            cameraButton.getBackground().setAlpha(dimAlpha);
        }
        speakerLayout.setEnabled(false);
        videoMuteLayout.setEnabled(false);
        videoHoldLayout.setEnabled(false);
        speakerButton.getBackground().setAlpha(dimAlpha);
        muteButton.getBackground().setAlpha(dimAlpha);
        holdButton.getBackground().setAlpha(dimAlpha);
        controlsLocked = true;
    }

    private void unlockControls() {
        if(videoEnabled) {
            videoCameraLayout.setEnabled(true);
            cameraButton.getBackground().setAlpha(250);
        }
        speakerLayout.setEnabled(true);
        videoMuteLayout.setEnabled(true);
        videoHoldLayout.setEnabled(true);
        speakerButton.getBackground().setAlpha(250);
        muteButton.getBackground().setAlpha(250);
        holdButton.getBackground().setAlpha(250);
        controlsLocked = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called from onDestroy. If the speakerphone is on, it resets the speaker button's look and
     * flag to unselected; it does not change the route. It also closes the inline keypad if it is
     * showing.
     */
    private void restoreAudioRoute() {
        if(avSession != null) {
            boolean isSpeakerPhoneOn = ZangiApplication.getAudioManager().isSpeakerphoneOn();
            if (isSpeakerPhoneOn) {
                speakerButton.setBackgroundResource(R.drawable.speaker);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
                speakerEnabled = false;
            }
            if (dtmfKeypadLayout.isShown()) {
                dtmfKeypadLayout.setVisibility(View.GONE);
                endCallOpenKeypadLayout.setVisibility(View.GONE);
                endCallLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the hold look if the call is no longer held, makes the volume keys control the
     * voice-call stream, and re-enables the hangup button that hangupListener disabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG, "!!!!!onResume" + avSession);
        if (avSession != null && !avSession.isOnHold()) {
            holdButton.setBackgroundResource(R.drawable.hold);
            videoHoldLayout.setBackgroundResource(R.drawable.in_call_button_unselected);
        }
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        hangupButton.setEnabled(true);
    }

    /**
     * Stops both SafeTimers and the blank-packet timer, and detaches the statistics listener set
     * in onCreateView.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "ScreenInCall onDestroy()");
        super.onDestroy();
        restoreAudioRoute();
        if(timerInCall != null) {
            timerInCall.cancel();
            Logger.info(TAG, "ScreenInCall mTimerInCall.cancel()");
        }
        if (audioWaitingTimer != null) {
            audioWaitingTimer.cancel();
        }
        ZangiWrapper.setStatisticListener(null);
        cancelBlankTimer();
    }

    private void cancelBlankTimer() {
        blankPacketTimer.cancel();
    }

    /**
     * Decides from the session's own hold state, not from the static onHold flag. Holding disables
     * the mute control, and resuming enables it again.
     */
    private void toggleHold() {
        if (avSession.isOnHold()) {
            holdButton.setBackgroundResource(R.drawable.hold);
            videoHoldLayout.setBackgroundResource(R.drawable.in_call_button_unselected);
            videoMuteLayout.setEnabled(true);
            onHold = false;
            avSession.resumeCall();
        } else {
            holdButton.setBackgroundResource(R.drawable.hold_select);
            videoHoldLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
            videoMuteLayout.setEnabled(false);
            onHold = true;
            avSession.holdCall();
        }
    }

    /**
     * Reads isAudioActive to decide. An active session gets setEnabledFlag(false) and the
     * unselected mic; otherwise setEnabledFlag(true) and the selected look.
     */
    private void toggleMute(ImageView imageView) {
        if (avSession.isAudioActive()) {
            avSession.setEnabledFlag(false);
            imageView.setBackgroundResource(R.drawable.mic);
            videoMuteLayout.setBackgroundResource(R.drawable.in_call_button_unselected);
        } else {
            avSession.setEnabledFlag(true);
            imageView.setBackgroundResource(R.drawable.mic_select);
            videoMuteLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs event) {
        // TERMWAIT falls through to TERMINATED, so both disable the camera, stop both timers and
        // show the call-ended text.
        switch (event.getEventType()) {
            case TERMWAIT:
            case TERMINATED: {
                if (videoEnabled) {
                    videoCameraLayout.setEnabled(false);
                }
                Logger.info(TAG, "!!!!!ScreenInCall Terminated callid=" + event.getCallId());
                if(callTimerTask != null) {
                    timerInCall.cancel();
                    timerInCall.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if(audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                infoText.setText(R.string.call_end);
                break;
            }
            // No audio, like a closed incoming answer below, stops both timers and shows the
            // call-failed text.
            case NO_AUDIO: {
                Logger.info(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if(callTimerTask != null) {
                    timerInCall.cancel();
                    timerInCall.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if(audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                infoText.setText(R.string.call_failed);
                break;
            }
            // Acts only while the audio wait is still pending: it cancels the wait and starts the
            // call timer. Once the wait is gone, later AUDIO events change nothing.
            case AUDIO: {
                if(audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                    startCallTimer();
                }
                break;
            }
            case CLOSE_ANSWERING_INCOMING: {
                Logger.info(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if(callTimerTask != null) {
                    timerInCall.cancel();
                    timerInCall.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if(audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                infoText.setText(R.string.call_failed);
                break;
            }
            // Rebinds by call id, which replaces the static session and reschedules the audio wait
            // or timer.
            case CONNECTED: {
                bindSession(event.getCallId(), inCallView);
                break;
            }
            // When the app is in the background, the remote side resuming brings the call screen
            // forward.
            case REMOTE_RESUME: {
                if (ZangiApplication.isAppInBackground()) {
                    getScreenService().showCallScreen();
                }
                break;
            }
            // Falls back to the current session when none is bound. If the call is no longer held,
            // it clears the hold look and re-enables mute and speaker. If audio is running, it
            // passes the same "true" video request as the camera button.
            case LOCAL_RESUME_OK: {
                if (avSession == null) {
                    avSession = getCurrentSession();
                }
                if (!avSession.isOnHold()) {
                    holdButton.setBackgroundResource(R.drawable.hold);
                    videoHoldLayout.setBackgroundResource(R.drawable.in_call_button_unselected);
                    onHold = false;
                    videoMuteLayout.setEnabled(true);
                    speakerLayout.setEnabled(true);
                }
                if (avSession.isAudioRunning() && getActivity() != null) {
                    ((VideoCallListener) getActivity()).processVideoCall("true");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * One-shot task run on the waiting timer's thread. It shows "answering" only if the session is
     * still not pending and the fragment still has an activity.
     */
    private TimerTask createAudioWaitTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (!avSession.isPendingFlag() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            infoText.setText(R.string.answering);
                        }
                    });
                }
            }
        };
    }

    /**
     * Route-selection hooks that do nothing here.
     */
    public void onEarpieceRouteSelected() {

    }

    public void onSpeakerRouteSelected() {

    }

    /**
     * earpieceSelected is cleared on every speaker route change; onHeadsetRouted sets it
     * again. The route cycle reads this flag to decide whether the speaker moves to bluetooth.
     */
    @Override
    public void onSpeakerRouted() {
        earpieceSelected = false;
        if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_SPEAKER) {
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        } else {
            speakerButton.setBackgroundResource(R.drawable.speaker);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        }
        // While the route menu is open, the bluetooth entry is dimmed after the route changes.
        if(speakerLayout.isShown()) {
            bluetoothImage.getBackground().setAlpha(dimAlpha);
        }
    }

    @Override
    public void onHeadsetRouted() {
        earpieceSelected = true;
    }

    /**
     * Clears the headset flag. On the earpiece route the button falls back to the phone icon, and
     * an open route menu shows the phone option instead of the headset.
     */
    @Override
    public void onHeadsetDisconnected() {
        headsetSelected = false;
        if(getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_EARPIECE) {
            speakerButton.setBackgroundResource(R.drawable.phone_select);
        }
        if(speakerLayout.isShown()) {
            headsetImage.setBackgroundResource(R.drawable.phone);
        }
    }

    /**
     * Mirror of onHeadsetDisconnected: it sets the flag and shows the headset icons.
     */
    @Override
    public void onHeadsetConnected() {
        headsetSelected = true;
        if(getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_EARPIECE) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }
        if(speakerLayout.isShown()) {
            headsetImage.setBackgroundResource(R.drawable.headset);
        }
    }

    /**
     * Shows the bluetooth icon whenever the router reports the bluetooth route, whatever the
     * earlier icon was.
     */
    @Override
    public void onBluetoothRouted() {
        speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
    }

    @Override
    public void onBluetoothConnected() {

    }

    @Override
    public void onBluetoothDisconnected() {
    }

    /**
     * Joins the router's three listener lists and takes the starting route flags from the router,
     * before onCreateView uses them to pick icons.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getZangiApp().getAudioRouter().getRoutingListeners().addListener(this);
        getZangiApp().getAudioRouter().getHeadsetListeners().addListener(this);
        getZangiApp().getAudioRouter().getBluetoothListeners().addListener(this);
        earpieceSelected = getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_EARPIECE;
        headsetSelected = getZangiApp().getAudioRouter().isAudioGoesByHeadset();
    }

    /**
     * Shows the return-to-call control on the home screen if the message button started the
     * detach, then leaves the same three listener lists joined in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (returnToCallPending) {
            returnToCallPending = false;
            if(HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().returnToCallSetVisibility();
            }
        }
        getZangiApp().getAudioRouter().getRoutingListeners().removeListener(this);
        getZangiApp().getAudioRouter().getHeadsetListeners().removeListener(this);
        getZangiApp().getAudioRouter().getBluetoothListeners().removeListener(this);
        Logger.info(TAG, "!!!!!Detach");
    }

    /**
     * Detailed quality figures are received but not shown.
     */
    @Override
    public void updateStatistic(int inQua, int outQua, double inLost, double outLost, double outJitter, int local,
                                int remote) {
    }

    /**
     * Posts the text to the UI thread when attached. bw and bufLevel are shown after integer
     * division by 1000, so bw 64500 becomes 64. bc is stored under BC_COUNT even when detached, so
     * the next onCreateView shows it.
     */
    @Override
    public void updateBCStatistic(final int bc, final int bw, final int bufLevel) {
        Logger.info("statisticsBCHandler", "ScreenInCall");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bcStatsText.setText(String.format("bc: %d, %d, %d", bc, bw / 1000, bufLevel / 1000));
                }
            });
        }
        getPreferences().putInt("BC_COUNT", bc);
    }

    // Rebinds the contact name and avatar for the current session
    public void refreshContact() {
        // Uses getCurrentSession rather than the static field, and changes neither the number
        // line's visibility nor the bound session. It relies on bgLayerView, which is assigned
        // only when bindSession found a session.
        AvSession session = getCurrentSession();
        if (session != null) {
            String remoteNumber = session.getRemoteNumber();
            ZangiContact contact = getContactManager().findContactByNumber(remoteNumber);
            String zipCode = PhoneUtils.getZipCode();
            String number = PhoneUtils.getNumberWithoutPlus(session.getRemoteNumber(), zipCode, true);
            // The name defaults to the formatted number. Only an unknown video caller is named by
            // the local number, or by the extra info when the local number is empty.
            String name = number;
            if (contact == null) {
                if (session.isVideoCall()) {
                    if (session.getLocalNumber().length() != 0) {
                        name = session.getLocalNumber();
                    } else {
                        name = session.getExtraInfo();
                    }
                }
            }
            loadContactAvatar(contact, avatarView, callingScreenBg, bgLayerView, displayName,
                    name, R.drawable.default_contact_avatar);
        }
    }
}
