/*
 * Runs the in-call video screen as a fragment. It inflates the call layout and binds the camera,
 * microphone, audio-route and hang-up controls. It arranges the local preview and the remote
 * renderer in one of three ways: full-screen remote video, local video only, or a portrait split
 * where a chat panel slides up under two half-width video tiles. Engine callbacks for UI events,
 * video on/off, connection quality, headset and Bluetooth arrive through the implemented listener
 * interfaces and change the session and the views. A one-shot audio-wait timer and a one-second
 * in-call ticker drive the toolbar title, and 12-second timers hide the controls again. onAttach
 * and onDetach add and remove the router listeners and the chat broadcast receiver as a pair.
 */
package com.zalrebex.wispapp.screens.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.logging.analytics.Analytics;
import com.logging.analytics.AnalyticsLevel;
import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.extended.SoftKeyboardHandledLinearLayout;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.phone.listeners.InCallListener;
import com.zalrebex.wispapp.screens.phone.listeners.UIEventListener;
import com.zalrebex.wispapp.screens.phone.listeners.VideoCallListener;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.sms.TakePhotoActivity;
import com.zalrebex.wispapp.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.audio.routing.AppMediaRoutingType;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.PreviewAvailableListener;
import com.zalrebex.zangi.core.media.listeners.BluetoothScoListener;
import com.zalrebex.zangi.core.media.listeners.HeadsetListener;
import com.zalrebex.zangi.core.media.listeners.MediaSessionListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.PrefKeys;
import com.zalrebex.zangi.core.util.SafeTimer;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves as listener for the statistics wrapper, the call router's Bluetooth, headset
 * and media states, and the UI and video-call events. Almost every callback dereferences view
 * fields that are assigned only in onCreateView, so callbacks that arrive before the view exists
 * would find them null.
 */
public class PhoneScreenFlags extends BaseActionFragment implements VideoCallListener, UIEventListener, HeadsetListener, BluetoothScoListener, MediaSessionListener, StatisticListener {
    /************Block of static variables**************/
    private static final String TAG = PhoneScreenFlags.class.getCanonicalName();
    /**
     * Set to true when the view is created and whenever the chat panel is toggled, and set to
     * false in onDetach. Because it is static, every instance shares it and it outlives the
     * fragment.
     */
    public static boolean isScreenActive = false;
    /**
     * True while the split chat layout is open. setChatOpen sets it and onDetach clears it. It
     * decides touch routing, which layout routine runs when video state changes, and whether the
     * remote area gets a black background.
     */
    public static boolean isChatMaximized = false;

    /************Block of layout buttons references*********/
    private  LinearLayout chatOptionsLayout;
    private LinearLayout endCallButton;
    private ImageView choseCameraButton;
    private ImageView toggleCameraImageView;
    private ImageView switchCameraSwipeButton;
    private ImageView bluetoothOpt;
    private ImageView headsetOpt;
    private ImageView speakerOpt;
    private ImageView selectedImage;
    private ImageView microphoneButton;
    private RelativeLayout speakerLayout;
    private RelativeLayout speakerOptions;
    private RelativeLayout headsetLayout;
    private RelativeLayout bluetoothLayout;
    private RelativeLayout localVideoLayout;
    private FrameLayout frameLayout;

    private AbsoluteLayout remoteAbsLayout;
    private FrameLayout remoteFrameLayout;

    private ImageView maximizeView;
    private ImageView videoCallUnderline;
    private View verticalDividerLine;
    private TextView timerTextView;
    private TextView bcCountTextView;
    private TextView rxTextView;
    private TextView txTextView;
    private TextView avTextView;
    private FrameLayout poorConnectionLayout;
    /******************Audio WAiting Task Variables*****************/
    private boolean isBluetoothConnected;
    private boolean isHeadsetConnected;
    /**
     * Scheduled once, 1500 ms after view creation, when the session is not pending. Hang-up and
     * the NO_AUDIO, TERMINATED, CLOSE_ANSWERING_INCOMING and AUDIO events cancel it and set it to
     * null. AUDIO starts the in-call ticker only while this is still non-null, so the null check
     * also means "still waiting for audio".
     */
    private TimerTask audioWaitingTask = null;
    private SafeTimer audioWaitingTimer;

    //DISABLE AUDIO WHILE CALL
    private boolean controlsDisabled = true;

    /******************Variables**************************/
    private AvSession callSession;
    /**
     * Milliseconds since the session's call start time, recomputed on each in-call tick.
     */
    private long callElapsedTime;
    private SoftKeyboardHandledLinearLayout rootLayout;
    /**
     * Bottom-aligned container of the chat panel. Its height moves between 0 and chatMaxHeight,
     * and it shrinks by the keyboard delta while the keyboard is shown.
     */
    private RelativeLayout dragView;

    private MyProxyVideoProducerPreview localVideoPreview;
    private NativeGL20RendererYUV remoteVideoRenderer;
    private RelativeLayout slidingLayout;

    /**
     * One-shot 200 ms timer that restores the panel height after the keyboard hides. It is
     * cancelled when the chat closes and in onDetach.
     */
    private SafeTimer keyboardTimer;
    private ConversationFragment chatFragment;
    /**
     * Timer that hides the controls after 12 s. It is recreated each time controls are shown, and
     * every path that hides controls first cancels it and sets it to null, so at most one hide
     * stays pending.
     */
    private SafeTimer videoCallTimer;
    private SafeTimer inCallTimer;
    /**
     * Non-null while the per-second ticker runs. startInCallTimer will not create a second ticker
     * while this is set.
     */
    private TimerTask inCallTask = null;
    /**
     * Instance copy of the open/closed chat state. setChatOpen compares against it so that
     * repeated open or close calls do nothing.
     */
    boolean isChatFullScreen = false;
    /**
     * Formatted remote number set by startConversation. Closing the chat compares it with the
     * store's current jid to return the panel to the call partner's conversation.
     */
    private String remotePhoneNumber;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    private  MenuItem switchCameraMenuItem;
    private MenuItem speakerMenuItem;
    private Toolbar toolbar;
    float lastOffset = 0;
    /**
     * One-shot timer created by handleVideoOn. Its own task cancels it and clears it after
     * running.
     */
    private SafeTimer videoOffTimer;


    private boolean isKeyboardVisible;
    /**
     * screenWidth and screenHeight are read from preferences in onCreateView, not measured here.
     * If those entries are missing both stay 0, and every size derived from them (chatMaxHeight,
     * tile sizes) collapses to 0 or less.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Full height the chat panel may take. onCreateView sets it to screen height minus the
     * screenWidth/2 video strip, the navigation bar and the status bar.
     */
    int chatMaxHeight = 0;
    /**
     * lastDragX and lastDragY hold the current top-left margin of the draggable local preview.
     * touchDown* keep the press point.
     */
    float lastDragX,lastDragY,deltaX,deltaY,dragX,dragY,touchDownX,touchDownY, swipeThresholdA, swipeThresholdB,swipeThresholdC,swipeThresholdD;
    /**
     * Last icons given to the speaker and switch-camera menu items. onCreateOptionsMenu reapplies
     * them, because the setters may run before the menu exists.
     */
    int speakerIcon, switchCameraIcon;

