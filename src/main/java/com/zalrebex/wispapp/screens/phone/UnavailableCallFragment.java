/*
 * Shows the screen that follows a call that could not connect. It fills in the name, number and
 * avatar from the session's conversation jid, and offers hang-up, chat, retry and, when call-out
 * is enabled, call-out actions. onCreateView reads `session` at once, so setSession, and setReason
 * for incoming calls, must run before the view is created. processUIEvent later switches which
 * action row is shown. Retry and call-out buttons are disabled on tap. They are enabled again when
 * the device is offline, when tryCall fails, or when the background placeCall returns null.
 */
package com.zalrebex.wispapp.screens.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.phone.listeners.UIEventListener;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.events.UnavailableReason;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

public class UnavailableCallFragment extends BaseActionFragment implements UIEventListener {
    ///Views
    private LinearLayout retryKeypadLayout;
    private LinearLayout unavailableKeypadLayout;
    private TextView displayNumber;
    private ImageView callingScreenBg;
    private ImageView avatarImage;
    private ImageView hangUpButton;
    private ImageView retryButtonImage;
    private ImageView unavailableButtonImage;
    private TextView displayName;
    /**
     * Serves as both the log tag and the screen tag passed to setScreenTag.
     */
    private static final String TAG = UnavailableCallFragment.class.getCanonicalName();
    private TextView infoText;
    /**
     * Read in onCreateView and in every click listener; only setSession assigns it.
     */
    private ZangiAVSessionUI session;
    private Drawable defaultAvatar;
    private View keypadLayout;
    private ImageView chatImageView;
    private TextView noAnswerText;
    /**
     * Decides whether the call-out button gets a listener or is hidden, and which unavailable text
     * showUnavailableState picks.
     */
    private boolean callOutEnabled;
    private View rootView;
    /**
     * Read only in onCreateView for incoming sessions. NOT_FOUND selects the number-not-exist
     * text; any other value, null included, selects the call-out text.
     */
    private UnavailableReason reason;

