package com.zalrebex.wispapp.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.phone.CallingFragment;
import com.zalrebex.wispapp.screens.phone.InCallScreen;
import com.zalrebex.wispapp.screens.phone.IncomingCallScreen;
import com.zalrebex.wispapp.screens.phone.OutgoingCallScreen;
import com.zalrebex.wispapp.screens.phone.PhoneScreenFlags;
import com.zalrebex.wispapp.screens.phone.UnavailableCallFragment;
import com.zalrebex.wispapp.screens.phone.listeners.InCallListener;
import com.zalrebex.wispapp.screens.phone.listeners.UIEventListener;
import com.zalrebex.wispapp.screens.phone.listeners.VideoCallListener;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.UiEventType;
import com.zalrebex.zangi.core.events.UnavailableReason;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession.CallState;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Hosts the call screens: incoming, outgoing, in-call, video (PhoneScreenFlags), busy and unavailable. Call
 * events arrive as ACTION_UI_EVENT broadcasts; the host switches the screen the event asks for
 * and then hands the event to the screen shown.
 */
public class CallingFragmentActivity extends AbstractZangiActivity implements VideoCallListener, InCallListener {
    private static final String TAG = CallingFragmentActivity.class.getCanonicalName();
    private static final String ACTION_UI_EVENT = "com.zalrebex.wispapp.ACTION_UI_EVENT";
    private static final String AV_SESSION_ID = "com.zalrebex.wispapp.AV_SESSION_ID";

    private static CallingFragmentActivity instance;
    /**
     * True while a chat is shown inside the video call screen.
     */
    public static boolean chatScreenButtonsState = false;

    private final Handler handler = new Handler();
    private Fragment currentScreen;
    private ConversationFragment chatFragment;
    private boolean startedFromBackground;
    private boolean receiverRegistered;

    public static CallingFragmentActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        startedFromBackground = ZangiApplication.isAppInBackground();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.calling_fragment_activity);
        if (getIntent().getExtras() != null && getIntent().getExtras().getString(AV_SESSION_ID) != null) {
            MainZangiActivity.getArguments().putString(AV_SESSION_ID, getIntent().getExtras().getString(AV_SESSION_ID));
        }
        if (!showSessionScreen()) {
            finish();
            return;
        }
        // The call events are the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uiEventReceiver, new IntentFilter(ACTION_UI_EVENT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uiEventReceiver, new IntentFilter(ACTION_UI_EVENT));
        }
        receiverRegistered = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getExtras() != null && intent.getExtras().getString(AV_SESSION_ID) != null) {
            MainZangiActivity.getArguments().putString(AV_SESSION_ID, intent.getExtras().getString(AV_SESSION_ID));
            showSessionScreen();
        }
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(uiEventReceiver);
            receiverRegistered = false;
        }
        // The screen may go off at the ear only while a call screen is shown.
        WispEngine.getInstance().getDisplayController().setActive(false);
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        chatFragment = null;
        if (instance == this) {
            instance = null;
        }
    }

    public boolean isStartedFromBackground() {
        return startedFromBackground;
    }

    public void setChatFragment(ConversationFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    private AvSession getCurrentSession() {
        String sessionId = MainZangiActivity.getArguments().getString(AV_SESSION_ID);
        return sessionId != null ? AvSession.getSession(sessionId) : null;
    }

    /**
     * Shows the screen for the session's state; a new outgoing session is dialled here. Returns
     * false when there is no session to show.
     */
    private boolean showSessionScreen() {
        AvSession session = getCurrentSession();
        Logger.debug(TAG, "showSessionScreen session=" + session);
        if (session == null) {
            return false;
        }
        if (session.isVideoSending() || MainZangiActivity.getArguments().getInt(AppConstants.CALL_SCREEN_ACTION, -1) == 3) {
            showScreen(new PhoneScreenFlags());
        } else if (session.getState() == CallState.IN_CALL) {
            showScreen(new InCallScreen());
        } else if (session.getState() == CallState.INCOMING) {
            showScreen(new IncomingCallScreen());
        } else {
            OutgoingCallScreen screen = new OutgoingCallScreen();
            screen.setSession(session.createUi());
            showScreen(screen);
            if (session.getState() == CallState.NONE && !session.isIncoming()) {
                session.startCall(0);
            }
        }
        return true;
    }

    private void showScreen(Fragment screen) {
        currentScreen = screen;
        getSupportFragmentManager().beginTransaction().replace(R.id.calling_fragment_container, screen).commitNowAllowingStateLoss();
    }

    private final BroadcastReceiver uiEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZangiUIEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_UI_ARGS);
            AvSession session = getCurrentSession();
            // The sticky event left over from an earlier call is not for this screen.
            if (args == null || (isInitialStickyBroadcast() && (session == null || !session.getSessionId().equals(args.getCallId())))) {
                return;
            }
            processUIEvent(args);
        }
    };

    private void processUIEvent(ZangiUIEventArgs args) {
        Logger.debug(TAG, "processUIEvent " + args.getEventType());
        switch (args.getEventType()) {
            case CONNECTED:
                if (!(currentScreen instanceof PhoneScreenFlags)) {
                    showScreen(new InCallScreen());
                }
                break;
            case VIDEO_ON:
                if (!(currentScreen instanceof PhoneScreenFlags) && "true".equals(args.getData())) {
                    processVideoCall(args.getData());
                }
                break;
            case POOR_CONNECTION:
                processVideoCallConnection(args.getData());
                break;
            case BUSY: {
                CallingFragment screen = new CallingFragment();
                screen.setSession(args.getSession());
                showScreen(screen);
                break;
            }
            case NOT_FOUND:
            case UNAVAILABLE:
            case REQUEST_TIME_OUT:
                if (!(currentScreen instanceof UnavailableCallFragment)) {
                    UnavailableCallFragment screen = new UnavailableCallFragment();
                    screen.setSession(args.getSession());
                    if (args.getEventType() == UiEventType.NOT_FOUND) {
                        screen.setReason(UnavailableReason.NOT_FOUND);
                    }
                    showScreen(screen);
                }
                break;
            default:
                break;
        }
        if (currentScreen instanceof UIEventListener && currentScreen.getView() != null) {
            ((UIEventListener) currentScreen).processUIEvent(args);
        }
        switch (args.getEventType()) {
            case TERMINATED:
            case NO_AUDIO:
            case FAILED:
            case INCOMPLETEADDRESS:
            case CLOSE_CALL_RESULT:
            case CLOSE_ANSWERING_OUTGOING:
            case CLOSE_ANSWERING_INCOMING:
                // The ended screen stays a moment before the activity closes; busy and
                // unavailable screens stay until the user leaves them.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!(currentScreen instanceof CallingFragment) && !(currentScreen instanceof UnavailableCallFragment)
                                && !AvSession.hasActiveSession() && !isFinishing()) {
                            chatScreenButtonsState = false;
                            finish();
                        }
                    }
                }, 1500);
                break;
            default:
                break;
        }
    }

    @Override
    public void processVideoCall(String callKey) {
        if (currentScreen instanceof VideoCallListener) {
            ((VideoCallListener) currentScreen).processVideoCall(callKey);
        } else {
            showScreen(new PhoneScreenFlags());
        }
    }

    @Override
    public void processVideoCallConnection(String callKey) {
        if (currentScreen instanceof VideoCallListener && currentScreen.getView() != null) {
            ((VideoCallListener) currentScreen).processVideoCallConnection(callKey);
        }
    }

    @Override
    public void processInCall(boolean show) {
        if (show && !(currentScreen instanceof InCallScreen)) {
            showScreen(new InCallScreen());
        }
    }
}
