/*
 * Shows incoming chat messages in a small popup and lets the user answer without opening the full
 * chat, by text, smiley, a held-down voice recording or a call. onCreateView reads a message id
 * from the host activity's intent. It then loads that message, its conversation and the chat's
 * messages, picks the start index and renders through displayMessage, while addMessage rebuilds
 * the list as more messages arrive. The popup finishes its activity 10 seconds after the latest
 * shown message unless the user interacts first: the input, smiley, paging and voice handlers
 * cancel quickChatTimer, and a null timer from then on means the user is engaged. currentMessage,
 * messages and currentIndex are shared by rendering, paging, receivers and transfer callbacks, so
 * they must be changed together.
 */
package com.zalrebex.wispapp.screens.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tracking.events.Analytics;
import com.tracking.events.AnalyticsLevel;
import com.zalrebex.wispapp.NavigationManagerActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.QuickChatSmileAdapter;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.image.SmileImageGetter;
import com.zalrebex.wispapp.model.SmileyItem;
import com.zalrebex.wispapp.extended.ImageSourceSpan;
import com.zalrebex.wispapp.voice.VoiceMessageManager;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ChatThumbnailLoader;
import com.zalrebex.wispapp.screens.thumbs.DefaultStickerLoader;
import com.zalrebex.wispapp.screens.thumbs.GroupAvatarLoader;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.util.ChatHelper;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.SmileUtils;
import com.zalrebex.wispapp.util.SmileyList;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.SafeTimer;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class QuickChatFragment extends BaseActionFragment {
    private static final String TAG = QuickChatFragment.class.getCanonicalName();
    public LinearLayout outgoingMessageLayout;
    public ImageView outgoingFileStatusImage;
    public TextView docFileName;
    public TextView fileExtension;
    public TextView audioFileName;
    public TextView outgoingMessageDate;
    public View fileContainer;
    public ProgressBar fileProgressBar;
    public SeekBar filePlayerSeekBar;
    public ImageView reloadButton;
    private View rootView;
    private TextView contactNameText;
    private EditText messageInput;
    private ImageView contactAvatar;
    private ImageView callButtonFromDialogImage;
    private ImageView sendButtonImage;
    private ImageView sendVoiceButtonImage;
    private ImageView prevButton;
    private ImageView nextButton;
    private GridView smileGrid;
    private LinearLayout editTextLayout;
    private LinearLayout incomingMessageLayout;
    private QuickChatSmileAdapter smileAdapter;
    private AvatarInitialLoader avatarLoader;
    private GroupAvatarLoader groupAvatarLoader;
    private ImageLoader imageLoader;
    private ImageView quickPlayButton;
    private DefaultStickerLoader stickerLoader;
    private ImageView stickerImage;
    private RelativeLayout fileMessageLayout;
    private TextView incomingMessageDate;
    private ImageView fileMessageImage;
    /**
     * The message currently rendered; replies, calls, read receipts and the open-chat action all
     * target its chat and sender.
     */
    private ZangiMessage currentMessage;
    private ChatConversation conversation;
    /**
     * Messages the popup can page through; currentIndex points into this list and only changes
     * through indexOfMessage or the paging listeners.
     */
    private List<ZangiMessage> messages;
    private int currentIndex;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver voiceUpdateReceiver;
    private ImageView voicePlayButton;
    private TextView incomingVoiceDuration;
    private TextView textMessage;
    private SeekBar playerSeekBar;
    private LinearLayout voiceRecordingLayout;
    /**
     * Created on the first keystroke when typing states are enabled, polled every 5 seconds, and
     * cancelled only in onDetach.
     */
    private SafeTimer typingTimer;
    private ImageView mapImage;
    /**
     * Auto-dismiss delay: 10000 ms is 10 seconds. It restarts each time displayMessage shows a
     * message while the timer is still live.
     */
    private final int quickChatTimeoutMillis = 10000;
    /**
     * Non-null means the user has not interacted yet. cancelQuickChatTimer sets it to null, and
     * displayMessage and addMessage read that null as "user engaged", which stops messages from
     * another sender from replacing the shown one.
     */
    private SafeTimer quickChatTimer;
    public ImageView filePlayButton;
    private View bottomRecordContainer;
    private View smileGridView;
    /**
     * Drag state for the voice button: set in beginVoiceRecord, read in onVoiceDrag and
     * endVoiceRecord.
     */
    private boolean isDragging;
    private float dragStartX;
    private float dragThreshold;
    private float dragCenterX;
    private ImageView recordMicIcon;
    private TextView recordTimerText;
    private ObjectAnimator micAnimator;
    private CountDownTimer recordCountDownTimer;
    /**
     * Set by a long enough leftward drag; the ACTION_UP handler then deletes the recording instead
     * of sending it.
     */
    private boolean recordCancelled;
    /**
     * Set on the first drag move; endVoiceRecord uses it to choose between sliding the button back
     * and restoring the input at once.
     */
    private boolean hasMoved;
    private ChatThumbnailLoader loadingStickerLoader;
    /**
     * Ids of every message loaded or added. Because it is a set, an id added twice still yields
     * one list entry when addMessage rebuilds messages.
     */
    private Set<String> addedMessageIds = new HashSet<>();

    /**
     * messages starts empty so that indexOfMessage and the paging checks have a list before
     * onCreateView loads the conversation.
     */
    public QuickChatFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.ZNAGI_MESSAGE_DIALOG);
        messages = new ArrayList<>();
    }

    /**
     * The generic file-message views are looked up inside the file_place_holder container only;
     * bindFileMessage fills them for each file message.
     */
    private void bindFileViews(View view) {
        fileContainer = view.findViewById(R.id.file_place_holder);
        outgoingMessageLayout = (LinearLayout) fileContainer.findViewById(R.id.outgoing_message_layout);
        outgoingFileStatusImage = (ImageView) fileContainer.findViewById(R.id.outgoing_file_status_image);
        filePlayButton = (ImageView) fileContainer.findViewById(R.id.play_button);
        filePlayerSeekBar = (SeekBar) fileContainer.findViewById(R.id.file_player_seek_bar);
        fileProgressBar = (ProgressBar) fileContainer.findViewById(R.id.file_progress_bar);
        fileExtension = (TextView) fileContainer.findViewById(R.id.file_extension);
        docFileName = (TextView) fileContainer.findViewById(R.id.doc_file_name);
        audioFileName = (TextView) fileContainer.findViewById(R.id.audio_file_name);
        UiUtils.applyFont(docFileName);
        UiUtils.applyFont(audioFileName);
        outgoingMessageDate = (TextView) fileContainer.findViewById(R.id.message_outgoing_date);
        reloadButton = (ImageView) fileContainer.findViewById(R.id.reload_button_incoming);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.zangi_message_dialog, container, false);
        bindFileViews(rootView);
        // The message to show is named by an extra on the launching activity's intent, so this
        // fragment needs an activity started with that extra.
        String messageId = getActivity().getIntent().getStringExtra("com.zalrebex.wispapp.QUICK_SMS_VALUE");
        contactNameText = (TextView) rootView.findViewById(R.id.contact_name_text);
        UiUtils.applyFont(contactNameText);
        contactAvatar = (ImageView) rootView.findViewById(R.id.contact_avatar);
        ImageView closeDialog = (ImageView) rootView.findViewById(R.id.close_dialog);
        messageInput = (EditText) rootView.findViewById(R.id.message_input);
        recordTimerText = (TextView) rootView.findViewById(R.id.record_timer_text);
        sendButtonImage = (ImageView) rootView.findViewById(R.id.send_button);
        callButtonFromDialogImage = (ImageView) rootView.findViewById(R.id.call_button_from_dialog);
        prevButton = (ImageView) rootView.findViewById(R.id.prev_button_id);
        nextButton = (ImageView) rootView.findViewById(R.id.next_button_id);
        smileGrid = (GridView) rootView.findViewById(R.id.grid_view);
        editTextLayout = (LinearLayout) rootView.findViewById(R.id.edit_text);
        playerSeekBar = (SeekBar) rootView.findViewById(R.id.player_seek_bar);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);
        textMessage = (TextView) rootView.findViewById(R.id.text_message);
        mapImage = (ImageView) rootView.findViewById(R.id.message_map_image);
        fileMessageLayout = (RelativeLayout) rootView.findViewById(R.id.file_message_layout);
        fileMessageImage = (ImageView) rootView.findViewById(R.id.file_message_image);
        incomingMessageLayout = (LinearLayout) rootView.findViewById(R.id.incoming_message_layout);
        voicePlayButton = (ImageView) rootView.findViewById(R.id.voice_play_button);
        sendVoiceButtonImage = (ImageView) rootView.findViewById(R.id.send_voice_button);
        incomingVoiceDuration = (TextView) rootView.findViewById(R.id.incoming_voice_duration);
        incomingMessageDate = (TextView) rootView.findViewById(R.id.message_incoming_date);
        quickPlayButton = (ImageView) rootView.findViewById(R.id.play_button_quick_message);
        stickerImage = (ImageView) rootView.findViewById(R.id.file_message_sticker);
        bottomRecordContainer = rootView.findViewById(R.id.bottom_record_container);
        smileGridView = rootView.findViewById(R.id.grid_view);
        ImageView fullScreenDialog = (ImageView) rootView.findViewById(R.id.full_screen_dialog);
        // Tapping the message body, in whichever form it is shown, opens the full chat through
        // openChatListener.
        fullScreenDialog.setOnClickListener(openChatListener);
        closeDialog.setOnClickListener(closeListener);
        sendButtonImage.setOnClickListener(sendListener);
        sendVoiceButtonImage.setOnTouchListener(voiceTouchListener);
        recordMicIcon = (ImageView) rootView.findViewById(R.id.record_mic_icon);
        messageInput.setOnClickListener(inputClickListener);
        callButtonFromDialogImage.setOnClickListener(callListener);
        fileMessageLayout.setOnClickListener(openChatListener);
        mapImage.setOnClickListener(openChatListener);
        textMessage.setOnClickListener(openChatListener);
        stickerImage.setOnClickListener(openChatListener);
        prevButton.setOnClickListener(prevListener);
        nextButton.setOnClickListener(nextListener);
        messageInput.setOnLongClickListener(inputLongClickListener);
        messageInput.addTextChangedListener(inputTextWatcher);

        // The call button follows a shared flag held by CallingFragmentActivity: hidden when it is
        // set, shown otherwise.
        if (CallingFragmentActivity.chatScreenButtonsState) {
            callButtonFromDialogImage.setVisibility(View.GONE);
        } else {
            callButtonFromDialogImage.setVisibility(View.VISIBLE);
        }

        smileAdapter = new QuickChatSmileAdapter(getActivity(), new SmileyList());
        smileGrid.setAdapter(smileAdapter);
        smileGrid.setOnItemClickListener(smileItemClickListener);

        // Loader used for map previews. decodeBitmap first reads only the image bounds, then picks
        // a sample size that keeps both sides within FileUtils.IMAGE_MAX_SIZE, so large images are
        // not decoded at full resolution.
        imageLoader = new ImageLoader(getActivity(), 30) {
            @Override
            protected Bitmap decodeBitmap(Object data) {
                String path = (String) data;
                Uri imageUri = Uri.fromFile(new File(path));
                BitmapFactory.Options o;

                try {
                    o = FileUtils.decodeImageBounds(QuickChatFragment.this.getContext(), imageUri);
                    o.inSampleSize = FileUtils.calculateInSampleSize(o.outWidth, o.outHeight, FileUtils.IMAGE_MAX_SIZE, FileUtils.IMAGE_MAX_SIZE);
                } catch (IOException e) {
                    // When the bounds cannot be read, decoding goes on with default options,
                    // meaning no downsampling.
                    o = new BitmapFactory.Options();
                }
                return BitmapFactory.decodeFile(path, o);
            }
        };
        // Sets up the shared image cache before displayMessage can ask imageLoader for a map
        // preview.
        ImageLoader.initImageCache(getActivity().getSupportFragmentManager(), 0.05f);

        stickerLoader = new DefaultStickerLoader(getActivity());
        loadingStickerLoader = new ChatThumbnailLoader(getActivity());
        avatarLoader = new AvatarInitialLoader(getActivity(), R.drawable.chat_default_avatar);
        groupAvatarLoader = new GroupAvatarLoader(getActivity(), R.drawable.group_chat_default_avatar);

        // If the message is no longer in the database, the activity is finished and the bare view
        // is returned. conversation, messages and the timer stay unset in that case.
        currentMessage = getDatabaseManager().getMessage(messageId);
        if (currentMessage == null) {
            getActivity().finish();
            return rootView;
        }
        // conversation may be null; displayMessage and the listeners check it before using its
        // title, group or jid.
        this.conversation = getDatabaseManager().findConversation(Long.valueOf(currentMessage.getConvId()));
        messages = getDatabaseManager().getMessagesForConv(currentMessage.getChat());
        // Seeds the id set, so a later addMessage rebuild keeps all of these messages and not just
        // the new one.
        for (int i = 0; i < messages.size(); i++) {
            addedMessageIds.add(messages.get(i).getMsgId());
        }

        // Starts on the loaded message whose id is messageId, or on the last one when it is
        // not in the list.
        currentIndex = indexOfMessage(messageId);

        // Stores the shown chat in preferences; addMessage updates the same key for each new
        // message.
        getPreferences().putString(AppConstants.CURRENT_JID_FROM_QUICK_CHAT, currentMessage.getChat());
        // The first render passes displayMessage's gate even though quickChatTimer is still null,
        // because the message has the same sender as currentMessage, being the same message.
        displayMessage(currentMessage);

        // Messages from this fixed sender id get a fixed title and icon and no reply, smiley or
        // call controls, so that sender cannot be answered from the popup.
        if (currentMessage.getFrom().equalsIgnoreCase("wisp")) {
            contactNameText.setText("Wisp");
            editTextLayout.setVisibility(View.GONE);
            smileGrid.setVisibility(View.GONE);
            callButtonFromDialogImage.setVisibility(View.GONE);
            contactAvatar.setBackgroundResource(0);
            contactAvatar.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.zangi_icon));
        }

        quickChatTimer = new SafeTimer("QUICK CHAT FRAGMENT");
        // Starts the 10-second auto-dismiss; from now on displayMessage restarts it for each newly
        // shown message until the user interacts.
        quickChatTimer.schedule(createDismissTask(), quickChatTimeoutMillis);
        return rootView;
    }

    /**
     * Linear scan by id. When nothing matches it returns the last index: three messages and no
     * match give 2, and an empty list gives -1, which hides both paging buttons in displayMessage.
     */
    private int indexOfMessage(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (msgId.equals(messages.get(i).getMsgId())) {
                return i;
            }
        }
        return messages.size() - 1;
    }

    /**
     * Rebuilds messages from addedMessageIds sorted as strings, re-reading each from the database
     * and skipping ids that no longer resolve. Order follows String.compareTo, so ids "m10" and
     * "m9" sort with m10 first.
     */
    public void addMessage(ZangiMessage message) {
        getPreferences().putString(AppConstants.CURRENT_JID_FROM_QUICK_CHAT, message.getChat());
        addedMessageIds.add(message.getMsgId());
        List<String> ids = new ArrayList<>(addedMessageIds);
        Collections.sort(ids);
        messages.clear();
        for (int i = 0; i < ids.size(); i++) {
            ZangiMessage zMsg = getDatabaseManager().getMessage(ids.get(i));
            if (zMsg != null) {
                messages.add(zMsg);
            }
        }

        // The index follows the message that stays on screen after this insert.
        ZangiMessage shown = (quickChatTimer != null || message.getFrom().equals(currentMessage.getFrom())) ? message : currentMessage;
        // Example: the user has tapped the input, so the timer is null, and a message from B
        // arrives while A's message is shown. shown is then currentMessage, currentIndex moves to
        // A's position in the rebuilt list, and displayMessage below leaves the view unchanged.
        currentIndex = indexOfMessage(shown.getMsgId());
        displayMessage(message);
    }

    /**
     * Renders a message only while the dismiss timer is live or the message has currentMessage's
     * sender; otherwise it does nothing. On render it makes the message current, hides every
     * content view, shows the branch chosen by the type ordinal, and refreshes paging, title,
     * avatar and file-transfer state.
     */
    private void displayMessage(ZangiMessage message) {
        // Stops any voice playback first, so switching messages never leaves the previous audio
        // playing.
        if (getLocalStorage().getPlayState().equals(VoiceMessageManager.RecordState.IN_PLAY)) {
            getLocalStorage().stopPlayback();
        }
        if (quickChatTimer != null || message.getFrom().equals(currentMessage.getFrom())) {
            if (quickChatTimer != null) {
                // The timer is cancelled and replaced rather than extended, which gives the user a
                // full 10 seconds on each newly shown message.
                cancelQuickChatTimer();
                quickChatTimer = new SafeTimer("QUICK CHAT FRAGMENT");
                quickChatTimer.schedule(createDismissTask(), quickChatTimeoutMillis);
            }
            currentMessage = message;
            // All content views start hidden, so that only the matching case below decides what is
            // visible.
            textMessage.setVisibility(View.GONE);
            fileMessageLayout.setVisibility(View.GONE);
            quickPlayButton.setVisibility(View.GONE);
            mapImage.setVisibility(View.GONE);
            stickerImage.setVisibility(View.GONE);
            incomingMessageLayout.setVisibility(View.GONE);
            fileContainer.setVisibility(View.GONE);

            switch (message.getMsgTypeOrdinal()) {
                case 0:
                    textMessage.setVisibility(View.VISIBLE);
                    // Smiley codes are turned into HTML image tags and rendered with
                    // SmileImageGetter; a null result shows an empty string.
                    String smilead = SmileUtils.replaceSmiles(message.getMsg());
                    CharSequence spanned = smilead == null ? StringUtils.emptyString() : Html.fromHtml(smilead,
                            new SmileImageGetter(ZangiMainApplication.getContext().getResources(), false), null);
                    textMessage.setText(spanned);
                    break;
                case 1:
                // Ordinals 1 and 19 show the message's stored thumbnail with corners rounded by
                // 15. With no thumbnail the image view is left as it was.
                case 19:
                    fileMessageLayout.setVisibility(View.VISIBLE);
                    Bitmap bitmap = getThumbnail();
                    if (bitmap != null) {
                        fileMessageImage.setImageBitmap(FileUtils.createRoundedBitmap(bitmap, 15));
                    }
                    break;
                case 2:
                // Ordinals 2 and 20 show the thumbnail the same way, plus the play overlay.
                case 20:
                    fileMessageLayout.setVisibility(View.VISIBLE);
                    quickPlayButton.setVisibility(View.VISIBLE);
                    Bitmap thumb = getThumbnail();
                    if (thumb != null) {
                        fileMessageImage.setImageBitmap(FileUtils.createRoundedBitmap(thumb, 15));
                    }
                    break;
                case 3:
                    mapImage.setVisibility(View.VISIBLE);
                    // The map preview is read from the temp directory as the message id plus
                    // ".png"; R.drawable.map is shown until it loads, or if it is missing.
                    imageLoader.displayImage(StorageFacade.tempDir + message.getMsgId() + ".png", mapImage, R.drawable.map);
                    break;
                case 4:
                    fileMessageLayout.setVisibility(View.GONE);
                    incomingMessageLayout.setVisibility(View.VISIBLE);
                    // Voice branch: the icon follows the player state, and the button starts
                    // enabled only while the recorder is READY.
                    if (getLocalStorage().getPlayState().equals(VoiceMessageManager.RecordState.IN_PLAY)) {
                        voicePlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                    } else {
                        voicePlayButton.setImageResource(R.drawable.vois_msg_play);
                    }
                    setButtonEnabled(voicePlayButton, getLocalStorage().getRecordState().equals(VoiceMessageManager.RecordState.READY));
                    // The status check overrides the enable state set above: statuses -4 and -2
                    // enable the button and show the resend icon, -1 disables it, and any other
                    // status falls back to the READY rule.
                    if (currentMessage.getMsgStatus() == -4 || currentMessage.getMsgStatus() == -2) {
                        setButtonEnabled(voicePlayButton, true);
                        voicePlayButton.setImageResource(R.drawable.vois_msg_resend);
                    } else if (currentMessage.getMsgStatus() == -1) {
                        setButtonEnabled(voicePlayButton, false);
                    } else {
                        setButtonEnabled(voicePlayButton, getLocalStorage().getRecordState().equals(VoiceMessageManager.RecordState.READY));
                    }
                    // The voice duration text is taken from the message body.
                    UiUtils.setVoiceDuration(currentMessage.getMsg(), incomingVoiceDuration);
                    incomingMessageDate.setText(DateUtils.formatTimeShort(currentMessage.getTime(), getActivity().getApplicationContext()));
                    voicePlayButton.setOnClickListener(playVoiceListener);
                    incomingMessageLayout.setOnClickListener(openChatListener);
                    break;
                case 5:
                    stickerImage.setVisibility(View.VISIBLE);
                    int  stickerIndex = 0;
                    try {
                        // The sticker's file name, parsed from msgInfo, is read as an integer; any
                        // parse or lookup failure leaves 0.
                        stickerIndex = Integer.valueOf(getStickerManager().parseStickerFileName(message.getMsgInfo()).getName());
                    } catch (Exception e) {
                    }
                    // Indexes of 2000 and up go to loadingStickerLoader with the whole message;
                    // 1000 to 1999 use the default sticker loader with the asset's height; 0 looks
                    // msgInfo up in the sticker map and loads only when the key is present.
                    if (stickerIndex >= 2000) {
                        loadingStickerLoader.displayImage(message, stickerImage, R.drawable.sticker_loading);
                    } else if (stickerIndex >= 1000) {
                        stickerImage.getLayoutParams().height = stickerLoader.getAssetHeight(message.getMsgInfo());
                        stickerLoader.displayImage(message.getMsgInfo(), stickerImage, 0);
                    } else if (stickerIndex == 0) {
                        String stickerDirPath = message.getMsgInfo();
                        if (stickerLoader.getStickerMap().containsKey(stickerDirPath)) {
                            String stickerPath = (String) stickerLoader.getStickerMap().get(stickerDirPath);
                            stickerImage.getLayoutParams().height = stickerLoader.getAssetHeight(stickerPath);
                            stickerLoader.displayImage(stickerPath, stickerImage, 0);
                        }
                    }
                    break;
                case 6:
                    fileMessageLayout.setVisibility(View.GONE);
                    incomingMessageLayout.setVisibility(View.GONE);
                    // Generic file card; bindFileMessage fills its name, size, icon and buttons.
                    fileContainer.setVisibility(View.VISIBLE);
                    bindFileMessage(message);
                    break;
                case 8:
                case 13:
                    // For ordinals 8 and 13, when the local user is no longer a member of the
                    // group, the reply input and smiley grid are hidden. With no break, these
                    // ordinals then also run the group-event text below.
                    if (!getDatabaseManager().getConversationByJid(message.getChat()).getGroup().containsMemberJid(getIdentityUsername())) {
                        smileGrid.setVisibility(View.GONE);
                        editTextLayout.setVisibility(View.GONE);
                    }
                case 9:
                case 11:
                case 12:
                    textMessage.setVisibility(View.VISIBLE);
                    ChatHelper.setGroupEventText(getContext(), textMessage, message);
                    break;
                default:
                    // Any other ordinal shows the raw body text, or nothing when the body is null.
                    String msg = message.getMsg();
                    if (msg != null) {
                        textMessage.setVisibility(View.VISIBLE);
                        textMessage.setText(msg);
                    }
            }
            String number = PhoneUtils.addPlusPrefix(message.getFrom());
            ZangiContact contact = getContactManager().findContactByNumber(number);

            // Paging buttons are hidden at the ends, and an INVISIBLE view gets no clicks, so the
            // paging listeners can only move within 0 to size-1. With three messages, index 0
            // hides prev and index 2 hides next.
            if (currentIndex > 0) {
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.INVISIBLE);
            }

            if (currentIndex < messages.size() - 1) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }

            // Title, avatar and transfer handling run only when a conversation was found;
            // otherwise the title keeps its previous text.
            if (conversation != null) {
                String contactNameVal;
                // Groups show their title and the avatar keyed by room uid, and hide the call
                // button. One-to-one chats use the contact's name, or else the profile display
                // name for the number without its plus.
                if (conversation.hasGroup()) {
                    contactNameVal = conversation.getGroup().getTitle();
                    groupAvatarLoader.displayImage(conversation.getGroup().getRoomUid(), contactAvatar, R.drawable.group_chat_default_avatar);
                    callButtonFromDialogImage.setVisibility(View.INVISIBLE);
                } else {
                    if (contact == null) {
                        String plainNumber = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), false);
                        contactNameVal = ProfileService.getDisplayName(WispEngine.getInstance().getProfileManager().getProfile(plainNumber), plainNumber);
                    } else {
                        contactNameVal = contact.getName();
                    }
                    avatarLoader.displayImage(number, contactAvatar, R.drawable.chat_default_avatar);
                }
                contactNameText.setText(contactNameVal);
                if (message.isFileMessage()) {
                    // A file message with a positive transfer id and status -3 gets a listener
                    // stored under its message id. The same instance is handed to the messaging
                    // service and the transfer is resumed. Any other file message drops its stored
                    // listener.
                    if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {
                        registerTransferCallback(message.getMsgId(), new TransferListener2() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(int fileTransferId, long offset) {
                            }

                            @Override
                            public void onComplete(int fileTransferId, String msgInfo) {
                                // Reacts only while the current message belongs to the finished
                                // transfer. Every loaded message with that transfer id is set to
                                // status 1, and the last one found is rendered again, so the file
                                // card leaves the -3 reload state.
                                if (currentMessage.getFileTransferId() == fileTransferId) {
                                    ZangiMessage lastMatch = null;
                                    for (int i = 0; i < messages.size(); i++) {
                                        if (messages.get(i).getFileTransferId() == fileTransferId) {
                                            ZangiMessage m = messages.get(i);
                                            lastMatch = m;
                                            m.setStatus(1);
                                        }
                                    }
                                    if (lastMatch != null) {
                                        displayMessage(lastMatch);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(int fileTransferId) {
                            }

                            @Override
                            public void onAborted() {
                            }

                            @Override
                            public void onResult(int fileTransferId, Object progress) {
                            }

                            @Override
                            public void onError(int fileTransferId) {
                            }
                        });
                        WispEngine.getInstance().getMessagingService().setTransferCallback(message, getTransferCallback(message.getMsgId()));
                        WispEngine.getInstance().getMessagingService().resumeTransfer(message);
                    } else {
                        unregisterTransferCallback(message.getMsgId());
                    }
                }

                rootView.invalidate();
            }
        }
    }

    /**
     * Fills the file card for one message. Audio types get the seek bar and play button, and other
     * types show the body text. Open and play both use the files directory path built from the
     * file name plus "." plus the file type.
     */
    private void bindFileMessage(final ZangiMessage zMsg) {
        FileExtensionType fileExtensionType = FileUtils.getFileExtensionType(zMsg.getZangiFileInfo().getFileType());

        switch (fileExtensionType) {
            case AUDIO:
                filePlayerSeekBar.setVisibility(View.VISIBLE);
                filePlayButton.setVisibility(View.VISIBLE);
                docFileName.setVisibility(View.GONE);
                break;
            default:
                filePlayerSeekBar.setVisibility(View.GONE);
                filePlayButton.setVisibility(View.GONE);
                docFileName.setVisibility(View.VISIBLE);
                break;
        }
        // The formatted size goes into audioFileName for every file type, while the extension
        // label is the type's upper-case name.
        audioFileName.setText(FileUtils.formatFileSize(zMsg.getFileSize(), false));
        fileExtension.setText(UiUtils.formatFileExtension(fileExtensionType, zMsg.getZangiFileInfo().getFileType().toUpperCase()));
        outgoingFileStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.openFile(StorageFacade.wispFilesDir + zMsg.getZangiFileInfo().getFileName() + "." + zMsg.getZangiFileInfo().getFileType(), getActivity());
            }
        });
        outgoingMessageLayout.setOnClickListener(openChatListener);
        filePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    getLocalStorage().play(StorageFacade.wispFilesDir + zMsg.getZangiFileInfo().getFileName() + "." + zMsg.getZangiFileInfo().getFileType(), zMsg.getMsgId(), filePlayerSeekBar);
                } catch (IOException e) {
                    Logger.error(TAG, e.toString());
                }
            }
        });
        fileProgressBar.setVisibility(View.GONE);
        // Statuses -4, -2 and -3 show the reload button and disable both play and open; any other
        // status enables open, and play depends on the recorder being READY.
        if (zMsg.getMsgStatus() == -4 || zMsg.getMsgStatus() == -2 || zMsg.getMsgStatus() == -3) {
            reloadButton.setVisibility(View.VISIBLE);
            setButtonEnabled(filePlayButton, false);
            setButtonEnabled(outgoingFileStatusImage, false);
        } else {
            setButtonEnabled(outgoingFileStatusImage, true);
            reloadButton.setVisibility(View.GONE);
            setButtonEnabled(filePlayButton, getLocalStorage().getRecordState().equals(VoiceMessageManager.RecordState.READY));
            // The pause icon shows only when the player's current path equals this message id and
            // it is playing.
            if (getLocalStorage().getCurrentFilePath().equals(zMsg.getMsgId()) && getLocalStorage().getPlayState().equals(VoiceMessageManager.RecordState.IN_PLAY)) {
                filePlayButton.setImageResource(R.drawable.audio_file_msg_pause);
            } else {
                filePlayButton.setImageResource(R.drawable.vois_msg_play);
            }
        }
        UiUtils.setFileIconBackground(outgoingFileStatusImage, fileExtensionType);
        if (zMsg.getMsg() != null && zMsg.getMsg().length() == 1) {
            docFileName.setText(zMsg.getMsg());
        } else {
            docFileName.setText(zMsg.getMsg());
        }
    }

    /**
     * Called by many handlers, often repeatedly. The seen receipt is guarded by isSeenDelivered,
     * so it goes out once per message, while the database mark, badge broadcast and notification
     * hide repeat. Setting sentFlag makes onDetach pause the chat later.
     */
    private void markAsRead() {
        currentMessage.setUnread(false);
        if (conversation != null) {
            getDatabaseManager().markAsRead(conversation.getConversationJid());
        }
        Logger.debug(TAG, "!!!!!stopSuicideTimer()" + currentMessage.getChat());
        getActivity().getApplicationContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenTabSms.badge"));
        getZangiApp().hideNotification(currentMessage.getChat());
        if (!currentMessage.isSeenDelivered()) {
            currentMessage.setSeenDelivered(true);
            getMessageManager().sendSeenForChat(currentMessage.getChat(), false, true);
        }
        ZangiMainApplication.setAppIconBadge(getActivity());
        getMessageManager().setChatPaused(false);
        sentFlag = true;
    }

    /**
     * Discards any unsent recording, marks the chat read, then closes the popup.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View v) {
            stopPlayback();
            markAsRead();
            finishActivity();
        }
    };

    /**
     * Leaves the player alone: it deletes the file at the current recording path, when one is set,
     * discarding an unsent voice recording.
     */
    private void stopPlayback() {
        if (getLocalStorage().getRecordingPath() != null) {
            getLocalStorage().deleteFile(getLocalStorage().getRecordingPath());
        }
    }

    /**
     * Builds a MsgNotification to open the full chat screen. The title is the chat id, the sender
     * is the group title, contact name or number, and the body is the number. Nothing happens when
     * conversation is null, and the popup itself is not closed here.
     */
    private View.OnClickListener openChatListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String number;
            // The fixed sender id is used as it is; any other sender gets a plus prefix before the
            // contact lookup.
            if (currentMessage.getFrom().equalsIgnoreCase("wisp")) {
                number = currentMessage.getFrom();
            } else {
                number = PhoneUtils.addPlusPrefix(currentMessage.getFrom());
            }
            final ZangiContact contact = getContactManager().findContact(number);
            MsgNotification msgNotification = new MsgNotification();
            msgNotification.setTitle(currentMessage.getChat());
            if (conversation != null) {
                if (conversation.hasGroup()) {
                    msgNotification.setSender(conversation.getGroup().getTitle());
                    msgNotification.setBody(number);
                    openChatScreen(msgNotification);
                } else {
                    if (contact != null) {
                        msgNotification.setSender(contact.getName());
                        msgNotification.setBody(number);
                    } else {
                        msgNotification.setSender(number);
                        msgNotification.setBody(number);
                    }
                    openChatScreen(msgNotification);
                }
            }
        }
    };

    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Input that is empty after trimming is ignored and the popup stays open; otherwise
            // the trimmed text is sent, the chat is marked read and the popup closes.
            if (messageInput.getText().toString().trim().length() > 0) {
                currentMessage.setUnread(false);
                WispEngine.getInstance().getMessagingService().createTextMessage(currentMessage.getChat(), messageInput.getText().toString().trim(), false);
                if (conversation != null) {
                    getDatabaseManager().markAsRead(conversation.getConversationJid());
                }
                markAsRead();
                finishActivity();
            }
        }
    };

    /**
     * A fresh task is built for each schedule call. It hides the keyboard and closes the popup
     * through finishActivity, which posts the finish to the UI thread.
     */
    private TimerTask createDismissTask() {
        return new TimerTask() {
            @Override
            public void run() {
                hideKeyboard(messageInput);
                finishActivity();
            }
        };
    }

    /**
     * Plays the message id plus ".m4a" from the files directory on playerSeekBar. Cancelling the
     * timer keeps the popup open while the user listens.
     */
    private View.OnClickListener playVoiceListener = new View.OnClickListener() {
        public void onClick(View v) {
            currentMessage.setUnread(false);
            cancelQuickChatTimer();
            markAsRead();
            File file = new File(StorageFacade.wispFilesDir + currentMessage.getMsgId() + ".m4a");
            try
            {
            getLocalStorage().play(file.getAbsolutePath(), currentMessage.getMsgId(), playerSeekBar);
            }
            catch (IOException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    };

    /**
     * Nulling the field is what marks the user as engaged; once it is null, further calls do
     * nothing.
     */
    private void cancelQuickChatTimer() {
        if (quickChatTimer != null) {
            quickChatTimer.cancel();
            quickChatTimer = null;
        }
    }

    /**
     * Reads the thumbnail of currentMessage, not of a parameter, so currentMessage must already be
     * set, as displayMessage does before calling it.
     */
    private Bitmap getThumbnail() {
        Bitmap thumbnail = currentMessage.getThumbnail(ZangiMainApplication.getContext());
        if (thumbnail == null) {
            return null;
        }
        return thumbnail;
    }

    /**
     * Stops the dismiss and typing timers and sends typing-off. The chat is paused only when
     * markAsRead ran and no full chat screen was opened after it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelQuickChatTimer();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        getMessageManager().sendTypingState(false);
        if (sentFlag)
            getMessageManager().setChatPaused(true);
    }


    /**
     * Counts as interaction: it stops playback, cancels auto-dismiss and marks read before
     * stepping back. It depends on prevButton being hidden at index 0 to stay in range.
     */
    private View.OnClickListener prevListener = new View.OnClickListener() {
        public void onClick(View v) {
            getLocalStorage().stopPlayback();
            cancelQuickChatTimer();
            markAsRead();
            currentIndex = currentIndex - 1;
            displayMessage(messages.get(currentIndex));
        }
    };

    /**
     * Mirror of prevListener; it depends on nextButton being hidden at the last index.
     */
    private View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            getLocalStorage().stopPlayback();
            cancelQuickChatTimer();
            markAsRead();
            currentIndex = currentIndex + 1;
            displayMessage(messages.get(currentIndex));
        }
    };

    /**
     * Returning false leaves the long press unconsumed, so the EditText still runs its own
     * long-press handling.
     */
    private View.OnLongClickListener inputLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            cancelQuickChatTimer();
            markAsRead();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButtonImage.setImageResource(R.drawable.mic_icon);
            }
            return false;
        }
    };

    /**
     * Set by markAsRead, cleared by openChatScreen, and read by onDetach to decide whether to
     * pause the chat.
     */
    boolean sentFlag = false;

    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            cancelQuickChatTimer();
            markAsRead();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButtonImage.setImageResource(R.drawable.mic_icon);
            }
        }
    };

    /**
     * Dials "+" plus the sender with its domain stripped. The timer is cancelled only when the
     * call is not placed, and the popup closes either way.
     */
    private View.OnClickListener callListener = new View.OnClickListener() {
        public void onClick(View v) {
            markAsRead();
            if (!CallHelper.callNumber(QuickChatFragment.this.getActivity(), "+" + PhoneUtils.stripDomain(currentMessage.getFrom()))) {
                cancelQuickChatTimer();
            }
            finishActivity();
        }
    };

    private AdapterView.OnItemClickListener smileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            cancelQuickChatTimer();
            markAsRead();
            SmileyItem item = (SmileyItem) smileAdapter.getItem(position);
            SpannableString spannableString = new SpannableString(item.getCode());

            Drawable d = getResources().getDrawable(item.getIconResId());
            // Scales the icon to two thirds with integer math: a 64 px side gives 64 / 3 = 21,
            // times 2 = 42 px.
            d.setBounds(0, 0, d.getIntrinsicWidth() / 3 * 2, d.getIntrinsicHeight() / 3 * 2);

            // Span to replace the smiley text with an image
            ImageSourceSpan span = new ImageSourceSpan(d, item.getCode());
            // The span covers the whole smiley code, so the input shows the image while its text
            // still holds the code that gets sent.
            spannableString.setSpan(span, 0, item.getCode().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            messageInput.append(spannableString);
        }
    };


    private TextWatcher inputTextWatcher = new TextWatcher() {
        long lastTypingTime = -1;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButtonImage.setImageResource(R.drawable.mic_icon);
            }
            // Swaps send and mic: any text shows send. With empty text the mic returns only when
            // no AV session is active; otherwise both keep their current state.
            if (s.length() > 0) {
                sendButtonImage.setVisibility(View.VISIBLE);
                sendVoiceButtonImage.setVisibility(View.GONE);
            } else {
                if (!AvSession.hasActiveSession()) {
                    sendButtonImage.setVisibility(View.GONE);
                    sendVoiceButtonImage.setVisibility(View.VISIBLE);
                }
            }
            // The SHOW_TYPING setting, on by default, gates all typing-state signals from this
            // input.
            if (getDatabaseManager().getBooleanSetting("SHOW_TYPING", true)) {
                if (messageInput.getText().toString().length() > 0) {
                    // A negative lastTypingTime means no typing state has been sent yet. The
                    // typing-on signal goes out only on that first keystroke, and only when the
                    // number is not blocked.
                    if (lastTypingTime < 0) {
                        WispEngine.getInstance().getMessagingService().setCurrentJid(currentMessage.getFrom());
                        String number = PhoneUtils.getNumberWithoutPlus(PhoneUtils.addPlusPrefix(currentMessage.getFrom()), PhoneUtils.getZipCode(), false);
                        if (WispEngine.getInstance().getBlockListService().getBlockNumber(number) == null) {
                            WispEngine.getInstance().getMessagingService().sendTypingState(true);
                        }
                    }

                    lastTypingTime = System.currentTimeMillis();
                }
                // One timer per fragment polls every 5 seconds, so typing-off goes out 5 to 10
                // seconds after the last keystroke. For example, a keystroke at 1 s with the timer
                // started at 0 s is checked at 5 s (4 s idle, too early) and sent at 10 s (9 s
                // idle).
                if (typingTimer == null) {
                    typingTimer = new SafeTimer("Typing timer");
                    // clears the typing state once there was no input for 5 seconds
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (lastTypingTime > 0 && (System.currentTimeMillis() - lastTypingTime) >= 5000) {
                                WispEngine.getInstance().getMessagingService().setCurrentJid(currentMessage.getFrom());
                                WispEngine.getInstance().getMessagingService().sendTypingState(false);
                                lastTypingTime = -1;
                            }
                        }
                    };
                    typingTimer.schedule(timerTask, 5000, 5000);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Callable from any thread: the finish is posted to the UI thread, and the activity is fetched
     * again inside the runnable because the fragment may detach in between.
     */
    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Clearing sentFlag keeps onDetach from pausing the chat that is being opened.
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context, not from an activity.
     */
    private void openChatScreen(MsgNotification mNotification) {
        sentFlag = false;
        Intent dialogIntent = new Intent(ZangiMainApplication.getContext(), NavigationManagerActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra(AppConstants.ZANGI_ACTION, 4);
        dialogIntent.putExtra(AppConstants.UNREAD_MSG_ACTION, mNotification);
        ZangiMainApplication.getContext().startActivity(dialogIntent);
    }

    private boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Builds an outgoing voice message for the current chat. The duration in seconds is stored as
     * both body and info, and the id is "msgId" plus the given millisecond string, e.g.
     * "msgId12345". Ordinal 4 is the same one displayMessage renders as voice.
     */
    private void sendVoiceFile(String path, int duration, String msgDateString) {
        ZangiMessage zMsg = new ZangiMessage();
        zMsg.setTo(currentMessage.getChat());
        zMsg.setChat(currentMessage.getChat());
        zMsg.setIncoming(false);
        zMsg.setGroup(currentMessage.isGroup());
        zMsg.setFilePath(path);
        zMsg.setTime(System.currentTimeMillis());
        zMsg.setMsg(String.valueOf(duration));
        zMsg.setMsgInfo(String.valueOf(duration));
        zMsg.setMsgId("msgId" + msgDateString);
        zMsg.setMsgTypeByInt(4);
        getMessageManager().sendMessage(zMsg);
        Analytics.log("Send file", AnalyticsLevel.Info);
    }

    /**
     * Receivers are registered on each resume and unregistered in onPause, so registrations stay
     * paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(voiceUpdateReceiver);
        getLocalStorage().stopPlayback();
    }

    /**
     * Stops the record timer and mic blink in case the fragment is destroyed mid-recording.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecordTimer();
        stopMicBlink();
    }

    /**
     * New receiver objects are made on each resume; onPause unregisters the same objects through
     * the fields.
     */
    private void registerReceivers() {

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean downloadComplite = intent.getBooleanExtra("download_complite", false);
                if (downloadComplite) {
                    String msgId = intent.getStringExtra("msg_id");
                    if (msgId != null && msgId.length() > 0) {
                        // Only a completed download for the shown message triggers a re-render,
                        // which lets a loading sticker be replaced.
                        if (currentMessage.getMsgId().equals(msgId)) {
                            displayMessage(currentMessage);
                        }
                    }
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.STICKER_DOWNLOAD_BROADCAST));

        voiceUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "voiceMsgUpdateResiver");
                // A missing extra counts as playing, which shows the pause icon.
                boolean playState = intent.getBooleanExtra("com.zalrebex.wispapp.VOICE_MSG_PLAY_STATE", true);
                if (playState) {
                    voicePlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.vois_msg_play);
                }
                incomingVoiceDuration.setText(getLocalStorage().getDurationText());
            }
        };
        getActivity().registerReceiver(voiceUpdateReceiver, new IntentFilter("com.zalrebex.wispapp.VOICE_MSG_UPDATE"));
    }

    boolean micPressed = false;

    private android.view.View.OnTouchListener voiceTouchListener = new android.view.View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result = true;
            switch (motionEvent.getAction()) {
                // On release the record UI is reset and recording stopped. A recording under one
                // second, as counted by DisplayUtils.toSeconds, or one cancelled by drag is
                // deleted; otherwise it is sent when its file exists. The popup closes on every
                // release.
                case MotionEvent.ACTION_UP:
                    endVoiceRecord(view);
                    getLocalStorage().stopRecording();
                    int sec = DisplayUtils.toSeconds(getLocalStorage().getDuration(getLocalStorage().getRecordingPath()));
                    if (sec < 1 || recordCancelled) {
                        stopPlayback();
                    } else {
                        String path = getLocalStorage().getRecordingPath();
                        if (fileExists(path)) {
                            String msgDateString = System.currentTimeMillis() + "";
                            sendVoiceFile(path, sec, msgDateString);
                        }
                    }
                    finishActivity();
                    break;
                case MotionEvent.ACTION_DOWN:
                    micPressed = true;
                    // Without mic permission the listener returns false for ACTION_DOWN, so no
                    // recording starts and the rest of that gesture is not delivered to this
                    // listener.
                    if (ZangiMainApplication.haveMicPermission(getActivity(), true)) {
                        beginVoiceRecord(view);
                        cancelQuickChatTimer();
                        markAsRead();
                        currentMessage.setSeenDelivered(true);
                        getLocalStorage().startRecording();
                        break;
                    }
                    result = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    onVoiceDrag(view, motionEvent);
            }
            return result;
        }
    };

    /**
     * A disabled button stays visible at half alpha instead of being hidden.
     */
    private void setButtonEnabled(View btn, boolean enabled) {
        if (enabled) {
            btn.setAlpha(1f);
            btn.setEnabled(true);
        } else {
            btn.setAlpha(0.5f);
            btn.setEnabled(false);
        }
    }

    /**
     * Transfer listeners keyed by message id, so the same instance registered in displayMessage is
     * passed to the messaging service through getTransferCallback.
     */
    private Map<String, TransferListener2> activeTransfers = new HashMap<>();

    private void registerTransferCallback(String msgId, TransferListener2 callback) {
        activeTransfers.put(msgId, callback);
    }

    private void unregisterTransferCallback(String msgId) {
        if (activeTransfers.containsKey(msgId)) {
            activeTransfers.remove(msgId);
        }
    }

    private TransferListener2 getTransferCallback(String msgId) {
        return activeTransfers.get(msgId);
    }

    /**
     * Turning off the parent's clipping lets the button grow to 1.2x over 100 ms outside its
     * bounds. Animation start swaps the input for the record bar and starts the timer; cancel
     * reverts both.
     */
    private void startRecordAnimation(final View view) {
        ((ViewGroup) view.getParent()).setClipChildren(false);
        ObjectAnimator iconScaleUp = UiUtils.scaleAnimator(view,
                view.getScaleX(), 1.2f, 100);
        iconScaleUp.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        messageInput.setVisibility(View.GONE);
                        bottomRecordContainer.setVisibility(View.VISIBLE);
                        startRecordTimer();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        messageInput.setVisibility(View.VISIBLE);
                        bottomRecordContainer.setVisibility(View.GONE);
                        stopRecordTimer();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
        iconScaleUp.start();
    }

    /**
     * Undoes startRecordAnimation: the button scales back to 1, the record bar hides, the input
     * and smiley grid fade in, and the timer stops.
     */
    private void stopRecordAnimation(final View view) {
        UiUtils.scaleAnimator(view, view.getScaleX(), 1f, 100).start();
        bottomRecordContainer.setVisibility(View.GONE);
        messageInput.setVisibility(View.VISIBLE);
        fadeIn(smileGridView);
        fadeIn(messageInput);
        stopRecordTimer();
    }

    /**
     * Alpha is set to 0 before the bar is made visible, so it fades in from transparent rather
     * than flashing. Passing false does nothing.
     */
    private void showRecordControls(boolean show) {
        if (show) {
            bottomRecordContainer.setAlpha(0f);
            bottomRecordContainer.setVisibility(View.VISIBLE);
            fadeOut(smileGridView);
            fadeOut(messageInput);
            fadeIn(bottomRecordContainer);
        }
    }

    private void fadeOut(View view) {
        if (view != null) {
            UiUtils.alphaAnimator(view,
                    view.getAlpha(), 0f, 200)
                    .start();
        }
    }

    private void fadeIn(View view) {
        if (view != null) {
            UiUtils.alphaAnimator(view,
                    view.getAlpha(), 1f, 200)
                    .start();
        }
    }

    /**
     * Captures the drag baseline: the start translation, a cancel distance of 150 dp (300 px at
     * density 2) and half the measured width as the button centre, e.g. 96 px wide gives 48.
     */
    private void beginVoiceRecord(final View view) {
        isDragging = true;
        recordCancelled = false;
        dragStartX = view.getTranslationX();
        dragThreshold = DisplayUtils.dpToPx(150);
        dragCenterX = view.getMeasuredWidth() / 2;
        showRecordControls(true);
        startRecordAnimation(sendVoiceButtonImage);
    }

    /**
     * Blinks the mic icon from alpha 1 to 0 every 500 ms, reversing forever until stopMicBlink
     * cancels it; any earlier animator is cancelled first.
     */
    private void startMicBlink() {
        if (recordMicIcon != null) {
            if (micAnimator != null) {
                stopMicBlink();
            }
            micAnimator = UiUtils.alphaAnimator(recordMicIcon,
                    1f, 0f, 500);
            micAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            micAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            micAnimator.start();
        }
    }

    private void stopMicBlink() {
        if (micAnimator != null) {
            micAnimator.cancel();
            micAnimator = null;
        }
    }

    /**
     * Counts down from 1,800,000 ms (30 minutes) with one tick per second. Elapsed time is total
     * minus remaining: 1,795,000 ms remaining shows 5,000 ms. The text update is posted to the
     * view, and onFinish does nothing, so the display stops at 30 minutes.
     */
    private synchronized void startRecordTimer() {
        stopRecordTimer();
        recordCountDownTimer = new CountDownTimer(1800000L, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                final String s = DateUtils.formatDuration(1800000L - millisUntilFinished);
                recordTimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        recordTimerText.setText(s);
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        };
        recordCountDownTimer.start();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startMicBlink();
            }
        });
    }

    /**
     * Synchronized with startRecordTimer so a start cannot interleave with a stop. The reset to
     * zero and the blink stop are posted to the view's thread.
     */
    private synchronized void stopRecordTimer() {
        if (recordCountDownTimer != null) {
            recordCountDownTimer.cancel();
            recordCountDownTimer = null;
        }
        if (recordTimerText != null) {
            recordTimerText.post(new Runnable() {
                @Override
                public void run() {
                    recordTimerText.setText(DateUtils.formatDuration(0));
                    stopMicBlink();
                }
            });
        }
    }

    /**
     * Bound to the main looper, so the mic blink posted from startRecordTimer runs on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            super.handleMessage(message);
        }
    };

    /**
     * Moves the button by the touch offset from its centre: translation 0, centre 48 and touch x
     * 10 give -38, applied only when left of the start and more than 1 px away. Reaching the 150
     * dp distance cancels the recording.
     */
    private void onVoiceDrag(View view, MotionEvent event) {
        if (isDragging) {
            hasMoved = true;
            float newX = view.getTranslationX() - dragCenterX + event.getX();
            if (newX < dragStartX && Math.abs(newX) > 1f) {
                view.setTranslationX(newX);
            }
            // dragging the button far enough to the left cancels the recording
            if (Math.abs(dragStartX - view.getTranslationX()) >= dragThreshold) {
                recordCancelled = true;
                endVoiceRecord(view);
                view.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN));
            }
        }
    }

    private void endVoiceRecord(final View view) {
        isDragging = false;
        // If the button was dragged it slides back to its start before the input is restored.
        // Otherwise the input is restored at once.
        if (hasMoved) {
            // Slides the button from its current offset back to dragStartX over 100 ms with
            // deceleration, and restores the input only when the slide ends.
            ObjectAnimator back = UiUtils.translationAnimator(view,
                    view.getTranslationX(), dragStartX, 100);
            back.setInterpolator(new DecelerateInterpolator());
            back.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    stopRecordAnimation(view);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            back.start();
        } else {
            stopRecordAnimation(view);
        }
    }
}
