/*
 * Runs the chat screen for one conversation: its message list, the text input with send and voice
 * buttons, and a bottom panel that switches among emoji, gallery, camera and file sheets, location
 * and the soft keyboard. onCreateView inflates the layout, adds a MessageListFragment child and
 * builds the ConversationAdapter; initConversation then sends MessagesLoader and ChatInfoLoader to
 * the shared executor. ChatInfoLoader posts onChatInfoLoaded, which attaches the click listeners
 * and registers the broadcast receivers that keep rows, header status and typing state current.
 * The conversation and numberState fields are shared by all of these paths, and every outgoing
 * message goes through sendMessage, which dispatches on an integer type.
 */
package com.zalrebex.wispapp.screens.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tracking.events.Analytics;
import com.tracking.events.AnalyticsLevel;
import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.AledtDialogAdapter;
import com.zalrebex.wispapp.adapter.BottomSheetAdapter;
import com.zalrebex.wispapp.adapter.ConversationAdapter;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.callbacks.BottomSheetCallback;
import com.zalrebex.wispapp.callbacks.ClickCallback;
import com.zalrebex.wispapp.listeners.ChatItemClickListener;
import com.zalrebex.wispapp.interfaces.SelectionSource;
import com.zalrebex.wispapp.chatlist.MessageListFragment;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.contactinfo.ContactsFragment;
import com.zalrebex.wispapp.screens.contactinfo.CallTypeBottomSheet;
import com.zalrebex.wispapp.screens.contactinfo2.RecentContactInfoFragment;
import com.zalrebex.wispapp.screens.phone.PhoneScreenFlags;
import com.zalrebex.wispapp.screens.sms.gallery.GalleryFragment;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.wispapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.wispapp.screens.sms.gallery.picker.PickerType;
import com.zalrebex.wispapp.image.SmileImageGetter;
import com.zalrebex.wispapp.util.ChatHelper;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.SmileUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.wispapp.voice.VoiceMessageManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import android.net.Uri;
import java.io.File;
import java.io.IOException;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.SafeTimer;
import com.zalrebex.zangi.core.util.media.MediaProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import shared.ui.actionscontentview.ActionsContentView;

/**
 * Chat screen fragment. It handles back presses, gallery selection callbacks and voice-record
 * callbacks for its own child fragments, and the ActionsContentView callbacks used by the split
 * layout. Most views are looked up in onCreateView, so any method that touches them needs the view
 * to exist first.
 */