    /*************CONSTRUCTOR AND LISTENERS ***************/
    public PhoneScreenFlags(){
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.VIDEO_CALL);
    }

    private View.OnClickListener choseCameraClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Needs both camera and record permission. When the check fails the tap does nothing.
            if (ZangiMainApplication.haveCameraAndRecordPermission(WispEngine.getInstance().getActivity(), true)) {
                // Video is off: start it, reinstall the drag/swipe touch handler on the preview
                // container, leave the stream paused, and show the selected icon.
                if (!callSession.isVideoEnabled()) {
                    startStopVideo(true);
                    localVideoLayout.setOnTouchListener(localVideoTouchListener);
                    pauseVideo(true);
                    choseCameraButton.setImageResource(R.drawable.video_select);
                } else {
                    // Video is on: stop it and close the audio-route popup.
                    startStopVideo(false);

                    hideSpeakerOptions();
                    choseCameraButton.setImageResource(R.drawable.video_unselect);
                    // When neither side is sending video, the call falls back to audio. The saved
                    // call-out preference is cleared, speakerphone is turned off, and the host
                    // activity is asked to process an in-call transition. The cast requires that
                    // activity to implement InCallListener.
                    if (!callSession.isAudioRunning()) {
                        CallHelper.saveCallOutPreference(false);
                        if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                            callSession.setAudioProcessing(false);
                        }
                        if (getActivity() != null) {
                            ((InCallListener) (PhoneScreenFlags.this.getActivity())).processInCall(true);
                        }
                    }
                }
            }
        }
    };

    private View.OnClickListener chatClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (speakerOptions.getVisibility() == View.VISIBLE) {
                speakerOptions.setVisibility(View.INVISIBLE);
            }
            Logger.info(TAG, "sendMessageClickListener");
            // Flips the panel: closes it if open, opens it if closed. toggleChatPanel from the
            // home button follows the same steps.
            animateChatPanel(!isChatFullScreen);
            isScreenActive = true;
        }
    };

    /**
     * Broadcast receiver for chat fragment broadcast
     * */
    private BroadcastReceiver chatBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context p_context, Intent p_intent) {

            // The display is queried on every broadcast. Here height >= width counts as portrait,
            // so a square display passes this check.
            final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            final Display defaultDisplay = windowManager.getDefaultDisplay();
            int rotation = defaultDisplay.getRotation();
            final boolean isPortrait = defaultDisplay.getHeight() >= defaultDisplay.getWidth();
            // Hides the keyboard before any panel change. It uses chatFragment.messageInput, so
            // the fragment created in onCreateView must exist.
            hideKeyboard(chatFragment.messageInput);

            if (isPortrait) {
                boolean showVideoCall = p_intent.getBooleanExtra("show", false);
                Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "VIDEO_CALL" + showVideoCall);
                // The broadcast names the conversation that is already loaded in the embedded
                // chat.
                if (getMessageManager().getCurrentJid() != null && getMessageManager().getCurrentJid().equals(p_intent.getStringExtra("com.zalrebex.wispapp.c_jid"))) {
                    // The chat is already visible, so the message counts as read: mark it read,
                    // clear the unread count, and broadcast the badge refresh.
                    if (PhoneScreenFlags.isChatMaximized) {
                        BaseActionFragment.getDatabaseManager().markAsRead(getMessageManager().getCurrentJid());
                        getZangiApp().hideNotification(getMessageManager().getCurrentJid());
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenTabSms.badge"));
                        }
                    } else if (showVideoCall) {
                        animateChatPanel(true);
                    }
                } else {
                    // The broadcast names another conversation: the store's conversation is
                    // cleared and the chat is re-initialised with the number taken from the jid,
                    // then the panel opens unless already maximized.
                    if (showVideoCall) {
                        String number = PhoneUtils.stripDomain(p_intent.getStringExtra("com.zalrebex.wispapp.c_jid"));
                        getMessageManager().setCurrentConversation(null);
                        chatFragment.initChat(number, null);
                        if (!PhoneScreenFlags.isChatMaximized) {
                            if (showVideoCall) {
                                animateChatPanel(true);
                            }
                        }
                    }
                }
            }

        }
    };

    private View.OnClickListener endCallClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // The button stays disabled while teardown runs and is enabled again after endCall
            // returns.
            endCallButton.setEnabled(false);
            // Both timers are stopped before ending, so neither the ticker nor the audio-wait task
            // changes the title after the call ends.
            if (inCallTask != null) {
                inCallTimer.cancel();
                inCallTimer.purge();
                inCallTask.cancel();
                inCallTask = null;
            }
            if (audioWaitingTask != null) {
                audioWaitingTask.cancel();
                audioWaitingTask = null;
                audioWaitingTimer.cancel();
                audioWaitingTimer.purge();
            }
            hangUpCall();
            endCallButton.setEnabled(true);
        }
    };

    private View.OnClickListener bluetoothClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Routes audio first, then updates the icon and speakerphone flag. The chosen route's
            // row is hidden, so the popup lists only the other routes, and the popup is closed.
            WispEngine.getInstance().getAudioRouter().routeToBluetooth();
            setSpeakerIcon(R.drawable.bluetooth);
            callSession.setAudioProcessing(false);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener headsetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern for the headset: Bluetooth and speaker rows stay visible and the
            // headset row is hidden.
            WispEngine.getInstance().getAudioRouter().routeToHeadset();
            setSpeakerIcon(R.drawable.headset);
            callSession.setAudioProcessing(false);
            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.GONE);
            speakerLayout.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener speakerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern for the speaker: speakerphone is turned on and the speaker row is
            // hidden.
            WispEngine.getInstance().getAudioRouter().routeToSpeaker();
           setSpeakerIcon(R.drawable.speaker);
            callSession.setAudioProcessing(true);
            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
        }
    };
    private View.OnClickListener switchCameraClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // With video on, a tap flips between paused and running. With video off, it starts
            // video and switches to the side-by-side layout.
            if (callSession.isVideoEnabled()) {
                if (!callSession.isVideoPaused()) {
                    pauseVideo(true);
                } else {
                    pauseVideo(false);
                }
            } else {
                startStopVideo(true);
                // Both tiles are half the screen width. For a 1080 px screen each is 540 x 540.
                layoutVideosForChat(screenWidth / 2, screenWidth / 2);
                switchCameraSwipeButton.setBackgroundResource(R.drawable.switch_camera);
                switchCameraSwipeButton.bringToFront();
            }
        }
    };

    private View.OnClickListener microphoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (speakerOptions.getVisibility() == View.VISIBLE) {
                speakerOptions.setVisibility(View.INVISIBLE);
            }
            toggleMicrophone(microphoneButton);
        }
    };

    private View.OnClickListener maximizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateChatPanel(false);
        }
    };

    int touchStartY = 0;

    private View.OnTouchListener localVideoTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int y = (int) event.getY();
            int x = (int) event.getX();
            // When there is no remote video, or the chat is maximized, the preview cannot be
            // dragged. A finger-up shows or hides the controls, and every event also goes to
            // chat-swipe detection.
            if (!callSession.isAudioRunning() || PhoneScreenFlags.isChatMaximized) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.info("VIDEO_CALL_SCREEN", "p_event.getAction()");
                    updateOptionsVisibility(isChatMaximized);
                }
                handleChatSwipe(event);
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Press point. Each move measures its distance from here.
                    touchDownX = event.getX();
                    touchDownY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The offset from the press point is added to the last committed margins to
                    // get the candidate position.
                    deltaX = event.getX() - touchDownX;
                    deltaY = event.getY() - touchDownY;
                    dragX = lastDragX + deltaX;
                    dragY = lastDragY + deltaY;
                    // The position is kept only if the whole view stays strictly inside
                    // slidingLayout. Example: layout 1080 px wide, view 270 px wide, so dragX must
                    // be above 0 and below 810. Out-of-range moves are dropped and the view stays
                    // put.
                    if ((dragX > 0) && (dragY > 0) && ((dragX + view.getWidth()) < (slidingLayout.getWidth())) && ((dragY + view.getHeight()) < (slidingLayout.getHeight()))) {
                        // Fresh FrameLayout params on each move. The top/left margins place the
                        // view.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight());
                        params.setMargins((int) dragX, (int) dragY, 0, 0);
                        view.setLayoutParams(params);
                        lastDragX = dragX;
                        lastDragY = dragY;
                    }

                    break;
            }

            // Every event is consumed, so touches on the preview never reach views behind it.
            return true;

        }
    };


    /*********************BLOCK OF METHODS*********************/
    private void toggleMicrophone(ImageView imageView) {
                // When audio is active it is disabled and the mic icon shows off. Otherwise audio
                // is enabled, setMixerMuted(true) is called, and the selected icon is shown.
                if (callSession.isAudioActive()) {
                    callSession.setEnabledFlag(false);
                    imageView.setImageResource(R.drawable.mic_video);
                } else {
                    callSession.setEnabledFlag(true);
                    callSession.setMixerMuted(true);
                    imageView.setImageResource(R.drawable.mic_select);
                }
            }

    /**
     * Passes the flag straight to the session. Callers check isVideoPaused to decide which way to
     * flip it.
     */
    private void pauseVideo(final boolean enable) {
        if (enable) {
            callSession.setVideoPaused(true);
        } else {
            callSession.setVideoPaused(false);
        }

    }

    @Override
    public void updateStatistic(final int rx, final int tx, final double fps, final double bitrate, final double encBitrate, final int width, final int height) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public void updateBCStatistic(final int bcCount, final int rxMbps, int txMbps) {

        Logger.info("statisticsBCHandler", "ScreenVideoCall");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Each statistics update hides the count label on the UI thread.
                    bcCountTextView.setVisibility(View.GONE);
                }
            });
        }
        // Stores the count under "BC_COUNT". onCreateView reads it for the label text, with a
        // fallback of 6.
        getPreferences().putInt("BC_COUNT", bcCount);
    }

    private void startStopVideo(boolean startStopCallFlag) {
        Logger.debug(TAG, "startStopVideo =" + startStopCallFlag);
        Logger.debug(TAG, "isRemoteHeld =" + callSession.isRemoteHeld());

        // At session level, video is enabled only when it is requested and the remote side is not
        // holding the call.
        callSession.setVideoSending(startStopCallFlag && !callSession.isRemoteHeld());
        // All preview handling below is skipped when the layout has no preview view.
        if (localVideoPreview != null) {
            if (startStopCallFlag) {
                if (switchCameraMenuItem != null) {
                    switchCameraMenuItem.setVisible(true);
                }
                // Hands the preview view and activity to the session, then raises the preview and
                // divider in z-order.
                callSession.attachPreview(localVideoPreview, getActivity());
                localVideoPreview.bringToFront();
                verticalDividerLine.bringToFront();
                // After a stop the container holds two children (the preview has been removed). It
                // is rebuilt in a fixed order: preview, camera-toggle icon, divider.
                if (localVideoLayout.getChildCount() == 2) {
                    localVideoLayout.removeAllViews();
                    localVideoLayout.addView(localVideoPreview);
                    localVideoLayout.addView(toggleCameraImageView);
                    localVideoLayout.addView(verticalDividerLine);
                }
                updatePreviewLayout();
            } else {
                // Stop branch: clears the call-out preference and records TURN_ON_LOCAL_VIDEO =
                // false in the activity's argument bundle.
                CallHelper.saveCallOutPreference(false);

                if (switchCameraMenuItem != null) {
                    switchCameraMenuItem.setVisible(false);
                }

                Bundle arguments = MainZangiActivity.getArguments();
                arguments.putBoolean(AppConstants.TURN_ON_LOCAL_VIDEO, false);
                // Removing the preview leaves the two-child state that the start branch checks
                // for.
                localVideoLayout.removeView(localVideoPreview);
            }
            // The container is shown only while local video is on.
            localVideoLayout.setVisibility(startStopCallFlag ? View.VISIBLE : View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void initRemoteVideo(boolean videoEnabled) {
        // Acts only when the renderer view exists and the caller passes true.
        if (remoteVideoRenderer != null && videoEnabled) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                wm.getDefaultDisplay().getSize(size);
            }

            // A remote hold counts as paused. The renderer is attached once, not while held, and
            // not again if already attached.
            boolean videoPaused = callSession != null ? callSession.isRemoteHeld() : false;
            if (callSession != null && !videoPaused && !callSession.isOnHold()) {
                callSession.attachRenderer(ZangiMainApplication.getContext(), remoteVideoRenderer);
            }
        }
    }

    private void hideSpeakerOptions() {
        if (speakerOptions.getVisibility() == View.VISIBLE) {
            speakerOptions.setVisibility(View.INVISIBLE);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension. It returns 0 when the resource is
        // not found.
        int resourceId = ZangiMainApplication.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ZangiMainApplication.getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_call_menu, menu);
        switchCameraMenuItem = (menu.findItem(R.id.switch_camera_button));
        speakerMenuItem = menu.findItem(R.id.speaker_button);

        // Applies the cached icons, because setSpeakerIcon and setSwitchCameraIcon may have run
        // before these menu items existed.
        setSpeakerIcon(speakerIcon);
        setSwitchCameraIcon(switchCameraIcon);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The switch-camera item shows only while local video is enabled. The item must have been
        // found in onCreateOptionsMenu.
        if (callSession.isVideoEnabled()) {
            switchCameraMenuItem.setVisible(true);
        } else {
            switchCameraMenuItem.setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Speaker opens the route popup, switch camera toggles pause or starts video, and the
        // toolbar's home arrow toggles the chat panel.
        switch (id) {

            case R.id.speaker_button:
                toggleSpeakerOptions();
                break;

            case R.id.switch_camera_button:
                onSwitchCameraClicked();
                break;
            case android.R.id.home:
                toggleChatPanel();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    private void toggleChatPanel() {
        if (speakerOptions.getVisibility() == View.VISIBLE) {
            speakerOptions.setVisibility(View.INVISIBLE);
        }
        Logger.info(TAG, "sendMessageClickListener");
        // Opens the panel if it is closed and closes it if open. isScreenActive is set either way.
        animateChatPanel(!isChatFullScreen);
        isScreenActive = true;
    }

    private void onSwitchCameraClicked() {
        // Shares its logic with switchCameraClickListener: flip the pause state when video is on,
        // otherwise start video in the half-width layout.
        if (callSession.isVideoEnabled()) {
            if (!callSession.isVideoPaused()) {
                pauseVideo(true);
            } else {
                pauseVideo(false);
            }
        } else {
            startStopVideo(true);
            layoutVideosForChat(screenWidth / 2, screenWidth / 2);
            switchCameraSwipeButton.setBackgroundResource(R.drawable.switch_camera);
            switchCameraSwipeButton.bringToFront();
        }
    }

    private void toggleSpeakerOptions() {
        // isShown is also false when an ancestor is hidden. In that case the popup is opened, not
        // closed.
        if (speakerOptions.isShown()) {
            speakerOptions.setVisibility(View.GONE);
        } else {
            // Routes that are not connected are dimmed to alpha 125 and their rows disabled.
            // Connected ones get alpha 250 and are enabled.
            if (isHeadsetConnected) {
                headsetOpt.getBackground().setAlpha(250);
                headsetLayout.setEnabled(true);
            } else {
                headsetOpt.getBackground().setAlpha(125);
                headsetLayout.setEnabled(false);
            }
            if (isBluetoothConnected) {
                bluetoothOpt.getBackground().setAlpha(250);
                bluetoothLayout.setEnabled(true);
            } else {
                bluetoothOpt.getBackground().setAlpha(125);
                bluetoothLayout.setEnabled(false);
            }
            speakerOptions.setVisibility(View.VISIBLE);
        }
    }

    /***********FRAGMENT'S STATES****************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be called and the menu item fields
        // would stay null.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreateView");

        (getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The root is the keyboard-aware layout. It reports keyboard show/hide and exposes the
        // height change as delta.
        rootLayout = (SoftKeyboardHandledLinearLayout) p_inflater.inflate(R.layout.view_call_incall_video, p_container, false);

        Bundle b = new Bundle();
        b.putBoolean("ankap", true);

        // The toolbar becomes the action bar with an empty title and a home arrow. Home clicks
        // arrive as android.R.id.home in onOptionsItemSelected.
        toolbar = (Toolbar) rootLayout.findViewById(R.id.toolbar);
        ((AppCompatActivity) (getActivity())).setSupportActionBar(toolbar);
        ((AppCompatActivity) (getActivity())).getSupportActionBar().setTitle("");

        ((AppCompatActivity) (getActivity())).getSupportActionBar().setShowHideAnimationEnabled(false);

        ((AppCompatActivity) (getActivity())).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) (getActivity())).getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (!rootLayout.getKeepScreenOn()) {
            rootLayout.setKeepScreenOn(true);
        }
        // Registers this fragment for updateStatistic and updateBCStatistic.
        ZangiWrapper.setStatisticListener(this);

        // Most of the class calls methods on callSession without a null check, so this lookup must
        // return the current session.
        callSession = getCurrentSession();
        screenHeight = getPreferences().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
        screenWidth = getPreferences().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0);
        // Example: height 1920, width 1080, navigation bar 126, status bar 63 gives 1920 - 540 -
        // 126 - 63 = 1191 px.
        chatMaxHeight=screenHeight - screenWidth / 2 - getNavigationBarHeight(ZangiMainApplication.getContext(), Configuration.ORIENTATION_PORTRAIT)-getStatusBarHeight();
        rootLayout.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.KeyboardVisibilityListener() {
            int keyboardOffset = 0;

            @Override
            public void onKeyboardShown() {
                // A delta strictly between 100 and 200 is reset to 0, so that change does not
                // shrink the panel.
                if ((rootLayout.delta>100)&&(rootLayout.delta<200)){
                    rootLayout.delta=0;

                }

                if(rootLayout.delta>300){
                    rootLayout.delta = ( rootLayout.delta- keyboardOffset);
                }
                // The panel height becomes the smaller of its current height and chatMaxHeight,
                // minus the delta. For example, min(1191, 1191) - 700 = 491. setDragViewHeight
                // ignores this unless the chat is maximized.
                setDragViewHeight(Math.min(dragView.getHeight(), chatMaxHeight) - rootLayout.delta);
                isKeyboardVisible = true;
            }

            @Override
            public void onKeyboardHidden() {
                keyboardOffset = 0;
                // If the keyboard took space, the full height comes back 200 ms later on the UI
                // thread. Otherwise it is restored at once.
                if (rootLayout.delta > 0) {

                    keyboardTimer = new SafeTimer("keyboard_timer");
                    keyboardTimer.schedule(createKeyboardTask(), 200);
                } else {
                    setDragViewHeight(chatMaxHeight);
                }
                isKeyboardVisible = false;

            }
        });
        // A session that is not pending waits up to 1500 ms for audio before showing "answering".
        // A pending session starts the elapsed-time ticker directly.
        if (!callSession.isPendingFlag()) {
            audioWaitingTimer = new SafeTimer("Audio Waiting Timer");
            audioWaitingTask = createAudioWaitTask();
            audioWaitingTimer.schedule(audioWaitingTask, 1500L);
        } else {
            startInCallTimer();
        }
        dragView = (RelativeLayout) rootLayout.findViewById(R.id.dragView);
        frameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
        remoteAbsLayout = (AbsoluteLayout) rootLayout.findViewById(R.id.remote_abs_layout);
        slidingLayout = (RelativeLayout) rootLayout.findViewById(R.id.sliding_layout);
        localVideoLayout = (RelativeLayout) rootLayout.findViewById(R.id.local_video_relative_layout);
        poorConnectionLayout = (FrameLayout) rootLayout.findViewById(R.id.poor_connection_layout);
        toggleCameraImageView = (ImageView) rootLayout.findViewById(R.id.toggle_camera_image_view);
        verticalDividerLine = rootLayout.findViewById(R.id.video_vertical_divider_line);
        switchCameraSwipeButton = (ImageView) rootLayout.findViewById(R.id.turn_on_camera_in_swipe);
        maximizeView = (ImageView) rootLayout.findViewById(R.id.maximize_view);
        videoCallUnderline = (ImageView) rootLayout.findViewById(R.id.video_call_underline);
        // A new embedded chat fragment is created for each view, with its own menu turned off.
        chatFragment = new ConversationFragment();
        chatFragment.setOptionsMenuEnabled(false);
        // A standalone conversation screen and its photo and gallery screens are finished before
        // the chat is embedded here.
        if (ConversationActivity.getInstance() != null) {
            ConversationActivity.getInstance().finish();
            if (TakePhotoActivity.getInstance() != null) {
                TakePhotoActivity.getInstance().finish();
            }
            ZangiFileGalleryActivity.finishInstance();
        }
        // The cast requires the host to be a CallingFragmentActivity. The host gets the same chat
        // fragment that is added below.
        if (getActivity() != null) {
            CallingFragmentActivity.chatScreenButtonsState = true;
            ((CallingFragmentActivity) getActivity()).setChatFragment(chatFragment);
        }

        // The chat is a child fragment placed in conversation_list_layout, inside the panel.
        getChildFragmentManager().beginTransaction().add(R.id.conversation_list_layout, chatFragment).commit();
        // The preview's drag origin starts at the top-left corner.
        lastDragX = 0;
        lastDragY = 0;
        swipeThresholdA = 50;
        swipeThresholdB = 100;
        swipeThresholdC = 150;
        swipeThresholdD = 100;
        chatOptionsLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_options);
        frameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
        timerTextView = (TextView) rootLayout.findViewById(R.id.timer_text_view);
        choseCameraButton = (ImageView) rootLayout.findViewById(R.id.choose_camera_button);
        speakerOptions = (RelativeLayout) rootLayout.findViewById(R.id.speaker_options);
        speakerOpt = (ImageView) rootLayout.findViewById(R.id.speaker_opt);
        endCallButton = (LinearLayout) rootLayout.findViewById(R.id.end_call_button);
        microphoneButton = (ImageView) rootLayout.findViewById(R.id.microphone_button);
        localVideoPreview = (MyProxyVideoProducerPreview) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
        remoteVideoRenderer = (NativeGL20RendererYUV) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
        remoteFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.remote_frame_layout);
        bluetoothLayout = (RelativeLayout) rootLayout.findViewById(R.id.bluetooth_layout);
        headsetLayout = (RelativeLayout) rootLayout.findViewById(R.id.headset_layout);
        headsetOpt = (ImageView) rootLayout.findViewById(R.id.headset_opt);
        bluetoothOpt = (ImageView) rootLayout.findViewById(R.id.bluetooth_tm);
        speakerLayout = (RelativeLayout) rootLayout.findViewById(R.id.speaker_layout);
        selectedImage = (ImageView) rootLayout.findViewById(R.id.selected_img);
        RelativeLayout videoSettingsLayout = (RelativeLayout) rootLayout.findViewById(R.id.video_settings_layout);
        bcCountTextView = (TextView) rootLayout.findViewById(R.id.bc_count);
        rxTextView = (TextView) rootLayout.findViewById(R.id.rx_text_view);
        txTextView = (TextView) rootLayout.findViewById(R.id.tx_text_view);
        avTextView = (TextView) rootLayout.findViewById(R.id.av_text_view);

        choseCameraButton.setOnClickListener(choseCameraClickListener);
        endCallButton.setOnClickListener(endCallClickListener);
        microphoneButton.setOnClickListener(microphoneClickListener);

        // If the microphone is active, setMixerMuted(true) is called and the selected mic icon shown.
        // The audio check further down sets the final icon.
        if ((callSession != null) && (callSession.isMuted())) {
            callSession.setMixerMuted(true);
            microphoneButton.setImageResource(R.drawable.mic_select);
        }

        bluetoothLayout.setOnClickListener(bluetoothClickListener);
        headsetLayout.setOnClickListener(headsetClickListener);
        speakerLayout.setOnClickListener(speakerClickListener);
        localVideoLayout.setOnTouchListener(localVideoTouchListener);
        videoSettingsLayout.setVisibility(View.GONE);

        // The call arguments decide whether local video starts right away.
        if (getActivityArgs().getBoolean(AppConstants.TURN_ON_LOCAL_VIDEO, false)) {
            startStopVideo(true);
            choseCameraButton.setImageResource(R.drawable.video_select);
        } else {
            choseCameraButton.setImageResource(R.drawable.video_unselect);
        }

        // Taps on the remote video show or hide the controls. Returning false leaves the event
        // unconsumed.
        remoteVideoRenderer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                Logger.info("VIDEO_CALL_SCREEN", "mViewRemoteVideoPreview");
                updateOptionsVisibility(isChatMaximized);

                return false;
            }
        });

        rootLayout.setKeepScreenOn(true);
        isScreenActive = true;

        // Sets the mic icon and setMixerMuted flag from whether audio is active. This overrides the
        // microphone-based setting above.
        if (callSession != null) {
            if (callSession.isAudioActive()) {

                callSession.setMixerMuted(true);

                microphoneButton.setImageResource(R.drawable.mic_select);
            } else {
                callSession.setMixerMuted(false);

                microphoneButton.setImageResource(R.drawable.mic_video);
            }
        }

        // Looks up the stored contact for the remote number, then loads or creates the matching
        // chat conversation.
        ZangiContact contact = getContactManager().findContact(callSession.getRemoteNumber());
        startConversation(callSession.getRemoteNumber(), contact);

        // Touches on the video frame only drive swipe detection: a swipe up opens the chat, a
        // swipe down closes it.
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                handleChatSwipe(event);
                return true;
            }
        });
        switchCameraSwipeButton.setOnClickListener(switchCameraClickListener);
        maximizeView.setOnClickListener(maximizeClickListener);
        // Shows the count saved by updateBCStatistic, or 6 if none has been saved.
        bcCountTextView.setText(String.format("bc: %d", getPreferences().getInt("BC_COUNT", 6)));
        initRemoteVideo(true);

        // One-shot callback: when the preview becomes available it is laid out with real video
        // sizes (split or full layout), and then the callback removes itself.
        localVideoPreview.prevAvail = new PreviewAvailableListener() {
            @Override
            public void onPreviewAvailable() {

                if (localVideoPreview != null) {
                    if (isChatMaximized) {
                        layoutVideosForChat(screenWidth / 2, screenWidth / 2);
                    } else {
                        updatePreviewLayout();
                    }
                    localVideoPreview.prevAvail = null;
                }
            }
        };

        WispEngine.getInstance().getDisplayController().setActive(true);
        // Cached now and applied to the menu item once onCreateOptionsMenu runs.
        setSwitchCameraIcon(R.drawable.switch_camera);
        return rootLayout;

    }

    /**
     * Tracks one gesture from press to release. Example with screenHeight 1920: press at 1500,
     * release at 1100. The upward travel is 400, which is more than 300, and the press is above
     * 1820, so the panel opens.
     */
    private void handleChatSwipe(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = y;
                Logger.info(TAG, "!!!!!m_lastTouchY =" + touchDownY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaves lastDragY alone, because the preview drag uses it as its committed
                // margin.
                break;
            case MotionEvent.ACTION_UP:
                if (!isChatFullScreen) {
                    // Opening needs more than 300 px of upward travel, and the press must start
                    // more than 100 px above the bottom of the screen.
                    if ((((touchDownY - y) > 300) && (touchDownY < (screenHeight - 100)))) {
                        animateChatPanel(true);

                    }
                } else {
                    // Closing needs only more than 100 px of downward travel.
                    if (((y - touchDownY) > 100)) {
                        animateChatPanel(false);
                    }
                }
                break;

        }
    }




    private int getNavigationBarHeight(Context context, int orientation) {
        int result = 0;
        // heightDifference is the stored screen height minus the stored display size. Only when it
        // exceeds 90 px is the platform's navigation bar dimension used. For example, 1920 - 1794 =
        // 126 triggers the lookup, while 0 returns 0.
        int heightDifference = screenHeight - getPreferences().getInt(PrefKeys.DISPLAY_SIZE, 0);
        if (heightDifference > 90) {
            Resources resources = context.getResources();

            int resourceId = 0;
            // Portrait and landscape read different platform dimension names. A missing resource
            // gives 0.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                resourceId = resources.getIdentifier("navigation_bar_height",
                        "dimen", "android");
            } else {
                resourceId = resources.getIdentifier("navigation_bar_height_landscape",
                        "dimen", "android");
            }

            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    private void setDragViewHeight(int height) {
        // Applies the height only when it changes and the chat is maximized. The new params keep
        // the panel anchored to the bottom.
        if ((dragView.getHeight() != height) && (isChatMaximized)) {
            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dragView.setLayoutParams(panelParams);
        }
    }

    private void setChatOpen(final boolean open) {
        // Does nothing unless the requested state differs from isChatFullScreen.
        if (isChatFullScreen != open) {
            if (open) {


                // Makes the chat input focusable and takes focus so typing can start right away.
                chatFragment.messageInput.setFocusable(true);
                chatFragment.messageInput.setFocusableInTouchMode(true);
                chatFragment.messageInput.requestFocus();
                // The video strip shrinks to screenWidth x screenWidth/2, and the two tiles are
                // placed side by side.
                frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                layoutVideosForChat(screenWidth / 2, screenWidth / 2);
                // Orientation is locked to portrait while the chat is open. The close branch,
                // onResume and onDetach change the lock again.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                videoCallUnderline.setVisibility(View.GONE);
                isChatFullScreen = true;
                isChatMaximized = true;
                WispEngine.getInstance().getDisplayController().setActive(false);

                // With no remote video, the remote area gets a black background.
                if (!callSession.isAudioRunning()) {
                    remoteVideoRenderer.setBackgroundColor(Color.BLACK);
                }
                // With local video off, a black square placeholder tile still fills the left half.
                if (!callSession.isVideoEnabled()) {
                    localVideoLayout.setVisibility(View.VISIBLE);
                    localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 2, screenWidth / 2));
                    localVideoLayout.setBackgroundColor(Color.BLACK);
                }
                Logger.info("VIDEO_CALL_SCREEN", "START ANIMATION");
                updateOptionsVisibility(isChatMaximized);
                // Opening the chat marks the current conversation read and refreshes the tab
                // badge.
                getMessageManager().sendSeenForChat(getMessageManager().getCurrentJid(), true, false);
                BaseActionFragment.getDatabaseManager().markAsRead(getMessageManager().getCurrentJid());
                getZangiApp().hideNotification(getMessageManager().getCurrentJid());
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenTabSms.badge"));
                }
            } else {
                // Close branch: the input loses focusability, placeholders are cleared, and a
                // pending keyboard-height restore is cancelled.
                chatFragment.messageInput.setFocusable(false);
                if (!callSession.isAudioRunning()) {
                    remoteVideoRenderer.setBackgroundResource(0);
                }
                if (!callSession.isVideoEnabled()) {
                    localVideoLayout.setVisibility(View.GONE);
                }
                if (keyboardTimer != null) {
                    keyboardTimer.cancel();
                    keyboardTimer = null;
                }

                hideKeyboard(rootLayout);
                isChatMaximized = false;
                WispEngine.getInstance().getDisplayController().setActive(true);
                Logger.info("VIDEO_CALL_SCREEN", "STOP ANIMATION)");
                updateOptionsVisibility(isChatMaximized);
                videoCallUnderline.setVisibility(View.VISIBLE);

                // The orientation is freed only if it is still locked to portrait.
                if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }

                // The frame, the remote layouts and the local preview go back to full-screen sizes
                // with zero margins.
                frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                updatePreviewLayout();

                AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
                FrameLayout.LayoutParams remoteAbsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                remoteAbsParams.setMargins(0, 0, 0, 0);
                remoteAbsLayout.setLayoutParams(remoteAbsParams);

                remoteFrameLayout.setLayoutParams(layoutParams);
                // If a broadcast switched the chat to another conversation, closing brings it back
                // to the call partner's number.
                if (remotePhoneNumber != null && !remotePhoneNumber.equals(getMessageManager().getCurrentJid())) {
                    getMessageManager().setCurrentConversation(null);
                    chatFragment.initChat(PhoneUtils.stripDomain(remotePhoneNumber), null);
                }
            }
            isChatFullScreen = open;
        }
    }

    private void animateChatPanel(final boolean open) {

        final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        int rotation = defaultDisplay.getRotation();
        // Here the height must be strictly greater than the width. Otherwise the method does
        // nothing, so the chat cannot open in landscape.
        final boolean isPortrait = defaultDisplay.getHeight() > defaultDisplay.getWidth();
        if (isPortrait) {
            int chatFragmentMaxHeight = 0;
            if (open) {
                chatFragmentMaxHeight = chatMaxHeight;
            } else {
                chatFragmentMaxHeight = 0;
            }

            // Closing updates the state first and then slides the panel out. Opening first sizes
            // the panel to chatMaxHeight and calls setChatOpen(true) only when the animation ends.
            if (!open) {
                setChatOpen(open);
            } else {
                Analytics.log("Swipe chat open in video call", AnalyticsLevel.Info);
                Logger.info(TAG, "!!!!!animate chatFragmentMaxSize=" + chatFragmentMaxHeight);
                RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, chatFragmentMaxHeight);
                panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                dragView.setLayoutParams(panelParams);
            }
            int to = 0;
            int from = 0;
            if (open) {
                to = chatMaxHeight;
                from = 0;
            } else {
                to = 0;
                from = chatMaxHeight;
            }
            // The arguments are x-from, x-to, y-from, y-to. Opening moves from chatMaxHeight down
            // to 0 (slides up into view). Closing moves from 0 to chatMaxHeight (slides down).
            Animation translate = new TranslateAnimation(0, 0, to, from);
            translate.setDuration(300);
            dragView.startAnimation(translate);

            // Final copy so the listener can give the panel its end height: chatMaxHeight when
            // opening, 0 when closing.
            final int chatFragmentEndHeight = chatFragmentMaxHeight;
            translate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (!open) {
                        // The divider is hidden as soon as closing starts, and shown again only
                        // after an open finishes.
                        verticalDividerLine.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The final height is fixed at the end because the animation itself does not
                    // change the layout.
                    RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, chatFragmentEndHeight);
                    panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    dragView.setLayoutParams(panelParams);
                    setChatOpen(open);
                    if (open) {
                        verticalDividerLine.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private TimerTask createAudioWaitTask() {
        return new TimerTask() {
            public void run() {

                // Runs on the timer thread. If the session has become pending, the title is left
                // alone.
                if (callSession.isPendingFlag()) {
                    return;
                }
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The toolbar shows "answering" until the in-call ticker replaces it.
                            toolbar.setTitle(R.string.answering);
                        }
                    });
                }
            }
        };
    }

    private void startConversation(final String p_number, ZangiContact p_contact) {
        // The number is formatted with the device's country code. A result of null means the
        // number is invalid.
        final String number = PhoneUtils.getNumberWithoutPlus(p_number, PhoneUtils.getZipCode(), false);

        Logger.info(TAG, "!!!!!Start conversation with " + number);
        // An invalid number shows a toast, and remotePhoneNumber and the store's conversation are
        // left unchanged.
        if (number == null) {
            showToastResId(R.string.invalid_number);
            return;
        }

        if (p_contact == null) {
            p_contact = getContactManager().findContactByNumber(number);
        }

        remotePhoneNumber = number;

        // An existing conversation is reused. Otherwise a non-sticky one is built, with the
        // contact attached when one is known and just the number when not.
        ChatConversation conversation = getDatabaseManager().getConversationById(remotePhoneNumber);

        if (conversation == null) {
            conversation = new ChatConversation();
            conversation.setSticky(false);
            if (p_contact != null) {
                conversation.setContactAndNumber(p_contact, number);
                conversation.addContact(p_contact);
            } else {
                conversation.setNumber(number);
            }
        }

        getMessageManager().setCurrentConversation(conversation);


    }



    private void updateAudioRouteViews() {
        // Checks Bluetooth, then headset, then speaker, and mirrors the first match in the icon,
        // popup rows and speakerphone flag. If none matches, nothing changes.
        if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_BLUETOOTH) {
            setSpeakerIcon(R.drawable.bluetooth);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            callSession.setAudioProcessing(false);
        } else if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED) {
            // If the router reports the headset route but no headset is connected, the screen
            // switches to speaker and reroutes.
            if (isHeadsetConnected) {
                setSpeakerIcon(R.drawable.headset);
                bluetoothLayout.setVisibility(View.VISIBLE);
                speakerOptions.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.GONE);
                speakerLayout.setVisibility(View.VISIBLE);
                callSession.setAudioProcessing(false);
            } else {
                setSpeakerIcon(R.drawable.speaker);
                bluetoothLayout.setVisibility(View.VISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.GONE);
                if (callSession != null) {
                    callSession.setAudioProcessing(true);
                    getZangiApp().getAudioRouter().routeToSpeaker();
                }

            }
        } else if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_SPEAKER) {
            setSpeakerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            callSession.setAudioProcessing(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        Logger.info(TAG, "!!!!!onViewCreated");
        Logger.info("VIDEO CALL SCREEN", "!!!!!onViewCreated");
        // Restarts the preview for a session that already has video. Either way video ends up
        // paused and the camera icon shows selected.
        if (callSession != null && callSession.isVideoEnabled()) {
            startStopVideo(true);



            if (callSession.isVideoPaused()) {
                choseCameraButton.setImageResource(R.drawable.video_select);
            } else {
                pauseVideo(true);
                choseCameraButton.setImageResource(R.drawable.video_select);
            }
        }
        Analytics.log("Start video call", AnalyticsLevel.Info);
        if (callSession.isVideoEnabled()) {
        }
    }

    private TimerTask createHideOptionsTask() {
        return new TimerTask() {
            public void run() {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Runs on the UI thread after 12 s: hides the timer, bottom options,
                            // toolbar and popup, then plays a 100 px, 200 ms downward slide on the
                            // options bar.
                            hideSpeakerOptions();
                            timerTextView.setVisibility(View.GONE);
                            chatOptionsLayout.setVisibility(View.GONE);
                            toolbar.setVisibility(View.GONE);
                            speakerOptions.setVisibility(View.GONE);
                            TranslateAnimation translate = new TranslateAnimation(0, 0, 0, 100);
                            translate.setDuration(200);
                            chatOptionsLayout.startAnimation(translate);
                            // Clears the timer reference so the next show creates a fresh timer.
                            if (videoCallTimer != null) {
                                videoCallTimer.cancel();
                                videoCallTimer = null;
                            }
                        }
                    });
                }

            }
        };
    }

    private TimerTask createHideIconsTask() {
        return new TimerTask() {
            public void run() {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The split-mode version: hides the timer, switch-camera and maximize
                            // icons after 12 s and clears the timer reference.
                            hideSpeakerOptions();
                            timerTextView.setVisibility(View.GONE);
                            switchCameraSwipeButton.setVisibility(View.GONE);
                            maximizeView.setVisibility(View.GONE);
                            if (videoCallTimer != null) {
                                videoCallTimer.cancel();
                                videoCallTimer = null;
                            }

                        }
                    });
                }

            }
        };
    }

    private TimerTask createKeyboardTask() {
        return new TimerTask() {
            public void run() {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Gives the panel its full height again. setDragViewHeight applies it
                            // only while the chat is maximized.
                            setDragViewHeight(chatMaxHeight + 0);
                            if (keyboardTimer != null) {
                                keyboardTimer.cancel();
                                keyboardTimer = null;
                            }
                        }
                    });
                }

            }
        };
    }

    /**
     * The parameter shadows the static field of the same name. Callers pass that field.
     */
    private void updateOptionsVisibility(boolean isChatMaximized) {
        if (!isChatMaximized) {
            maximizeView.setVisibility(View.GONE);
            switchCameraSwipeButton.setVisibility(View.GONE);
            // Outside split mode: when the bottom options are visible, everything is hidden and
            // the pending hide is cancelled.
            if (chatOptionsLayout.isShown()) {

                timerTextView.setVisibility(View.GONE);
                hideSpeakerOptions();
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                    videoCallTimer = null;
                }
                if (callSession.isVideoEnabled()) {
                }
                chatOptionsLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.GONE);
            } else {
                if (callSession.isVideoEnabled() && Camera.getNumberOfCameras() > 1) {
                }

                // Otherwise the timer, options and toolbar are shown, the bar slides up 200 px in
                // 100 ms, and a hide is scheduled for 12 s later.
                timerTextView.setVisibility(View.VISIBLE);
                chatOptionsLayout.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                TranslateAnimation translate = new TranslateAnimation(0, 0, 200, 0);
                translate.setDuration(100);
                chatOptionsLayout.startAnimation(translate);

                videoCallTimer = new SafeTimer("Video call Timer");
                videoCallTimer.schedule(createHideOptionsTask(), 12000);
            }
        } else {
            // In split mode the bottom options are always hidden if visible. Then the maximize and
            // switch-camera icons are toggled, with their own 12 s hide.
            if (chatOptionsLayout.isShown()) {
                hideSpeakerOptions();
                timerTextView.setVisibility(View.GONE);
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                    videoCallTimer = null;
                }

                if (callSession.isVideoEnabled()) {
                }
                chatOptionsLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.GONE);
            }
            if (maximizeView.isShown()) {
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                    videoCallTimer = null;
                }
                timerTextView.setVisibility(View.GONE);
                maximizeView.setVisibility(View.GONE);
                switchCameraSwipeButton.setVisibility(View.GONE);

            } else {
                timerTextView.setVisibility(View.VISIBLE);
                maximizeView.setVisibility(View.VISIBLE);
                switchCameraSwipeButton.setVisibility(View.VISIBLE);
                videoCallTimer = new SafeTimer("Video call Timer");
                videoCallTimer.schedule(createHideIconsTask(), 12000);
            }
        }

    }

    private void startInCallTimer() {
        final Activity activity = getActivity();
        // Starts only when a session exists, no ticker is running, and the session is ready.
        // Otherwise the call does nothing.
        if ((callSession != null) && (inCallTask == null) && (callSession.isPendingFlag())) {
            inCallTimer = new SafeTimer("Timer In Call");
            inCallTask = new TimerTask() {
                public void run() {
                    if (callSession != null) {

                        String text = "";
                        // Attached renderer shows "call on hold". On the UI thread the controls
                        // are disabled, but only when the router reports an active call and they
                        // are not already disabled.
                        if (callSession.isOnHold()) {
                            text = getString(R.string.call_on_hold);
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if ((getZangiApp().getAudioRouter().isCallActive()) && (!controlsDisabled)) {
                                        disableAudioWhileCall();
                                    }
                                }
                            });
                        } else if (callSession.isRemoteHeld()) {
                            // A remote hold shows its own hold text instead of the elapsed time.
                            text = getString(R.string.is_on_anoter_call_hold);
                        } else if (timerTextView != null) {
                            // Example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes, 3725 - 3720
                            // = 5 seconds, shown as "01:02:05".
                            callElapsedTime = (SystemClock.elapsedRealtime() - callSession.getStartTime());
                            text = String.format("%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours(callElapsedTime),
                                    TimeUnit.MILLISECONDS.toMinutes(callElapsedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(callElapsedTime)),
                                    TimeUnit.MILLISECONDS.toSeconds(callElapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callElapsedTime)));

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Enables the controls again on the first normal tick after
                                    // they were disabled. The flag starts true, so the first tick
                                    // also runs this.
                                    if ((controlsDisabled)) {
                                        enableAudioWhileCall();
                                    }
                                }
                            });
                        }

                        // The activity captured at start receives the title on every tick.
                        if (activity != null) {
                            final String title = text;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (title != null) {
                                        toolbar.setTitle(title);
                                        }
                                    }
                            });
                        }
                    }
                }
            };
            // Runs with no initial delay and then every 1000 ms until a cancel path clears
            // inCallTask.
            inCallTimer.schedule(inCallTask, 0, 1000);
        }
    }

    private void disableAudioWhileCall() {
        // Dims camera and mic to alpha 125, disables them and the speaker item, and sets the flag
        // so later ticks skip this.
        speakerMenuItem.setEnabled(false);

        choseCameraButton.setEnabled(false);
        microphoneButton.setEnabled(false);

        choseCameraButton.getBackground().setAlpha(125);
        microphoneButton.getBackground().setAlpha(125);
        controlsDisabled = true;
        Logger.info(TAG, "disableAudioWhileCall from video call");
    }

    private void enableAudioWhileCall() {
        // Needs the menu item and buttons. Until the options menu exists the flag stays true, so
        // each tick tries again.
        if (speakerMenuItem != null && choseCameraButton != null && microphoneButton != null) {
            speakerMenuItem.setEnabled(true);
            choseCameraButton.setEnabled(true);
            microphoneButton.setEnabled(true);

            choseCameraButton.getBackground().setAlpha(250);
            microphoneButton.getBackground().setAlpha(250);
            headsetOpt.getBackground().setAlpha(250);
            bluetoothOpt.getBackground().setAlpha(250);
            speakerOpt.getBackground().setAlpha(250);
            Logger.info(TAG, "enableAudioWhileCall from video call !!!!!!!!!!!!!");
            controlsDisabled = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (callSession != null) {
            // Stops session media and turns speakerphone off if it is on.
            callSession.stopMedia();
            if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                callSession.setAudioProcessing(false);
            }
        }

        hideKeyboard(rootLayout);
        Logger.info(TAG, "!!!!!onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG, "!!!!!onResume");

        // Frees a portrait lock left from a previous chat-open or detach.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        int rotation = defaultDisplay.getRotation();

        // The display rotation is sent to the session as an angle: 0 maps to 0, 90 to 270, and 270
        // to 90. ROTATION_180 sends nothing here.
        if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
            if (rotation == Surface.ROTATION_270) {
                callSession.setVideoRotation(true, 90);
            }
            if (rotation == Surface.ROTATION_0) {
                callSession.setVideoRotation(true, 0);
            }
            if (rotation == Surface.ROTATION_90) {
                callSession.setVideoRotation(true, 270);
            }
        }
        // Writes action value 3 into the shared call arguments.
        getActivityArgs().putInt(AppConstants.CALL_SCREEN_ACTION, 3);

        // The route may have changed while the screen was paused, so icons and popup rows are
        // synced again.
        updateAudioRouteViews();

        if (ImageLoader.getImageCache() != null) {
            ImageLoader.getImageCache().clearCache();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {


        if (callSession != null) {
            final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            final Display defaultDisplay = windowManager.getDefaultDisplay();
            int rotation = defaultDisplay.getRotation();
            // The underline shows only in portrait, where height is strictly greater than width.
            boolean isPortrait = defaultDisplay.getHeight() > defaultDisplay.getWidth();
            if (isPortrait) {
                videoCallUnderline.setVisibility(View.VISIBLE);
            } else {
                videoCallUnderline.setVisibility(View.GONE);
            }
            // Same angle mapping as onResume, plus 180 for 180. Each case also relayouts the
            // preview.
            switch (rotation) {
                case Surface.ROTATION_90:
                    callSession.setVideoRotation(true, 270);
                    updatePreviewLayout();
                    break;
                case Surface.ROTATION_180:
                    callSession.setVideoRotation(true, 180);
                    updatePreviewLayout();
                    break;
                case Surface.ROTATION_270:
                    callSession.setVideoRotation(true, 90);
                    updatePreviewLayout();
                    break;
                default:
                    callSession.setVideoRotation(true, 0);
                    updatePreviewLayout();
                    break;
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    private int[] getRealDisplaySize() {
        int[] result = new int[2];
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        // API 17+ returns the full physical size including system bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            result[0] = realDisplayMetrics.widthPixels;
            result[1] = realDisplayMetrics.heightPixels;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API 14 to 16 read the same raw size through the hidden getRawWidth and getRawHeight
            // methods.
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                result[0] = (Integer) mGetRawW.invoke(display);
                result[1] = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                result[0] = display.getWidth();
                result[1] = display.getHeight();
                Logger.error("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            result[0] = display.getWidth();
            result[1] = display.getHeight();
        }

        return result;
    }

    /**
     * Size of the area available to the app, which can be smaller than getRealDisplaySize when
     * system bars take space.
     */
    private int[] getDisplaySize() {
        int[] result = new int[2];
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        result[0] = size.x;
        result[1] = size.y;
        return result;
    }

    /**
     * Scales to fill the target box. Example: box 1080 x 1920, preview 480 x 640. Both are
     * smaller, so rateX = 1920/640 = 3, rateY = 1080/480 = 2.25, around pivot (540, 960).
     */
    private void setPreviewScale(int displayWidth, int displayHeight, float previewWidth, float previewHeight) {
        float rateX = 1f;
        float rateY = 1f;

        // When the preview is larger in both dimensions, it is left unscaled.
        if (previewWidth > displayWidth && previewHeight > displayHeight) {
            rateY = 1;
            rateX = 1;
        } else if (previewHeight < displayHeight && previewWidth < displayWidth) {
            rateX = (float) displayHeight / previewHeight;
            rateY = (float) displayWidth / previewWidth;
        } else if (previewHeight < displayHeight) {
            rateX = (float) displayHeight / previewHeight;
            rateY = 1;
        } else if (previewWidth < displayWidth) {
            rateY = (float) displayWidth / previewWidth;
            rateX = 1;
        }

        int pivotPointX = displayWidth;
        int pivotPointY = displayHeight;

        pivotPointX = pivotPointX / 2;
        pivotPointY = pivotPointY / 2;

        Matrix matrix = new Matrix();
        matrix.setScale(rateX, rateY, pivotPointX, pivotPointY);

        // The preview and its container both take the box size before the matrix is applied.
        localVideoPreview.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, displayHeight));
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, displayHeight));
        localVideoPreview.setTransform(matrix);


        localVideoPreview.invalidate();

    }

    private void setPreviewScaleWithRatio(int displayWidth, int displayHeight, float previewWidth, float previewHeight) {
        float rateX = 1f;
        float rateY = 1f;
        int scaledHeight = 0;

        // Makes the box taller by the video's long/short ratio. Example: box 540 x 540, video 480
        // x 640 gives 540 * 640/480 = 720.
        if (previewHeight > previewWidth) {
            scaledHeight = (int) (displayHeight * (previewHeight / previewWidth));
        } else {
            scaledHeight = (int) (displayHeight * (previewWidth / previewHeight));
        }

        // Same rate rules as setPreviewScale, measured against the taller height. For 480 x 640 in
        // 540 x 720, both rates become 1.125.
        if (previewWidth > displayWidth && previewHeight > scaledHeight) {
            rateY = 1;
            rateX = 1;
        } else if (previewHeight < scaledHeight && previewWidth < displayWidth) {
            rateX = (float) scaledHeight / previewHeight;
            rateY = (float) displayWidth / previewWidth;
        } else if (previewHeight < scaledHeight) {
            rateX = (float) scaledHeight / previewHeight;
            rateY = 1;
        } else if (previewWidth < displayWidth) {
            rateY = (float) displayWidth / previewWidth;
            rateX = 1;
        }

        //Set SCALE
        int pivotPointX = displayWidth;
        int pivotPointY = scaledHeight;

        pivotPointX = pivotPointX / 2;
        pivotPointY = pivotPointY / 2;
        // A negative top margin centres the taller view in the tile. For 720 in 540 it is -90,
        // cropping 90 px at the top and at the bottom.
        int topPadding = -(scaledHeight - displayHeight) / 2;

        Matrix matrix = new Matrix();
        matrix.setScale(rateX, rateY, pivotPointX, pivotPointY);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, scaledHeight);
        params.setMargins(0, topPadding, 0, 0);
        localVideoPreview.setLayoutParams(params);
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, scaledHeight));
        localVideoPreview.setTransform(matrix);

        localVideoPreview.invalidate();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void updatePreviewLayout() {
        // Does nothing until the fragment is attached and local video is enabled.
        if (getActivity() != null && callSession.isVideoEnabled()) {
            int[] displayRealSize = getRealDisplaySize();
            int[] displaySize = getDisplaySize();
            int displayRealWidth = displayRealSize[0];
            int displayRealHeight = displayRealSize[1];
            int displayWidth = displaySize[0];
            int displayHeight = displaySize[1];
            Logger.info("VIDEO CALL SCREEN", "DISPLAY SIZE    displayRealWidth ===== " + displayRealWidth + "displayRealHeight ======= " + displayRealHeight);

            // Portrait and landscape are decided from the full physical size, not the app area.
            boolean isPortrait = displayRealWidth < displayRealHeight;
            int SCALE = (int) (getResources().getDisplayMetrics().density * 160f);

            int previewWidth = callSession.getVideoWidth();
            int previewHeight = callSession.getVideoHeight();

            Logger.info("VIDEO CALL SCREEN", "PREVIEW SIZE    previewWidth ===== " + previewWidth + "previewHeight ======= " + previewHeight);

            // The long side divided by the short side of the video, always at least 1. For
            // example, 640 x 480 gives 1.333.
            double scaleFactor;
            if (!isPortrait) {
                if (previewHeight > previewWidth) {
                    scaleFactor = previewHeight * 1.0 / previewWidth;
                } else {
                    scaleFactor = previewWidth * 1.0 / previewHeight;
                }
            } else {
                if (previewHeight > previewWidth) {
                    scaleFactor = previewHeight * 1.0 / previewWidth;
                } else {
                    scaleFactor = previewWidth * 1.0 / previewHeight;
                }
            }


            // With remote video, the local preview becomes a small tile. Example: screenWidth 1080
            // gives a fixed side of 270 and 270 * 1.333 = 360, so in portrait the tile is 270 wide
            // and 360 tall.
            if (callSession.isAudioRunning()) {

                int fixedSideLocal = screenWidth / 4;
                int changableSideLocal = (int) (scaleFactor * fixedSideLocal);
                int tileWidth = 0;
                int tileHeight = 0;
                /*************LANDSCAPE**********/
                if (!isPortrait) {
                    if (fixedSideLocal < changableSideLocal) {
                        tileWidth = changableSideLocal;
                        tileHeight = fixedSideLocal;
                    } else {
                        tileWidth = fixedSideLocal;
                        tileHeight = changableSideLocal;
                    }
                } else { //PORTRAIT
                    if (fixedSideLocal > changableSideLocal) {
                        tileWidth = changableSideLocal;
                        tileHeight = fixedSideLocal;
                    } else {
                        tileWidth = fixedSideLocal;
                        tileHeight = changableSideLocal;
                    }
                }

                // The video height and width are passed in swapped order to match the rotated
                // camera frame.
                setPreviewScale(tileWidth, tileHeight, previewHeight, previewWidth);
                layoutLocalPreview();
            } else {
                // Without remote video, the local preview fills the app area. In portrait the
                // video dimensions are swapped first.
                if (isPortrait) {
                    int temp = previewWidth;
                    previewWidth = previewHeight;
                    previewHeight = temp;
                }
                Logger.info("VIDEO_CALL_SCREEN", "displayWidth ===== " + displayWidth + "displayHeight ==== " + displayHeight + "previewWidth ==== " + previewWidth
                        + "previewHeight ==== " + previewHeight);
                setPreviewScale(displayWidth, displayHeight, previewWidth, previewHeight);
                layoutRemoteSmall();
            }
        }

    }

    public void layoutVideosForChat(int width, int height) {
        // Vertical offset that centres the half-height remote view in its tile. Example: height
        // 1920, width 1080 gives -(960 - 540)/2 = -210.
        int dif = -(screenHeight / 2 - screenWidth / 2) / 2;

        // The swipe button shows a turn-on-video icon while local video is off, and the
        // switch-camera icon while it is on.
        if (!callSession.isVideoEnabled()) {
            switchCameraSwipeButton.setBackgroundResource(R.drawable.video);
        } else {
            switchCameraSwipeButton.setBackgroundResource(R.drawable.switch_camera);
        }

        // The width and height are swapped so the portrait tile uses the rotated frame.
        int previewWidth = callSession.getVideoHeight();
        int previewHeight = callSession.getVideoWidth();
        double scalex = width * 1.0 / previewWidth;
        double scaley = height * 1.0 / previewHeight;

        Logger.info(TAG, "previewWidth " + previewWidth + "previewHeight " + previewHeight);

        int oneTimeW = 0;
        int oneTimeH = 0;
        int fixedSide = 0;
        int change = 0;

        if (scalex > scaley) {
            Logger.info(TAG, "scalex > scaley " + scalex + " " + scaley);
            oneTimeW = width;
            oneTimeH = (int) (scalex * previewHeight);
            change = (oneTimeH - height) / -2;
        } else {
            Logger.info(TAG, "scalex < scaley or scalex == scaley  " + scalex + " " + scaley);
            oneTimeW = (int) (previewWidth * scaley);
            oneTimeH = height;
            change = (oneTimeW - width) / -2;
        }

        // The local preview always goes into a screenWidth/2 square through the ratio-preserving
        // scaler.
        fixedSide = screenWidth / 2;
        if (oneTimeW > oneTimeH) {
            setPreviewScaleWithRatio(fixedSide, fixedSide, previewWidth, previewHeight);
        } else {
            setPreviewScaleWithRatio(fixedSide, fixedSide, previewWidth, previewHeight);
        }
        layoutLocalPreview();
        switchCameraSwipeButton.bringToFront();
        // The remote tile is screenWidth/2 wide and screenHeight/2 tall, pushed right by width so
        // it sits beside the local tile.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
        params.setMargins(width, 0, 0, 0);
        remoteAbsLayout.setLayoutParams(params);
        remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2, screenHeight / 2, 0, dif));
        // The camera button icon is synced with the video state after the relayout.
        if (callSession.isVideoEnabled()) {
            choseCameraButton.setImageResource(R.drawable.video_select);
        } else {
            choseCameraButton.setImageResource(R.drawable.video_unselect);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any pending auto-hide so it does not fire while the screen is paused.
        if (videoCallTimer != null) {
            videoCallTimer.cancel();
        }
    }

    private void layoutLocalPreview() {
        RelativeLayout.LayoutParams avatarImageParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(32), DisplayUtils.dpToPx(32));
        avatarImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        avatarImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        avatarImageParams.setMargins(0, 0, 0, 10);
    }

    private void layoutRemoteSmall() {
        RelativeLayout.LayoutParams avatarImageParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(32), DisplayUtils.dpToPx(32));
        avatarImageParams.setMargins(20, 20, 0, 0);
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs p_event) {
        switch (p_event.getEventType()){
            case VIDEO_ON:
                // The event data is the string "true" or "false". Only "false" does anything.
                String videoOn = p_event.getData();
                Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive VIDEO_ON videoOn = " + videoOn);
                handleVideoOn(videoOn);
                break;
            case REMOTE_RESUME:
                if (ZangiApplication.isAppInBackground()) {
                    getScreenService().showCallScreen();
                }
                break;
            // No audio: hang-up is disabled, both timers stop, and local video is paused if it is
            // running.
            case NO_AUDIO:
                Logger.info(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if (endCallButton != null) {
                    endCallButton.setEnabled(false);
                }
                if (inCallTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    inCallTask.cancel();
                    inCallTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                if (!callSession.isVideoPaused()) {
                    pauseVideo(true);
                }

                break;
            case AUDIO:
                // Audio has arrived while the fragment is still waiting: the wait task is dropped
                // and the elapsed-time ticker starts. Any later AUDIO event does nothing.
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                    startInCallTimer();
                }
                break;
            case TERMINATED:
                Logger.error(TAG, "ScreenVideoCall TERMINATED called");
                Activity activity = getActivity();
                if (activity != null) {
                    // After the call ends, the volume keys control the ring stream again.
                    activity.setVolumeControlStream(AudioManager.STREAM_RING);
                }

                if (endCallButton != null) {
                    endCallButton.setEnabled(false);
                }
                if (inCallTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    inCallTask.cancel();
                    inCallTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                if (timerTextView != null) {

                    // The ticker has been stopped, so the "call end" title remains.
                    toolbar.setTitle(R.string.call_end);
                }
                if (!callSession.isVideoPaused()) {
                    pauseVideo(true);
                }
                break;
            case CLOSE_ANSWERING_INCOMING:
                Logger.info(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                // Both timers stop, and the screen's views are left as they are.
                if (inCallTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    inCallTask.cancel();
                    inCallTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                break;
        }

    }



    public void handleVideoOn(String remoteAV) {
        // Only the exact string "false" acts. After 1000 ms the remote-off handling runs, with a
        // new timer for each event.
        if (remoteAV.equals("false")) {
            videoOffTimer = new SafeTimer("Video off tomer");
            videoOffTimer.schedule(createVideoOffTask(), 1000);

        }
    }

    private TimerTask createVideoOffTask() {
        return new TimerTask() {
            public void run() {

                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On the UI thread: the session restarts audio processing, then the
                            // remote area turns black in split mode or the full layout is
                            // recomputed.
                            if (callSession != null) {
                                callSession.pauseAudioProcessor();
                            }
                            if (isChatMaximized) {
                                remoteVideoRenderer.setBackgroundColor(Color.BLACK);
                            } else {
                                updatePreviewLayout();
                            }
                        }
                    });
                }
                // The task cancels and clears its own timer from the timer thread after posting
                // the work.
                if (videoOffTimer != null) {
                    videoOffTimer.cancel();
                    videoOffTimer = null;
                }
            }
        };
    }

    @Override
    public void processVideoCallConnection(String bad) {
        // "true" shows the poor-connection banner and "false" hides it. Null and any other value
        // leave it unchanged.
        if (bad != null) {
            if (bad.equals("true")) {
                poorConnectionLayout.setVisibility(View.VISIBLE);
            }
            if (bad.equals("false")) {
                poorConnectionLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void processVideoCall(String videoOn) {
        if (videoOn != null) {
            // Any non-null value hides the banner. "true" clears the remote background, and
            // "false" turns it black only in split mode.
            poorConnectionLayout.setVisibility(View.GONE);
            if (videoOn.equals("true")) {
                remoteVideoRenderer.setBackgroundResource(0);
            }
            if (videoOn.equals("false")) {

                if (isChatMaximized) {
                    remoteVideoRenderer.setBackgroundColor(Color.BLACK);
                }
            }
            // After any change, the layout that matches the current mode runs.
            if (isChatMaximized) {
                layoutVideosForChat(screenWidth / 2, screenWidth / 2);
            } else {
                updatePreviewLayout();
            }
        }
    }

    @Override
    public void onBluetoothRouted() {
    }

    @Override
    public void onHeadsetRouted() {
    }

    @Override
    public void onSpeakerRouted() {
    }

    public void onAudioStopped() {
    }

    public void onAudioReady() {

    }

    /**
     * BLUETOOTH MEDIA SESSION LISTENER
     */
    @Override
    public void onBluetoothConnected() {
        // Records the device. The icon and popup change only if the router is already routed to
        // Bluetooth; finding a device does not reroute.
        isBluetoothConnected = true;
        if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_BLUETOOTH) {
            setSpeakerIcon(R.drawable.bluetooth);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            callSession.setAudioProcessing(false);
        }

    }

    @Override
    public void onBluetoothDisconnected() {
        isBluetoothConnected = false;
        // If Bluetooth was the active route, audio falls back to speaker: icon, popup rows,
        // speakerphone and router route.
        if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_BLUETOOTH) {
            setSpeakerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (callSession != null) {
                callSession.setAudioProcessing(true);
                getZangiApp().getAudioRouter().routeToSpeaker();
            }

        }
    }

    private void setSpeakerIcon(int icon) {
        // Before the menu exists only the selected image and cache change. onCreateOptionsMenu
        // applies the cached icon later.
        if (speakerMenuItem != null) {
            speakerMenuItem.setIcon(icon);
        }

        // An icon other than these three leaves the selected image unchanged, but it is still
        // cached.
        switch (icon) {
            case R.drawable.speaker:
                selectedImage.setBackgroundResource(R.drawable.speaker_video_choose);
                break;
            case R.drawable.bluetooth:
               selectedImage.setBackgroundResource(R.drawable.bluetooth_video_choose);
                break;
            case R.drawable.headset:
                selectedImage.setBackgroundResource(R.drawable.headset_video_choose);
                break;
        }

        speakerIcon = icon;
    }

    private void setSwitchCameraIcon(int icon) {
        // Cached the same way so the icon survives until the menu is created.
        if (switchCameraMenuItem != null) {
            switchCameraMenuItem.setIcon(icon);
        }
        switchCameraIcon = icon;
    }


    /**
     * HEADSET MEDIA SESSION LISTENER
     */
    @Override
    public void onHeadsetDisconnected() {
        isHeadsetConnected = false;
        // If the headset was the active route, audio falls back to speaker in the same way as
        // onBluetoothDisconnected.
        if (getZangiApp().getAudioRouter().getRoutingType() == AppMediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED) {
            setSpeakerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (callSession != null) {
                callSession.setAudioProcessing(true);
                getZangiApp().getAudioRouter().routeToSpeaker();
            }
        }
    }

    @Override
    public void onHeadsetConnected() {
        // Unlike onBluetoothConnected, a new headset becomes the route right away. callSession must
        // already be set.
        isHeadsetConnected = true;
        WispEngine.getInstance().getAudioRouter().routeToHeadset();
        setSpeakerIcon(R.drawable.headset);
        callSession.setAudioProcessing(false);
        bluetoothLayout.setVisibility(View.VISIBLE);
        speakerOptions.setVisibility(View.INVISIBLE);
        headsetLayout.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers with the router's three state objects and reads their current state, so the
        // popup's enabled rows are right before any change arrives.
        getZangiApp().getAudioRouter().getBluetoothListeners().addListener(this);
        getZangiApp().getAudioRouter().getHeadsetListeners().addListener(this);
        getZangiApp().getAudioRouter().getRoutingListeners().addListener(this);
        isBluetoothConnected = getZangiApp().getAudioRouter().getConnectedDeviceAddress() != null;
        isHeadsetConnected = getZangiApp().getAudioRouter().isAudioGoesByHeadset();
        // Registered for the show-chat action. onDetach unregisters it, so these two calls must
        // stay paired.
        getActivity().registerReceiver(chatBroadcastReceiver, new IntentFilter(AppConstants.SHOW_CHAT_IN_VIDEO_CALL));

        Logger.info(TAG, "!!!!!onAttach");
    }

    @Override
    public void onDetach() {
        hideKeyboard(rootLayout);
        Logger.info(TAG, "!!!!!onDetach");
        // Clears the host's chat-button flag that onCreateView set.
        CallingFragmentActivity.chatScreenButtonsState = false;

        // Stops the ticker and any pending keyboard restore so neither runs after detach.
        if (inCallTimer != null) {
            inCallTimer.cancel();
        }
        if (keyboardTimer != null) {
            keyboardTimer.cancel();
            keyboardTimer = null;
        }
        isScreenActive = false;

        // Stops session media and turns speakerphone off, as onDestroy also does.
        if (callSession != null) {
            callSession.stopMedia();
            if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                callSession.setAudioProcessing(false);
            }
        }

        // Leaves the host activity locked to portrait after this screen detaches.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Removes the listeners and receiver that onAttach added. These calls use getActivity,
        // which is still set here.
        getZangiApp().getAudioRouter().getBluetoothListeners().removeListener(this);
        getZangiApp().getAudioRouter().getHeadsetListeners().removeListener(this);
        getZangiApp().getAudioRouter().getRoutingListeners().removeListener(this);
        getActivity().unregisterReceiver(chatBroadcastReceiver);
        ZangiWrapper.setStatisticListener(null);

        hideKeyboard(rootLayout);
        CallHelper.saveCallOutPreference(false);
        // Resets the static chat flag so the next screen instance starts with the chat closed.
        isChatMaximized = false;
        WispEngine.getInstance().getDisplayController().setActive(true);

        super.onDetach();
    }

}