    /**
     * The call-out option is read once here, so a change to AppConstants.CALL_OUT_ENABLED after
     * construction does not reach this screen.
     */
    public UnavailableCallFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.SCREEN_BUSY);
        this.callOutEnabled = AppConstants.CALL_OUT_ENABLED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "!!!!!onCreateView");
        this.rootView = inflater.inflate(R.layout.screen_unavailable, container, false);

        displayName = (TextView) rootView.findViewById(R.id.dial_display_name);
        displayNumber = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        infoText = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
        callingScreenBg = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
        chatImageView = (ImageView) rootView.findViewById(R.id.chat_image_view);
        keypadLayout = rootView.findViewById(R.id.chat_keypad_layout_id);
        noAnswerText = (TextView) rootView.findViewById(R.id.no_answer_text);

        hangUpButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryKeypadLayout = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        retryButtonImage = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);
        unavailableButtonImage = (ImageView) rootView.findViewById(R.id.unavailable_keypad_button_image);
        unavailableKeypadLayout = (LinearLayout) rootView.findViewById(R.id.unavailable_keypad_button);

        final String convJid = session.getConvJid();
        final String zipCode = PhoneUtils.getZipCode();
        ZangiContact contact = getContactManager().findContact(convJid);

        // The plus-less number is used for the avatar lookup, while the number line below shows
        // the raw jid.
        String convNumber = PhoneUtils.getNumberWithoutPlus(convJid, zipCode, true);
        displayNumber.setText(convJid);
        // The boolean result decides below whether the separate number line is hidden.
        boolean phoneContact = loadContactAvatar(contact, avatarImage, callingScreenBg, rootView.findViewById(R.id.bg_layer_view), displayName, convNumber, R.drawable.default_contact_avatar);
        // Posting defers the fit until layout has given the view its width. The isAdded check
        // skips it if the fragment was detached before the runnable ran.
        displayName.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                fitTextToWidth(displayName, displayName.getTextSize());
            }
        });
        if (phoneContact) {
            displayNumber.setVisibility(View.GONE);
        } else {
            displayNumber.setVisibility(View.VISIBLE);
        }

        UiUtils.setRtlTextDirection(displayName);

        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps do not call finishIfNoCalls again; nothing here
                // enables it again.
                hangUpButton.setEnabled(false);
                finishIfNoCalls();
            }
        });

        retryButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButtonImage.setEnabled(false);
                // handleNotConnected only leaves the screen or shows a toast and re-enables the
                // button; it does not stop the steps below.
                handleNotConnected(retryButtonImage);
                Logger.debug(TAG, "!!!!!Make retry to" + session.getConvJid());
                getPreferences().putBoolean("CALL_OUT_ACTION", false);
                // For an incoming session a retry becomes a call-out. For an outgoing one tryCall
                // dials the jid, and a false result makes the button tappable again.
                if (session.isIncoming()) {
                    callOut();
                } else {
                    if (!CallHelper.tryCall(getActivity(), session.getConvJid())) {
                        retryButtonImage.setEnabled(true);
                    }
                }

            }
        });

        // Without call-out, both the row and its image are hidden and no listener is attached.
        if (callOutEnabled) {
            unavailableButtonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unavailableButtonImage.setEnabled(false);
                    handleNotConnected(unavailableButtonImage);
                    callOut();
                }
            });
        } else {
            unavailableKeypadLayout.setVisibility(View.GONE);
            unavailableButtonImage.setVisibility(View.GONE);
        }

        // setAlpha(int) takes 0–255, so 250 leaves the icon almost opaque.
        chatImageView.setAlpha(250);
        chatImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chat for this jid and call key, then leaves this screen if no other
                // call is active.
                startConversation(session.getConvJid(), session.getCallKey(), null, false);
                finishIfNoCalls();
            }
        });

        // Incoming sessions hide all three action rows from the start, leaving only the info text,
        // hang-up and chat.
        if (session.isIncoming()) {
            int strId = reason == UnavailableReason.NOT_FOUND ? R.string.number_not_exist : R.string.user_unavailable_text_call_out;
            infoText.setText(strId);
            keypadLayout.setVisibility(View.GONE);
            unavailableKeypadLayout.setVisibility(View.GONE);
            retryKeypadLayout.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * The slide-in runs on the hang-up button, not on `view`. Only when it ends is `view` faded in
     * and made visible. Callers set `view` to INVISIBLE first, so it keeps its space without
     * showing until then.
     */
    private void animateInView(final View view) {
        Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        hangUpButton.startAnimation(slideIn);

        slideIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                view.startAnimation(fadeIn);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stores false as the call-out preference before starting the call, and passes an empty
     * additional text.
     */
    private void callOut() {
        CallHelper.saveCallOutPreference(false);
        Logger.debug(TAG, "!!!!!Call out to" + session.getConvJid());
        startVoipCall(session.getConvJid(), "");
    }

    /**
     * A null session leaves the screen. When offline, it shows a toast and re-enables the button.
     * When connected it does nothing, so the button stays disabled until the call outcome is
     * known.
     */
    private void handleNotConnected(ImageView button) {
        if (session == null) {
            finishIfNoCalls();
        } else if (!getConnectionManager().isConnected()) {
            showToastResId(R.string.not_connected);
            button.setEnabled(true);
        }
    }

    /**
     * placeCall runs on a new thread named VoipCallThread. The activity is captured on the calling
     * thread so the worker uses the one the fragment had at tap time.
     */
    private void startVoipCall(final String callJid, final String additionalText) {
        final Activity activity = getActivity();
        Thread voipCallThread = new Thread("VoipCallThread") {
            public void run() {
                String zipCode = PhoneUtils.getZipCode();
                String convNumber = PhoneUtils.getNumberWithoutPlus(callJid, zipCode, true);
                // For example, with jid "+15551234" the number passed here is the plus-less form
                // that getNumberWithoutPlus derives with the zip code.
                AvSession currentCall = CallHelper.placeCall(activity, additionalText, convNumber, true);
                if (currentCall != null) {
                    Logger.debug(TAG, "makeVoipCall Put Serializable Session Id = " + currentCall.getSessionId() + " getActivityArgs()= " + getActivityArgs().toString());
                    // On success the new session id is stored in the activity arguments, where
                    // another screen can pick it up.
                    getActivityArgs().putString("com.zalrebex.wispapp.AV_SESSION_ID", currentCall.getSessionId());
                } else {
                    // On failure both buttons are enabled again on the UI thread, because views
                    // may only be changed from the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            retryButtonImage.setEnabled(true);
                            unavailableButtonImage.setEnabled(true);
                        }
                    });
                }
            }
        };
        voipCallThread.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        // All checks below use the event's session, not the field.
        ZangiAVSessionUI eventSession = args.getSession();
        switch (args.getEventType()) {
            case REQUEST_TIME_OUT: {
                Logger.debug(TAG, "!!!!!REQUEST_TIME_OUT");
                Logger.debug(TAG, "PING-PONG processUIEvent REQUEST_TIME_OUT");
                showRetryOptions(eventSession.isIncoming());
                break;
            }
            case UNAVAILABLE:
                Logger.debug(TAG, "!!!!!UNAVAILABLE");
                Logger.debug(TAG, "PING-PONG processUIEvent UNAVAILABLE");
                showUnavailableState(eventSession.isIncoming());
                break;
            // Any other event type hides the retry row. Outgoing sessions then animate the
            // call-out row in; this branch does not check callOutEnabled.
            default:
                Logger.debug(TAG, "!!!!!DEFOULT");
                if (eventSession.isIncoming()) {
                    retryKeypadLayout.setVisibility(View.GONE);
                    unavailableKeypadLayout.setVisibility(View.GONE);
                } else {
                    retryKeypadLayout.setVisibility(View.GONE);
                    unavailableKeypadLayout.setVisibility(View.INVISIBLE);
                    animateInView(unavailableKeypadLayout);
                }
                break;
        }
        // Runs after every event type: any call that is not internal loses the chat keypad.
        if (!args.getSession().getCallInfo().isInternal()) {
            keypadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to retry: the call-out row is hidden and disabled, and retry is enabled.
     */
    private void showRetryOptions(boolean incoming) {
        unavailableKeypadLayout.setVisibility(View.GONE);
        unavailableButtonImage.setEnabled(false);
        retryButtonImage.setEnabled(true);
        if (incoming) {
            infoText.setText(R.string.user_unavailable_text_call_out);
            keypadLayout.setVisibility(View.GONE);
            retryKeypadLayout.setVisibility(View.GONE);
            unavailableKeypadLayout.setVisibility(View.GONE);
        } else {
            // The row is set VISIBLE and then INVISIBLE, so it ends up hidden until animateInView
            // reveals it. The info text gives way to the no-answer text.
            retryKeypadLayout.setVisibility(View.VISIBLE);
            noAnswerText.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.INVISIBLE);
            retryKeypadLayout.setVisibility(View.INVISIBLE);
            animateInView(retryKeypadLayout);
        }
    }

    /**
     * Switches to call-out: the retry row is hidden and disabled. Incoming sessions show the
     * call-out text and hide the remaining rows.
     */
    private void showUnavailableState(boolean incoming) {
        retryKeypadLayout.setVisibility(View.GONE);
        retryButtonImage.setEnabled(false);
        if (incoming) {
            infoText.setText(R.string.user_unavailable_text_call_out);
            keypadLayout.setVisibility(View.GONE);
            unavailableKeypadLayout.setVisibility(View.GONE);
        } else {
            // For example, with callOutEnabled false the no-call-out text is shown and both rows
            // end up GONE. With true, the call-out row animates in and its button is enabled.
            int unavailableStrResId = callOutEnabled ? R.string.user_unavvailable_text : R.string.user_unavvailable_text_no_call_out;
            infoText.setText(unavailableStrResId);
            if (callOutEnabled){
                unavailableKeypadLayout.setVisibility(View.INVISIBLE);
                unavailableButtonImage.setEnabled(true);
                animateInView(unavailableKeypadLayout);
            } else {
                unavailableKeypadLayout.setVisibility(View.GONE);
                retryKeypadLayout.setVisibility(View.GONE);
                unavailableButtonImage.setEnabled(false);
            }
        }
    }

    /**
     * Only read in onCreateView, so it must be set before the view is created to change the info
     * text.
     */
    public void setReason(UnavailableReason reason) {
        this.reason = reason;
    }
}