public class ConversationFragment extends BaseActionFragment implements ConversationActivity.BackHandler,
        GalleryFragment.GalleryListener, VoiceRecordFragment.RecordListener, ActionsContentView.b {
    /**
     * Pixel height of the soft keyboard, used to size bottomViewContainer so a panel fills the
     * same space the keyboard would. keyboardLayoutListener measures it, loadKeyboardHeight reads
     * it from configuration with a 150dp floor, landscape overrides it with the screen height
     * divided by 1.6, and onDestroy saves it.
     */
    private int keyboardHeight;
    private RelativeLayout listLayout;
    private ImageView sendButton;
    private ImageView sendVoiceButton;
    private ImageView openMenuButton;
    private TextView recordTimerText;
    private ImageView recordMicIcon;
    private View emptyView;
    private ObjectAnimator buttonAnimator;
    private ImageView emotionsButton;
    private ImageView transferButton;
    private ImageView galleryButton;
    private ImageView takePhotoButton;
    private ImageView locationButton;
    private LinearLayout newMessageInfo;
    private View messageSendingLayout;
    private LinearLayout groupLayout;
    private RelativeLayout bottomViewContainer;
    private RelativeLayout mainLayout;
    private RelativeLayout progressLayout;
    private RelativeLayout centralContainer;
    private RelativeLayout sendTextContainer;
    private ConversationAdapter conversationAdapter;
    /**
     * Result of the last validateNumber call, or null before any number was checked.
     * showBottomView does nothing unless this is VALID, and checkNumberState turns it into a
     * yes/no answer, showing a dialog when the answer is no, before anything is sent.
     */
    private NumberState numberState;
    /**
     * Conversation currently on screen. It is normally replaced through setConversation, which
     * saves and restores draft text. conversationUpdateReceiver assigns it directly, and
     * background loaders read it from executor threads.
     */
    private ChatConversation conversation;
    private SafeTimer chatReadTimer;
    private ImageView backgroundImage;
    private SafeTimer typingTimer;
    private MenuItem callMenuItem;
    private MenuItem searchMenuItem;
    private MenuItem addContactMenuItem;
    private MenuItem arrowUpMenuItem;
    private MenuItem arrowDownMenuItem;
    private ProgressBar progressBar;
    /**
     * Panel that toggleMenu opens when it closes the attachment menu while a bottom view is shown:
     * the keyboard, the emoji panel, or, for CLOSE, the gallery again, which hides the gallery
     * when it is already the current panel.
     */
    private MenuAction pendingMenuAction;
    private Animation closeMenuRotate;
    private Animation openMenuRotate;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation menuSlideOut;
    private Animation menuSlideIn;
    /**
     * Id of the stored message being edited. sendEditedMessage reads it only while editMode is
     * true, so set it before calling setEditMode(true).
     */
    private String editedMessageId;
    private boolean editMode;
    private View rootView;
    private ImageView incrementingBoxView;
    private RelativeLayout incrementingBoxAnimation;
    private View bottomRecordContainer;
    private View menuButtonContainer;
    private TextView toggleText;
    private RelativeLayout editMessageContainer;
    private SearchController searchController;
    /**
     * Drag state for the voice button, captured by onRecordTouchDown: the translation when the
     * press began, half the button width as the finger offset, and the 150dp distance at which a
     * drag cancels the recording.
     */
    private float recordStartTranslationX;
    private float recordTouchOffset;
    private float recordCancelDistance;
    private boolean recordTouching;
    private boolean recordDragged;
    /**
     * Child fragment shown in the bottom holder most recently. showBottomView hides it before
     * showing another, so only one panel fragment is visible at a time.
     */
    private Fragment currentBottomFragment;
    private BottomViewType bottomViewType;
    /**
     * Gallery fragment, set the first time the gallery panel is created. While it reports a
     * selection, onSendClicked sends the selected photos and videos instead of the typed text.
     */
    private SelectionSource selectedItemsProvider;
    public EditText messageInput;
    public TextView groupText;
    MessageListFragment messageListFragment;
    int unreadCount;
    private ConversationActivity.HeaderListener headerListener;
    private ActionsContentView actionsContentView;
    private final String TAG = ConversationFragment.class.getCanonicalName();
    /**
     * Chooses the layout with ActionsContentView and a chat history list. The constructor clears
     * it below Jelly Bean, and several methods skip the history list and swipe control when it is
     * false.
     */
    boolean isSplitLayout = true;
    Thread loadThread = null;
    /**
     * Second button of the full-memory dialog: it opens the system internal storage settings
     * screen.
     */
    DialogInterface.OnClickListener storageSettingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startActivityForResult(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"), 0);
        }
    };
    private boolean searchMenuVisible = false;
    private boolean callMenuVisible = false;
    private boolean addContactMenuVisible = false;
    private boolean optionsMenuEnabled = true;
    private boolean bottomViewHideEnabled = true;
    private String lastBackgroundPath = "";
    /**
     * Starts at -1, a value that is neither VISIBLE nor GONE, so the first setSendButtonVisible
     * call always animates. After that, calls that repeat the current state do nothing.
     */
    private int sendButtonVisibility = -1;
    private BroadcastReceiver messagesUpdateReceiver = null;
    private BroadcastReceiver messagesReplaceReceiver = null;
    private BroadcastReceiver downloadCompleteReceiver = null;
    private BroadcastReceiver editOrDeleteReceiver = null;
    private BroadcastReceiver messagesSendReceiver = null;
    private BroadcastReceiver messagesReceivedReceiver = null;
    private BroadcastReceiver callRequestReceiver = null;
    private BroadcastReceiver newConversationReceiver = null;
    private BroadcastReceiver contactListUpdateReceiver = null;
    private BroadcastReceiver profilePictureReceiver = null;
    private BroadcastReceiver loginSuccessReceiver = null;
    private BroadcastReceiver notZangiUserReceiver = null;
    private BroadcastReceiver instantMessagesReceiver = null;
    private BroadcastReceiver seenReceiver = null;
    private BroadcastReceiver voiceMessageUpdateReceiver = null;
    private BroadcastReceiver mediaConvertReceiver = null;
    private BroadcastReceiver fullMemoryReceiver = null;
    private BroadcastReceiver groupChatReceiver = null;
    private BroadcastReceiver registrationReceiver = null;
    private BroadcastReceiver voiceRecordingReceiver = null;
    private BroadcastReceiver conversationUpdateReceiver = null;
    private ChatHistoryFragment chatListFragment = null;
    /**
     * Time the local typing state was last sent as true, or -1 when none is pending. The text
     * watcher sends typing only while this is negative, and the typing timer sends "stopped" once
     * a second has passed and resets it. This limits typing notifications to about one per second
     * of typing.
     */
    private long lastTypingSentTime = -1L;
    /**
     * Time of the latest remote typing notification, or -1. The typing timer clears the header
     * status when this is at least 5000 ms old.
     */
    private long remoteTypingTime = -1L;
    /**
     * Message to centre on when the chat opens, taken from the SCROLL_TO_MESSAGE intent extra. It
     * stays -1 when the extra is absent.
     */
    private long scrollToMessageId = -1L;
    /**
     * False only until the first loadMessages call after a scroll target arrives. That call
     * fetches the page around the target, and later calls load plain pages.
     */
    private boolean scrollHandled = true;
    private boolean menuOnLeft = false;
    private boolean menuOpenFlag = false;
    private boolean keyboardOpenFlag = true;
    /**
     * Set when the soft keyboard has been asked for and cleared by removeKeyboardListener.
     * showBottomView uses it to choose sounds and whether to hide the keyboard, and
     * hideBottomViews and hideInputPanels check it first.
     */
    public boolean keyboardWaitingFlag = false;
    private boolean toggleOn = false;
    private Timer readTimer = null;
    private int readDelay = 1000;
    /**
     * Main-looper handler that background tasks use to post UI updates such as adapter items, chat
     * list results and the mic blink.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Keyboard "send" action sends the input as a text message (type 0). It returns true for every
     * action, so the editor never handles an action itself.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage(0, null, "", 0, "", "", 0.0, 0.0);
            }
            return true;
        }
    };
    /**
     * Callback from the contacts picker: a String is a typed number and starts a chat with it, a
     * Long is a contact id and is resolved to that contact's numbers.
     */
    private ClickCallback clickCallback = new ClickCallback() {
        @Override
        public void onCallback(Object callbackObject) {
            handleClickCallback(callbackObject);
            Logger.info(TAG, "ClickCallBacksObj = " + callbackObject);
        }
    };
    /**
     * Runs on every global layout while the keyboard is being tracked. A measured height of at
     * least 150dp counts as an open keyboard and resizes the panel container to match, while 0
     * after an open keyboard means it closed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (isAdded()) {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                // Keyboard height is the root view height minus the bottom of the visible frame
                // minus the navigation bar. Example: root 1920, visible bottom 1100, navigation
                // bar 0 gives 820 px.
                int keypadHeight = rootView.getRootView().getHeight() - rect.bottom
                        - getNavigationBarHeight(getActivity().getWindowManager());
                if (keypadHeight >= DisplayUtils.dpToPx(150)) {
                    keyboardOpenFlag = true;
                    if (keypadHeight != keyboardHeight) {
                        keyboardHeight = keypadHeight;
                        setBottomContainerHeight(keyboardHeight);
                        Logger.info(TAG, "KEYBOARD HEIGHT = " + keypadHeight);
                    }
                }
                // The keyboard has closed after being open. If the keyboard was the current panel,
                // every panel is hidden; the listener is then removed, which also clears
                // keyboardWaitingFlag.
                if (keypadHeight == 0 && keyboardOpenFlag) {
                    if (bottomViewType == BottomViewType.KEYBOARD) {
                        showBottomView(bottomViewContainer, BottomViewType.HIDE_ALL);
                    }
                    removeKeyboardListener();
                }
            }
        }
    };
    /**
     * A touch on the input turns off swiping in the split container for the length of the gesture
     * and makes the keyboard the current panel. It returns false so the EditText still gets the
     * touch and places the cursor.
     */
    private View.OnTouchListener bottomTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (actionsContentView != null) {
                        actionsContentView.setSwipingEnabled(false);
                    }
                    showBottomView(bottomViewContainer, BottomViewType.KEYBOARD);
                    keyboardWaitingFlag = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (actionsContentView != null) {
                        actionsContentView.setSwipingEnabled(true);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleMenu();
        }
    };
    /**
     * On each text change, the typing state may be sent and the send button is toggled.
     */
    private TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing is sent only when there is text, the conversation has a jid, no typing notice
            // is pending and the number is not on the block list. The timer started here later
            // sends "stopped".
            if (messageInput.getText().toString().length() > 0 && conversation != null && conversation.getConversationJid() != null
                    && conversation.getConversationJid().length() > 0 && lastTypingSentTime < 0L
                    && WispEngine.getInstance().getBlockListService().getBlockNumber(conversation.getNumber()) == null) {
                WispEngine.getInstance().getMessagingService().sendTypingState(true);
                startTypingTimer();
                lastTypingSentTime = System.currentTimeMillis();
            }
            // Any text shows the send button. Empty text hides it only when no call session is
            // active, so the send button stays up during a call.
            if (s.length() > 0) {
                setSendButtonVisible(true);
            } else if (!AvSession.hasActiveSession()) {
                setSendButtonVisible(false);
            }
        }
    };
    boolean searchMode = false;
    boolean rtlLayoutFlag = false;
    private boolean recordCancelled = false;
    private CountDownTimer recordTimer = null;
    private ObjectAnimator micBlinkAnimator = null;
    /**
     * INITIAL_BG makes the first updateBackground treat a matching type as unchanged and set the
     * image directly, without a loader.
     */
    private BackgroundType backgroundType = BackgroundType.INITIAL_BG;
    /**
     * Flips toggleOn, calls the matching show method and swaps the label text between the two
     * values.
     */
    private View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (toggleOn) {
                toggleOn = false;
                showBackgroundOff();
                toggleText.setText("AMSG_ON");
            } else {
                toggleOn = true;
                showBackgroundOn();
                toggleText.setText("AMSG_OFF");
            }
        }
    };

    /**
     * Sets the screen type and tag used by BaseActionFragment. Below Jelly Bean the single layout
     * without the swipe container is used.
     */
    public ConversationFragment() {
        setCurrentScreen(BaseActionFragment.ScreenType.CONVERSATION_T);
        setScreenTag(TAG);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            isSplitLayout = false;
        }
    }

    public void setEditedMessageId(String editedMessageId) {
        this.editedMessageId = editedMessageId;
    }

    /**
     * Opens or closes the attachment menu. Closing puts the pending panel back, or plays the close
     * sound when no panel is up. Opening is allowed only for unblocked numbers; it shows the
     * gallery panel and leaves edit mode. Both paths flip menuOpenFlag and disable the button
     * until the rotation ends, so overlapping toggles are ignored.
     */
    private void toggleMenu() {
        if (menuOpenFlag) {
            // With a panel showing, closing the menu switches it per pendingMenuAction. CLOSE asks
            // for the gallery again, and when the gallery is the current panel that request hides
            // it.
            if (isBottomViewShown()) {
                switch (pendingMenuAction) {
                    case OPEN_KEYBOARD:
                        keyboardOpenFlag = false;
                        addKeyboardListener();
                        showBottomView(bottomViewContainer, BottomViewType.KEYBOARD);
                        showKeyboard(messageInput);
                        break;
                    case OPEN_EMOTIONS:
                        showBottomView(bottomViewContainer, BottomViewType.EMOTIONS);
                        if (!conversation.isNewChat()) {
                            messageInput.requestFocus();
                        }
                        break;
                    case CLOSE:
                        showBottomView(bottomViewContainer, BottomViewType.GALLERY);
                        break;
                    default:
                        break;
                }
            } else {
                WispEngine.getInstance().getSoundService().playSound(R.raw.close_panel);
            }
            menuOpenFlag = !menuOpenFlag;
            // Re-enabled in the close-rotation listener below, which also restores the
            // WRAP_CONTENT height that opening may have pinned to 38dp.
            openMenuButton.setEnabled(false);
            closeMenuRotate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ViewGroup.LayoutParams layoutParams = sendTextContainer.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    sendTextContainer.setLayoutParams(layoutParams);
                    openMenuButton.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            openMenuButton.startAnimation(closeMenuRotate);
            sendTextContainer.startAnimation(fadeInAnimation);
            menuButtonContainer.startAnimation(menuSlideOut);
            menuButtonContainer.setVisibility(View.GONE);
        } else if (checkNotBlocked(conversation.getNumber())) {
            // Chooses what closing the menu will bring back: the emoji panel when a panel was up,
            // the keyboard otherwise.
            if (isBottomViewShown()) {
                pendingMenuAction = MenuAction.OPEN_EMOTIONS;
            } else if (keyboardWaitingFlag) {
                pendingMenuAction = MenuAction.OPEN_KEYBOARD;
            } else {
                pendingMenuAction = MenuAction.OPEN_KEYBOARD;
            }
            // A multi-line input is pinned to a 38dp container height while the menu is open. The
            // close path puts WRAP_CONTENT back when its animation ends.
            if (messageInput.getLineCount() > 1) {
                ViewGroup.LayoutParams layoutParams = sendTextContainer.getLayoutParams();
                layoutParams.height = DisplayUtils.dpToPx(38);
                sendTextContainer.setLayoutParams(layoutParams);
            }
            menuOpenFlag = !menuOpenFlag;
            menuButtonContainer.setVisibility(View.VISIBLE);
            menuSlideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    openMenuButton.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            openMenuButton.startAnimation(openMenuRotate);
            menuButtonContainer.startAnimation(menuSlideIn);
            sendTextContainer.startAnimation(fadeOutAnimation);
            // Opening the menu always brings up the gallery panel together with the menu buttons.
            showBottomView(bottomViewContainer, BottomViewType.GALLERY);
            messageInput.clearFocus();
            // Any edit in progress is dropped when the menu opens, and the adapter is refreshed so
            // rows redraw without the edit state.
            if (editMode) {
                setEditMode(false);
                conversationAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRecordStarted() {
        conversationAdapter.updatePlayItems();
    }

    /**
     * A non-empty path is sent as a voice message (type 2). The current time in milliseconds
     * becomes the id suffix, so "12345" yields the id "msgId12345".
     */
    @Override
    public void onRecordStopped(String path, long duration) {
        conversationAdapter.updatePlayItems();
        if (path != null && !path.isEmpty()) {
            sendMessage(2, null, path, (int) duration, "" + System.currentTimeMillis(), "", 0.0, 0.0);
        }
    }

    /**
     * Returns this fragment as its BackHandler, so a caller can set the header listener and
     * register back handling in one step.
     */
    public ConversationActivity.BackHandler setHeaderListener(ConversationActivity.HeaderListener headerListener) {
        this.headerListener = headerListener;
        return this;
    }

    public void setOptionsMenuEnabled(boolean optionsMenuEnabled) {
        this.optionsMenuEnabled = optionsMenuEnabled;
    }

    /**
     * Consumes back only when the split container's actions pane is showing, and closes it.
     * Otherwise the activity handles back.
     */
    @Override
    public boolean handleBackPress() {
        boolean handled;
        if (this.actionsContentView != null && this.actionsContentView.isActionsShown()) {
            this.actionsContentView.toggleActions();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    public Long getContactId() {
        return conversation != null ? conversation.getExtId() : null;
    }

    public String getConversationJid() {
        return conversation != null ? conversation.getConversationJid() : null;
    }

    /**
     * Search mode and group chats always hide the call item, whatever the argument. Before the
     * menu is inflated this does nothing, so callers keep the wanted state in callMenuVisible. It
     * reads conversation, which must be set once the menu exists.
     */
    void setCallMenuVisible(boolean visible) {
        if (callMenuItem != null) {
            if (!searchMode && !conversation.hasGroup()) {
                callMenuItem.setVisible(visible);
            } else {
                callMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has found the item; the wanted state is kept in
     * searchMenuVisible.
     */
    void setSearchMenuVisible(boolean visible) {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(visible);
        }
    }

    /**
     * Same rule as the call item: hidden in search mode and for group chats, and no effect before
     * the menu exists.
     */
    void setAddContactMenuVisible(boolean visible) {
        if (addContactMenuItem != null) {
            if (!searchMode && !conversation.hasGroup()) {
                addContactMenuItem.setVisible(visible);
            } else {
                addContactMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Reapplies the stored visibility flags in case the menu items were created before this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCallMenuVisible(callMenuVisible);
        setAddContactMenuVisible(addContactMenuVisible);
        setSearchMenuVisible(searchMenuVisible);
    }

    /**
     * Needs the menu inflated, because the items are used without null checks. Entering search
     * shows only the arrow items; leaving it restores call and add-contact from the stored flags.
     */
    private void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        if (searchMode) {
            callMenuItem.setVisible(false);
            addContactMenuItem.setVisible(false);
            arrowUpMenuItem.setVisible(true);
            arrowDownMenuItem.setVisible(true);
        } else {
            arrowUpMenuItem.setVisible(false);
            arrowDownMenuItem.setVisible(false);
            setCallMenuVisible(callMenuVisible);
            setAddContactMenuVisible(addContactMenuVisible);
        }
    }

    /**
     * Inflates the menu, caches its items and applies the stored visibility flags. It then hooks
     * up the search view. Expanding search creates a MessageSearcher whose callbacks feed results
     * to the adapter, scroll the list and highlight matches; collapsing releases it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        if (menu != null) {
            callMenuItem = menu.findItem(R.id.contact_call_button);
            addContactMenuItem = menu.findItem(R.id.add_contact_button);
            searchMenuItem = menu.findItem(R.id.conversation_search);
            arrowUpMenuItem = menu.findItem(R.id.arrow_up);
            arrowDownMenuItem = menu.findItem(R.id.arrow_down);
            setCallMenuVisible(callMenuVisible);
            setAddContactMenuVisible(addContactMenuVisible);
            setSearchMenuVisible(searchMenuVisible);
            // A new searcher is built each time search expands, bound to the conversation jid at
            // that moment, and setSearchMode switches the arrow items on.
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Search results replace the adapter items. A selected hit is marked as the
                    // pending selection and scrolled to, and key changes update the highlight in
                    // rows.
                    searchController = new MessageSearcher(getContext(), getConversationJid(), new SearchCallback() {
                        @Override
                        public void onResultsLoaded(List<ZangiMessage> list) {
                            setAdapterItems(list);
                        }

                        @Override
                        public void onMessageSelected(long messageId, int position, int count) {
                            messageListFragment.setPendingSelectionId(messageId);
                            messageListFragment.scrollToId(messageId);
                        }

                        @Override
                        public void onSearchKeyChanged(String key) {
                            conversationAdapter.setSearchKey(key);
                        }

                        @Override
                        public void onSearchCleared() {
                            // An empty result shows a "no results" toast and closes any bottom
                            // panel.
                            BaseActionFragment.showContextToastResId(getActivity(), R.string.no_results);
                            hideBottomViews(true);
                        }

                        @Override
                        public void onPositionChanged(int count) {
                        }
                    });
                    setSearchMode(true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (searchController != null) {
                        searchController.release();
                    }
                    searchController = null;
                    setSearchMode(false);
                    return true;
                }
            });
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
            // Removes the side margins of the edit frame and gives the query text the same params
            // and zero side padding, so the field spans the bar.
            if (searchEditFrame != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
                layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
                searchText.setLayoutParams(layoutParams);
            }
            searchText.setPadding(0, searchText.getPaddingTop(), 0, searchText.getPaddingBottom());
            searchText.setTextColor(getResources().getColor(R.color.color_white));
            searchText.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
            searchText.setHint(R.string.search);
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus while expanded collapses search. Gaining focus closes any
                    // bottom panel so it does not stay up together with the keyboard.
                    if (!hasFocus && isSearchExpanded()) {
                        collapseSearch();
                    }
                    if (hasFocus) {
                        hideBottomView();
                    }
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (searchController != null) {
                        searchController.setSearchKey(query, true);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    if (searchController != null) {
                        searchController.setSearchKey(query, false);
                    }
                    return false;
                }
            });
            // Ties the search view to the searchable configuration of the host activity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Does nothing of its own without a conversation. Otherwise it handles add-contact, search
     * navigation and calling, and every case still reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (conversation == null) {
            result = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case R.id.add_contact_button:
                    AbstractZangiActivity.startNativeContactActivity(getActivity(), conversation.getNumber());
                    break;
                case R.id.arrow_down:
                    if (searchController != null) {
                        searchController.nextMessage();
                    }
                    break;
                case R.id.arrow_up:
                    if (searchController != null) {
                        searchController.previousMessage();
                    }
                    break;
                case R.id.contact_call_button: {
                    // Any existing call session blocks a new call; a toast is shown and nothing
                    // else happens.
                    if (AvSession.getSessionCount() > 0) {
                        showToastResId(R.string.is_on_anoter_call);
                        break;
                    }
                    // A calling activity still open is finished before the new call starts.
                    if (CallingFragmentActivity.getInstance() != null) {
                        CallingFragmentActivity.getInstance().finish();
                    }
                    CallHelper.saveCallOutPreference(false);
                    // The number is dialled with a "+" prefix, and the same prefixed form is
                    // stored in configuration under a fixed key.
                    CallHelper.tryCall(getActivity(), "+" + conversation.getNumber());
                    WispEngine.getInstance().getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "+" + conversation.getNumber());
                    break;
                }
                default:
                    break;
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The options menu exists only if setOptionsMenuEnabled(false) was not called before onCreate.
     * All animations, including the rotations, are built here; configuration changes rebuild only
     * the slides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(optionsMenuEnabled);
        initAnimations(true);
    }

    /**
     * Runs the conversation search on a new thread and posts the result to the main thread. The
     * list is applied only in split layout, while attached, and once the history fragment and its
     * adapter exist.
     */
    private void loadChatList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List conversations = ChatHelper.search(null, false, false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results arriving after detach, or before onChatInfoLoaded has created
                        // the history fragment, are dropped.
                        if (isSplitLayout && getActivity() != null && chatListFragment != null && chatListFragment.getAdapter() != null) {
                            chatListFragment.getAdapter().setItems(conversations, "");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Inflates the layout, adds the message list child and finds every view. It reads the scroll
     * target from the intent, then builds the adapter and starts loading the conversation. Click
     * listeners and receivers are not set here but later, in onChatInfoLoaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView!!!!!");
        rtlLayoutFlag = getContext().getResources().getBoolean(R.bool.is_rtl);
        if (isSplitLayout) {
            // The assignment stores the left-menu setting in menuOnLeft and picks the matching
            // layout in one step. menuOnLeft later decides which way a voice drag cancels.
            if (menuOnLeft = WispEngine.getInstance().getStorageService().getBooleanSetting(AppConstants.SWITCH_TO_LEFT, false)) {
                rootView = inflater.inflate(R.layout.scheenchat_conteiner_left, container, false);
            } else {
                rootView = inflater.inflate(R.layout.scheenchat_conteiner, container, false);
            }
            actionsContentView = (ActionsContentView) rootView.findViewById(R.id.chat_with_members_conteiner);
            actionsContentView.setOnActionsContentListener(this);
            listLayout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        } else {
            rootView = inflater.inflate(R.layout.screen_conversation, container, false);
        }
        // The child transaction commits later, but initAdapter uses the messageListFragment object
        // directly, so the adapter can be attached before the fragment view exists.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        messageListFragment = (MessageListFragment) Fragment.instantiate(getActivity(), MessageListFragment.class.getName());
        transaction.add(R.id.conversationLinear2, messageListFragment);
        transaction.commit();
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        newMessageInfo = (LinearLayout) rootView.findViewById(R.id.info_new_message);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        incrementingBoxView = (ImageView) rootView.findViewById(R.id.incrementingBoxView);
        incrementingBoxAnimation = (RelativeLayout) rootView.findViewById(R.id.incrementing_box_animation);
        centralContainer = (RelativeLayout) rootView.findViewById(R.id.central_container);
        messageSendingLayout = rootView.findViewById(R.id.message_sending_layout);
        incrementingBoxView.setVisibility(View.GONE);
        messageInput = (EditText) rootView.findViewById(R.id.message_input);
        UiUtils.applyFont(messageInput);
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        messageInput.addTextChangedListener(inputTextWatcher);
        sendButton = (ImageView) rootView.findViewById(R.id.send_button);
        sendVoiceButton = (ImageView) rootView.findViewById(R.id.send_voice);
        recordTimerText = (TextView) rootView.findViewById(R.id.record_timer_text);
        recordMicIcon = (ImageView) rootView.findViewById(R.id.record_mic_icon);
        emptyView = rootView.findViewById(R.id.empty_view);
        transferButton = (ImageView) rootView.findViewById(R.id.transfer_functional);
        galleryButton = (ImageView) rootView.findViewById(R.id.gallery_btn);
        takePhotoButton = (ImageView) rootView.findViewById(R.id.take_photo_btn);
        locationButton = (ImageView) rootView.findViewById(R.id.location_btn);
        openMenuButton = (ImageView) rootView.findViewById(R.id.open_menu_container_btn);
        sendTextContainer = (RelativeLayout) centralContainer.findViewById(R.id.send_text_container);
        editMessageContainer = (RelativeLayout) centralContainer.findViewById(R.id.edit_message_container);
        ((ImageView) centralContainer.findViewById(R.id.edit_cancel_image))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEditMode(false);
                        messageInput.setText("");
                    }
                });
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        bottomRecordContainer = rootView.findViewById(R.id.bottom_record_container);
        menuButtonContainer = rootView.findViewById(R.id.menu_btn_container);
        groupLayout = (LinearLayout) rootView.findViewById(R.id.group_layout);
        groupText = (TextView) rootView.findViewById(R.id.group_text);
        backgroundImage = (ImageView) rootView.findViewById(R.id.background_image);
        emotionsButton = (ImageView) rootView.findViewById(R.id.emotions_button);
        bottomViewContainer = (RelativeLayout) rootView.findViewById(R.id.bottom_view_container);
        // Sizes the panel container for the current orientation before anything can show a panel.
        applyOrientation(getResources().getConfiguration(), bottomViewContainer);
        openMenuButton.setOnClickListener(menuClickListener);
        if (isSplitLayout && actionsContentView != null) {
            actionsContentView.setTouchDisabledView(rootView.findViewById(R.id.touch_handle_view),
                    rootView.findViewById(R.id.bottom_view_fragment_holder));
        }
        registerForContextMenu(rootView.findViewById(R.id.conversationLinear2));
        // During an active call the send button starts out visible even with an empty input,
        // matching the text watcher rule.
        if (AvSession.hasActiveSession()) {
            setSendButtonVisible(true);
        }
        Bundle extras = getActivity().getIntent().getExtras();
        // A scroll target from the intent marks scrollHandled false, so the first loadMessages
        // call fetches the page around that message.
        if (extras != null && extras.containsKey("com.zalrebex.wispapp.SCROLL_TO_MESSAGE")) {
            scrollToMessageId = extras.getLong("com.zalrebex.wispapp.SCROLL_TO_MESSAGE", -1L);
            scrollHandled = false;
        }
        Analytics.log("Start chat", AnalyticsLevel.Info);
        // initAdapter needs messageListFragment and headerListener; initConversation needs every
        // view found above.
        initAdapter(scrollToMessageId);
        initConversation();
        return rootView;
    }

    /**
     * Closes the attachment menu at once, without animation. It runs before leaving the screen for
     * the camera, pickers or location so the menu is not left open on return.
     */
    public void resetMenu() {
        openMenuButton.clearAnimation();
        menuOpenFlag = false;
        menuButtonContainer.setVisibility(View.GONE);
    }

    /**
     * Builds the menu animations, each 400 ms. The rotations and fades do not depend on screen
     * size and are built only when withRotation is true. The slides use the screen width, so
     * configuration changes rebuild them.
     */
    private void initAnimations(boolean withRotation) {
        int slideWidth = getMenuSlideWidth();
        if (withRotation) {
            closeMenuRotate = new RotateAnimation(135.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            closeMenuRotate.setDuration(400L);
            closeMenuRotate.setFillAfter(true);
            openMenuRotate = new RotateAnimation(0.0F, 135.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            openMenuRotate.setDuration(400L);
            openMenuRotate.setFillAfter(true);
            fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
            fadeInAnimation.setDuration(400L);
            fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
            fadeOutAnimation.setDuration(400L);
        }
        menuSlideOut = new TranslateAnimation(0.0F, -slideWidth, 0.0F, 0.0F);
        menuSlideOut.setDuration(400L);
        menuSlideIn = new TranslateAnimation(-slideWidth, 0.0F, 0.0F, 0.0F);
        menuSlideIn.setDuration(400L);
    }

    private int getMenuSlideWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Slide distance is the screen width minus 50dp. Example: 1080 px wide at density 3 gives
        // 1080 - 150 = 930 px.
        return metrics.widthPixels - DisplayUtils.dpToPx(50);
    }

    /**
     * Focuses the view and asks the input method to show, then marks the keyboard as pending so
     * the panel logic treats it as the active input.
     */
    public void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
        keyboardWaitingFlag = true;
    }

    /**
     * Called on every keystroke and selection change. The cached visibility means only a real
     * change starts the scale animation.
     */
    private void setSendButtonVisible(boolean visible) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        if (visibility != sendButtonVisibility) {
            sendButtonVisibility = visibility;
            animateSendButton(sendButton, emptyView, sendVoiceButton, visibility);
        }
    }

    /**
     * Swaps the input row for the recording row with 200 ms fades. The recording row is made
     * transparent before it becomes visible so it fades in from nothing.
     */
    private void showRecordContainer(boolean show) {
        if (show) {
            // Alpha is zeroed before VISIBLE so the row does not flash at full opacity for one
            // frame.
            bottomRecordContainer.setAlpha(0.0F);
            bottomRecordContainer.setVisibility(View.VISIBLE);
            fadeOut(menuButtonContainer);
            fadeOut(openMenuButton);
            fadeOut(centralContainer);
            fadeIn(bottomRecordContainer);
        } else {
            fadeIn(menuButtonContainer);
            fadeIn(openMenuButton);
            fadeIn(centralContainer);
            fadeOut(bottomRecordContainer);
        }
    }

    /**
     * Fades from the current alpha, so a fade started halfway through another continues without a
     * jump. A null view is ignored.
     */
    private void fadeIn(View view) {
        if (view != null) {
            UiUtils.alphaAnimator(view, view.getAlpha(), 1.0F, 200L).start();
        }
    }

    private void fadeOut(View view) {
        if (view != null) {
            UiUtils.alphaAnimator(view, view.getAlpha(), 0.0F, 200L).start();
        }
    }

    /**
     * Scales the voice button to 2x on press or back to 1x on release, over 100 ms. The parent's
     * clipping is turned off so the enlarged button can draw outside its bounds.
     */
    private void scaleRecordButton(View view, boolean enlarge) {
        ((ViewGroup) view.getParent()).setClipChildren(false);
        if (enlarge) {
            buttonAnimator = UiUtils.scaleAnimator(view, view.getScaleX(), 2.0F, 100L);
        } else {
            buttonAnimator = UiUtils.scaleAnimator(view, view.getScaleX(), 1.0F, 100L);
        }
        buttonAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                buttonAnimator = UiUtils.scaleAnimator(view, view.getScaleX(), 1.0F, 100L);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        buttonAnimator.start();
    }

    /**
     * Grows the send button from 0 to 1 or shrinks it from 1 to 0 over 150 ms, swapping it with
     * the voice button. Any running button animation is cancelled first so two scale animations
     * never fight over the same view.
     */
    private void animateSendButton(View sendView, View spacerView, View voiceView, int visibility) {
        float toScale = 1.0F;
        boolean show;
        if (visibility == View.VISIBLE) {
            show = true;
        } else {
            show = false;
        }
        // Showing starts from 0 and ends at 1; hiding starts from 1 and ends at 0.
        float fromScale = show ? 0.0F : 1.0F;
        if (!show) {
            toScale = 0.0F;
        }
        if (buttonAnimator != null) {
            buttonAnimator.cancel();
        }
        buttonAnimator = UiUtils.scaleAnimator(sendView, fromScale, toScale, 150L);
        buttonAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // When showing, the send button becomes visible at the start so it can be seen
                // growing, and the voice button leaves at once.
                if (show) {
                    sendView.setVisibility(View.VISIBLE);
                    voiceView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // When hiding, the views swap only at the end, after the send button has shrunk
                // away.
                if (!show) {
                    sendView.setVisibility(View.GONE);
                    voiceView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        buttonAnimator.start();
    }

    /**
     * Makes this chat current for messaging and hides the input for system chats. It may reopen a
     * held gallery panel and sets the orientation lock. It starts a timer that marks the chat read
     * after one second, refreshes input and status for existing chats, and updates group state and
     * background.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume!!!!!");
        // Only a conversation with a jid is made current, so a new chat without a number is not
        // registered.
        if (conversation != null && conversation.getConversationJid() != null) {
            WispEngine.getInstance().getMessagingService().setCurrentConversation(conversation);
        }
        messageSendingLayout.setVisibility(View.VISIBLE);
        // System chats get no input row and no add-contact item, and the header shows the system
        // status.
        if (conversation != null && conversation.getNumber() != null && conversation.isSystemChat()) {
            messageSendingLayout.setVisibility(View.GONE);
            addContactMenuVisible = false;
            setAddContactMenuVisible(addContactMenuVisible);
            if (headerListener != null) {
                headerListener.setStatus(HeaderStatus.SYSTEM_MESSAGE, Integer.valueOf(-1));
            }
        }
        // Selection mode asked to keep the panel. The toggle is posted so it runs after layout,
        // when isBottomViewShown can measure the container height.
        if (!bottomViewHideEnabled) {
            bottomViewContainer.post(new Runnable() {
                @Override
                public void run() {
                    pendingMenuAction = MenuAction.CLOSE;
                    toggleMenu();
                }
            });
        }
        // A maximized chat locks portrait; otherwise a portrait lock left from earlier is
        // released.
        if (PhoneScreenFlags.isChatMaximized) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // The read timer is recreated on each resume and cancelled in onPause. Leaving the screen
        // within one second therefore does not mark the chat read.
        chatReadTimer = new SafeTimer("Chat read timer");
        TimerTask readTask = new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG,
                        "!!!!!CallingFragmentActivity.chatScreenButtonsState="
                                + CallingFragmentActivity.chatScreenButtonsState);
                // The chat is marked read, its notification hidden and a badge broadcast sent only
                // when the chat is maximized or no calling screen exists.
                if (PhoneScreenFlags.isChatMaximized || CallingFragmentActivity.getInstance() == null) {
                    WispEngine.getInstance().getStorageService().markAsRead(conversation.getConversationJid());
                    WispEngine.getInstance().hideNotification(conversation.getConversationJid());
                    Intent intent = new Intent("com.zalrebex.wispapp.ScreenTabSms.badge");
                    intent.putExtra("com.zalrebex.wispapp.c_jid", conversation.getConversationJid());
                    getActivity().sendBroadcast(intent);
                }
            }
        };
        chatReadTimer.schedule(readTask, 1000L);
        // For existing chats, or when no conversation is set, the input is restarted and the
        // current user status is requested; a new chat skips both.
        if (conversation == null || !conversation.isNewChat()) {
            restartKeyboardInput(messageInput);
            WispEngine.getInstance().getMessagingService().requestCurrentUserStatus();
        }
        // Inside the calling screen, seen markers are sent as soon as the chat resumes.
        if (getActivity() instanceof CallingFragmentActivity) {
            sendSeenIfNeeded(true);
        }
        updateGroupState(conversation);
        updateBackground();
    }

    /**
     * Cancels the read timer before its task runs, closes panels and search, and sends "not
     * typing". It also resets the stored tab position to 0. onResume must have run first, because
     * the timer is dereferenced.
     */
    @Override
    public void onPause() {
        chatReadTimer.cancel();
        chatReadTimer = null;
        hideBottomViews(true);
        messageListFragment.getListView().clearDisappearingChildren();
        // Tells the other side typing stopped, so a pending typing state does not outlast the
        // screen.
        WispEngine.getInstance().getMessagingService().sendTypingState(false);
        MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 0);
        showBackgroundOff();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debug(TAG, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    /**
     * Unregisters receivers, saves the draft text for the current conversation and stores the
     * keyboard height for the next open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadThread != null) {
            loadThread.interrupt();
        }
        unregisterReceivers();
        // With no input view the draft is saved as an empty string, which saveIncompleteText
        // writes only if it differs from the stored draft.
        saveIncompleteText(conversation, messageInput != null ? messageInput.getText() : "");
        // Saved so that loadKeyboardHeight can size the panel correctly before the keyboard has
        // been measured again.
        WispEngine.getInstance().getConfigurationService().putInt(AppConstants.KEYBOARD_HEIGHT, keyboardHeight, true);
    }

    /**
     * Stops the typing timer, which otherwise keeps running every second, and dismisses any dialog
     * this screen registered with DialogUtils.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        DialogUtils.dismissCurrentDialog();
    }

    /**
     * Creates the adapter with the header view when a header listener is present, and attaches it
     * to the message list. The pending selection id is -1 unless a scroll target came with the
     * intent.
     */
    private void initAdapter(long messageId) {
        View headerView = headerListener != null ? headerListener.getHeaderView() : null;
        conversationAdapter = new ConversationAdapter(this, getActivity(), getActivity(), messageListFragment, newMessageInfo, headerView);
        conversationAdapter.setScreenChat(this);
        // The list uses this id to select and scroll to the target row once items arrive.
        messageListFragment.setPendingSelectionId(messageId);
        messageListFragment.setAdapter(conversationAdapter);
    }

    /**
     * Resizes the panel for the new orientation and restarts keyboard input when no panel is
     * shown. It re-creates the gallery's views and rebuilds the slide animations for the new
     * screen width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig, bottomViewContainer);
        if (!isBottomViewShown()) {
            restartKeyboardInput(messageInput);
        }
        // Detaching and re-attaching the gallery fragment in one transaction destroys and rebuilds
        // its view for the new configuration while keeping the fragment instance.
        if (isBottomViewShown()) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            Fragment fragment = childFragmentManager.findFragmentByTag(BottomViewType.GALLERY.name());
            if (fragment != null) {
                transaction.detach(fragment);
                transaction.attach(fragment);
                transaction.commit();
            }
        }
        // Passing false rebuilds only the width-dependent slide animations.
        initAnimations(false);
    }

    /**
     * Sets the panel height per orientation. Landscape derives the keyboard height from the screen
     * height and allows a single input line. Portrait uses the stored keyboard height, allows five
     * lines and removes the editor action listener.
     */
    private void applyOrientation(Configuration configuration, RelativeLayout layout) {
        int height;
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
                Point point = new Point();
                defaultDisplay.getSize(point);
                // Landscape keyboard height is the screen height divided by 1.6, and the panel is
                // that minus an eighth. Example: height 1080 gives 675, and 675 - 84 = 591 px.
                setKeyboardHeight((int) (point.y / 1.6));
                height = getKeyboardHeight() - getKeyboardHeight() / 8;
                messageInput.setMaxLines(1);
                break;
            }
            default:
                loadKeyboardHeight();
                height = getKeyboardHeight();
                // Portrait allows a five-line input and clears the editor listener, so the Enter
                // key is left to the EditText.
                messageInput.setMaxLines(5);
                messageInput.setOnEditorActionListener(null);
                break;
        }
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        layout.requestLayout();
        layout.invalidate();
    }

    /**
     * Sends seen markers for the whole chat through the messaging service. The chat must not be
     * null, because its jid is read directly.
     */
    private void sendMessagesSeen(ChatConversation chat) {
        WispEngine.getInstance().getMessagingService().sendSeenForChat(chat.getConversationJid(), true, false);
        Logger.debug(TAG, "sendMessagesSeen");
    }

    /**
     * Shows the given chat, or a new sticky one built from the number and contact when chat is
     * null. It makes the chat current, clears the typing status and reloads the screen. It always
     * returns true.
     */
    public boolean openConversation(String number, ZangiContact contact, ChatConversation chat) {
        Logger.debug(TAG, "!!!!!initChatData number=" + number);
        // A contact supplies both the number and the external id; without one only the number is
        // set.
        if (chat == null) {
            ChatConversation newChat = new ChatConversation();
            if (contact != null) {
                newChat.setContactAndNumber(contact, number);
                newChat.setExtId(contact.getExtId());
            } else {
                newChat.setNumber(number);
            }
            newChat.setSticky(true);
            setConversation(newChat);
        } else {
            setConversation(chat);
        }
        WispEngine.getInstance().getMessagingService().setCurrentConversation(conversation);
        remoteTypingTime = -1L;
        updateTypingStatus(-1);
        initConversation();
        return true;
    }

    /**
     * Validates the number unless it is already known to be valid, then finds or creates the chat
     * and reloads the screen. Returns true only when the number check passes. On failure
     * checkNumberState shows a dialog that matches numberState.
     */
    public boolean initChat(String number, ZangiContact contact) {
        boolean result = false;
        Logger.debug(TAG, "!!!!!initChatData number=" + number);
        String formattedNumber;
        // A number already validated is used as given; otherwise validateNumber normalizes it and
        // updates numberState.
        if (numberState != NumberState.VALID) {
            formattedNumber = validateNumber(number);
        } else {
            formattedNumber = number;
        }
        if (formattedNumber == null) {
            checkNumberState();
        } else if (checkNumberState()) {
            // The stored chat is looked up with the number as passed in, while the formatted
            // number is what gets set on the chat below.
            ChatConversation chat = WispEngine.getInstance().getStorageService().getConversationById(number);
            if (chat == null) {
                chat = new ChatConversation();
            }
            // Group chats keep their own identity; only one-to-one chats get the contact and
            // number applied.
            if (!chat.hasGroup()) {
                if (contact != null) {
                    chat.setContactAndNumber(contact, formattedNumber);
                    chat.setExtId(contact.getExtId());
                } else {
                    chat.setNumber(formattedNumber);
                }
            }
            chat.setSticky(true);
            setConversation(chat);
            WispEngine.getInstance().getMessagingService().setCurrentConversation(chat);
            remoteTypingTime = -1L;
            updateTypingStatus(-1);
            initConversation();
            result = true;
        }
        return result;
    }

    /**
     * A blocked number gets the block dialog. Otherwise a progress overlay is shown and a
     * call-back is attempted, and the overlay is removed if startCallBack reports failure.
     */
    public void callNumber(String number) {
        if (WispEngine.getInstance().getBlockListService().getBlockNumber(number) == null) {
            showCallBackProgress(progressLayout, rootView, progressBar);
            if (!startCallBack(number, progressLayout, rootView)) {
                hideProgress();
            }
        } else {
            CallHelper.showBlockContactDialog(getActivity(), number, null);
        }
    }

    /**
     * Removes the call-back overlay and re-enables the home tab layout and every view under
     * mainLayout.
     */
    protected void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setViewEnabledRecursive(mainLayout, true);
    }

    /**
     * Loads whatever conversation the messaging service holds as current. With none, it shows a
     * blank new chat and the contacts picker. It sets the menu items for the chat kind, then
     * starts the message and chat-info loaders on the shared executor. The two loaders run in no
     * fixed order.
     */
    public void initConversation() {
        // Receivers are dropped first so a reload while switching chats does not register them
        // twice; onChatInfoLoaded registers them again.
        unregisterReceivers();
        ChatConversation current = WispEngine.getInstance().getMessagingService().getCurrentConversation();
        // No current conversation means a fresh chat: no group, no messages, and numberState reset
        // so sending asks for a number.
        if (current == null) {
            current = new ChatConversation();
            current.setNewChat(true);
            current.setGroup(null);
            setConversation(current);
            setAdapterItems(null);
            numberState = null;
        } else {
            setConversation(current);
            if (!current.isNumberSet()) {
                // initChat sets the number and calls initConversation again, so returning here
                // keeps the rest from running twice.
                initChat(current.getNumber(), null);
                return;
            }
            // A chat opened without validation, for example from the history list, is validated
            // once here so panels and sending work.
            if (numberState == null) {
                validateNumber(current.getNumber());
            }
            Logger.debug(TAG, "!!!!!intiChat with" + current.getConversationJid());
            if (headerListener != null) {
                headerListener.setStatus(HeaderStatus.TAB_FOR_INFO, Integer.valueOf(-1));
            }
        }
        // New chats show the contacts picker and hide call, search and the group row; existing
        // chats show them and focus the input.
        if (current.isNewChat()) {
            groupLayout.setVisibility(View.GONE);
            callMenuVisible = false;
            this.searchMenuVisible = false;
            setSearchMenuVisible(this.searchMenuVisible);
            setCallMenuVisible(callMenuVisible);
            if (headerListener != null) {
                headerListener.setTitle("");
            }
            showContactsPicker();
        } else {
            this.searchMenuVisible = true;
            setSearchMenuVisible(this.searchMenuVisible);
            hideContactsPicker();
            messageInput.requestFocus();
            groupLayout.setVisibility(View.VISIBLE);
            messageInput.requestFocus();
            setCallMenuVisible(true);
        }
        // Group chats update the header with member count and decide whether the input row is
        // shown.
        if (current.hasGroup()) {
            updateGroupState(current);
        }
        // Messages are loaded on the shared executor; ChatInfoLoader later posts onChatInfoLoaded,
        // which wires listeners and receivers.
        MessagesLoader messagesLoader = new MessagesLoader();
        ZangiApplication.getMainExecutorService().submit(messagesLoader);
        ChatInfoLoader chatInfoLoader = new ChatInfoLoader(getActivity(), getConversationJid());
        ZangiApplication.getMainExecutorService().submit(chatInfoLoader);
    }

    /**
     * Returns up to limit messages from offset. The first call after a scroll target loads the
     * page around messageId instead and marks the target handled, so later calls are plain pages.
     */
    private List<ZangiMessage> loadMessages(String jid, int limit, int offset, long messageId) {
        List<ZangiMessage> messages;
        if (!scrollHandled) {
            messages = WispEngine.getInstance().getStorageService().getConversationFromMessage(jid, limit, offset, messageId);
            scrollHandled = true;
        } else {
            messages = WispEngine.getInstance().getStorageService().getMessages(jid, limit, offset);
        }
        return messages;
    }

    /**
     * Starts the press on the voice button: stores the drag origin and limits, clears the cancel
     * flag, shows the recording row and enlarges the button.
     */
    private void onRecordTouchDown(View view) {
        recordTouching = true;
        recordStartTranslationX = view.getTranslationX();
        recordCancelDistance = DisplayUtils.dpToPx(150);
        // Half the width keeps the finger at the button's centre while dragging.
        recordTouchOffset = view.getMeasuredWidth() / 2;
        recordCancelled = false;
        showRecordContainer(true);
        scaleRecordButton(sendVoiceButton, true);
    }

    /**
     * Moves the voice button with the finger along the cancel direction only. Once it has
     * travelled the cancel distance, the recording is cancelled, the button is released and a
     * cancel sound plays. After that recordTouching is false, so further moves are ignored.
     */
    private void onRecordTouchMove(View view, MotionEvent event) {
        if (recordTouching) {
            recordDragged = true;
            // New translation = current translation - half width + touch x. Example: translation
            // 0, width 100, touch x 20 gives -30, so the button moves 30 px left.
            float translationX = view.getTranslationX() - recordTouchOffset + event.getX();
            // the button may only be dragged towards the cancel side, which depends on layout direction
            if (menuOnLeft ^ rtlLayoutFlag) {
                if (translationX > recordStartTranslationX && Math.abs(translationX) > 1.0F) {
                    view.setTranslationX(translationX);
                }
            } else if (translationX < recordStartTranslationX && Math.abs(translationX) > 1.0F) {
                view.setTranslationX(translationX);
            }
            // Cancel distance is 150dp; at density 2 the button must move 300 px from where the
            // press began.
            if (Math.abs(recordStartTranslationX - view.getTranslationX()) >= recordCancelDistance) {
                recordCancelled = true;
                onRecordTouchUp(view);
                view.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN));
                WispEngine.getInstance().getSoundService().playSound(R.raw.cancel_voice_message);
            }
        }
    }

    /**
     * Ends the press. A dragged button slides back to its start over 100 ms with deceleration and
     * then shrinks; an undragged one shrinks at once. The input row then fades back.
     */
    private void onRecordTouchUp(View view) {
        recordTouching = false;
        if (recordDragged) {
            ObjectAnimator animator = UiUtils.translationAnimator(view, view.getTranslationX(), recordStartTranslationX, 100L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    scaleRecordButton(view, false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animator.start();
        } else {
            scaleRecordButton(view, false);
        }
        showRecordContainer(false);
    }

    /**
     * Stops recording on the shared executor and refreshes play items on the main thread. If the
     * file exists, a cancelled recording is deleted. Otherwise it is sent when it lasts at least
     * one second as counted by DisplayUtils.toSeconds, and deleted when shorter.
     */
    private void finishVoiceRecord(boolean cancelled) {
        Runnable finishTask = new Runnable() {
            @Override
            public void run() {
                getLocalStorage().stopRecording();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        conversationAdapter.updatePlayItems();
                    }
                });
                // Nothing is sent or deleted when no recording path exists or the file is missing.
                if (getLocalStorage().getRecordingPath() != null && FileUtils.fileExists(getLocalStorage().getRecordingPath())) {
                    if (cancelled) {
                        if (getLocalStorage().getRecordingPath() != null) {
                            getLocalStorage().deleteFile(getLocalStorage().getRecordingPath());
                        }
                    } else {
                        // Duration is converted to whole seconds; anything counted as 0 seconds is
                        // discarded instead of sent.
                        int seconds = DisplayUtils.toSeconds((long) getLocalStorage().getDuration(getLocalStorage().getRecordingPath()));
                        if (seconds >= 1) {
                            sendVoiceMessage(getLocalStorage().getRecordingPath(), seconds, null);
                        } else {
                            getLocalStorage().deleteFile(getLocalStorage().getRecordingPath());
                        }
                    }
                }
            }
        };
        ZangiApplication.getMainExecutorService().submit(finishTask);
    }

    /**
     * Restarts the on-screen recording clock. It is synchronized with stopRecordTimer because both
     * are driven by the voice-recording broadcast and replace the same timer field.
     */
    private synchronized void startRecordTimer() {
        stopRecordTimer();
        // Counts down 1,800,000 ms (30 minutes) in one-second ticks; after that no further ticks
        // update the clock.
        recordTimer = new CountDownTimer(1800000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed time is the total minus what remains. Example: 1,795,000 ms remaining
                // gives 5000 ms shown.
                String time = DateUtils.formatDuration(1800000L - millisUntilFinished);
                recordTimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        recordTimerText.setText(time);
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        }.start();
        // The mic blink starts on the main thread because it animates a view.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startMicBlink();
            }
        });
    }

    /**
     * Cancels the clock, then resets the text to zero and stops the blink on the view's thread.
     */
    private synchronized void stopRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerText != null) {
            recordTimerText.post(new Runnable() {
                @Override
                public void run() {
                    recordTimerText.setText(DateUtils.formatDuration(0L));
                    stopMicBlink();
                }
            });
        }
    }

    /**
     * Blinks the mic icon from opaque to clear over 500 ms, reversing forever, so a full blink
     * takes one second. Any earlier blink is cancelled first.
     */
    private void startMicBlink() {
        if (recordMicIcon != null) {
            if (micBlinkAnimator != null) {
                stopMicBlink();
            }
            micBlinkAnimator = UiUtils.alphaAnimator(recordMicIcon, 1.0F, 0.0F, 500L);
            // REVERSE with INFINITE repeats makes it fade out and back in until stopMicBlink
            // cancels it.
            micBlinkAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            micBlinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            micBlinkAnimator.start();
        }
    }

    private void stopMicBlink() {
        if (micBlinkAnimator != null) {
            micBlinkAnimator.cancel();
            micBlinkAnimator = null;
        }
    }

    /**
     * Attaches listeners to the send, voice, attachment and emoji buttons and the input. It runs
     * from onChatInfoLoaded on every load, replacing the previous listeners, so the buttons do
     * nothing before the first chat info arrives.
     */
    private void setClickListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(conversation.getNumber())) {
                    onSendClicked();
                    // Closing the menu is posted so it runs after the send dispatch has finished
                    // on the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (menuOpenFlag) {
                                toggleMenu();
                            }
                        }
                    });
                }
            }
        });
        // The voice button handles the whole gesture itself: down starts recording, move drags
        // toward cancel, up stops and sends or discards. In split layout, swiping is turned off
        // while the finger is down.
        sendVoiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (isSplitLayout) {
                            actionsContentView.setSwipingEnabled(false);
                        }
                        onRecordTouchDown(v);
                        // Recording starts on the shared executor; onRecordStarted is posted back
                        // so the adapter refresh happens on the main thread.
                        Runnable startTask = new Runnable() {
                            @Override
                            public void run() {
                                getLocalStorage().startRecording();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRecordStarted();
                                    }
                                });
                            }
                        };
                        ZangiApplication.getMainExecutorService().submit(startTask);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        if (isSplitLayout) {
                            actionsContentView.setSwipingEnabled(true);
                        }
                        // The release is handled first so recordCancelled already holds its final
                        // value when the recording is finished.
                        onRecordTouchUp(v);
                        finishVoiceRecord(recordCancelled);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isSplitLayout) {
                            actionsContentView.setSwipingEnabled(false);
                        }
                        onRecordTouchMove(v, event);
                        break;
                    default:
                        break;
                }
                // Returning true claims the gesture so move and up events keep arriving here.
                return true;
            }
        });
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(conversation.getNumber())) {
                    showBottomView(bottomViewContainer, BottomViewType.FILE_TRANSFER);
                }
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(conversation.getNumber())) {
                    showBottomView(bottomViewContainer, BottomViewType.GALLERY);
                }
            }
        });
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(conversation.getNumber())) {
                    showBottomView(bottomViewContainer, BottomViewType.CAMERA);
                }
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(conversation.getNumber())) {
                    showBottomView(bottomViewContainer, BottomViewType.LOCATION);
                }
            }
        });
        // Toggles between the emoji panel and the keyboard for unblocked numbers.
        emotionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(conversation.getNumber())) {
                    // With a valid number the button and input are disabled until
                    // animateBottomView's end listener turns them back on, so repeated taps cannot
                    // start overlapping panel changes.
                    if (numberState == NumberState.VALID) {
                        v.setEnabled(false);
                        messageInput.setEnabled(false);
                    }
                    // With a panel up, the button returns to the keyboard; otherwise it opens the
                    // emoji panel and, for an existing chat, focuses the input.
                    if (isBottomViewShown()) {
                        showBottomView(bottomViewContainer, BottomViewType.KEYBOARD);
                    } else {
                        showBottomView(bottomViewContainer, BottomViewType.EMOTIONS);
                        if (!conversation.isNewChat()) {
                            messageInput.requestFocus();
                        }
                    }
                }
            }
        });
        messageInput.setOnTouchListener(bottomTouchListener);
        // For a chat without a jid, the first focus on the input closes any open panel and the
        // listener removes itself.
        if (conversation == null || conversation.getConversationJid() == null) {
            messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && isBottomViewShown()) {
                        hideBottomView();
                        messageInput.setOnFocusChangeListener(null);
                    }
                }
            });
        }
    }

    /**
     * Closes the top-most input in priority order: the keyboard, then a bottom panel, then the
     * search field when closeSearch is true. The return value tells back handling whether
     * something was open. The hide-enabled flag is always reset, so a selection-mode hold lasts
     * one call.
     */
    public boolean hideBottomViews(boolean closeSearch) {
        boolean shown = isBottomViewShown();
        // A requested keyboard takes precedence over everything else and closes all panels.
        if (keyboardWaitingFlag) {
            showBottomView(bottomViewContainer, BottomViewType.HIDE_ALL);
        } else if (shown && bottomViewHideEnabled) {
            hideBottomView();
        } else if (closeSearch && isSearchExpanded() && collapseSearch()) {
            shown = true;
        }
        // Reset here so a setSelectionMode(false) hold applies only to the next call.
        bottomViewHideEnabled = true;
        return shown;
    }

    /**
     * Sends only with a valid number. A gallery selection is sent as photo and video messages on
     * the shared executor; otherwise the input is sent as text.
     */
    private void onSendClicked() {
        if (numberState == NumberState.VALID) {
            if (selectedItemsProvider != null && selectedItemsProvider.getSelectedCount() > 0) {
                try {
                    // The selection is copied before the finally block clears it, so the
                    // background loop keeps its own list.
                    List items = new ArrayList<>(selectedItemsProvider.getSelectedItems());
                    setConversation(WispEngine.getInstance().getMessagingService().getCurrentConversation());
                    if (checkNumberState() && conversation != null) {
                        ZangiApplication.getMainExecutorService().submit(new Runnable() {
                            @Override
                            public void run() {
                                // Only photo and video entries are sent; other selected types are
                                // skipped. Each file message is built for the current jid and
                                // group flag.
                                for (HasType item : (List<HasType>) items) {
                                    switch (item.getType()) {
                                        case PHOTO_ENTRY: {
                                            ZangiMessage message = MessagingService.createImageMessage(conversation.getConversationJid(),
                                                    ((PhotoEntry) item).path, "", conversation.hasGroup());
                                            WispEngine.getInstance().getMessagingService().sendFileMessage(message);
                                            continue;
                                        }
                                        case VIDEO_ENTRY: {
                                            ZangiMessage message = MessagingService.createVideoMessage(conversation.getConversationJid(),
                                                    ((VideoEntry) item).path, "", conversation.hasGroup());
                                            WispEngine.getInstance().getMessagingService().sendFileMessage(message);
                                            continue;
                                        }
                                        default:
                                            continue;
                                    }
                                }
                                // After all files are queued, the chat list is refreshed on the
                                // main thread; any failure there is ignored so it cannot reach the
                                // executor.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            refreshChatList();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        });
                    }
                } finally {
                    // Runs even if building the task throws, so the gallery never keeps a
                    // selection that was already handled.
                    selectedItemsProvider.clearSelection();
                }
            } else {
                sendMessage(0, null, "", 0, "", "", 0.0, 0.0);
            }
        }
    }

    /**
     * Returns false and shows the block dialog only for a blocked number. Null numbers and numbers
     * of one character or less always pass.
     */
    private boolean checkNotBlocked(String number) {
        boolean allowed = true;
        if (number != null && number.length() > 1 && WispEngine.getInstance().getBlockListService().getBlockNumber(number) != null) {
            CallHelper.showBlockContactDialog(getActivity(), number, null);
            allowed = false;
        }
        return allowed;
    }

    /**
     * Shows a single-chat contacts picker tagged TAB_CONTACTS in the list area (split layout) or
     * in main_layout. replace removes anything already in that container.
     */
    private void showContactsPicker() {
        ContactsFragment contactsFragment = new ContactsFragment();
        contactsFragment.setContactSelectListener(clickCallback);
        contactsFragment.setHeaderListener(headerListener);
        contactsFragment.setMode(ContactsFragment.ChatMode.SINGLE_CHAT, null);
        int containerId;
        if (isSplitLayout) {
            listLayout.setVisibility(View.VISIBLE);
            containerId = listLayout.getId();
        } else {
            containerId = R.id.main_layout;
        }
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(containerId, contactsFragment, BaseActionFragment.ScreenType.TAB_CONTACTS.toString()).commit();
    }

    /**
     * Hides the list area in split layout and removes the picker found by its TAB_CONTACTS tag, if
     * one is present.
     */
    private void hideContactsPicker() {
        if (isSplitLayout) {
            listLayout.setVisibility(View.GONE);
        }
        ContactsFragment contactsFragment = (ContactsFragment) getFragmentManager()
                .findFragmentByTag(BaseActionFragment.ScreenType.TAB_CONTACTS.toString());
        if (contactsFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(contactsFragment).commit();
        }
    }

    /**
     * A typed number starts a chat directly; a contact id is looked up and may ask which of the
     * contact's numbers to use. Other object types are ignored.
     */
    private void handleClickCallback(Object clickCallObject) {
        if (clickCallObject instanceof String) {
            onNumberEntered((String) clickCallObject);
        } else if (clickCallObject instanceof Long) {
            openContact((Long) clickCallObject);
        }
    }

    /**
     * The container counts as shown only when visible and taller than 12 px, so a near-zero height
     * before layout reads as hidden.
     */
    public boolean isBottomViewShown() {
        return bottomViewContainer.isShown() && bottomViewContainer.getHeight() > 12;
    }

    /**
     * With the menu open, the panel is closed through toggleMenu with CLOSE so the menu animates
     * shut as well; otherwise every panel is hidden.
     */
    public void hideBottomView() {
        if (isBottomViewShown()) {
            if (menuOpenFlag) {
                // CLOSE asks for the gallery, and because the gallery is then the current shown
                // panel, that request hides it.
                pendingMenuAction = MenuAction.CLOSE;
                toggleMenu();
            } else {
                showBottomView(bottomViewContainer, BottomViewType.HIDE_ALL);
            }
        }
    }

    /**
     * True only after the menu exists and the search action view is expanded.
     */
    public boolean isSearchExpanded() {
        return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
    }

    /**
     * Collapses search and returns true whenever the search item exists, even if it was not
     * expanded.
     */
    public boolean collapseSearch() {
        boolean collapsed;
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            // Restores the collapse-action-view flag so the search item can expand again.
            MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            collapsed = true;
        } else {
            collapsed = false;
        }
        return collapsed;
    }

    /**
     * Switches the bottom area to the given panel. It finds or creates the panel's child fragment,
     * or shows a sheet or starts an action for types without one. It plays a sound, updates button
     * icons, picks an animation from the current and requested types, then hides the old fragment
     * and shows the new one. The chosen type is stored last.
     */
    private void showBottomView(View view, BottomViewType type) {
        // Nothing at all happens until the number is valid, so panels cannot open on a new chat
        // before a recipient is chosen.
        if (numberState == NumberState.VALID) {
            Analytics.log("show Bottom View Type = " + type.name(), AnalyticsLevel.Info);
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            // Fragments are tagged with the enum name and reused once created, so each panel keeps
            // its state between openings.
            Fragment fragment = childFragmentManager.findFragmentByTag(type.name());
            boolean fragmentExists = fragment != null;
            if (!fragmentExists) {
                switch (type) {
                    case EMOTIONS:
                        // Sound 1001 plays when the emoji panel opens from nothing and 1002 when
                        // it replaces a pending keyboard.
                        playPanelSound(!keyboardWaitingFlag ? 1001 : 1002);
                        fragment = Fragment.instantiate(getActivity(), EmojiTabFragment.class.getName());
                        keyboardWaitingFlag = false;
                        break;
                    case GALLERY: {
                        // The gallery plays the switch sound when it replaces the keyboard or
                        // another panel, and the open sound otherwise.
                        playPanelSound(keyboardWaitingFlag || isBottomViewShown() ? 1002 : 1001);
                        fragment = Fragment.instantiate(getActivity(), GalleryFragment.class.getName());
                        GalleryFragment galleryFragment = (GalleryFragment) fragment;
                        // The gallery becomes the selection source for onSendClicked and reports
                        // selection changes to this fragment.
                        selectedItemsProvider = galleryFragment;
                        galleryFragment.setListener(this);
                        break;
                    }
                    // Camera shows a two-item sheet instead of a panel fragment. Item 0 takes a
                    // photo and item 1 records a video.
                    case CAMERA: {
                        playPanelSound(1002);
                        CallTypeBottomSheet bottomSheet = new CallTypeBottomSheet();
                        bottomSheet.setDividerVisible(false);
                        List<BottomSheetAdapter.SheetItem> items = new ArrayList<>();
                        items.add(new BottomSheetAdapter.SheetItem(R.drawable.conversation_camera,
                                R.string.take_photo_title));
                        items.add(new BottomSheetAdapter.SheetItem(R.drawable.conversation_video,
                                R.string.take_video_title));
                        bottomSheet.setAdapter(new BottomSheetAdapter(getActivity(), items));
                        bottomSheet.setListener(new BottomSheetCallback() {
                            @Override
                            public void onItemSelected(int position) {
                                playPanelSound(1002);
                                switch (position) {
                                    case 0:
                                        // Capture is refused while the chat is shown inside a
                                        // video call.
                                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                                            resetMenu();
                                            openPhotoCapture();
                                        }
                                        break;
                                    case 1:
                                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                                            // A busy media processor blocks video capture and
                                            // shows a toast instead.
                                            if (!MediaProcessor.getInstance().isBusy()) {
                                                resetMenu();
                                                openVideoCapture();
                                                break;
                                            }
                                            showToastResId(R.string.is_on_another_process);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        bottomSheet.show(getChildFragmentManager(), type.name());
                        break;
                    }
                    // Location has no panel; it collapses the menu and requests a location
                    // directly.
                    case LOCATION:
                        playPanelSound(1002);
                        resetMenu();
                        requestLocation();
                        break;
                    // File transfer shows a two-item sheet: item 0 opens the document picker, item
                    // 1 the media-file picker.
                    case FILE_TRANSFER: {
                        playPanelSound(1002);
                        CallTypeBottomSheet bottomSheet = new CallTypeBottomSheet();
                        bottomSheet.setDividerVisible(false);
                        List<BottomSheetAdapter.SheetItem> items = new ArrayList<>();
                        items.add(new BottomSheetAdapter.SheetItem(R.drawable.conversation_file,
                                R.string.file_message));
                        items.add(new BottomSheetAdapter.SheetItem(R.drawable.conversation_music,
                                R.string.audio_message));
                        bottomSheet.setAdapter(new BottomSheetAdapter(getActivity(), items));
                        bottomSheet.setListener(new BottomSheetCallback() {
                            @Override
                            public void onItemSelected(int position) {
                                playPanelSound(1002);
                                switch (position) {
                                    case 0:
                                        resetMenu();
                                        BaseActionFragment.getScreenService()
                                                .openPicker(getActivity(), PickerType.SELECT_DOCUMENT, null);
                                        break;
                                    case 1:
                                        resetMenu();
                                        BaseActionFragment.getScreenService()
                                                .openPicker(getActivity(), PickerType.SELECT_MEDIA_FILE, null);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        bottomSheet.show(getChildFragmentManager(), type.name());
                        break;
                    }
                    // The voice record panel reports back through onRecordStarted and
                    // onRecordStopped.
                    case VOICE_RECORD:
                        fragment = Fragment.instantiate(getActivity(), VoiceRecordFragment.class.getName());
                        ((VoiceRecordFragment) fragment).setListener(this);
                        break;
                    // Switching to the keyboard starts keyboard tracking. If a panel is up, the
                    // keyboard is shown now, and input touches and the emoji button stay off until
                    // the panel's animation ends.
                    case KEYBOARD:
                        keyboardOpenFlag = false;
                        addKeyboardListener();
                        // The input's touch listener is removed so a touch during the switch does
                        // not request the keyboard panel a second time; animateBottomView puts it
                        // back.
                        if (isBottomViewShown()) {
                            messageInput.setOnTouchListener(null);
                            emotionsButton.setEnabled(false);
                            showKeyboard(messageInput);
                            playPanelSound(1002);
                            break;
                        }
                        // From a closed panel the open sound plays unless the keyboard was already
                        // pending.
                        if (!keyboardWaitingFlag) {
                            playPanelSound(1001);
                        }
                        break;
                    // Hiding everything also hides a pending keyboard and plays the close sound.
                    case HIDE_ALL:
                        if (keyboardWaitingFlag) {
                            hideKeyboard(messageInput);
                        }
                        playPanelSound(1003);
                        break;
                    default:
                        break;
                }
            } else if (!isBottomViewShown() && !keyboardWaitingFlag) {
                playPanelSound(1001);
            } else if (this.bottomViewType == BottomViewType.GALLERY && isBottomViewShown()
                    && (type == BottomViewType.HIDE_ALL || type == BottomViewType.GALLERY)) {
                playPanelSound(1003);
            } else {
                playPanelSound(1002);
            }
            // Keyboard tracking continues only for the keyboard type; removing it also clears
            // keyboardWaitingFlag.
            if (type != BottomViewType.KEYBOARD) {
                removeKeyboardListener();
            }
            // Animation table: a new panel in a hidden area, or the same panel in a hidden area,
            // slides in. A different panel in a shown area does nothing unless it is the keyboard,
            // which slides the area out. The same panel again hides it. Example: gallery shown,
            // gallery tapped gives HIDE and clears its active icon.
            boolean sameType = this.bottomViewType != null && this.bottomViewType == type;
            boolean shown = view.isShown();
            boolean hasFragment = fragment != null;
            AnimationType animationType;
            if (!sameType && !shown) {
                updateBottomButtonIcon(this.bottomViewType, false);
                updateBottomButtonIcon(type, true);
                animationType = AnimationType.SHOW;
            } else if (sameType && !shown) {
                updateBottomButtonIcon(this.bottomViewType, false);
                updateBottomButtonIcon(type, true);
                animationType = AnimationType.SHOW;
            } else if (!sameType && shown) {
                updateBottomButtonIcon(this.bottomViewType, false);
                updateBottomButtonIcon(type, true);
                if (type == BottomViewType.KEYBOARD) {
                    animationType = AnimationType.OPEN_KEYBOARD;
                } else {
                    animationType = AnimationType.DO_NOTHING;
                }
            } else if (sameType && shown) {
                updateBottomButtonIcon(this.bottomViewType, false);
                updateBottomButtonIcon(type, false);
                animationType = AnimationType.HIDE;
            } else {
                animationType = null;
            }
            // The previous panel fragment is hidden in the same transaction that shows the new
            // one, so two panels never show together.
            if (currentBottomFragment != null) {
                transaction.hide(currentBottomFragment);
            }
            // Types with a fragment are added once and then shown and animated. For types without
            // one, such as the keyboard, sheets and hide, a shown area slides away, and the
            // keyboard uses its own slower slide.
            if (hasFragment) {
                if (!fragmentExists) {
                    transaction.add(R.id.bottom_view_fragment_holder, fragment, type.name());
                }
                transaction.show(fragment);
                currentBottomFragment = fragment;
                animateBottomView(view, animationType);
            } else if (shown) {
                animateBottomView(view, animationType != AnimationType.OPEN_KEYBOARD ? AnimationType.HIDE : animationType);
            }
            // Allows the commit after state saving, since panels change from posted callbacks; the
            // panel change may then be lost on restore.
            transaction.commitAllowingStateLoss();
            // Stored last so the comparisons above use the previous panel type.
            this.bottomViewType = type;
        }
    }

    /**
     * 1001 opens the panel, 1002 switches between chat buttons, 1003 closes the panel.
     */
    private void playPanelSound(int soundType) {
        switch (soundType) {
            case 1001:
                WispEngine.getInstance().getSoundService().playSound(R.raw.open_panel);
                break;
            case 1002:
                WispEngine.getInstance().getSoundService().playSound(R.raw.chat_buttons);
                break;
            case 1003:
                WispEngine.getInstance().getSoundService().playSound(R.raw.close_panel);
                break;
            default:
                break;
        }
    }

    /**
     * The send button shows while anything is selected, text is typed or a call is active.
     */
    @Override
    public void onSelectionChanged(List<HasType> list) {
        setSendButtonVisible(!list.isEmpty() || messageInput.getText().length() > 0 || AvSession.hasActiveSession());
    }

    /**
     * false keeps the panel open for the next hideBottomViews call and makes onResume reopen the
     * menu.
     */
    @Override
    public void setSelectionMode(boolean bottomViewHideEnabled) {
        this.bottomViewHideEnabled = bottomViewHideEnabled;
    }

    /**
     * Sends seen markers for the current chat only when asked to; the conversation must be set.
     */
    public void sendSeenIfNeeded(boolean send) {
        if (send) {
            sendMessagesSeen(conversation);
        }
    }

    /**
     * Runs the panel slide for the given type; null and DO_NOTHING do nothing. Every slide ends by
     * restoring ADJUST_RESIZE and re-enabling the emoji button, the input and its touch listener.
     */
    void animateBottomView(View view, AnimationType type) {
        if (type != null) {
            long duration;
            float fromY;
            float toY;
            switch (type) {
                // Slides up from the container's own height to 0 over 200 ms, after hiding the
                // keyboard so the panel takes its place.
                case SHOW:
                    duration = 200L;
                    fromY = view.getHeight();
                    // ADJUST_NOTHING keeps the window from resizing for the input method while the
                    // panel occupies the keyboard's space.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    hideKeyboard(messageInput);
                    view.setVisibility(View.VISIBLE);
                    toY = 0.0F;
                    break;
                // Becomes GONE before the 100 ms slide starts, so the area leaves the layout at
                // once.
                case HIDE:
                    duration = 100L;
                    toY = view.getHeight();
                    view.setVisibility(View.GONE);
                    fromY = 0.0F;
                    break;
                // Stays visible while sliding down over 500 ms and becomes GONE only when the
                // slide ends, giving the keyboard time to appear behind it.
                case OPEN_KEYBOARD:
                    duration = 500L;
                    toY = view.getHeight();
                    fromY = 0.0F;
                    break;
                default:
                    return;
            }
            Animation animation = new TranslateAnimation(0.0F, 0.0F, fromY, toY);
            // Soft-input mode is set again at start because a slide can begin without passing
            // through SHOW.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }

                // Restores ADJUST_RESIZE so the list resizes for the keyboard again, and undoes
                // the input locks set while switching panels.
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (type == AnimationType.OPEN_KEYBOARD) {
                        view.setVisibility(View.GONE);
                    }
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    emotionsButton.setEnabled(true);
                    messageInput.setEnabled(true);
                    messageInput.setOnTouchListener(bottomTouchListener);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation.setDuration(duration);
            view.startAnimation(animation);
        }
    }

    /**
     * Sets the button icon for a panel type; only emoji, gallery and voice have one, and a null
     * type is ignored.
     */
    private void updateBottomButtonIcon(BottomViewType type, boolean active) {
        if (type != null) {
            switch (type) {
                // The active emoji button shows a keyboard icon, since tapping it again returns to
                // the keyboard.
                case EMOTIONS:
                    if (active) {
                        emotionsButton.setImageResource(R.drawable.chat_keyboard);
                        break;
                    }
                    emotionsButton.setImageResource(R.drawable.emotions_functional);
                    break;
                case GALLERY:
                    if (active) {
                        galleryButton.setImageResource(R.drawable.conversation_gallery_active);
                        break;
                    }
                    galleryButton.setImageResource(R.drawable.conversation_gallery);
                    break;
                case VOICE_RECORD:
                    if (active) {
                        sendVoiceButton.setImageResource(R.drawable.mic_icon_active);
                        break;
                    }
                    sendVoiceButton.setImageResource(R.drawable.mic_icon);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves a picked contact to a chat. Missing contacts do nothing; contacts without stored
     * numbers get them filled from the device. One number opens directly, several open a chooser
     * dialog. A contact with no numbers at all does nothing.
     */
    private void openContact(Long contactId) {
        ZangiContact contact = WispEngine.getInstance().getStorageService().getContactByUserId(contactId);
        if (contact != null) {
            // Numbers are filled from device contacts only when the stored contact has none.
            if (contact.getNumbers() == null || contact.getNumbers().size() == 0) {
                contact = ContactsHelper.fillNumbers(ZangiApplication.getContext(), contact);
            }
            String[] numbers = new String[contact.getNumbers().size()];
            for (int i = 0; i < contact.getNumbers().size(); i++) {
                numbers[i] = contact.getNumbers().get(i).getNumber();
            }
            // On success the contacts picker is removed; a failing number leaves the picker open
            // with the dialog from checkNumberState.
            if (numbers.length > 0) {
                if (numbers.length == 1) {
                    if (initChat(numbers[0], contact)) {
                        hideContactsPicker();
                    }
                } else {
                    // A new chat offers all numbers; an existing chat offers only the contact's
                    // numbers that are app users.
                    AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact,
                            conversation.isNewChat() ? AledtDialogAdapter.ContactFilterMode.ALL : AledtDialogAdapter.ContactFilterMode.ZANGI_CONTACTS);
                    AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
                    builder.setTitle(R.string.choose_number);
                    ZangiContact selectedContact = contact;
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (initChat(numbers[which], selectedContact)) {
                                hideContactsPicker();
                                WispEngine.getInstance().getMessagingService().requestCurrentUserStatus();
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    DialogUtils.setCurrentDialog(dialog);
                }
            }
        }
    }

    /**
     * Starts one shared timer, first run after 500 ms and then every second, for both typing
     * directions. It is created once and keeps running until onDetach.
     */
    private void startTypingTimer() {
        if (typingTimer == null) {
            typingTimer = new SafeTimer("Typing timer");
            TimerTask typingTask = new TimerTask() {
                @Override
                public void run() {
                    // Remote typing is cleared once 5000 ms have passed without a new
                    // notification.
                    if (remoteTypingTime > 0L && System.currentTimeMillis() - remoteTypingTime >= 5000L) {
                        updateTypingStatus(-1);
                        remoteTypingTime = -1L;
                    } else if (lastTypingSentTime > 0L && System.currentTimeMillis() - lastTypingSentTime >= 1000L) {
                        // Local typing stops one second after it was sent. Example: typed at t=0,
                        // the tick at t=1500 sends "stopped", and the next keystroke sends typing
                        // again.
                        WispEngine.getInstance().getMessagingService().sendTypingState(false);
                        lastTypingSentTime = -1L;
                    }
                }
            };
            // Delay 500 ms, then every 1000 ms.
            typingTimer.schedule(typingTask, 500L, 1000L);
        }
    }

    /**
     * Refreshes the row for this message in place; the message must not be null, since it is
     * logged as JSON.
     */
    public void updateMessage(ZangiMessage message) {
        conversationAdapter.updateItem(message);
        Logger.debug(TAG, "!!!!!Update Message " + message.toJson());
    }

    /**
     * Marks the chat seen, then swaps the old row for the new message.
     */
    public void replaceMessage(String oldMessageId, ZangiMessage message) {
        sendMessagesSeen(conversation);
        conversationAdapter.replaceMessage(oldMessageId, message);
        Logger.debug(TAG, "!!!!!Replace Message ");
    }

    /**
     * Builds every chat receiver and registers each with the activity. It runs from
     * onChatInfoLoaded after initConversation dropped the previous set. Most receivers act only
     * when the broadcast's jid matches the current conversation.
     */
    private void registerReceivers() {
        // A delete flag removes the row by message id; otherwise the stored message replaces its
        // row.
        editOrDeleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String messageId = intent.getStringExtra("com.zalrebex.wispapp.SEND_EDIT_OR_DELETE_MSG_ID");
                if (intent.getBooleanExtra("com.zalrebex.wispapp.SEND_EDIT_OR_DELETE_MSG_ID_IS_DELETE", false)) {
                    conversationAdapter.deleteMessageByMsgId(messageId);
                    conversationAdapter.notifyDataSetChanged();
                } else {
                    conversationAdapter.updateItem(WispEngine.getInstance().getStorageService().getMessage(messageId));
                    conversationAdapter.notifyDataSetChanged();
                }
            }
        };
        // Replaces an old message id with a new stored message, for example when a sent message
        // gets its final id; only for the current chat.
        messagesReplaceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.wispapp.c_jid");
                String oldMessageId = intent.getStringExtra("msgId1");
                String newMessageId = intent.getStringExtra("msgId2");
                if (jid != null && conversation != null && conversation.getConversationJid() != null
                        && conversation.getConversationJid().equals(jid)) {
                    ZangiMessage message = WispEngine.getInstance().getStorageService().getMessage(newMessageId);
                    if (message != null) {
                        replaceMessage(oldMessageId, message);
                    }
                }
            }
        };
        // For the current chat: a known message id refreshes that row, and an unknown one clears
        // typing and reloads the first 50 messages.
        messagesUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.wispapp.c_jid");
                String messageId = intent.getStringExtra("msgId");
                if (jid != null && conversation != null && conversation.getConversationJid() != null
                        && conversation.getConversationJid().equals(jid)) {
                    ZangiMessage message = WispEngine.getInstance().getStorageService().getMessage(messageId);
                    if (message != null) {
                        updateMessage(message);
                    } else {
                        // Without a stored message the whole first page is reloaded, as the change
                        // cannot be tied to one row.
                        remoteTypingTime = -1L;
                        updateTypingStatus(-1);
                        setAdapterItems(loadMessages(conversation.getConversationJid(), 50, 0, scrollToMessageId));
                    }
                }
            }
        };
        // Sticker download broadcasts refresh the downloaded message's row once the completion
        // flag is set.
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("download_complite", false)) {
                    String messageId = intent.getStringExtra("msg_id");
                    if (messageId != null && messageId.length() > 0) {
                        ZangiMessage message = WispEngine.getInstance().getStorageService().getMessage(messageId);
                        if (message != null) {
                            updateMessage(message);
                        }
                    }
                }
            }
        };
        // A call-back request broadcast dials the number it carries.
        callRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra(AppConstants.CALL_BACK_CALL_OUT_EVENT, false)) {
                    callNumber(intent.getStringExtra("com.zalrebex.wispapp.CALL_PHONE_NUMBER"));
                }
            }
        };
        // Handles seen updates like message updates, and also reloads the chat list when the split
        // actions pane is open.
        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.wispapp.c_jid");
                String messageId = intent.getStringExtra("msgId");
                if (jid != null && conversation != null && conversation.getConversationJid() != null
                        && conversation.getConversationJid().equals(jid)) {
                    ZangiMessage message = WispEngine.getInstance().getStorageService().getMessage(messageId);
                    if (message != null) {
                        updateMessage(message);
                    } else {
                        remoteTypingTime = -1L;
                        updateTypingStatus(-1);
                        setAdapterItems(loadMessages(conversation.getConversationJid(), 50, 0, scrollToMessageId));
                    }
                }
                // The history list shows read state, so it is reloaded only while visible.
                if (actionsContentView != null && actionsContentView.isActionsShown()) {
                    loadChatList();
                }
            }
        };
        // Any voice message state change refreshes the adapter's play items.
        voiceMessageUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "voiceMsgUpdateResiver");
                conversationAdapter.updatePlayItems();
            }
        };
        // A new message for the open chat is added, typing is cleared and it is marked seen at
        // once. Messages while a new chat is open, or for other chats, only play the alert sound
        // when the chat sound setting is on.
        messagesReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZangiMessage receivedMessage = (ZangiMessage) intent.getSerializableExtra("message");
                // A new chat has no jid to match, so incoming messages never land in it.
                if (receivedMessage != null && conversation != null && !conversation.isNewChat()
                        && conversation.getConversationJid().equals(receivedMessage.getChat())) {
                    if (conversation.getConversationJid().equals(receivedMessage.getChat())) {
                        remoteTypingTime = -1L;
                        updateTypingStatus(-1);
                        conversationAdapter.addItem(receivedMessage);
                        sendMessagesSeen(conversation);
                    } else {
                        remoteTypingTime = -1L;
                        updateTypingStatus(-1);
                        setAdapterItems(loadMessages(conversation.getConversationJid(), 50, 0, scrollToMessageId));
                        if (CallingFragmentActivity.chatScreenButtonsState && getActivity() != null) {
                            getActivity()
                                    .sendBroadcast(new Intent(AppConstants.SHOW_CHAT_IN_VIDEO_CALL)
                                            .putExtra("com.zalrebex.wispapp.c_jid", conversation.getConversationJid()).putExtra("show", false));
                            Logger.debug("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse");
                        }
                    }
                } else if (WispEngine.getInstance().getConfigurationService().getBoolean(AppConstants.CHAT_SETTINGS_SOUND, false)) {
                    // Plays the message sound only when the chat sound setting is enabled; it
                    // defaults to off.
                    WispEngine.getInstance().getSoundService().playMessage();
                }
            }
        };
        // Sent messages for the current chat are added as rows.
        messagesSendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMessageSent(intent);
            }
        };
        // When GSM is enabled, the message that failed to reach an app user is reloaded from
        // storage and offered as GSM through sendMessage type -1.
        notZangiUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppConstants.isGsmEnabled) {
                    ZangiMessage message = WispEngine.getInstance().getStorageService()
                            .getMessage(((ZangiMessage) intent.getSerializableExtra("com.zalrebex.wispapp.SERIALIZABLE_OBJECT"))
                                    .getMsgId());
                    if (message != null) {
                        sendMessage(-1, message, "", 0, message.getMsgId(), "", 0.0, 0.0);
                    }
                }
            }
        };
        // Starts a chat with the broadcast number, clearing the current conversation first so
        // initChat works from a clean state.
        newConversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.zalrebex.wispapp.CALL_PHONE_NUMBER");
                String formattedNumber = validateNumber(number);
                if (checkNumberState()) {
                    // Clearing the current conversation makes the later initConversation treat
                    // this as a fresh start.
                    WispEngine.getInstance().getMessagingService().setCurrentConversation(null);
                    initChat(formattedNumber, null);
                }
            }
        };
        // Carries typing states and presence. Typing 0 clears remote typing on the next tick, 1
        // starts it, and -1 resets it. Presence updates the header only when the sender matches
        // this chat's number. Blocked numbers get no presence or typing updates.
        instantMessagesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean blocked = false;
                int typingStatus = intent.getIntExtra("com.zalrebex.wispapp.typing", -1);
                InstantMessage instantMessage = (InstantMessage) intent.getSerializableExtra("com.zalrebex.wispapp.INST_MESSAGE_OBJECT");
                // Any typing state starts the typing timer, which later clears the header.
                if (typingStatus != -1) {
                    if (typingStatus == 0) {
                        // Backdating by 5000 ms makes the next tick see the notice as expired.
                        // Example: now 10,000 gives 5,000, and a tick at 10,500 sees 5,500 >=
                        // 5,000 and clears it.
                        remoteTypingTime = System.currentTimeMillis() - 5000L;
                    } else {
                        remoteTypingTime = System.currentTimeMillis();
                    }
                    startTypingTimer();
                } else {
                    remoteTypingTime = -1L;
                }
                Logger.debug("TIMER_TYPING", "TYPING TIME ======" + remoteTypingTime);
                Logger.debug("TIMER_TYPING", "TYPING STATUS ======" + typingStatus);
                // The conversation's number is checked against the block list on every broadcast.
                if (conversation != null && conversation.getNumber() != null
                        && WispEngine.getInstance().getBlockListService().getBlockNumber(conversation.getNumber()) != null) {
                    blocked = true;
                }
                // The sender is compared after its domain part is removed; only the open chat's
                // partner changes the header.
                if (instantMessage != null && conversation != null && conversation.getNumber() != null
                        && conversation.getNumber().equals(PhoneUtils.stripDomain(instantMessage.getFrom())) && !blocked) {
                    updateOnlineStatus(instantMessage);
                    Logger.debug(TAG, "!!!!!isOnline=" + instantMessage.getStatus());
                }
                if (!blocked) {
                    updateTypingStatus(typingStatus);
                }
            }
        };
        // Contact list changes refresh the title and the add-contact item for the current number.
        contactListUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateContactInfo(conversation.getNumber());
            }
        };
        // Profile picture changes refresh contact info only for the current chat's number.
        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.zalrebex.wispapp.PROFILE_PICTURE_USER_NUMBER");
                if (conversation != null && number != null && number.equals(conversation.getNumber())) {
                    updateContactInfo(conversation.getNumber());
                }
            }
        };
        // After a successful login the user status is requested again.
        loginSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WispEngine.getInstance().getMessagingService().requestCurrentUserStatus();
            }
        };
        // Video conversion progress for one message; the progress is -1 when the extra is missing.
        mediaConvertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MessagingService.MediaFileState state = (MessagingService.MediaFileState) intent.getSerializableExtra("com.zalrebex.wispapp.MEDIA_FILE_STATE");
                int progress = intent.getIntExtra("com.zalrebex.wispapp.MEDIA_FILE_PROGRESS", -1);
                String messageId = intent.getStringExtra("com.zalrebex.wispapp.MESSAGE_ID");
                conversationAdapter.updateVideoCompressionItem(messageId, state, progress);
            }
        };
        // A full-memory broadcast shows a dialog whose second button opens storage settings.
        fullMemoryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DialogUtils.showTwoButtonDialog(getContext(), R.string.titel_zangi,
                        R.string.full_memory_text, R.string.close,
                        R.string.storage_settings_text, null, storageSettingsListener, true);
            }
        };
        // Shared by seven group actions. Leaving a room with history deletion finishes the
        // activity when it is this chat. For the chat with the same id, the stored conversation
        // replaces the current one and group state is refreshed for every action except CREATED.
        // It reads conversation without a null check.
        groupChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String roomId = intent.getStringExtra("com.zalrebex.wispapp.GROUP_CHAT_ROOMID");
                ChatConversation groupConversation = WispEngine.getInstance().getStorageService().getConversationById(roomId);
                // Only the leave-and-delete-history action closes the screen, and only for the
                // open room.
                if (intent.getAction().equals("com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST")
                        && roomId != null && roomId.equals(getConversationJid())) {
                    getActivity().finish();
                }
                // Chats are matched by id, and the stored copy replaces the current one so the
                // member list is fresh.
                if (groupConversation != null && conversation.getId() == groupConversation.getId()) {
                    setConversation(groupConversation);
                    switch (intent.getAction()) {
                        case "com.zalrebex.wispapp.GROUP_CHAT_JOIN_ROOM":
                            updateGroupState(conversation);
                            break;
                        case "com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM":
                            updateGroupState(conversation);
                            break;
                        case "com.zalrebex.wispapp.GROUP_CHAT_UPDATED":
                            updateGroupState(conversation);
                            break;
                        case "com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM":
                            updateGroupState(conversation);
                            break;
                        case "com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM_AVA":
                            updateGroupState(conversation);
                            break;
                        case "com.zalrebex.wispapp.GROUP_CHAT_KICK_USER":
                            updateGroupState(conversation);
                            break;
                        case "com.zalrebex.wispapp.GROUP_CHAT_CREATED":
                        default:
                            break;
                    }
                }
            }
        };
        // When registration succeeds, seen markers for the current chat are sent again.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                    ZangiRegistrationEventArgs eventArgs = (ZangiRegistrationEventArgs) intent.getParcelableExtra(ZangiEventArgs.EXTRA_KEY);
                    if (eventArgs == null) {
                        Logger.error(TAG, "Invalid event args");
                    } else {
                        Logger.debug(TAG, "ScreenChat Signal Receive " + eventArgs.getEventType() + "!!!!!!!!!!");
                        switch (eventArgs.getEventType()) {
                            case REGISTRATION_OK:
                                sendMessagesSeen(conversation);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
        // Recording state broadcasts drive the on-screen clock: RECORDING starts it and
        // STOP_RECORDING resets it.
        voiceRecordingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                VoiceMessageManager.RecordState state = (VoiceMessageManager.RecordState) intent.getSerializableExtra("com.zalrebex.wispapp.VOICE_RECORDING_STATE");
                switch (state) {
                    case RECORDING:
                        startRecordTimer();
                        break;
                    case STOP_RECORDING:
                        stopRecordTimer();
                        break;
                    default:
                        break;
                }
            }
        };
        // Reloads the conversation from storage by jid and assigns it directly. This skips
        // setConversation, so no draft is saved and no seen marker is sent.
        conversationUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getConversationJid() != null) {
                    ChatConversation updatedConversation = WispEngine.getInstance().getStorageService().getConversationById(getConversationJid());
                    if (updatedConversation != null) {
                        conversation = updatedConversation;
                    }
                }
            }
        };
        // Each receiver is registered on the activity with one action; unregisterReceivers must
        // run with the same activity.
        getActivity().registerReceiver(contactListUpdateReceiver, new IntentFilter("com.zalrebex.wispapp.updateContactListUI"));
        getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.wispapp.PROFILE_PICTURE_INTENT"));
        getActivity().registerReceiver(downloadCompleteReceiver, new IntentFilter(AppConstants.STICKER_DOWNLOAD_BROADCAST));
        getActivity().registerReceiver(loginSuccessReceiver, new IntentFilter("com.zalrebex.wispapp.LOGIN_SUCCESS"));
        getActivity().registerReceiver(notZangiUserReceiver, new IntentFilter("com.zalrebex.wispapp.NOT_ZANGI_USER"));
        getActivity().registerReceiver(messagesReceivedReceiver, new IntentFilter("com.zalrebex.wispapp.XMPP_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(messagesUpdateReceiver, new IntentFilter("com.zalrebex.wispapp.XMPP_MESSAGES_UPDATE"));
        getActivity().registerReceiver(messagesReplaceReceiver, new IntentFilter("com.zalrebex.wispapp.XMPP_MESSAGES_REPLACE"));
        getActivity().registerReceiver(editOrDeleteReceiver, new IntentFilter("com.zalrebex.wispapp.SEND_EDIT_OR_DELETE_BROADCAST"));
        getActivity().registerReceiver(messagesSendReceiver, new IntentFilter("com.zalrebex.wispapp.XMPP_MESSAGES_SEND"));
        getActivity().registerReceiver(callRequestReceiver, new IntentFilter(AppConstants.CALL_BACK_CALL_OUT_RECEIVER));
        getActivity().registerReceiver(newConversationReceiver, new IntentFilter("com.zalrebex.wispapp.START_NEW_CONVERSATION"));
        getActivity().registerReceiver(instantMessagesReceiver, new IntentFilter("com.zalrebex.wispapp.INST_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(seenReceiver, new IntentFilter("com.zalrebex.wispapp.INST_SEEN"));
        getActivity().registerReceiver(voiceMessageUpdateReceiver, new IntentFilter("com.zalrebex.wispapp.VOICE_MSG_UPDATE"));
        getActivity().registerReceiver(mediaConvertReceiver, new IntentFilter("com.zalrebex.wispapp.MEDIA_FILE_CONVERT"));
        getActivity().registerReceiver(fullMemoryReceiver, new IntentFilter("com.zalrebex.wispapp.FULL_MEMORY"));
        // The same group receiver is registered once per action; one unregisterReceiver call
        // removes all of these registrations.
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_JOIN_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_CREATED"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_KICK_USER"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM_AVA"));
        getActivity().registerReceiver(registrationReceiver, new IntentFilter("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED"));
        getActivity().registerReceiver(voiceRecordingReceiver, new IntentFilter("com.zalrebex.wispapp.VOICE_RECORDING"));
        getActivity().registerReceiver(conversationUpdateReceiver, new IntentFilter("com.zalrebex.wispapp.UPDATE_ZANGI_CONVERSATION"));
    }

    /**
     * Shows the add-contact item only for unknown numbers. A known contact supplies the display
     * name, external id and title; an unknown one gets a title from the stored profile or the
     * display name. Empty numbers do nothing.
     */
    private void updateContactInfo(String number) {
        if (number != null && !number.isEmpty()) {
            ZangiContact contact = WispEngine.getInstance().getContactService().findContactByNumber(number);
            // The item shows only when no contact matches the number.
            addContactMenuVisible = contact == null;
            setAddContactMenuVisible(addContactMenuVisible);
            if (contact != null) {
                conversation.setDisplayName(contact.getName());
                conversation.setExtId(contact.getExtId());
                if (headerListener != null) {
                    headerListener.setTitle(contact.getName());
                }
            } else if (headerListener != null) {
                // The display name is normalized before the stored profile is looked up; the
                // profile name wins when one exists.
                String formattedNumber = PhoneUtils.getNumberWithoutPlus(conversation.getDisplayName(), PhoneUtils.getZipCode(), false);
                String title = ProfileService.getDisplayName(WispEngine.getInstance().getProfileManager().getStoredProfile(formattedNumber), conversation.getDisplayName());
                headerListener.setTitle(title);
            }
        }
    }

    /**
     * Unregisters every receiver that is set, then clears all fields so a second call does
     * nothing. Calling it before registerReceivers is harmless because every field starts null.
     */
    private void unregisterReceivers() {
        if (contactListUpdateReceiver != null) {
            getActivity().unregisterReceiver(contactListUpdateReceiver);
        }
        if (profilePictureReceiver != null) {
            getActivity().unregisterReceiver(profilePictureReceiver);
        }
        if (downloadCompleteReceiver != null) {
            getActivity().unregisterReceiver(downloadCompleteReceiver);
        }
        if (loginSuccessReceiver != null) {
            getActivity().unregisterReceiver(loginSuccessReceiver);
        }
        if (notZangiUserReceiver != null) {
            getActivity().unregisterReceiver(notZangiUserReceiver);
        }
        if (messagesReceivedReceiver != null) {
            getActivity().unregisterReceiver(messagesReceivedReceiver);
        }
        if (messagesUpdateReceiver != null) {
            getActivity().unregisterReceiver(messagesUpdateReceiver);
        }
        if (messagesReplaceReceiver != null) {
            getActivity().unregisterReceiver(messagesReplaceReceiver);
        }
        if (editOrDeleteReceiver != null) {
            getActivity().unregisterReceiver(editOrDeleteReceiver);
        }
        if (messagesSendReceiver != null) {
            getActivity().unregisterReceiver(messagesSendReceiver);
        }
        if (callRequestReceiver != null) {
            getActivity().unregisterReceiver(callRequestReceiver);
        }
        if (newConversationReceiver != null) {
            getActivity().unregisterReceiver(newConversationReceiver);
        }
        if (instantMessagesReceiver != null) {
            getActivity().unregisterReceiver(instantMessagesReceiver);
        }
        if (seenReceiver != null) {
            getActivity().unregisterReceiver(seenReceiver);
        }
        if (voiceMessageUpdateReceiver != null) {
            getActivity().unregisterReceiver(voiceMessageUpdateReceiver);
        }
        if (mediaConvertReceiver != null) {
            getActivity().unregisterReceiver(mediaConvertReceiver);
        }
        if (fullMemoryReceiver != null) {
            getActivity().unregisterReceiver(fullMemoryReceiver);
        }
        if (groupChatReceiver != null) {
            getActivity().unregisterReceiver(groupChatReceiver);
        }
        if (registrationReceiver != null) {
            getActivity().unregisterReceiver(registrationReceiver);
        }
        if (voiceRecordingReceiver != null) {
            getActivity().unregisterReceiver(voiceRecordingReceiver);
        }
        if (conversationUpdateReceiver != null) {
            getActivity().unregisterReceiver(conversationUpdateReceiver);
        }
        // Nulling all fields at once keeps later calls from unregistering the same receiver twice.
        contactListUpdateReceiver = profilePictureReceiver = downloadCompleteReceiver = loginSuccessReceiver
                = notZangiUserReceiver = messagesReceivedReceiver = messagesUpdateReceiver = messagesReplaceReceiver
                = editOrDeleteReceiver = messagesSendReceiver = callRequestReceiver = newConversationReceiver
                = instantMessagesReceiver = seenReceiver = voiceMessageUpdateReceiver = mediaConvertReceiver
                = fullMemoryReceiver = groupChatReceiver = registrationReceiver = voiceRecordingReceiver
                = conversationUpdateReceiver = null;
    }

    /**
     * Maps presence to the header: 1 online, 0 last visit with the last activity time, 2 tap for
     * info. Other values and system chats leave the header as it is.
     */
    private void updateOnlineStatus(InstantMessage message) {
        if (!conversation.isSystemChat()) {
            if (message.getStatus() == 1) {
                if (headerListener != null) {
                    headerListener.setStatus(HeaderStatus.ONLINE, Integer.valueOf(-1));
                }
            } else if (message.getStatus() == 0) {
                if (headerListener != null) {
                    headerListener.setStatus(HeaderStatus.LAST_VISIT, Long.valueOf(message.getLastActivity()));
                }
            } else if (message.getStatus() == 2 && headerListener != null) {
                headerListener.setStatus(HeaderStatus.TAB_FOR_INFO, Integer.valueOf(-1));
            }
        }
    }

    /**
     * Only status 1 shows "typing"; 0, -1 and any other value restore the previous header status.
     */
    private void updateTypingStatus(int typingStatus) {
        Activity activity = getActivity();
        if (activity != null) {
            // Runs on the UI thread because the typing timer and receivers call it from other
            // threads; with no activity nothing happens.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (headerListener != null) {
                        switch (typingStatus) {
                            case 0:
                                headerListener.setStatus(HeaderStatus.PREV, Integer.valueOf(-1));
                                break;
                            case 1:
                                headerListener.setStatus(HeaderStatus.TYPING, Integer.valueOf(-1));
                                break;
                            default:
                                headerListener.setStatus(HeaderStatus.PREV, Integer.valueOf(-1));
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds the sent message's row when the broadcast jid matches the current chat and the message
     * is stored.
     */
    private void onMessageSent(Intent intent) {
        String jid = intent.getStringExtra("com.zalrebex.wispapp.c_jid");
        String messageId = intent.getStringExtra("msgId");
        if (jid != null && conversation != null && conversation.getConversationJid() != null && conversation.getConversationJid().equals(jid)) {
            ZangiMessage message = WispEngine.getInstance().getStorageService().getMessage(messageId);
            if (message != null) {
                conversationAdapter.addItem(message);
            }
        }
    }

    /**
     * Offers a GSM message to a number that is not an app user, with send, invite and cancel
     * buttons. Cancel does nothing.
     */
    private void showNotZangiDialog(String number, String text, String messageId) {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendGsmMessage(number, text, messageId);
            }
        };
        DialogInterface.OnClickListener inviteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendInviteSmsDefault(number);
            }
        };
        DialogUtils.showThreeButtonDialog(getActivity(), R.string.titel_not_zangi_number,
                R.string.send_GSM_message, R.string.send,
                R.string.invite_btn, R.string.cancel, sendListener, inviteListener, cancelListener, true);
    }

    /**
     * Sends the text as an SMS through the HTTP service on the shared executor. The send button is
     * disabled before the request and enabled after it.
     */
    private void sendGsmMessage(String number, String text, String messageId) {
        // Work runs on the shared executor instead of the default serial one.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return sendRequest((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ServiceResult) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                disableSendButton();
            }

            protected ServiceResult<String> sendRequest(String... params) {
                return HttpServiceClient.getInstance().sendSms(number, text, false);
            }

            protected void handleResult(ServiceResult<String> result) {
                super.onPostExecute(result);
                // No result means an error toast. A body of "OK" broadcasts delivery, and any
                // other body is an error. Without a body, "Not enough credit" shows a credit
                // dialog and other messages show an error.
                if (result == null) {
                    showToastResId(R.string.error_message);
                } else if (result.getBody() != null) {
                    if (result.getBody().equals("OK")) {
                        getActivity().sendBroadcast(new Intent("com.zalrebex.wispapp.XMPP_MESSAGE_IS_DELIVERED"));
                    } else {
                        showToastResId(R.string.error_message);
                    }
                } else if (result.getMessage().equals("Not enough credit")) {
                    showTitledDialog(R.string.not_enough_credit, R.string.titel_zangi);
                } else {
                    showToastResId(R.string.error_message);
                }
                enableSendButton();
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new String[0]);
    }

    /**
     * Edits the message in editedMessageId. Unchanged text just ends edit mode. Changed text
     * updates the stored copy and its row, recalculates its bubble width off the main thread, and
     * stores and sends a separate edit message that refers to the original. Blank text does
     * nothing and stays in edit mode.
     */
    private void sendEditedMessage() {
        if (checkNumberState()) {
            lastTypingSentTime = -1L;
            String text = "";
            if (messageInput.getText() != null) {
                text = messageInput.getText().toString();
            }
            // Whitespace-only input is ignored, leaving edit mode and the text unchanged.
            if (text.trim().length() != 0) {
                Logger.debug(TAG, "!!!!! sendMessage XMPP_MESSAGES_SAVED");
                ZangiMessage editedMessage = WispEngine.getInstance().getStorageService().getMessage(editedMessageId);
                // Identical text ends editing without sending anything.
                if (text.equals(editedMessage.getMsg())) {
                    conversationAdapter.finishEdit();
                    setEditMode(false);
                    messageInput.setText("");
                    messageInput.setTag("");
                } else {
                    // The local copy is changed and marked edited before the edit message goes
                    // out.
                    editedMessage.setMsg(text);
                    editedMessage.setEdited(true);
                    conversationAdapter.updateItem(editedMessage);
                    conversationAdapter.notifyDataSetChanged();
                    WispEngine.getInstance().getStorageService().updateMessage(editedMessage);
                    // The edit message is a new message with its own "msgId"-plus-time id. rel
                    // points at the edited message, and it keeps the original's time and
                    // conversation id.
                    ZangiMessage editMessage = new ZangiMessage();
                    editMessage.setTo(conversation.getConversationJid());
                    editMessage.setChat(conversation.getConversationJid());
                    editMessage.setFrom(ChatHelper.getUsername());
                    editMessage.setIncoming(false);
                    editMessage.setGroup(conversation.hasGroup());
                    editMessage.setMsg(text);
                    editMessage.setMsgTypeByInt(22);
                    editMessage.setMsgInfo("");
                    editMessage.setRel(editedMessageId);
                    editMessage.setMsgId("msgId" + String.valueOf(System.currentTimeMillis()));
                    editMessage.setTime(editedMessage.getTime());
                    editMessage.setConvId(editedMessage.getConvId());
                    // Cached width for the edited message is dropped and recomputed from the new
                    // spanned text with smiles replaced by images.
                    ZangiApplication.getMainExecutorService().submit(new Runnable() {
                        @Override
                        public void run() {
                            // recalculate the bubble width for the edited text
                            StringBuilder builder = new StringBuilder();
                            SmileUtils.replaceSmilesInto(editMessage.getMsg(), builder);
                            Spanned spanned = Html.fromHtml(builder.toString(),
                                    new SmileImageGetter(getResources(), false), null);
                            UiUtils.replaceImageSpans(builder, spanned);
                            conversationAdapter.getDynamicWidthMap().remove(editedMessage.getMsgId());
                            conversationAdapter.calculatewidth(editedMessage.getMsgId(), editedMessage.getTime(), spanned);
                        }
                    });
                    // Stored before sending so the local record exists when send updates arrive.
                    WispEngine.getInstance().getMessagingService().storeMessage(editMessage);
                    WispEngine.getInstance().getMessagingService().sendMessage(editMessage);
                    messageInput.setText("");
                    messageInput.setTag("");
                    conversationAdapter.finishEdit();
                    setEditMode(false);
                }
            }
        }
    }

    /**
     * Sends the input as text through the messaging service and clears the input. Whitespace-only
     * input is not sent and stays in the field. The typing marker is reset so the next keystroke
     * sends typing again.
     */
    private void sendTextMessage() {
        if (checkNumberState()) {
            lastTypingSentTime = -1L;
            String text = "";
            if (messageInput.getText() != null) {
                text = messageInput.getText().toString();
            }
            // trim only decides whether to send; the text goes out exactly as typed.
            if (text.trim().length() != 0) {
                Logger.debug(TAG, "!!!!! sendMessage XMPP_MESSAGES_SAVED");
                System.currentTimeMillis();
                WispEngine.getInstance().getMessagingService().createTextMessage(conversation.getConversationJid(), text, conversation.hasGroup());
                messageInput.setText("");
                messageInput.setTag("");
            }
        }
    }

    /**
     * Refreshes the conversation from the messaging service, then sends a location and adds its
     * row directly.
     */
    public void sendLocation(double latitude, double longitude) {
        setConversation(WispEngine.getInstance().getMessagingService().getCurrentConversation());
        if (checkNumberState()) {
            // Latitude and longitude are joined with "*". Example: 40.1 and 44.5 become
            // "40.1*44.5".
            ZangiMessage message = WispEngine.getInstance().getMessagingService().createLocationMessage(conversation.getConversationJid(), latitude + "*" + longitude, conversation.hasGroup(), "");
            conversationAdapter.addItem(message);
        }
    }

    /**
     * Sends the sticker to whatever chat the messaging service holds as current, after refreshing
     * the conversation.
     */
    public void sendSticker(String sticker) {
        setConversation(WispEngine.getInstance().getMessagingService().getCurrentConversation());
        if (checkNumberState()) {
            WispEngine.getInstance().getMessagingService().sendStickerToCurrentChat(sticker, conversation.hasGroup());
            Analytics.log("Send sticker", AnalyticsLevel.Info);
        }
    }

    /**
     * Sends an already built file message for the current chat when the number is valid.
     */
    private void sendFile(ZangiMessage message) {
        setConversation(WispEngine.getInstance().getMessagingService().getCurrentConversation());
        if (checkNumberState() && conversation != null) {
            WispEngine.getInstance().getMessagingService().sendFileMessage(message);
            Analytics.log("Send file", AnalyticsLevel.Info);
        }
    }

    /** Sends a document as a file message with its name, size and type, from a copy in the temp folder. */
    public void sendDocument(Uri uri) {
        setConversation(WispEngine.getInstance().getMessagingService().getCurrentConversation());
        if (checkNumberState() && conversation != null) {
            try {
                // The file name is the last segment of the URI path, and the file is first copied
                // to the temp folder under that name.
                String name = new File(uri.getPath()).getName();
                // File URIs are copied from their path; other URIs are passed as the full URI
                // string.
                FileUtils.copyFileToTemp(getActivity(), "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString(), name);
                ZangiFileInfo info = new ZangiFileInfo();
                info.setFilePath(new File(StorageFacade.tempDir, name).getPath());
                info.setFileSize(new File(info.getFilePath()).length());
                // Name and type split at the last dot, and only when the dot is not the first
                // character. Example: "report.final.pdf" gives "report.final" and "pdf", while
                // ".bashrc" keeps its full name with an empty type.
                info.setFileName(name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
                info.setFileType(name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
                // The file info is sent as JSON written by Jackson, along with the temp path and
                // the original name.
                WispEngine.getInstance().getMessagingService().sendGenericFile(MessagingService.createFileMessageWithInfo(info.getFilePath(),
                        name, conversation.getConversationJid(), conversation.hasGroup(), new ObjectMapper().writeValueAsString(info)));
            } catch (IOException e) {
                Logger.error(TAG, "Document not sent " + e);
            }
        }
    }

    /**
     * Builds and sends an outgoing audio message for the current chat. Duration in seconds is
     * stored as text in both the body and the info field. The id is "msgId" plus the given id, or
     * plus the current time when none is given.
     */
    private void sendVoiceMessage(String filePath, int duration, String messageId) {
        setConversation(WispEngine.getInstance().getMessagingService().getCurrentConversation());
        if (checkNumberState() && conversation != null) {
            ZangiMessage message = new ZangiMessage();
            message.setTo(conversation.getConversationJid());
            message.setChat(conversation.getConversationJid());
            message.setIncoming(false);
            message.setGroup(conversation.hasGroup());
            message.setFilePath(filePath);
            long currentTimeMillis = System.currentTimeMillis();
            message.setTime(currentTimeMillis);
            // Example: 7 seconds stores "7" in both fields.
            message.setMsg(String.valueOf(duration));
            message.setMsgInfo(String.valueOf(duration));
            // Example: messageId "123" gives "msgId123"; null with time 1000 gives "msgId1000".
            message.setMsgId(new StringBuilder().append("msgId")
                    .append(messageId == null ? Long.valueOf(currentTimeMillis) : (Object) messageId).toString());
            message.setMsgTypeByInt(4);
            WispEngine.getInstance().getMessagingService().sendAudioMessage(message);
            Analytics.log("Send file", AnalyticsLevel.Info);
        }
    }

    /**
     * Handles a number typed into the contacts picker: on success it removes the picker on the UI
     * thread, opens the chat and requests user status. Empty or null input is ignored.
     */
    private void onNumberEntered(String number) {
        Logger.debug(TAG, "!!!!!Input focus lost" + number);
        Activity activity = getActivity();
        if (number != null && number.length() > 0 && number.length() != 0) {
            String formattedNumber = validateNumber(number);
            if (checkNumberState()) {
                // The picker callback may come from another thread, so the fragment transaction is
                // posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideContactsPicker();
                    }
                });
                initChat(formattedNumber, null);
                WispEngine.getInstance().getMessagingService().requestCurrentUserStatus();
            }
        }
    }

    /**
     * Shows or hides the edit bar. It also sends a typing state equal to editMode, so entering
     * edit mode tells the other side you are typing.
     */
    public void setEditMode(boolean editMode) {
        if (editMode) {
            editMessageContainer.setVisibility(View.VISIBLE);
        } else {
            editMessageContainer.setVisibility(View.GONE);
        }
        // Leaving edit mode sends "not typing" in every case, including when nothing was typed.
        WispEngine.getInstance().getMessagingService().sendTypingState(editMode);
        this.editMode = editMode;
    }

    private void disableSendButton() {
        sendButton.setEnabled(false);
    }

    private void enableSendButton() {
        sendButton.setEnabled(true);
    }

    /**
     * Toggles the soft keyboard for the main layout's window token with SHOW_FORCED.
     */
    public void toggleKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInputFromWindow(mainLayout.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Like hideBottomViews but without touching search or the hide-enabled flag. It returns
     * whether a panel was still shown after the keyboard was dealt with.
     */
    public boolean hideInputPanels() {
        if (keyboardWaitingFlag) {
            showBottomView(bottomViewContainer, BottomViewType.HIDE_ALL);
        }
        boolean shown = isBottomViewShown();
        if (shown) {
            hideBottomView();
        }
        return shown;
    }

    /**
     * Normalizes a number and sets numberState. Null or empty input returns null and leaves
     * numberState as it was. Group chats are always VALID and keep the number unchanged.
     * conversation must not be null.
     */
    private String validateNumber(String number) {
        if (number != null && number.length() != 0) {
            // Group chats skip phone validation, since their id is not a phone number.
            if (conversation.hasGroup()) {
                numberState = NumberState.VALID;
            } else {
                // A null result from the normalizer marks the number INVALID.
                number = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), false);
                if (number == null) {
                    numberState = NumberState.INVALID;
                } else if (number.equals(PhoneUtils.getDisplayName())) {
                    // The user's own number is flagged so checkNumberState can refuse to message
                    // yourself.
                    numberState = NumberState.SAME_NUMBER;
                } else {
                    numberState = NumberState.VALID;
                    callMenuVisible = true;
                    setCallMenuVisible(callMenuVisible);
                }
            }
        } else {
            // Empty input becomes null so callers treat it like an invalid entry.
            number = null;
        }
        return number;
    }

    /**
     * Turns numberState into a yes/no answer. Null asks for a number and INVALID or SAME_NUMBER
     * show a dialog; all three return false. VALID shows the call item and returns true. Dialogs
     * and menu changes are posted to the UI thread because senders call this from background
     * threads. Without an activity it returns false.
     */
    private boolean checkNumberState() {
        boolean valid = false;
        Activity activity = getActivity();
        if (activity != null) {
            // No validation yet means no number was entered.
            if (numberState == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog(R.string.titel_empty_field,
                                R.string.enter_contact_number);
                    }
                });
            } else {
                // Each refusal shows its own dialog before returning false.
                switch (numberState) {
                    case VALID:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callMenuVisible = true;
                                setCallMenuVisible(callMenuVisible);
                            }
                        });
                        break;
                    case INVALID:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessageDialog(R.string.titel_zangi,
                                        R.string.invalid_number);
                            }
                        });
                        return valid;
                    case SAME_NUMBER:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessageDialog(R.string.titel_zangi,
                                        R.string.send_message_same_number);
                            }
                        });
                        return valid;
                    default:
                        break;
                }
                valid = true;
            }
        }
        return valid;
    }

    /**
     * True while the chat is shown inside a video call, as reported by the calling screen's static
     * flag.
     */
    public boolean isInVideoCall() {
        Logger.debug(TAG, "isInVideo" + CallingFragmentActivity.chatScreenButtonsState);
        return CallingFragmentActivity.chatScreenButtonsState;
    }

    /**
     * Split-container callback. When the content is hidden, the chat list is reloaded and panels
     * and search are closed. The input buttons are enabled only while the content is shown.
     */
    @Override
    public void a(ActionsContentView view, boolean isContentShown) {
        view.getContentController().a(!isContentShown);
        // Hidden content means the history list is in front, so it is refreshed and nothing stays
        // open over it.
        if (!isContentShown) {
            loadChatList();
            hideBottomViews(true);
        }
        // Disables typing and attachments while the conversation is off screen.
        setInputEnabled(isContentShown);
    }

    /**
     * Enables or disables the input and every attachment button together.
     */
    private void setInputEnabled(boolean enabled) {
        emotionsButton.setEnabled(enabled);
        transferButton.setEnabled(enabled);
        messageInput.setEnabled(enabled);
        sendVoiceButton.setEnabled(enabled);
        galleryButton.setEnabled(enabled);
        takePhotoButton.setEnabled(enabled);
        locationButton.setEnabled(enabled);
    }

    @Override
    public void b(ActionsContentView view, boolean isContentShown) {
    }

    @Override
    public void a(ActionsContentView view, float x, float y) {
    }

    /**
     * type: -1 GSM message, 0 text, 1 file, 2 voice, 3 sticker, 4 location.
     */
    public void sendMessage(int type, ZangiMessage message, String filePath, int duration, String messageId, String sticker, double latitude, double longitude) {
        // The send button is off during dispatch and back on at the end. The GSM path also toggles
        // it from its own background task.
        disableSendButton();
        switch (type) {
            case -1:
                showNotZangiDialog(PhoneUtils.stripDomain(message.getTo()), message.getMsg(), message.getMsgId());
                break;
            case 0:
                // Type 0 sends an edit instead of a new message while edit mode is on.
                if (editMode) {
                    sendEditedMessage();
                    break;
                }
                sendTextMessage();
                break;
            case 1:
                sendFile(message);
                break;
            case 2:
                sendVoiceMessage(filePath, duration, messageId);
                break;
            case 3:
                sendSticker(sticker);
                break;
            case 4:
                sendLocation(latitude, longitude);
                break;
            default:
                break;
        }
        // After every send the chat list is refreshed so this conversation's latest state shows at
        // the top.
        enableSendButton();
        refreshChatList();
    }

    /**
     * Keeps the chat list current after a send. In split layout it reloads the whole list when
     * another chat is on top, or updates the top entry in place with the latest stored
     * conversation. An empty list is reloaded. It needs the history fragment to exist in split
     * layout.
     */
    private void refreshChatList() {
        if (isSplitLayout) {
            // An empty list has nothing to update, so it is reloaded.
            if (chatListFragment.getAdapter().size() > 0) {
                Object firstItem = chatListFragment.getAdapter().getItem(0);
                // A different chat on top means the order changed, so the whole list is reloaded.
                if (firstItem instanceof ChatConversation
                        && !((ChatConversation) firstItem).getNumber().equals(conversation.getNumber())) {
                    loadChatList();
                } else {
                    // This chat is already on top, so only its entry is updated with the newest
                    // stored data.
                    ChatConversation lastConversation = WispEngine.getInstance().getStorageService().getLastConversation();
                    chatListFragment.getAdapter().updateConversation(lastConversation, true);
                }
            } else {
                loadChatList();
            }
        } else {
            loadChatList();
        }
    }

    /**
     * Finishes loading on the main thread. It sets the background if one is given and scrolls to
     * the target message. In split layout it creates the history list once. It then attaches click
     * listeners, sets the title, updates menu and group state, registers receivers and closes the
     * actions pane. Nothing happens after detach.
     */
    private void onChatInfoLoaded(Bitmap background, String title) {
        if (getActivity() != null && this != null) {
            // A null bitmap leaves the current background image in place.
            if (background != null) {
                backgroundImage.setImageBitmap(background);
            }
            // Scrolls to the intent target, or to -1 when there is none.
            messageListFragment.scrollToId(scrollToMessageId);
            // The history list is created once per fragment and kept across chat switches.
            if (isSplitLayout && chatListFragment == null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                chatListFragment = (ChatHistoryFragment) Fragment.instantiate(getContext(),
                        ChatHistoryFragment.class.getName());
                chatListFragment.setScreenMode(ChatHistoryFragment.ChatHistoryType.SCREEN_CHAT, null);
                // Tapping a chat in the history list clears its unread count, makes it sticky and,
                // if it differs from the open chat, switches to it and reloads.
                chatListFragment.setItemClickListener(new ChatItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Object item = chatListFragment.getAdapter().getItem(position);
                        if (isSplitLayout && item instanceof ChatConversation) {
                            ChatConversation selected = (ChatConversation) item;
                            // The unread count is cleared on the list item right away so the badge
                            // goes before storage updates.
                            if (selected.getUnreadCount() > 0) {
                                selected.setUnreadCount(0);
                            }
                            selected.setSticky(true);
                            // Tapping the chat already open does nothing more.
                            if (!selected.getConversationJid().equals(conversation.getConversationJid())) {
                                WispEngine.getInstance().getMessagingService().setCurrentConversation(selected);
                                remoteTypingTime = -1L;
                                updateTypingStatus(-1);
                                initConversation();
                                updateBackground();
                            }
                        }
                    }
                });
                Bundle arguments = new Bundle();
                // The embedded history list is told not to add its own options menu.
                arguments.putBoolean("com.zalrebex.wispapp.HAS_OPTIONS_MENU", false);
                chatListFragment.setArguments(arguments);
                transaction.add(R.id.msg_history_list_holder, chatListFragment);
                transaction.commitAllowingStateLoss();
            }
            // Listeners are attached only now, after chat info has loaded.
            setClickListeners();
            if (headerListener != null && conversation != null && !conversation.isNewChat()) {
                headerListener.setTitle(title);
            }
            setAddContactMenuVisible(addContactMenuVisible);
            updateGroupState(conversation);
            // Registering here, after initConversation unregistered, keeps exactly one set of
            // receivers per loaded chat.
            registerReceivers();
            // Closes the split actions pane if it is open, so the loaded conversation is in front.
            handleBackPress();
        }
    }

    private int getKeyboardHeight() {
        return keyboardHeight;
    }

    private void setKeyboardHeight(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    /**
     * Reads the saved keyboard height with a floor of 150dp. Example: at density 2 the floor is
     * 300 px, so a stored 250 becomes 300.
     */
    private void loadKeyboardHeight() {
        int minHeight = DisplayUtils.dpToPx(150);
        keyboardHeight = WispEngine.getInstance().getConfigurationService().getInt(AppConstants.KEYBOARD_HEIGHT, minHeight);
        // Values under the floor, including a default on first run, are raised to it.
        if (keyboardHeight < minHeight) {
            keyboardHeight = minHeight;
        }
    }

    /**
     * Starts tracking keyboard height on every global layout of the root view.
     */
    private void addKeyboardListener() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Stops keyboard tracking with the removal method the API level provides, then clears
     * keyboardWaitingFlag.
     */
    private void removeKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        } else {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        // Clearing the flag here means any panel change away from the keyboard also ends the
        // pending keyboard state.
        keyboardWaitingFlag = false;
    }

    /**
     * Gives the panel container a new full-width layout with the given height and forces a
     * relayout and redraw.
     */
    private void setBottomContainerHeight(int height) {
        bottomViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        bottomViewContainer.requestLayout();
        bottomViewContainer.invalidate();
        bottomViewContainer.refreshDrawableState();
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    /**
     * Opens call details for a number. The first recent call with the same normalized number is
     * used, or a new recent item dated now when none matches. It is wrapped in a one-item group
     * and passed through both the shared arguments and the intent.
     */
    public void openCallDetails(String number) {
        String normalizedNumber = PhoneUtils.stripPrefixSymbols(number);
        Iterator<RecentItem> iterator = WispEngine.getInstance().getRecentService().getRecents().iterator();
        RecentItem recent;
        while (true) {
            if (!iterator.hasNext()) {
                recent = null;
                break;
            }
            recent = iterator.next();
            // Matches the normalized number exactly; only the first match is used.
            if (recent.getNumber().equals(normalizedNumber)) {
                recent.setNumber(normalizedNumber);
                break;
            }
        }
        // A number with no call history still gets a details screen through a synthetic recent
        // item.
        if (recent == null) {
            recent = new RecentItem();
            recent.setNumber(normalizedNumber);
            recent.setStartTime(System.currentTimeMillis());
        }
        // The group summary is the number and its timestamp is the item's start time.
        RecentGroup group = new RecentGroup();
        group.setSummary(normalizedNumber);
        group.setTimestamp(recent.getStartTime());
        group.addItem(recent);
        // The group is put in the shared main arguments as well as in the intent extra.
        MainZangiActivity.getArguments().putSerializable(AppConstants.RECENT_GROUP_CLASS_NAME, group);
        getScreenService().showFragmentWithIntent(RecentContactInfoFragment.class, new Intent().putExtra(AppConstants.RECENT_GROUP_CLASS_NAME, group), null,
                Boolean.valueOf(false));
    }

    /**
     * Shows or hides the input row by chat kind. System chats hide it and one-to-one chats show
     * it. Groups hide the call item and show the title and member count. Their input row shows
     * only when the member list contains a member equal to one built from the user's name with the
     * GROUP_OWNER role.
     */
    private void updateGroupState(ChatConversation chat) {
        // System chats never take input.
        if (chat.isSystemChat()) {
            messageSendingLayout.setVisibility(View.GONE);
        } else if (!chat.hasGroup()) {
            messageSendingLayout.setVisibility(View.VISIBLE);
        } else {
            setCallMenuVisible(false);
            GroupChat groupChat = chat.getGroup();
            if (headerListener != null) {
                headerListener.setTitle(chat.getDisplayName());
                headerListener.setStatus(HeaderStatus.GROUP, groupChat.getMemberList().size() + " " + getString(R.string.members_lowercase_text));
            }
            // The input row depends on GroupMember equality against the user's name with the owner
            // role; how the role counts is set by GroupMember.equals.
            if (chat.getGroup().getMemberList()
                    .contains(new GroupMember(ChatHelper.getUsername(),
                            GroupMember.MemberRole.GROUP_OWNER))) {
                messageSendingLayout.setVisibility(View.VISIBLE);
            } else {
                messageSendingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the background from storage and classifies it. An empty or default path is DEF_BG,
     * a path starting with "def" is NO_BG, and anything else is CUSTOM_BG. A change in type or
     * custom path loads it on the executor with a fade; otherwise it is set directly.
     */
    private void updateBackground() {
        boolean changed = true;
        if (conversation != null) {
            // The stored conversation's background replaces the in-memory one, so a change made
            // elsewhere is picked up.
            ChatConversation current = WispEngine.getInstance().getStorageService().getConversationById(conversation.getConversationJid());
            if (current != null) {
                conversation.setBackground(current.getBackground());
            }
            String path = "";
            BackgroundType type;
            // An empty background, or one equal to the default path, counts as the default image.
            if (conversation.getBackground() != null && conversation.getBackground().length() > 0
                    && !conversation.getBackground().equals(ZangiMainApplication.getDefaultBackgroundPath())) {
                path = conversation.getBackground();
                type = BackgroundType.CUSTOM_BG;
                // Custom paths starting with "def" mean a plain colour with no image.
                if (path.startsWith("def")) {
                    type = BackgroundType.NO_BG;
                }
            } else {
                type = BackgroundType.DEF_BG;
            }
            // Unchanged means the same type as before, or the first run, and for custom images the
            // same path as last time. Example: the first run with DEF_BG is unchanged, so the
            // default bitmap is set without the loader.
            if ((type.equals(backgroundType) || backgroundType.equals(BackgroundType.INITIAL_BG))
                    && (!type.equals(BackgroundType.CUSTOM_BG) || conversation.getBackground().equals(lastBackgroundPath))) {
                changed = false;
            }
            if (changed) {
                BackgroundLoader backgroundLoader = new BackgroundLoader(false, path, type);
                ZangiApplication.getMainExecutorService().submit(backgroundLoader);
            } else {
                // Unchanged backgrounds are applied at once: a plain colour for NO_BG and the
                // default bitmap for DEF_BG.
                switch (type) {
                    case NO_BG:
                        backgroundImage.setImageDrawable(new ColorDrawable(getResources()
                                .getColor(R.color.extra_tab_bg_color)));
                        break;
                    case DEF_BG:
                        if (ZangiMainApplication.getDefaultBackground() != null) {
                            backgroundImage.setImageBitmap(ZangiMainApplication.getDefaultBackground());
                        }
                        break;
                    case CUSTOM_BG:
                        if (changed) {
                            BackgroundLoader backgroundLoader = new BackgroundLoader(false, path, type);
                            ZangiApplication.getMainExecutorService().submit(backgroundLoader);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Remembered so the next call can tell whether anything changed.
            lastBackgroundPath = conversation.getBackground();
            backgroundType = type;
        }
    }

    /**
     * Replaces the adapter's messages. Nothing happens before the adapter exists, and an
     * IllegalStateException from the adapter is logged instead of thrown.
     */
    public void setAdapterItems(List<ZangiMessage> items) {
        try {
            if (conversationAdapter != null) {
                conversationAdapter.setItems(items);
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, "setAdapterItems: " + e.getMessage());
        }
    }

    /**
     * Changes the current conversation. A different value first saves and restores draft text and
     * sends seen markers.
     */
    public void setConversation(ChatConversation conversation) {
        // Two nulls are the same; otherwise equality comes from ChatConversation.equals.
        boolean same = this.conversation == null && conversation == null
                || this.conversation != null && conversation != null && this.conversation.equals(conversation);
        if (!same) {
            // Runs before the field changes, so the old conversation is still passed separately
            // for saving.
            onConversationChange(this.conversation, conversation);
        }
        this.conversation = conversation;
    }

    /**
     * Saves the input as the old conversation's draft and loads the new one's draft into the
     * input, with smiles turned into images when present. It then sends seen markers for the new
     * conversation, which must not be null.
     */
    public void onConversationChange(ChatConversation oldConversation, ChatConversation newConversation) {
        Logger.info(TAG, "__setIncompleteText__  onConversationChange()");
        // Without an input view, an empty draft is saved for the old conversation.
        saveIncompleteText(oldConversation, messageInput != null ? messageInput.getText() : "");
        if (messageInput != null) {
            String text = getIncompleteText(newConversation);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Text with smiles is set as highlighted spannable text; plain text is set with the
            // cursor moved to its end.
            if (SmileUtils.appendSmiles(text, builder, getResources())) {
                DisplayUtils.setHighlightedText(messageInput, builder, null, TextView.BufferType.SPANNABLE);
            } else {
                messageInput.setText(text);
                // Cursor at the end so typing continues after the restored draft.
                messageInput.setSelection(text.length());
            }
        }
        // Switching chats counts as viewing the new one, so its messages are marked seen.
        sendMessagesSeen(newConversation);
    }

    /**
     * Saves a draft on the shared executor. Chats without a jid are skipped, and null input saves
     * "". Only a changed draft is written to the chat, stored by chat id and broadcast as a
     * message update for that jid.
     */
    public void saveIncompleteText(ChatConversation chat, CharSequence input) {
        Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                // A new chat without a jid has no stored row to hold a draft.
                if (chat != null && !TextUtils.isEmpty(chat.getConversationJid())) {
                    String text;
                    if (input == null) {
                        text = "";
                    } else {
                        text = input.toString();
                    }
                    // Skips storage and the broadcast when the draft is unchanged.
                    if (!TextUtils.equals(chat.getIncompleteText(), text)) {
                        chat.setIncompleteText(text);
                        Logger.info(TAG, "__setIncompleteText__  SET  jid = " + chat.getConversationJid() + " setIncompleteText = " + text);
                        // Stored by chat id, then announced so views listening for message updates
                        // can show the draft.
                        WispEngine.getInstance().getStorageService().setIncompleteText(chat.getId(), text);
                        // This broadcast carries only the jid; this screen's update receiver then
                        // finds no stored message and reloads the first page.
                        Intent intent = new Intent("com.zalrebex.wispapp.XMPP_MESSAGES_UPDATE");
                        intent.putExtra("com.zalrebex.wispapp.c_jid", chat.getConversationJid());
                        ZangiApplication.getContext().sendBroadcast(intent);
                    }
                }
            }
        };
        // Runs off the main thread because it writes to storage.
        ZangiApplication.getMainExecutorService().execute(saveTask);
    }

    /**
     * Returns the stored draft, or "" for a null chat, a chat without a jid, or a chat with no
     * draft.
     */
    public String getIncompleteText(ChatConversation chat) {
        String text;
        if (chat != null && !TextUtils.isEmpty(chat.getConversationJid())) {
            if (chat.getIncompleteText() == null) {
                text = "";
            } else {
                text = chat.getIncompleteText();
            }
            Logger.info(TAG, "__setIncompleteText__  GET  jid = " + chat.getConversationJid() + " setIncompleteText = " + text);
        } else {
            text = "";
        }
        return text;
    }

    /**
     * Navigation bar height is the real display height minus the usable height, above API 17;
     * older versions report 0. Example: 1920 real and 1794 usable give 126 px.
     */
    public int getNavigationBarHeight(WindowManager windowManager) {
        int height;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display defaultDisplay = windowManager.getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            defaultDisplay.getRealMetrics(realMetrics);
            int realHeight = realMetrics.heightPixels;
            DisplayMetrics metrics = new DisplayMetrics();
            defaultDisplay.getMetrics(metrics);
            height = realHeight - metrics.heightPixels;
        } else {
            height = 0;
        }
        return height;
    }

    private void showBackgroundOn() {
    }

    private void showBackgroundOff() {
    }

    /**
     * Loads the first page of messages on the shared executor. It reads the unread count and,
     * outside a video call, marks the chat read, updates badges and hides the notification. It
     * posts the page and the user's own name to the adapter ahead of other queued UI work.
     */
    private class MessagesLoader implements Runnable {
        MessagesLoader() {
        }

        @Override
        public void run() {
            // The unread count is read before marking read, so the adapter can still show where
            // unread messages begin.
            unreadCount = WispEngine.getInstance().getStorageService().getUnreadCount(conversation.getConversationJid());
            conversationAdapter.setZangiChat(conversation, unreadCount);
            // During a video call messages stay unread so the call screen can still show new
            // activity.
            if (!isInVideoCall()) {
                WispEngine.getInstance().getStorageService().markAsRead(conversation.getConversationJid());
                ZangiMainApplication.setAppIconBadge(getActivity());
                WispEngine.getInstance().hideNotification(conversation.getConversationJid());
                if (getActivity() != null) {
                    Intent intent = new Intent("com.zalrebex.wispapp.ScreenTabSms.badge");
                    intent.putExtra("com.zalrebex.wispapp.c_jid", conversation.getConversationJid());
                    getActivity().sendBroadcast(intent);
                }
            }
            // Loads 50 messages, or the unread count plus three when more than 50 are unread.
            // Example: 80 unread loads 83 so all of them show.
            List messages = unreadCount > 50 ? loadMessages(conversation.getConversationJid(), unreadCount + 3, 0, scrollToMessageId)
                    : loadMessages(conversation.getConversationJid(), 50, 0, scrollToMessageId);
            String myName = ProfileService.getDisplayName(WispEngine.getInstance().getProfileManager().getMyProfile(), PhoneUtils.getDisplayName());
            // Posted to the front of the queue so the list fills before other pending UI work.
            mainHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (conversationAdapter != null) {
                        conversationAdapter.setMyFullName(myName);
                        setAdapterItems(messages);
                    }
                }
            });
        }
    }

    /**
     * Builds a cross-fade to the requested background on the executor and applies it 500 ms later
     * on the main thread. The default bitmap and custom decoded files fade in from the base
     * colour; no bitmap fades from the current image to the base colour.
     */
    private class BackgroundLoader implements Runnable {
        private String path = "";
        private boolean scaled;
        private BackgroundType type;

        BackgroundLoader(boolean scaled, String path, BackgroundType type) {
            this.scaled = scaled;
            this.path = path;
            this.type = type;
        }

        @Override
        public void run() {
            Bitmap background;
            // DEF_BG uses the default bitmap, CUSTOM_BG decodes the file at path, and any other
            // type gives no bitmap.
            switch (type) {
                case DEF_BG:
                    background = ZangiMainApplication.getDefaultBackground();
                    break;
                case CUSTOM_BG:
                    background = FileUtils.decodeBitmap(path, scaled);
                    break;
                default:
                    background = null;
                    break;
            }
            // The first layer is what shows now and the second is the target, so startTransition
            // fades from old to new.
            TransitionDrawable drawable = background == null
                    ? new TransitionDrawable(new Drawable[]{backgroundImage.getDrawable() != null ? backgroundImage.getDrawable()
                    : new ColorDrawable(getResources().getColor(R.color.extra_tab_bg_color)),
                    new ColorDrawable(getResources().getColor(R.color.extra_tab_bg_color))})
                    : new TransitionDrawable(new Drawable[]{new ColorDrawable(getResources()
                    .getColor(R.color.extra_tab_bg_color)),
                    new BitmapDrawable(getResources(), background)});
            // Applied after 500 ms with a 200 ms transition, only while the image view exists.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (backgroundImage != null) {
                        backgroundImage.setImageDrawable(drawable);
                        drawable.startTransition(200);
                    }
                }
            }, 500L);
        }
    }

    /**
     * Background kinds compared by updateBackground; INITIAL_BG is used only before the first
     * update.
     */
    public enum BackgroundType {
        INITIAL_BG,
        NO_BG,
        DEF_BG,
        CUSTOM_BG
    }

    /**
     * Resolves the title and contact details on the shared executor. It pings the connection and
     * finds the contact or a stored profile name. Unknown non-app numbers are imported. It decides
     * whether add-contact shows, gives the adapter the name, loads the keyboard height and posts
     * onChatInfoLoaded. Any exception is logged, and onChatInfoLoaded is then not posted, so
     * listeners and receivers stay unset.
     */
    private class ChatInfoLoader implements Runnable {
        private final String jid;
        private final Activity activity;

        public ChatInfoLoader(Activity activity, String jid) {
            this.jid = jid;
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // A ping goes out before the contact lookup; it is sent even when the activity is
                // null.
                WispEngine.getInstance().getConnectionManager().sendPingFromAlarm();
                if (activity != null) {
                    ZangiContact contact;
                    // The contact attached to the chat wins; otherwise it is looked up by number.
                    if (conversation.getContact() != null) {
                        contact = conversation.getContact();
                    } else {
                        contact = WispEngine.getInstance().getContactService().findContactByNumber(conversation.getNumber());
                    }
                    String name;
                    if (contact != null) {
                        name = contact.getName();
                        conversation.setExtId(contact.getExtId());
                    } else {
                        String formattedNumber = PhoneUtils.getNumberWithoutPlus(conversation.getDisplayName(), PhoneUtils.getZipCode(), false);
                        name = ProfileService.getDisplayName(WispEngine.getInstance().getProfileManager().getStoredProfile(formattedNumber), conversation.getDisplayName());
                        // Unknown numbers that are not stored as app users are imported so later
                        // lookups find them.
                        if (formattedNumber != null) {
                            ZangiNumber zangiNumber = WispEngine.getInstance().getStorageService().getNumber(formattedNumber);
                            if (zangiNumber == null || !zangiNumber.isZangi()) {
                                importUnknownNumber(formattedNumber);
                            }
                        }
                    }
                    // Add-contact shows only for an unknown number in an existing one-to-one chat
                    // that is not a system chat.
                    addContactMenuVisible = contact == null && !conversation.hasGroup() && !conversation.isNewChat() && !conversation.isSystemChat();
                    if (activity != null) {
                        if (addContactMenuVisible) {
                            String formattedNumber = PhoneUtils.getNumberWithoutPlus(conversation.getNumber(), PhoneUtils.getZipCode(), false);
                            WispEngine.getInstance().getProfileManager().fetchUserProfileFromServer(formattedNumber);
                        }
                        // The adapter gets the resolved name before the UI step runs.
                        conversationAdapter.setDisplayName(name);
                        // Loaded here so the stored height is ready before listeners can open a
                        // panel.
                        loadKeyboardHeight();
                        if (activity != null) {
                            // onChatInfoLoaded touches views, so it runs on the main thread,
                            // followed by a user status request.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onChatInfoLoaded(null, name);
                                    WispEngine.getInstance().getMessagingService().requestCurrentUserStatus();
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, e.getMessage());
            }
        }
    }

    public interface OnKeyboardListener {
        void onBlockChanged(boolean state);
    }

    /**
     * Result of validateNumber; null in numberState means no number has been checked yet.
     */
    enum NumberState {
        VALID,
        INVALID,
        SAME_NUMBER
    }

    /**
     * Bottom area states; their names are used as child fragment tags and in analytics text.
     */
    private enum BottomViewType {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL
    }

    /**
     * Header states passed to the header listener together with a value such as a time or a member
     * count.
     */
    public enum HeaderStatus {
        ONLINE,
        TAB_FOR_INFO,
        LAST_VISIT,
        GROUP,
        SYSTEM_MESSAGE,
        TYPING,
        PREV
    }

    /**
     * Panel slides chosen by showBottomView and run by animateBottomView.
     */
    private enum AnimationType {
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    /**
     * What toggleMenu restores when it closes the menu over an open panel.
     */
    enum MenuAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }
}
