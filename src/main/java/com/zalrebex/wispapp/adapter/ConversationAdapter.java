/*
 * Drives the chat message list as a ListView adapter. It keeps one ordered list of messages, gives
 * each kind and direction of message its own row type, and binds text, image, video, location,
 * voice, file, sticker, group-info and invite rows. Each row goes through four steps: a get method
 * reuses or builds the row, build inflates the layout and caches its views in a holder, fill binds
 * content and registers transfer listeners, and update wires taps and status icons.
 * Smiley-rendered text and measured widths are cached in shared maps, filled on background
 * executors and read during binding. A synthetic unread marker lives inside the list, and ChatMenu
 * tracks the multi-selection behind the copy, forward, delete and status-info actions.
 */
package com.zalrebex.wispapp.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.StickerMarketActivity;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.actions.ContactActionType;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.chatlist.MessageListFragment;
import com.zalrebex.wispapp.extended.ArcProgress;
import com.zalrebex.wispapp.listeners.LinkClickListener;
import com.zalrebex.wispapp.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wispapp.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wispapp.screens.contactinfo.MultiSelectListFragment;
import com.zalrebex.wispapp.screens.settings.free.minutes.FreeMinutesListFragment;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.sms.ForwardMessageFragment;
import com.zalrebex.wispapp.screens.sms.StatusInfoFragment;
import com.zalrebex.wispapp.screens.sms.ScreenMap;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ChatThumbnailLoader;
import com.zalrebex.wispapp.screens.thumbs.DefaultStickerLoader;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.screens.thumbs.LetterTileDrawer;
import com.zalrebex.wispapp.screens.thumbs.StickerThumbnailLoader;
import com.zalrebex.wispapp.screens.thumbs.ThumbnailLoader;
import com.zalrebex.wispapp.services.LocalStorage;
import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.wispapp.image.SmileImageGetter;
import com.zalrebex.wispapp.util.ChatHelper;
import com.zalrebex.wispapp.util.ClickableLinkMovementMethod;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.SmileUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.wispapp.voice.VoiceMessageManager;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.service.audio.StickerManager;
import com.zalrebex.zangi.core.service.audio.StickerManager.StickerFile;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.SafeTimer;
import com.zalrebex.zangi.core.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Adapter class for ListView.
 */
@SuppressWarnings("ContextStartActivityInspection")
public class ConversationAdapter extends BaseAdapter {
    private static final String TAG = ConversationAdapter.class.getSimpleName();


    private LayoutInflater mInflater;
    /**
     * Backing list in compareTo order; addItem binary-searches it and sortedAdd inserts into it,
     * so every insertion has to keep that order. addItems prepends whole batches at index 0, and
     * setItems replaces the list object itself. Most mutations lock on the current list object.
     */
    private List<ZangiMessage> items = new ArrayList<>();    //TODO concurrent
    /**
     * Incoming messages that arrived while the user was scrolled away from the end, inserted
     * through sortedAdd. Its size places the unread marker inside items, and it is cleared when
     * the tracked message gets drawn or the marker is removed.
     */
    private List<ZangiMessage> unreaditems = new ArrayList<>();
    /**
     * Message whose row, once bound while the new-message banner is visible and no page is
     * loading, hides the banner and clears unreaditems.
     */
    ZangiMessage unreedmessage = null;
    /**
     * Latest batch emoji task. processMessages checks it on every step and onDestroy cancels it; a
     * later batch overwrites the reference.
     */
    private AsyncTask asyncTask;
    private MessageListFragment listFragment;
    private Resources res;
    private String searchKey;
    private String myFullName;
    private Context mContext;
    private FragmentActivity mActivity;
    private LinearLayout mInfoMessageViewGroup;
    private ImageView mInfoMessageViewIcon;
    private ConversationFragment screenChat;
    /**
     * Size of the last non-empty batch given to addItems.
     */
    int itemsSize = 0;
    private SafeTimer zangiTimer;
    private ChatConversation zangiChat;
    private String displayName;
    private int incomingMessageCount;
    private int unreadMessagesCount;
    private ImageLoader mapImageLoader;
    private ImageLoader linkImageLoader;
    private ThumbnailLoader thumbnailLoader;
    private AvatarInitialLoader avatarInitialLoader = null;
    /**
     * Maps the plus-prefixed sender number to the resolved display name and its color. It is
     * written from background threads in setGroupChatContactName and read during binding, so it is
     * a concurrent map.
     */
    private ConcurrentHashMap<String, IndexedText> contactNamesHM = new ConcurrentHashMap<>();
    /**
     * 72 percent of the shorter screen side in pixels, set once in the constructor. It caps bubble
     * and text widths and is the limit setOrientation compares measured widths against.
     */
    private int maxBubbleWidth = 0;
    /**
     * Maps a message id to its measured one-line width: the text, plus the short time, plus
     * additional_dimensions. calculatewidth writes it once per id and setOrientation reads it.
     */
    private Map<String, Float> dynamicWidthMap;
    /**
     * Maps a message id to its text with smiley images already substituted. Background tasks fill
     * it, bind code reads it, and an entry is removed when a message is edited so the new text
     * gets rendered.
     */
    private Map<String, Spanned> smiliesMap;
    /**
     * Lock shared by the single and batch emoji tasks, so only one of them writes the two caches
     * at a time.
     */
    private final Object smilesDynWidthSync = new Object();
    /**
     * True while unreadMsg sits in items. addItem checks it so the marker is inserted once per
     * unread run.
     */
    private boolean isUnreadMessage = false;
    /**
     * The one synthetic marker row for the whole adapter. createUnreadMessageType stamps it,
     * setItems and addItem insert it, and removeUnreadInfoMessage takes it out.
     */
    private ZangiMessage unreadMsg = new ZangiMessage();
    private ConversationFragment mScreenChat;
    /**
     * Sticker size plus its right padding in pixels. fillStickerOutgoingView adds it to the
     * measured time width to get the sticker image's minimum width.
     */
    private float stickerDateLenght;
    /**
     * Selection bar controller. It is null when the constructor got no menu layout, and
     * isInSelectedMode and the tap handlers check for that.
     */
    private ChatMenu mMenu4Chat;
    /**
     * Read once from configuration in the constructor. When set, the mirrored *_left layouts and
     * bubble drawables are used.
     */
    private boolean isLeftHanded = false;
    /**
     * Background color painted on selected rows, resolved from R.color.color_black_trans_3 in the
     * constructor.
     */
    private int black_20_percent_opacity;
    public ScreenService mScreenService;

    /**
     * Status info is offered only for a selection of exactly one message, and only in a group
     * chat, for an outgoing message whose status is 1 or more. A null, empty or multi-message list
     * gives false.
     */
    private boolean canShowInfo(List<ZangiMessage> items, boolean showGroup) {
        if (items != null && items.size() == 1) {
            return showGroup && !items.get(0).isIncoming() && items.get(0).getMsgStatus() >= 1;
        }
        return false;
    }

    /**
     * Single-message form of the same check, used by the text and sticker dialogs. A null message
     * gives false.
     */
    private boolean canShowInfo(ZangiMessage item, boolean showGroup) {
        if (item != null) {
            return showGroup && !item.isIncoming() && item.getMsgStatus() >= 1;
        }
        return false;
    }

    public String getSearchKey() {
        return searchKey;
    }

    /**
     * Stores the term to highlight and refreshes the list, because text and caption binds pass
     * getSearchKey to setHighlightedText.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        notifyDataSetChanged();
    }

    /**
     * Gives the marker type code 18, the current time, and an id made of "msgId" plus that time in
     * milliseconds. It runs once, from the constructor.
     */
    private void createUnreadMessageType() {
        unreadMsg.setMsgTypeByInt(18);
        long curTime = System.currentTimeMillis();
        unreadMsg.setTime(curTime);
        unreadMsg.setMsgId("msgId" + curTime);
    }

    /**
     * A plain refresh uses normal transcript mode: the ListView follows new rows only when the
     * last row is already on screen.
     */
    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    /**
     * In smooth mode the ListView switches to always-scroll, so the refresh ends at the last row.
     * addItem uses this for outgoing messages. The mode stays set until the next call chooses
     * again.
     */
    public void notifyDataSetChanged(boolean smooth) {
        if (smooth) {
            listFragment.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            listFragment.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Sets up all state in one pass. It reads handedness, resolves the selection color and
     * dimension sizes, derives the bubble widths, wires the selection menu and the banner, creates
     * the image and sticker loaders, and stamps the unread marker. listFragment must already hold
     * a ListView, because every refresh reaches it through notifyDataSetChanged.
     */
    public ConversationAdapter(ConversationFragment screenChat, Context context, FragmentActivity activity, MessageListFragment listFragment, LinearLayout infoMessageViewGroup, View menuLayout) {
        mScreenChat = screenChat;
        mInflater = LayoutInflater.from(context);
        isLeftHanded = WispEngine.getInstance().getConfigurationService().getBoolean(AppConstants.SWITCH_TO_LEFT, false);
        mContext = context;
        // getColor with a theme argument exists from API 23; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.black_20_percent_opacity = mContext.getResources().getColor(R.color.color_black_trans_3, mContext.getTheme());
        } else {
            this.black_20_percent_opacity = mContext.getResources().getColor(R.color.color_black_trans_3);
        }
        mActivity = activity;
        mScreenService = ((WispEngine) WispEngine.getInstance()).getScreenService();

        int[] screenSize = DisplayUtils.getScreenSize(mActivity);
        // Example: a 1080 by 1920 screen has 1080 as its shorter side, so 1080 * 72 / 100 = 777 px
        // after integer truncation.
        maxBubbleWidth = Math.min(screenSize[0], screenSize[1]) * 72 / 100;

        res = context.getResources();
        this.listFragment = listFragment;
        mInfoMessageViewGroup = infoMessageViewGroup;
        initMenu4chat(menuLayout);
        msg_text_size = context.getResources().getDimensionPixelSize(R.dimen.conversation_messages_text_size);
        date_text_size = context.getResources().getDimensionPixelSize(R.dimen.conversation_date_text_size);
        // additional_dimensions is the left date padding, a 50 dp slot and the right date padding.
        // getWidth adds it to the text and time widths, and setGroupChatContactName subtracts it
        // from the sender name width.
        int padding_left = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_left_padding);
        int padding_right = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_right_padding);
        float sticker_padding_right = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_left_sticker_date_right_padding);
        int sticker_size_dp = 50;
        int sticker_size_px = DisplayUtils.dpToPx(sticker_size_dp);
        additional_dimensions = padding_left + sticker_size_px + padding_right;
        // Example: a 50 dp sticker that converts to 150 px, with 12 px of padding, gives 162 px.
        stickerDateLenght = sticker_size_px + sticker_padding_right;
        mInfoMessageViewIcon = (ImageView) infoMessageViewGroup.findViewById(R.id.info_new_message_icon);
        mInfoMessageViewGroup.setOnClickListener(infoClickListener);

        // Map previews are decoded from a file path and rounded with a 4 dp corner radius.
        final int imageCornersRadius = DisplayUtils.dpToPx(4.0f);
        mapImageLoader = new ImageLoader(activity, true) {
            @Override
            protected Bitmap decodeBitmap(Object data) {
                return FileUtils.createRoundedBitmap(BitmapFactory.decodeFile((String) data), imageCornersRadius);
            }
        };
        // Link thumbnails are decoded straight from their file path, with no rounding.
        linkImageLoader = new ImageLoader(activity, true) {
            @Override
            protected Bitmap decodeBitmap(Object data) {
                return BitmapFactory.decodeFile((String) data);
            }
        };
        // Thumbnail, avatar-initial and sticker loaders are created once and shared by every row
        // of their kind.
        thumbnailLoader = new ThumbnailLoader(context);
        avatarInitialLoader = new AvatarInitialLoader(context, R.drawable.chat_default_avatar);
        smiliesMap = new ConcurrentHashMap<>();
        dynamicWidthMap = new ConcurrentHashMap<>();
        stickerLoader = new DefaultStickerLoader(context);
        stickerDefaultAmazonLoader = new StickerThumbnailLoader(context);
        stickerMarketLoader = new ChatThumbnailLoader(context);
        createUnreadMessageType();
    }

    /**
     * Tapping the new-message banner starts a smooth scroll to position items.size(), past the
     * last row, and hides the banner. It does not clear unreaditems; that happens when the tracked
     * row gets drawn or the marker is removed.
     */
    View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            synchronized (items) {
                listFragment.getListView().smoothScrollToPosition(items.size());
                v.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Runs when a message is selected. For a file message, and only when storage permission is
     * granted, it checks on the main executor whether the file still exists and shows a toast on
     * the UI thread if it is gone. The selection itself goes ahead either way.
     */
    private void checkMediaAvailable(final ZangiMessage message) {
        if (message.isFileMessage()) {
            if (ZangiApplication.haveStoragePermission(mActivity, true)) {
                Runnable checkTask = new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(message.getFilePath());
                        if (!file.exists()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BaseActionFragment.showContextToastResId(mActivity,R.string.deleted_item_forward);
                                }
                            });
                        }
                    }
                };
                ZangiApplication.getMainExecutorService().submit(checkTask);
            }
        }
    }

    /**
     * Creates the selection bar hidden and binds its five buttons. It does nothing when no menu
     * layout was given, which leaves mMenu4Chat null.
     */
    private void initMenu4chat(View menuLayout) {
        if (menuLayout != null) {
            mMenu4Chat = new ChatMenu(menuLayout);
            mMenu4Chat.setMenuVisibility(View.GONE);
            mMenu4Chat.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });

            mMenu4Chat.setClearListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The delete-everywhere choice is offered only when no selected message is
                    // incoming and all of them are within the edit window. Otherwise each message
                    // is deleted locally and the selection is cleared.
                    if (!mMenu4Chat.hasIncomingMessage(mMenu4Chat.getSelectedMessages())
                            && mMenu4Chat.allWithinEditWindow(mMenu4Chat.getSelectedMessages())) {
                        showSuggestionDeleteMessage(mMenu4Chat.getSelectedMessages());
                    } else {
                        for (ZangiMessage item : mMenu4Chat.getSelectedMessages()) {
                            deleteMessage(item);
                        }
                        mMenu4Chat.clearSelection();
                    }
                }
            });

            mMenu4Chat.setForwardListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // compareTo sorting puts the ids in conversation order. The sorted list is the
                    // menu's own selection list, so its order changes as well.
                    List<ZangiMessage> messagesToForward = mMenu4Chat.getSelectedMessages();
                    ArrayList<String> msgIds = new ArrayList<>(messagesToForward.size());
                    Collections.sort(messagesToForward);
                    for (ZangiMessage item : messagesToForward) {
                        msgIds.add(item.getMsgId());
                    }
                    forwardMessages(msgIds);
                }
            });

            mMenu4Chat.setCopyListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The other party's name comes from the contact book. Without a contact, the
                    // stored profile for the chat's display number decides it, with the chat's
                    // display name as fallback.
                    ZangiContact contact = WispEngine.getInstance().getContactService().findContactByNumber(zangiChat.getDisplayNumber());
                    String myCounryCode = PhoneUtils.getZipCode();
                    List<ZangiMessage> selectedItems = mMenu4Chat.getSelectedMessages();
                    Collections.sort(selectedItems);

                    String copyText = "";
                    String senderDisplayName;
                    if(contact != null) {
                        senderDisplayName = contact.getName();
                    } else {
                        String displayNumber = PhoneUtils.getNumberWithoutPlus(zangiChat.getDisplayName(), myCounryCode, true);
                        senderDisplayName = ProfileService.getDisplayName(WispEngine.getInstance().getProfileManager().getStoredProfile(displayNumber), zangiChat.getDisplayName());
                    }
                    // Each message becomes one line such as "[12:30] Name:  hello". The double
                    // space comes from the separate " " before the text, and outgoing lines use
                    // getMyFullName for the name.
                    for (ZangiMessage item : selectedItems) {
                        if(item.isIncoming()){
                            copyText += "[" + DateUtils.formatTimeShort(item.getTime(), mContext) + "] " + senderDisplayName + ": ";
                        }else{
                            copyText += "[" + DateUtils.formatTimeShort(item.getTime(), mContext) + "] " + getMyFullName() + ": ";
                        }
                        copyText += " " + item.getMsg() + "\n";
                    }
                    // Only the final newline is trimmed, so a one-message copy has no line break
                    // at all.
                    copyText = UiUtils.removeTrailingChar(copyText, '\n');

                    CallHelper.copyToClipboard(mActivity, "conversation_text", copyText);
                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });

            mMenu4Chat.setStatusInfoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The info button is only visible when canShowInfo holds for exactly one
                    // selected message, so index 0 is that message.
                    ZangiMessage message = mMenu4Chat.getSelectedMessages().get(0);
                    showGroupMsgInfoScreen(message);
                }
            });
        }
    }

    /**
     * Opens StatusInfoFragment with the chat jid and the message id as string extras.
     */
    private void showGroupMsgInfoScreen(ZangiMessage message) {
        Bundle args = new Bundle();
        args.putString("com.zalrebex.wispapp.c_jid", message.getChat());
        args.putString("com.zalrebex.wispapp.msg_id", message.getMsgId());
        ((WispEngine) WispEngine.getInstance()).getScreenService().showFragmentWithArgs(StatusInfoFragment.class, args);
    }

    /**
     * The strict type code doubles as the ListView view type, so it must stay between 0 and 32
     * (getViewTypeCount() - 1), or row recycling breaks. getView adds 100 to it for its switch.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getMsgStrictType(true);
    }

    /**
     * getViewTypeCount reports this plus one, so 33 view types, codes 0 to 32.
     */
    private static final int TYPE_MAX_COUNT = 32;

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT + 1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ZangiMessage getItem(int position) {
        return items.get(position);
    }

    /**
     * Scans for the message with this database id and returns its index. When none matches, the
     * result is items.size(), one past the end; an empty list gives 0.
     */
    public int getPositionById(long dbId) {

        int pos = 0;
        for (ZangiMessage message : items) {
            if (dbId == message.getId()) {
                pos = items.indexOf(message);
                break;
            } else {
                pos = items.size();
            }
        }
        return pos;
    }

    /**
     * Row ids are plain positions, so they change whenever items are inserted before them.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Inserts one live message. A message equal by compareTo is logged and dropped. An incoming
     * message landing more than one row below the last visible row shows the banner and, once per
     * run, adds the unread marker. Then it schedules smiley rendering, sets the date header and
     * the first-in-group flags, plays a sound, and refreshes.
     */
    public void addItem(ZangiMessage message) {
        synchronized (items) {
            // binarySearch depends on items being sorted by compareTo. Any non-negative result
            // means an equal message is already present.
            if (items != null && Collections.binarySearch(items, message) >= 0) {
                Logger.error(TAG, "addItem contains!!!!!!!");
                return;
            }
            sortedAdd(items, message, false);
        }
        // The visible range is read after the insert but before the refresh, so it still describes
        // the rows currently on screen.
        int lastVisiblePosition = listFragment.getListView().getLastVisiblePosition();
        int firstVisiblePostion = listFragment.getListView().getFirstVisiblePosition();

        // Position of the new message after the insert, compared with the last visible row.
        int position = items.indexOf(message);
        if (message.isIncoming() && !items.isEmpty()) {
            // Example: with rows 0 to 20 visible, a message at 22 is off screen and counts as
            // unread, while one at 21, right below the screen, does not.
            if (position - lastVisiblePosition > 1) {
                mInfoMessageViewGroup.setVisibility(View.VISIBLE);
                sortedAdd(unreaditems, message, true);
                if (!isUnreadMessage) {
                    synchronized (items) {
                        // The marker goes just before the unread run at the end of the list. With
                        // 30 items and 3 unread it lands at index 27, ahead of the last three.
                        items.add(items.size() - unreaditems.size(), unreadMsg);
                    }
                    isUnreadMessage = true;
                }
                // unreedmessage is the unread message whose binding later hides the banner.
                if (position >= lastVisiblePosition) {
                    unreedmessage = unreaditems.get(unreaditems.size() - 1);
                } else {
                    unreedmessage = unreaditems.get(0);
                }
            }
        }
        // The banner icon is reset to the down arrow here, and switched to the up arrow further
        // down for outgoing messages.
        mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_down);
        CalculateEmojiAndWidth(message);
        // The header decision looks at the last index and compares the message's relative date
        // with the item before it. A lone item always shows the header.
        boolean isShowingGroup = isShowGroup(items.size() - 1, getConversationGroup(message));
        if (isShowingGroup) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }
        // Grouping is recomputed over the whole list, because one insert can change the
        // first-in-group flags of its neighbours.
        setItemsAvatarsVisibility();
        // The receive sound plays for every incoming message. Outgoing messages only make a sound
        // when they are voice or file messages.
        if (message.isIncoming()) {
            WispEngine.getInstance().getSoundService().playSound(R.raw.receive_message);
        } else {
            if (message.getMsgType() == ZangiMessage.MessageType.VOICE ||
                    message.getMsgType() == ZangiMessage.MessageType.FILE) {
                WispEngine.getInstance().getSoundService().playSound(R.raw.send_voice_message);
            }
        }
        // Outgoing messages refresh in smooth mode, so the list jumps to the new row; incoming
        // ones keep normal mode.
        if (!message.isIncoming()) {
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_up);
            notifyDataSetChanged(true);
        } else {
            notifyDataSetChanged(false);
        }
    }

    /**
     * Insertion from the tail. It walks back to the first element that is not greater than the
     * message and inserts right after it, so equal elements keep their arrival order. If every
     * element is greater the message goes to index 0, and an empty list just receives it. Example:
     * with A < B < D and a new C, the walk passes D, stops at B, and inserts at index 2.
     */
    private synchronized void sortedAdd(List<ZangiMessage> collection, ZangiMessage message, boolean reverse) {
        boolean isAdded = false;
        if (!collection.isEmpty()) {
            for (int i = collection.size() - 1; i >= 0; i--) {
                if (message.compareTo(collection.get(i)) >= 0) {
                    collection.add(i + 1, message);
                    isAdded = true;
                    break;
                }
            }
        } else {
            collection.add(message);
            isAdded = true;
        }
        if (!isAdded) {
            collection.add(0, message);
        }
    }

    /**
     * Replaces the list with the given one, which the adapter then owns and changes, for example
     * by inserting the marker. When setZangiChat passed an unread count, the marker goes before
     * the last that many messages, the list scrolls to it, and the count resets to 0. Then the
     * smiley, grouping, file-info and date passes run and any selection is cleared. A null
     * argument is treated as an empty list.
     */
    public void setItems(List<ZangiMessage> items) {
        if (items == null) {
            items = new ArrayList<>();
        }
        final int quantity = items.size();

        synchronized (this.items) {
            this.items = items;
            // Example: 50 messages with 5 unread give index 45, so the marker becomes item 45 and
            // the five unread follow it. A count of 0 gives index 50, which equals quantity, and a
            // count of 50 or more gives 0 or less; both skip the marker.
            int index = this.items.size() - unreadMessagesCount;
            if (index > 0 && index < quantity) {
                this.items.add(index, unreadMsg);
                if (quantity >= unreadMessagesCount) {
                    // The marker row is placed 150 px below the top edge of the list.
                    listFragment.getListView().setSelectionFromTop(this.items.indexOf(unreadMsg), 150);
                    isUnreadMessage = true;
                    unreadMessagesCount = 0;
                } else {
                    listFragment.getListView().setSelection(this.items.indexOf(unreadMsg));
                    isUnreadMessage = true;
                    unreadMessagesCount = 0;
                }
            }
        }

        // These passes run on the new list: smiley spans and widths in the background,
        // first-in-group flags, file-info parsing on the executor, and date header flags.
        CalculateEmojisAndWidths(items);
        setItemsAvatarsVisibility();
        fileInfoJsonParseThread(items);
        setDateVisibility(this.items);

        // A reload drops any selection, since the selected objects may no longer be in the new
        // list.
        if (mMenu4Chat != null) {
            mMenu4Chat.clearSelection();
        }
        notifyDataSetChanged();
    }

    /**
     * Pairs a contact name with the text color it is shown in.
     */
    public class IndexedText {
        public int color;
        public String text;

        public IndexedText(int color, String text) {
            this.color = color;
            this.text = text;
        }
    }

    /**
     * Base view cache stored as a row's tag. messageId records which message the row is bound to
     * right now. Transfer callbacks compare it with their own message id, so a recycled row
     * ignores progress meant for the message it showed before.
     */
    public class BaseMessageHolder {
        public View rootView;
        public TextView groupText;
        public LinearLayout groupLayout;
        public ImageView avatar;
        public ImageView statusIcon;

        /**
         * Set by the get methods before fill, so it always names the message the row currently
         * shows.
         */
        private String messageId;
        /**
         * Listener created by a fill or update step and handed to the messaging service. It is set
         * to null when no transfer is being followed.
         */
        private TransferListener2 transferListener;
        public ImageView retryUploadButton;
        public TextView timeText;
        public LinearLayout messageLayout;

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        String getMessageId() {
            return messageId;
        }

        void setTransferListener(TransferListener2 transferListener) {
            this.transferListener = transferListener;
        }

        TransferListener2 getTransferListener() {
            return transferListener;
        }
    }

    /**
     * Holder for system invite rows. divider holds the invite button view, which is shown while
     * the invitation is still valid.
     */
    public class BubbleHolder extends IncomingTextHolder {
        public View divider;
    }

    /**
     * Holder for incoming text rows and the base for BubbleHolder. statusText holds the link
     * description view and linkThumb the preview image.
     */
    public class IncomingTextHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public TextView timeText;
        public TextView messageText;
        public TextView nameText;
        public ImageView avatarImage;
        public LinearLayout bubbleLayout;
        public ImageView linkThumb;
        public TextView statusText;
        boolean expanded = false;
        public ImageView senderImage;
        public LinearLayout textLayout;
        public RelativeLayout textContainer;
        public TextView label;
        public ImageView statusImage;
        public TextView editedText;

        public IncomingTextHolder() {
            super();
        }
    }

    /**
     * Holder for incoming image rows. playIcon shows the image thumbnail, arcProgress the download
     * progress driven by animator, and progressLayout is the cloud container whose top margin
     * marks a new run.
     */
    public class ArcDownloadHolder extends BaseMessageHolder {
        public RelativeLayout bubbleLayout;
        public ImageView avatarImage;
        public TextView nameText;
        public TextView timeText;
        public TextView sizeText;
        public ArcProgress arcProgress;
        public ImageView playIcon;
        public RelativeLayout progressLayout;

        /**
         * Kept on the holder so later progress callbacks reuse the running animator instead of
         * starting a new one.
         */
        private ObjectAnimator animator;
        public ImageView senderImage;
        public ImageView image;
        public TextView label;
        public RelativeLayout imageLayout;
        public RelativeLayout imageContainer;

        public ArcDownloadHolder() {
            super();
        }
    }

    /**
     * Holder for incoming location rows. avatarImage holds the map preview, icon the sender
     * avatar, and actionText the resolved address.
     */
    public class CloudFileHolder extends BaseMessageHolder {
        public ImageView icon;
        public TextView actionText;
        public RelativeLayout cloudLayout;
        public RelativeLayout bubbleLayout;
        public TextView dateText;
        public ImageView avatarImage;
        public TextView nameText;
        public ImageView senderImage;
        public ImageView mapImage;
        public RelativeLayout mapLayout;
        public TextView addressText;
        public RelativeLayout contentLayout;
        public TextView label;

        public CloudFileHolder() {
            super();
        }
    }

    /**
     * Holder for outgoing location rows. nameText carries the time and status icon, and timeText
     * the resolved address.
     */
    public class CloudMessageHolder extends BaseMessageHolder {
        public RelativeLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public TextView timeText;
        public ImageView avatarImage;
        public TextView nameText;
        public ImageView mapImage;
        public TextView addressText;
        public RelativeLayout mapLayout;
        public TextView label;
        public RelativeLayout contentLayout;

        public CloudMessageHolder() {
            super();
        }
    }

    /**
     * Holder for incoming sticker rows. titleText shows the time, sizeText the group sender name,
     * fileIcon the sticker, and icon the sender avatar.
     */
    public class StickerIncomingHolder extends BaseMessageHolder {
        public TextView sizeText;
        public TextView titleText;
        public ImageView icon;
        public ImageView fileIcon;
        public ProgressBar progressBar;
        public ImageView stickerImage;
        public ImageView placeholderImage;
        public TextView nameText;
        public TextView label;

        public StickerIncomingHolder() {
            super();
        }
    }

    /**
     * Holder for outgoing text rows. container is the bubble whose background and orientation
     * change, and editedText holds the link description view.
     */
    public class TextOutgoingHolder extends BaseMessageHolder {
        public TextView messageText;
        public ImageView linkThumb;
        public TextView timeText;
        public TextView editedText;
        public RelativeLayout bubbleLayout;
        boolean selected = false;
        public LinearLayout container;
        public TextView label;
        public LinearLayout textLayout;
        public RelativeLayout textContainer;
        public ImageView statusImage;
        boolean expanded = false;

        public TextOutgoingHolder() {
            super();
        }
    }

    /**
     * Holder for outgoing file rows. playButton is the file-type icon that opens the file,
     * cancelButton the audio play button, avatar the retry view, timeText the extension, sizeText
     * the size, and durationText the message text.
     */
    public class AudioBubbleHolder extends BaseMessageHolder {
        public LinearLayout bubbleLayout;
        public TextView sizeText;
        public TextView timeText;
        public ImageView playButton;
        public ProgressBar progressBar;
        public ImageView cancelButton;
        public SeekBar seekBar;
        public TextView durationText;
        public TextView statusText;
        public LinearLayout fileLayout;
        public ImageView actionButton;
        public ImageView fileTypeIcon;
        public TextView fileNameText;
        public TextView fileSizeText;

        public AudioBubbleHolder() {
            super();
        }
    }

    /**
     * Holder for incoming file rows. thumbnail is the sender avatar, title the sender name,
     * playButton the file-type icon, cancelButton the audio play button, sizeText the extension,
     * fileSizeLabel the size, durationText the message text, and statusText the time.
     */
    public class AudioHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public ImageView thumbnail;
        public LinearLayout bubbleLayout;
        public ImageView cancelButton;
        public ImageView playButton;
        public ProgressBar progressBar;
        public TextView statusText;
        public SeekBar seekBar;
        public TextView durationText;
        public TextView title;
        public TextView sizeText;
        public TextView fileSizeLabel;
        public ImageView iconImage;
        public TextView nameText;
        public LinearLayout fileLayout;
        public RelativeLayout fileContainer;
        public ImageView actionButton;
        public ImageView fileTypeIcon;
        public TextView fileNameText;
        public TextView fileSizeText;

        public AudioHolder() {
            super();
        }
    }

    /**
     * Holder for outgoing sticker rows. image shows the sticker and caption the time with the
     * status icon.
     */
    public class ImageTextHolder extends BaseMessageHolder {
        public ImageView image;
        public TextView caption;
        public ImageView stickerImage;
        public TextView label;

        public ImageTextHolder() {
            super();
        }
    }

    /**
     * Holder for group info rows. It does not extend BaseMessageHolder, since these rows follow no
     * transfer.
     */
    public class HeaderHolder {
        public TextView titleText;
        public LinearLayout container;
        public TextView subtitleText;
    }

    /**
     * Holder for outgoing video rows. bubble gets the background, container the top margin,
     * sizeText the time or a status label, avatar is the retry view, compressionCancelButton stops
     * compression, and cancelButton stops the upload.
     */
    public class VideoOutgoingHolder extends BaseMessageHolder {
        public RelativeLayout bubble;
        public TextView sizeText;
        public TextView descriptionText;
        public LinearLayout container;
        public ImageView fileIcon;
        public ImageView playButton;
        public ArcProgress arcProgress;
        public ImageView cancelButton;
        public ImageView compressionCancelButton;
        private ObjectAnimator animator;
        public TextView durationText;
        public ImageView thumbnail;
        public LinearLayout videoLayout;
        public RelativeLayout thumbnailLayout;

        public VideoOutgoingHolder() {
            super();
        }
    }

    /**
     * Holder for incoming video rows. fileImage shows the thumbnail, arcProgress with arcAnimator
     * the download, statusIcon the retry button, and durationText the duration or the size.
     */
    public class VideoIncomingHolder extends BaseMessageHolder {
        public RelativeLayout contentContainer;
        public ArcProgress arcProgress;
        public ImageView playIcon;
        public RelativeLayout cloudLayout;
        public ImageView avatarView;
        public TextView statusText;
        public TextView descriptionText;
        public TextView durationText;
        public ImageView cancelIcon;
        public ImageView downloadCancelButton;
        public TextView timeText;
        private ObjectAnimator arcAnimator;
        public TextView nameText;
        public ImageView fileImage;
        public ImageView senderImage;
        public ImageView thumbnail;
        public TextView sizeText;
        public RelativeLayout videoLayout;
        public RelativeLayout thumbnailLayout;
        public ImageView playButton;
        public ImageView downloadButton;
        public TextView label;
        private ObjectAnimator animator;
        public TextView percentText;

        public VideoIncomingHolder() {
            super();
        }
    }

    /**
     * Holder for outgoing image rows. bubbleLayout, timeText and retryUploadButton are aliases set
     * in build for progressContainer, sizeText and avatar.
     */
    public class ImageOutgoingHolder extends BaseMessageHolder {
        public LinearLayout contentLayout;
        public TextView sizeText;
        public TextView descriptionText;
        public ImageView fileIcon;
        private ObjectAnimator progressAnimator;
        public ArcProgress arcProgress;
        public RelativeLayout progressContainer;
        public TextView timeText;
        public RelativeLayout bubbleLayout;
        public TextView label;
        public LinearLayout imageLayout;
        public ImageView image;
        public RelativeLayout imageContainer;
        private ObjectAnimator animator;

        public ImageOutgoingHolder() {
            super();
        }
    }

    /**
     * Holder for outgoing voice rows. container is the bubble, icon the play button, titleText the
     * duration, avatar the retry view, and timeText the time with the status icon.
     */
    public class OutgoingAudioHolder extends BaseMessageHolder {
        public LinearLayout container;
        public RelativeLayout bubble;
        public SeekBar seekBar;
        public ImageView icon;
        public TextView titleText;
        public TextView timeText;
        public ProgressBar progressBar;
        public TextView durationText;
        public TextView label;
        public LinearLayout voiceLayout;
        public RelativeLayout voiceContainer;
        public ImageView playButton;

        public OutgoingAudioHolder() {
            super();
        }
    }

    /**
     * Holder for incoming voice rows. bodyLayout is the bubble, actionIcon the play button,
     * durationText the duration, and statusIcon the reload button.
     */
    public class VoiceIncomingHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public TextView dateText;
        public TextView durationText;
        public TextView senderNameText;
        public ImageView avatarImage;
        public ImageView actionIcon;
        public LinearLayout bodyLayout;
        public SeekBar seekBar;
        public ProgressBar progressBar;
        public ImageView senderImage;
        public TextView nameText;
        public ImageView playButton;
        public LinearLayout voiceLayout;
        public RelativeLayout voiceContainer;
        public TextView label;

        public VoiceIncomingHolder() {
            super();
        }
    }

    /**
     * Holder for the unread marker row; only the group header views are used.
     */
    public class EmptyHolder extends BaseMessageHolder {

    }

    /**
     * Text sizes in pixels read in the constructor. Width measuring and sender-name sizing use
     * them.
     */
    private int msg_text_size;
    private int date_text_size;
    private int additional_dimensions;
    /**
     * Sticker loaders chosen by sticker number: stickerLoader for local assets and the local
     * sticker map, stickerMarketLoader for numbers of 2000 and up, and the thumbnail loader for a
     * number-0 sticker that is not in the local map.
     */
    private DefaultStickerLoader stickerLoader;
    private StickerThumbnailLoader stickerDefaultAmazonLoader;
    private ChatThumbnailLoader stickerMarketLoader;

    /**
     * Matches runs of 9 to 20 digits, optionally after "+". Linkify turns these into tel: links in
     * text and caption rows.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

    // In selection mode a tap toggles the item; otherwise a link opens or the text message menu is shown
    LinkClickListener mLinkMovementMethodClickListener = new LinkClickListener() {
        @Override
        public void onLinkClick(View view, String link, int position) {
            if (isInSelectedMode()) {
                SelectedIthemsOnClickFunctionality(position, view);
            } else if (link != null) {
                linkClickFunctional(link);
            } else {
                // A tap that hits no link arrives with a null link, so the text menu opens for the
                // message at that position.
                ZangiMessage message = items.get(position);
                menuDialogForTextMessage(message.getMsg(), mContext, message);
            }
        }
    };

    
    /**
     * Marks a message first in its group when its direction differs from the second-to-last item,
     * treating it as the last element. With one item or none it is always first.
     */
    private void setLastItemAvatarVisibility(ZangiMessage message) {
        synchronized (items) {
            if (items.size() <= 1) {
                message.setFirstInGroup(true);
                return;
            }
            if (message.isIncoming()) {
                if (items.get(items.size() - 2).isIncoming()) {
                    message.setFirstInGroup(false);
                } else {
                    message.setFirstInGroup(true);
                }
            } else {
                if (items.get(items.size() - 2).isIncoming()) {
                    message.setFirstInGroup(true);
                } else {
                    message.setFirstInGroup(false);
                }
            }
        }
    }

    /**
     * Walks the list once and sets the first-in-group flags, which decide the avatar, the sender
     * name, the tailed bubble and the top margin. An info message breaks the run. In a group chat
     * an incoming message starts a new group when the sender or the direction changes; in a
     * one-to-one chat only the direction counts. Example: incoming A, incoming A, incoming B,
     * outgoing, outgoing gives true, false, true, true, false.
     */
    private void setItemsAvatarsVisibility() {
        synchronized (items) {
            String prevContact = null;
            // -1 means nothing seen yet, 1 incoming, 0 outgoing.
            int prevDirection = -1;
            for (int i = 0; i < items.size(); i++) {
                ZangiMessage item = items.get(i);
                if (item.isInfoMessage()) {
                    prevContact = null;
                    prevDirection = -1;
                    continue;
                }
                // Needs zangiChat set through setZangiChat before any list is loaded.
                if (zangiChat.hasGroup()) {
                    if (item.isIncoming()) {
                        String contact = item.getFrom();
                        // In a group, the same sender continues the run only if the previous
                        // message was also incoming.
                        if (prevContact != null && contact.equals(prevContact) && prevDirection == 1) {
                            item.setFirstInGroup(false);
                        } else {
                            item.setFirstInGroup(true);
                            prevContact = contact;
                            prevDirection = 1;
                        }
                    } else {
                        if (prevDirection != 0) {
                            item.setFirstInGroup(true);
                            prevDirection = 0;
                        } else {
                            item.setFirstInGroup(false);
                        }
                    }
                } else {
                    if (item.isIncoming()) {
                        if (prevDirection != 1) {
                            item.setFirstInGroup(true);
                            prevDirection = 1;
                        } else {
                            item.setFirstInGroup(false);
                        }
                    } else {
                        if (prevDirection != 0) {
                            item.setFirstInGroup(true);
                            prevDirection = 0;
                        } else {
                            item.setFirstInGroup(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepends a batch at index 0 and reruns the passes: smiley rendering and file-info parsing
     * for the batch, grouping and date headers for the whole list. It does nothing for a null or
     * empty batch, or before setZangiChat has given a chat.
     */
    public void addItems(List<ZangiMessage> newItems) {
        if (newItems == null || newItems.size() == 0) {
            return;
        }
        if (zangiChat == null) {
            return;
        }
        itemsSize = newItems.size();
        synchronized (items) {
            // The batch keeps its own order in front of the existing messages; it is not merged
            // through sortedAdd.
            items.addAll(0, newItems);
        }
        CalculateEmojisAndWidths(newItems);
        setItemsAvatarsVisibility();
	    fileInfoJsonParseThread(newItems);
        setDateVisibility(items);
        notifyDataSetChanged();
    }

    /**
     * Sets each message's date header flag from isShowGroup. isShowGroup reads items, not the
     * passed list, so callers pass items itself.
     */
    private void setDateVisibility(List<ZangiMessage> messages) {
        for (int i = 0; i < messages.size(); i++) {
            if (isShowGroup(i, getConversationGroup(messages.get(i)))) {
                messages.get(i).setShowDate(true);
            } else {
                messages.get(i).setShowDate(false);
            }
        }
    }

    /**
     * Background work for one new message. Type ordinal 0 gets its text rendered with smileys into
     * smiliesMap and its width measured. Ordinals 1 and 2 only get the message text rendered.
     * Other types, empty text, or an id already cached are skipped. It runs on the main executor
     * under smilesDynWidthSync.
     */
    private void CalculateEmojiAndWidth(ZangiMessage message) {
        new AsyncTask<ZangiMessage, Void, Void>() {
            protected Void processMessage(ZangiMessage... messages) {
                synchronized (smilesDynWidthSync) {
                    ZangiMessage message = messages[0];
                    if (message == null) {
                        return null;
                    }
                    String text = null;
                    boolean isText;
                    switch (message.getMsgTypeOrdinal()) {
                        case 0:
                            text = message.getMsg();
                            isText = true;
                            break;
                        case 1:
                        case 2:
                            text = message.getMsg();
                            isText = false;
                            break;
                        default:
                            return null;
                    }
                    if (text == null || text.isEmpty()) {
                        return null;
                    }
                    // A cached id is left as is, so a message is rendered at most once until its
                    // entry is removed.
                    if (smiliesMap.containsKey(message.getMsgId())) {
                        return null;
                    }
                    StringBuilder html = new StringBuilder();
                    SmileUtils.replaceSmilesInto(text, html);
                    Spanned span = Html.fromHtml(html.toString(), new SmileImageGetter(res, false), null);
                    UiUtils.replaceImageSpans(html, span);
                    smiliesMap.put(message.getMsgId(), span);
                    if (isText) {
                        calculatewidth(message.getMsgId(), message.getTime(), span);
                    }
                }
                return null;
            }

            @Override
            protected Void doInBackground(ZangiMessage... messages) {
                return processMessage(messages);
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), message);
    }

    /**
     * Batch form of the same work, walking the list from its last element to its first. For
     * ordinals 1 and 2 it renders the file description rather than the message text. The task is
     * stored in asyncTask before it starts.
     */
    private void CalculateEmojisAndWidths(List<ZangiMessage> message) {
        asyncTask = new AsyncTask<List<ZangiMessage>, Void, Void>() {
            @Override
            protected Void doInBackground(List<ZangiMessage>... data) {
                return processMessages(data);
            }
            protected Void processMessages(List<ZangiMessage>... data) {
                synchronized (smilesDynWidthSync) {
                    // i-- > 0 visits size - 1 down to 0, and an empty list skips the loop.
                    for (int i = data[0].size(); i-- > 0;) {
                        // stops once the task is missing or cancelled
                        if (asyncTask == null || asyncTask.isCancelled()) {
                            break;
                        }
                        ZangiMessage message = data[0].get(i);
                        if (message == null) {
                            continue;
                        }
                        String text = null;
                        boolean isText;
                        switch (message.getMsgTypeOrdinal()) {
                            case 0:
                                text = message.getMsg();
                                isText = true;
                                break;
                            case 1:
                            case 2:
                                // Media captions come from the file description here, while the
                                // single-message task reads the message text.
                                text = message.getFileDescription();
                                isText = false;
                                break;
                            default:
                                continue;
                        }
                        if (text == null || text.isEmpty()) {
                            continue;
                        }
                        if (smiliesMap.containsKey(message.getMsgId())) {
                            continue;
                        }
                        StringBuilder html = new StringBuilder();
                        SmileUtils.replaceSmilesInto(text, html);
                        Spanned span = Html.fromHtml(html.toString(), new SmileImageGetter(res, false), null);
                        UiUtils.replaceImageSpans(html, span);
                        smiliesMap.put(message.getMsgId(), span);
                        if (isText) {
                            calculatewidth(message.getMsgId(), message.getTime(), span);
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), message);
    }

    public Map<String, Float> getDynamicWidthMap() {
        return dynamicWidthMap;
    }

    /**
     * Runs once per id: the spanned text measured at message size, plus the short time at date
     * size, plus additional_dimensions. Example: a 300 px text, a 60 px time and 150 px extra give
     * 510 px, which setOrientation compares with maxBubbleWidth. It can run on background threads,
     * so it writes to the concurrent map only.
     */
    public void calculatewidth(String msgId, long time, Spanned msg) {
        if(dynamicWidthMap.containsKey(msgId)) {
            return;
        }

        // The time is formatted the same way the row shows it, so the measured width matches what
        // is drawn.
        String m_time = DateUtils.formatTimeShort(time, mContext);
        SpannableString dateString = new SpannableString(m_time);
        float width = getWidth(msg, dateString, msg_text_size, date_text_size, additional_dimensions, mContext);
        dynamicWidthMap.put(msgId, width);
    }

    /**
     * Returns the cached spans when present. Otherwise it renders smileys on the spot without
     * caching them, or returns the raw text when there are none. A null render falls back to the
     * empty string.
     */
    private CharSequence getTextIfThereSmile(String msgId, String msg) {
        CharSequence out;
        if (!smiliesMap.containsKey(msgId)) {
            StringBuilder html = new StringBuilder();
            if (SmileUtils.replaceSmilesInto(msg, html)) {
                Spanned span = Html.fromHtml(html.toString(), new SmileImageGetter(res, false), null);
                out = span;
                UiUtils.replaceImageSpans(html, span);
                if (out == null) {
                    out = StringUtils.emptyString();
                }
            } else {
                out = msg;
            }
        } else {
            out = smiliesMap.get(msgId);
        }
        return out;
    }

    /**
     * On the main executor, reads the file info of each message whose type ordinal is 6, ahead of
     * binding. It holds the list's lock while iterating.
     */
    private void fileInfoJsonParseThread(final List<ZangiMessage> messages) {
	    Runnable backgroundTask = new Runnable() {
	        @Override
	        public void run() {
	        	synchronized (messages) {
    	            for (ZangiMessage message : messages){
    	                if(message.getMsgType().ordinal() == 6){
    	                	message.getZangiFileInfo();
    	                }
    	            }
        		}
	        }
	    };
	    ZangiApplication.getMainExecutorService().submit(backgroundTask);
    }

    /**
     * 1 shows both views. 0 hides them and clears the drawable's callback, so the drawable no
     * longer invalidates the view. Any other value, or a null circle, changes nothing.
     */
    public void incrementalHorizontalLoading(int incremental, RelativeLayout circle, ImageView incrementalImage) {
        if(circle == null) {
        	return;
        }
    	if (incremental == 1) {
    		circle.setVisibility(View.VISIBLE);
	        incrementalImage.setVisibility(View.VISIBLE);
	    } else if (incremental == 0) {
	    	circle.setVisibility(View.GONE);
	        incrementalImage.setVisibility(View.GONE);
    	    if (incrementalImage.getDrawable() != null) {
    	        incrementalImage.getDrawable().setCallback(null);
    	    }
    	}
    }

    
    /**
     * Adds 100 to the view type and hands the row to the matching get method, which reuses
     * convertView's holder or builds a new row. Info, unread and invite rows are not clickable;
     * the others get row-level tap and long-press for selection. Last it paints the selection
     * background, so a recycled row never keeps an old highlight.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // view types are offset by 100
        int type = getItemViewType(position) + 100;
        ZangiMessage message = getItem(position);
        // When the tracked unread message is drawn while the banner shows and no page is loading,
        // the user has reached it: the banner hides and the unread run is forgotten.
        if ((unreedmessage != null) && message.getMsgId().equals(unreedmessage.getMsgId())
                && (mInfoMessageViewGroup.getVisibility() == View.VISIBLE) && !listFragment.isLoading()) {
            mInfoMessageViewGroup.setVisibility(View.GONE);
            unreaditems.clear();
        }
        boolean clickable = true;
        View rowView;
        switch (type) {
            case 100:
                rowView = getViewTextIncoming(position, convertView, message);
                break;
            case 101:
                rowView = getViewTextOutgoing(position, convertView, message);
                break;
            // Codes 127 to 130 share the image and video handlers with 102 to 105.
            case 102:
            case 127:
                rowView = getViewImageIncoming(position, convertView, message);
                break;
            case 103:
            case 128:
                rowView = getViewImageOutgoing(position, convertView, message);
                break;
            case 104:
            case 129:
                rowView = getViewVideoIncoming(position, convertView, message);
                break;
            case 105:
            case 130:
                rowView = getViewVideoOutgoing(position, convertView, message);
                break;
            case 106:
                rowView = getViewLocationIncoming(position, convertView, message);
                break;
            case 107:
                rowView = getViewLocationOutgoing(position, convertView, message);
                break;
            case 108:
                rowView = getViewVoiceIncoming(position, convertView, message);
                break;
            case 109:
                rowView = getViewVoiceOutgoing(position, convertView, message);
                break;
            case 110:
                rowView = getViewStickerIncoming(position, convertView, message);
                break;
            case 111:
                rowView = getViewStickerOutgoing(position, convertView, message);
                break;
            case 112:
                rowView = getViewFileIncoming(position, convertView, message);
                break;
            case 113:
                rowView = getViewFileOutgoing(position, convertView, message);
                break;
            // The ten codes 116 to 125 all draw a group info row.
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
                rowView = getViewGroupInfo(position, convertView, message);
                clickable = false;
                break;
            case 126:
                rowView = getViewUnreadInfo(position, convertView, message);
                clickable = false;
                break;
            case 131:
            	rowView = getViewSystemInvite(position, convertView, message);
                clickable = false;
            	break;
            // Unknown codes fall back to a text row chosen by direction.
            default:
                if (message.isIncoming()) {
                    rowView = getViewTextIncoming(position, convertView, message);
                } else {
                    rowView = getViewTextOutgoing(position, convertView, message);
                }
                break;
        }
        // The listeners are rebuilt on each bind so they capture the row's current position.
        if (clickable) {
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SelectedIthemsOnClickFunctionality(position, rowView);
                    mScreenChat.hideBottomView();
                }
            });
    
            rowView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, rowView);
                }
            });
        }

        // contains relies on the message's equals, so a replaced object is found only after
        // replaceMessage or updateItem has swapped it into the selection.
        if (mMenu4Chat != null && mMenu4Chat.getSelectedMessages().contains(message)) {
            rowView.setBackgroundColor(black_20_percent_opacity);
        } else {
            rowView.setBackgroundColor(0);
        }

        return rowView;
    }

	/**
	 * Same build, fill and update pattern for system invite rows. They reuse BubbleHolder and
	 * never set messageId.
	 */
	private View getViewSystemInvite(int position, View convertView, ZangiMessage message) {
        BubbleHolder holder;
        
        if (convertView == null) {
        	holder = new BubbleHolder();
        	convertView = buildViewSystemInvite(message,holder, position);
        	convertView.setTag(holder);
        }else {
        	holder = (BubbleHolder)convertView.getTag();
        }
        
        holder.rootView = convertView;
        fillViewSystemInvite(message,holder, position);
        updateViewSystemInvite(message,holder, position);
        return convertView;
      
	}

	/**
	 * Inflates the system row, mirrored for left-handed users, and reuses the incoming-message
	 * view ids.
	 */
	private View buildViewSystemInvite(final ZangiMessage message, BubbleHolder holder, final int position) {
        View rowView;
        if (isLeftHanded){
        	rowView = mInflater.inflate(R.layout.message_row_system_left, null);
        } else {
        	rowView = mInflater.inflate(R.layout.message_row_system, null);
        }        

        holder.groupText = (TextView) rowView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) rowView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (LinearLayout) rowView.findViewById(R.id.incoming_message_layout);
        holder.avatarImage = (ImageView) rowView.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) rowView.findViewById(R.id.contact_name);
        holder.messageText = (TextView) rowView.findViewById(R.id.incoming_message);
        holder.timeText = (TextView) rowView.findViewById(R.id.message_incoming_date);
        holder.linkThumb = (ImageView) rowView.findViewById(R.id.link_thumb);
        holder.statusText = (TextView) rowView.findViewById(R.id.link_description);
        holder.cloudLayout = (RelativeLayout) rowView.findViewById(R.id.layout_cloud_incoming);
        holder.cloudLayout.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);
        // The invite button is kept in the divider field.
        holder.divider = rowView.findViewById(R.id.btn_invite_friends);
        
        return rowView;
	}

	

	/**
	 * Binds the time, sender name, bubble style and highlighted text, adds web and phone links,
	 * loads a link preview when that is enabled, and shows the invite button until the invitation
	 * expires.
	 */
	private void fillViewSystemInvite(final ZangiMessage message, BubbleHolder holder, final int position) {
        String timestamp = DateUtils.formatTimeShort(message.getTime().longValue(), mContext);
        holder.timeText.setText(timestamp);
        
        setGroupChatContactName(holder.nameText, holder.timeText, message);
        
        // The first message of a run gets the avatar, a tailed grey bubble and a 5 dp top margin;
        // later ones get a plain bubble and no margin.
        if (message.isFirstInGroup()) {
            holder.avatarImage.setVisibility(View.VISIBLE);
            avatarInitialLoader.displayImage(message.getFrom(), holder.avatarImage, R.drawable.chat_default_avatar);
            if (isLeftHanded){
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.cloudLayout,DisplayUtils.dpToPx(5));
        } else {
            holder.avatarImage.setVisibility(View.GONE);
            if (isLeftHanded){
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.cloudLayout,0);
        }

        // Uncached text is rendered here without being stored; cached spans are used as they are.
        if (!smiliesMap.containsKey(message.getMsgId())) {
	        String capturedMsg = message.getMsg();
			StringBuilder html = new StringBuilder();
	        if (SmileUtils.replaceSmilesInto(capturedMsg, html)) {
	            Spanned span = Html.fromHtml(html.toString(), new SmileImageGetter(res, false), null);
	            CharSequence text = null;
	            text = span;
                UiUtils.replaceImageSpans(html, span);
	            if (text == null) {
	                text = StringUtils.emptyString();
	            }
		        DisplayUtils.setHighlightedText(holder.messageText, text, getSearchKey(), TextView.BufferType.SPANNABLE);
	        } else {
		        DisplayUtils.setHighlightedText(holder.messageText, capturedMsg, getSearchKey(), TextView.BufferType.SPANNABLE);
	        }
        } else {
	        DisplayUtils.setHighlightedText(holder.messageText, smiliesMap.get(message.getMsgId()), getSearchKey(), TextView.BufferType.SPANNABLE);
        }
        
        // Web URLs are linked first and digit runs second; the movement method reports taps
        // together with the row position.
        Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
        Linkify.addLinks(holder.messageText, patern, "tel:");
		holder.messageText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView,position, mLinkMovementMethodClickListener));
		holder.messageText.setLinksClickable(true);
		
        // checkString is false only for the stored marker "none", which the preview code writes
        // after a failed lookup, so a failed preview is not retried.
        if (checkString(message.getExtra())) {        	
        	if (WispEngine.getInstance().getConfigurationService().isLinkPreviewEnabled()) {
        		loadLinkInfo(message, holder.messageText, holder.statusText, holder.linkThumb, holder.bubbleLayout, holder ,position);
        	}
        } else {
        	holder.linkThumb.setVisibility(View.GONE);
        	holder.statusText.setVisibility(View.GONE);
        	holder.messageText.setMaxWidth(maxBubbleWidth);
        }
        
        // Rows without system info leave the invite button as it was.
        final SystemMessageInfo systemInfo = message.getSystemMessageInfo();
        if(systemInfo != null){
        	// Expiry is the message time plus getDay days. Example: 3 days adds 259200000 ms;
        	// after that the invite button is hidden and loses its listener.
        	long expDate = TimeUnit.DAYS.toMillis(systemInfo.getDay())+message.getTime();
	        int verifyCode = View.GONE;
	        long currentTime = System.currentTimeMillis();
	        View.OnClickListener viewGroupListener = null;
	        if (currentTime > expDate) {
	        	verifyCode = View.GONE;
	        } else {
	        	verifyCode = View.VISIBLE;
		        viewGroupListener = new View.OnClickListener() {
	                    @Override
	                    public void onClick(View arg0) {
	                        // The extras pass the required invite count, the gift code and the
	                        // invite-friends action to MultiSelectListFragment.
	                        Intent intent = new Intent();
	                        intent.putExtra(AppConstants.MIN_INVITATION_COUNT, systemInfo.getCount());
	                        intent.putExtra(AppConstants.INVITATION_GIFT_CODE, systemInfo.getCode());
	                        intent.putExtra(AppConstants.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactActionType.INVITE_FRIENDS_FOR_GET_GIFT);
	                        ((WispEngine) WispEngine.getInstance()).getScreenService().showFragmentWithIntent(MultiSelectListFragment.class,
	                                intent, null, false);
	                    }
		    	 };
	        }
	        holder.divider.setVisibility(verifyCode);
			holder.divider.setOnClickListener(viewGroupListener);
        }
	}

	/**
	 * A tap on the bubble opens the text menu unless selection mode is on. The date header follows
	 * isShowDate.
	 */
	private void updateViewSystemInvite(final ZangiMessage message, BubbleHolder holder, int position) {
        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "ON_CLICK onClick incomingMessageLayout");
                if (!isInSelectedMode()) {
                    menuDialogForTextMessage(message.getMsg(), mContext, message);
                }
            }
        });
        
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
	}

	/**
	 * Selection mode means at least one message is selected; without a menu it is never on.
	 */
	private boolean isInSelectedMode(){
		return mMenu4Chat != null && mMenu4Chat.getSelectedMessages() != null && !mMenu4Chat.getSelectedMessages().isEmpty();
	}

    /**
     * Starts selection only when nothing is selected yet: the item is added and highlighted, and
     * returning true consumes the long press. During selection a long press returns false and
     * changes nothing.
     */
    private boolean SelectedIthemsOnLongClickFunctionality(int position, View view) {
        boolean handled = false;
        if (mMenu4Chat != null && mMenu4Chat.getSelectedMessages().size() == 0) {
            ZangiMessage item = getItem(position);
            mMenu4Chat.addMessage(item);
            view.setBackgroundColor(black_20_percent_opacity);
            handled = true;
        }
        return handled;
    }

    /**
     * During selection a tap toggles the item and its highlight. Removing the last one hides the
     * bar, because updateCount hides it at 0, and that ends selection mode.
     */
    private void SelectedIthemsOnClickFunctionality(int position, View view) {
        if (mMenu4Chat != null) {
            List<ZangiMessage> list = mMenu4Chat.getSelectedMessages();
            if (list.size() > 0) {
                ZangiMessage item = getItem(position);
                if (list.contains(item)) {
                    mMenu4Chat.removeMessage(item);
                    view.setBackgroundColor(0);
                } else {
                    mMenu4Chat.addMessage(item);
                    view.setBackgroundColor(black_20_percent_opacity);
                }
            } else {
                // Outside selection mode a tap only clears the row's background.
                view.setBackgroundColor(0);
            }
        }
    }

	/**
	 * Info rows use HeaderHolder. The title shows the relative date when isShowDate is set, and
	 * ChatHelper writes the event text.
	 */
	private View getViewGroupInfo(int position, View convertView, final ZangiMessage model) {
		View result;
		HeaderHolder holder;

		if (convertView == null) {
			holder = new HeaderHolder();
			result = buildGroupInfoView(model, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (HeaderHolder) result.getTag();
		}

		if (model.isShowDate()) {
			holder.container.setVisibility(View.VISIBLE);
			holder.titleText.setText(getConversationGroup(model));

		} else {
			holder.container.setVisibility(View.GONE);
		}
		ChatHelper.setGroupEventText(mContext, holder.subtitleText, model);

		return result;
	}

	/**
	 * The info row has no click handling of its own.
	 */
	private View buildGroupInfoView(ZangiMessage model, HeaderHolder holder, int position) {
		View root = mInflater.inflate(R.layout.message_row_group_info, null);
		holder.titleText = (TextView) root.findViewById(R.id.group_text);
		holder.container = (LinearLayout) root.findViewById(R.id.group_layout);
		holder.subtitleText = (TextView) root.findViewById(R.id.group_info_text);
		return root;
	}

	/**
	 * Reuses the cached holder or builds a new row, then runs fill and update.
	 */
	private View getViewFileOutgoing(int position, View convertView, final ZangiMessage model) {
		View result;
		AudioBubbleHolder holder;

		if (convertView == null) {
			holder = new AudioBubbleHolder();
			result = buildFileOutgoingView(model, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (AudioBubbleHolder) result.getTag();
		}

		// messageId is set before fill, so transfer callbacks registered in fill compare against
		// the message this row now shows.
		holder.setMessageId(model.getMsgId());
		holder.rootView = result;

		fillFileOutgoingView(model, holder, position);
		updateFileOutgoingView(model, holder, position);

		return result;
	}

	/**
	 * Same pattern for incoming file rows, with messageId set before fill for the transfer
	 * callbacks.
	 */
	private View getViewFileIncoming(int position, View convertView, final ZangiMessage message) {
		View result;
		AudioHolder holder;

		if (convertView == null) {
			holder = new AudioHolder();
			result = buildFileIncomingView(message, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (AudioHolder) result.getTag();
		}

		holder.setMessageId(message.getMsgId());
		holder.rootView = result;

		fillFileIncomingView(message, holder, position);
		updateFileIncomingView(message, holder, position);

		return result;
	}

    /**
     * Text rows do not set messageId, since they register no transfer listener.
     */
    private View getViewTextIncoming(int position, View convertView, ZangiMessage message) {
        View result;
        IncomingTextHolder holder;

        if (convertView == null) {
            holder = new IncomingTextHolder();
            result = buildTextIncomingView(message, holder, position);
            result.setTag(holder);
        } else {
            result = convertView;
            holder = (IncomingTextHolder) result.getTag();
        }

        holder.rootView = result;

        fillTextIncomingView(message, holder, position);
        updateTextIncomingView(message, holder, position);

        return result;
    }

    /**
     * The marker row keeps its date header hidden.
     */
    private View getViewUnreadInfo(int position, View convertView, ZangiMessage model) {
		View result;
		EmptyHolder holder;
		if (convertView == null) {
			holder = new EmptyHolder();
			result = buildUnreadInfoView(holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (EmptyHolder) result.getTag();
		}
		holder.groupLayout.setVisibility(View.GONE);
		return result;
	}

    /**
     * Tapping the marker removes it and refreshes the list.
     */
    private View buildUnreadInfoView(EmptyHolder holder, int position) {
		View root = mInflater.inflate(R.layout.message_row_unread_info, null);
		holder.groupText = (TextView) root.findViewById(R.id.group_text);
		holder.groupLayout = (LinearLayout) root.findViewById(R.id.group_layout);
		root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeUnreadInfoMessage();
                notifyDataSetChanged();
            }
        });
		return root;
	}

    /**
     * Voice rows set messageId because fill may register a receive-progress listener.
     */
    private View getViewVoiceIncoming(int position, View convertView, ZangiMessage message) {
        View result;
        VoiceIncomingHolder holder;

        if (convertView == null) {
            holder = new VoiceIncomingHolder();
            result = buildVoiceIncomingView(message, holder, position);
            result.setTag(holder);
        } else {
            result = convertView;
            holder = (VoiceIncomingHolder) result.getTag();
        }

        holder.setMessageId(message.getMsgId());
        holder.rootView = result;

        fillVoiceIncomingView(message, holder, position);
        updateVoiceIncomingView(message, holder, position);

        return result;
    }

    /**
     * Outgoing text rows bind through fill, then update.
     */
    private View getViewTextOutgoing(int position, View convertView, final ZangiMessage message) {
        View result;
        TextOutgoingHolder holder;

        if (convertView == null) {
            holder = new TextOutgoingHolder();
            result = buildTextOutgoingView(message, holder, position);
            result.setTag(holder);
        } else {
            result = convertView;
            holder = (TextOutgoingHolder) result.getTag();
        }

        holder.rootView = result;

        fillTextOutgoingView(message, holder, position);
        updateTextOutgoingView(message, holder, position);

        return result;
    }

    /**
     * Outgoing voice rows set messageId for the send-progress listener.
     */
    private View getViewVoiceOutgoing(int position, View convertView, final ZangiMessage message) {
        View result;
        OutgoingAudioHolder holder;

        if (convertView == null) {
            holder = new OutgoingAudioHolder();
            result = buildVoiceOutgoingView(message, holder, position);
            result.setTag(holder);
        } else {
            result = convertView;
            holder = (OutgoingAudioHolder) result.getTag();
        }

        holder.setMessageId(message.getMsgId());
        holder.rootView = result;

        fillVoiceOutgoingView(message, holder, position);
        updateVoiceOutgoingView(message, holder, position);

        return result;
    }

	/**
	 * Location rows follow no transfer and leave messageId unset.
	 */
	private View getViewLocationIncoming(int position, View convertView, ZangiMessage message) {
		View result;
		CloudFileHolder holder;

		if (convertView == null) {
			holder = new CloudFileHolder();
			result = buildLocationIncomingView(message, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (CloudFileHolder) result.getTag();
		}

		holder.rootView = result;

		fillLocationIncomingView(message, holder, position);
		updateLocationIncomingView(message, holder, position);

		return result;
	}

	private View getViewLocationOutgoing(int position, View convertView, ZangiMessage message) {
		View result;
		CloudMessageHolder holder;

		if (convertView == null) {
			holder = new CloudMessageHolder();
			result = buildLocationOutgoingView(message, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (CloudMessageHolder) result.getTag();
		}

		holder.rootView = result;

		fillLocationOutgoingView(message, holder, position);
		updateLocationOutgoingView(message, holder, position);

		return result;
	}

	/**
	 * Incoming image rows set messageId for the download listener registered in update.
	 */
	private View getViewImageIncoming(int position, View convertView, final ZangiMessage message) {
		View result;
		ArcDownloadHolder holder;

		if (convertView == null) {
			holder = new ArcDownloadHolder();
			result = buildImageIncomingView(message, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (ArcDownloadHolder) result.getTag();
		}

		holder.setMessageId(message.getMsgId());
		holder.rootView = result;

		fillImageIncomingView(message, holder, position);
		updateImageIncomingView(message, holder, position);

		return result;
	}

	/**
	 * Outgoing image rows set messageId for the upload listener registered in fill.
	 */
	private View getViewImageOutgoing(int position, View convertView, ZangiMessage message) {
		View result;
		ImageOutgoingHolder holder;

		if (convertView == null) {
			holder = new ImageOutgoingHolder();
			result = buildImageOutgoingView(message, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (ImageOutgoingHolder) result.getTag();
		}

		holder.setMessageId(message.getMsgId());
		holder.rootView = result;

		fillImageOutgoingView(message, holder, position);
		updateImageOutgoingView(message, holder, position);

		return result;
	}

	/**
	 * Incoming video rows set messageId for the download listener registered in update.
	 */
	private View getViewVideoIncoming(int position, View convertView, ZangiMessage message) {
		View result;
		VideoIncomingHolder holder;

		if (convertView == null) {
			holder = new VideoIncomingHolder();
			result = buildVideoIncomingView(message, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (VideoIncomingHolder) result.getTag();
		}

		holder.setMessageId(message.getMsgId());
		holder.rootView = result;

		fillVideoIncomingView(message, holder, position);
		updateVideoIncomingView(message, holder, position);

		return result;

	}

	/**
	 * Outgoing video rows set messageId for the upload listener in update and for compression
	 * updates.
	 */
	private View getViewVideoOutgoing(int position, View convertView, ZangiMessage message) {
		View result;
		VideoOutgoingHolder holder;

		if (convertView == null) {
			holder = new VideoOutgoingHolder();
			result = buildVideoOutgoingView(message, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (VideoOutgoingHolder) result.getTag();
		}

		holder.setMessageId(message.getMsgId());
		holder.rootView = result;

		fillVideoOutgoingView(message, holder, position);
		updateVideoOutgoingView(message, holder, position);

		return result;
	}

	/**
	 * Incoming sticker rows follow no transfer; loading is left to the sticker loaders.
	 */
	private View getViewStickerIncoming(int position, View convertView, ZangiMessage message) {
		View result;
		StickerIncomingHolder holder;

		if (convertView == null) {
			holder = new StickerIncomingHolder();
			result = buildStickerIncomingView(message, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (StickerIncomingHolder) result.getTag();
		}

		holder.rootView = result;

		fillStickerIncomingView(message, holder, position);
		updateStickerIncomingView(message, holder, position);

		return result;
	}

	/**
	 * Outgoing sticker rows bind time and image in fill and taps in update.
	 */
	private View getViewStickerOutgoing(int position, View convertView, ZangiMessage message) {
		View result;
		ImageTextHolder holder;

		if (convertView == null) {
			holder = new ImageTextHolder();
			result = buildStickerOutgoingView(message, holder, position);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (ImageTextHolder) result.getTag();
		}

		holder.rootView = result;

		fillStickerOutgoingView(message, holder, position);
		updateStickerOutgoingView(message, holder, position);

		return result;
	}

	/**
	 * Inflates the incoming file row and caches its views. The field names do not match the view
	 * ids; see AudioHolder.
	 */
	private View buildFileIncomingView(ZangiMessage model, AudioHolder holder, int position) {
		View root;
        if (isLeftHanded) {
            root = mInflater.inflate(R.layout.message_row_file_incoming_left, null);
        } else {
            root = mInflater.inflate(R.layout.message_row_file_incoming, null);
        }
		holder.groupText = (TextView) root.findViewById(R.id.group_text);
		holder.groupLayout = (LinearLayout) root.findViewById(R.id.group_layout);
		holder.thumbnail = (ImageView) root.findViewById(R.id.contact_avatar);
		holder.title = (TextView) root.findViewById(R.id.contact_name);
        holder.bubbleLayout = (LinearLayout) root.findViewById(R.id.outgoing_message_layout);
		holder.cloudLayout = (RelativeLayout) root.findViewById(R.id.layout_cloud_incoming);
		holder.playButton = (ImageView) root.findViewById(R.id.outgoing_file_status_image);
		holder.cancelButton = (ImageView) root.findViewById(R.id.play_button);
		holder.seekBar = (SeekBar) root.findViewById(R.id.player_seek_bar);
        holder.progressBar = (ProgressBar) root.findViewById(R.id.file_progress_bar);
		holder.sizeText = (TextView) root.findViewById(R.id.file_extension);
		holder.durationText = (TextView) root.findViewById(R.id.doc_file_name);
		holder.fileSizeLabel = (TextView) root.findViewById(R.id.audio_file_name);
        UiUtils.applyFont(holder.durationText);
        UiUtils.applyFont(holder.fileSizeLabel);
		holder.statusText = (TextView) root.findViewById(R.id.message_outgoing_date);
		// The bubble width is fixed to maxBubbleWidth, and the avatar starts hidden until fill
		// decides.
		holder.bubbleLayout.getLayoutParams().width = maxBubbleWidth;
        holder.statusIcon = (ImageView) root.findViewById(R.id.reload_button_incoming);
        holder.thumbnail.setVisibility(View.GONE);
		return root;
	}

	/**
	 * Binds the time, sender name, run styling and date header. While a download with a transfer
	 * id and status -3 is under way, it registers a listener that drives the progress bar and
	 * button states.
	 */
	private void fillFileIncomingView(final ZangiMessage model, final AudioHolder holder, int position) {
		holder.statusText.setText(DateUtils.formatTimeShort(model.getTime(), mContext));
		setGroupChatContactName(holder.title, holder.statusText, model);
		if (model.isFirstInGroup()) {
			holder.thumbnail.setVisibility(View.VISIBLE);
            avatarInitialLoader.displayImage(model.getFrom(), holder.thumbnail, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);

            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
			setBubbleMargin(holder.cloudLayout, DisplayUtils.dpToPx(5));
		} else {
			holder.thumbnail.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
			setBubbleMargin(holder.cloudLayout, 0);
		}

		if (model.isShowDate()) {
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupText.setText(getConversationGroup(model));
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}

		// Any other state clears the holder's listener and hides the progress bar, so a recycled
		// row shows no old progress.
		if (model.getFileTransferId() > 0 && model.getMsgStatus() == -3) {
			holder.setTransferListener(new TransferListener2() {
				@Override
				public void onProgress(int id, long progress) {
					// The case-insensitive id check drops callbacks that reach a row now showing
					// another message.
					if (model.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.progressBar.getVisibility() != View.VISIBLE) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                        if (holder.statusIcon.getVisibility() != View.GONE) {
                            holder.statusIcon.setVisibility(View.GONE);
                        }
                        setVoiceButtonState(holder.cancelButton, false);
                        setVoiceButtonState(holder.playButton, false);
                        FileExtensionType type = FileUtils.getFileExtensionType(model.getZangiFileInfo().getFileType());
                        UiUtils.setFileIconBackground(holder.playButton, type);
					}
				}

				// On error the file icon takes the resend drawable, both buttons are dimmed and
				// disabled, and the retry icon appears.
				@Override
				public void onError(int id) {
					if (model.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
						holder.playButton.setBackgroundResource(R.drawable.vois_msg_resend);
						holder.progressBar.setVisibility(View.GONE);
                        setVoiceButtonState(holder.cancelButton, false);
                        setVoiceButtonState(holder.playButton, false);
                        holder.statusIcon.setVisibility(View.VISIBLE);
					}
				}

				// On completion the type icon returns, both buttons are enabled again, and
				// progress and retry are hidden.
				@Override
                public void onComplete(int id, String filePath) {
                    if (model.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        FileExtensionType type = FileUtils.getFileExtensionType(model.getZangiFileInfo().getFileType());
                        UiUtils.setFileIconBackground(holder.playButton, type);
                        setVoiceButtonState(holder.cancelButton, true);
                        setVoiceButtonState(holder.playButton, true);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(int id) {
                }

				@Override
				public void onStart() {
				}

				@Override
				public void onResult(int nTransId, Object result) {
				}

				@Override
				public void onDone(int nTransId) {
				}
			});

			WispEngine.getInstance().getMessagingService().setTransferCallback(model, holder.getTransferListener());
		} else {
			holder.setTransferListener(null);
			holder.progressBar.setVisibility(View.GONE);
		}
	}

    /**
     * Audio files show the seek bar and play button and hide the text; other files show the text
     * instead. It then wires the taps, the seek bar and the retry, and sets the icons from the
     * message status and the player state.
     */
    private void updateFileIncomingView(final ZangiMessage message, final AudioHolder holder, final int position) {
        final FileExtensionType fileExtensionType = FileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
        switch (fileExtensionType) {
            case AUDIO: {
                getRecordService().resetSeekBar(message.getMsgId(), holder.seekBar);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.GONE);
                break;
            }
            default: {
                holder.seekBar.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Size and extension come from the message's file info, which the file-info pass reads
        // ahead of time.
        holder.fileSizeLabel.setText(FileUtils.formatFileSize(message.getZangiFileInfo().getFileSize(), false));
        holder.sizeText.setText(UiUtils.formatFileExtension(fileExtensionType, message.getZangiFileInfo().getFileType()));

        // One long-press listener is shared by the bubble and the icon, and starts selection for
        // the whole row.
        final View.OnLongClickListener longClickEvent = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        };
        holder.bubbleLayout.setOnLongClickListener(longClickEvent);
        holder.playButton.setOnLongClickListener(longClickEvent);

        // The retry icon downloads again, using the icon view to show the type while the download
        // runs.
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    downloadFileMessage(message, holder.playButton, fileExtensionType);
                }
            }
        });
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    // Example: file name "report" with type "pdf" opens the files directory plus
                    // "report.pdf".
                    String path = StorageFacade.wispFilesDir + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                    FileUtils.openFile(path, mActivity);
                }
            }
        });

        holder.durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    String path = StorageFacade.wispFilesDir + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                    FileUtils.openFile(path, mActivity);
                }
            }
        });

        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                }
            }
        });

        // Starting a drag shows the play icon; releasing seeks the player for this message id to
        // the bar's position.
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                holder.cancelButton.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getRecordService().seek(message.getFilePath(), message.getMsgId(), seekBar);
            }
        });

        // The audio button plays the incoming file from the files directory path, not from the
        // message's file path.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    try {
                        String path = StorageFacade.wispFilesDir + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();

                        // The icon is chosen from the player's paused state just before play is
                        // called.
                        if (getRecordService().isPaused()) {
                            holder.cancelButton.setImageResource(R.drawable.audio_file_msg_pause);
                        } else {
                            holder.cancelButton.setImageResource(R.drawable.vois_msg_play);
                        }

                        getRecordService().play(path, message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        Logger.error(TAG, e.toString());
                    }
                }
            }
        });

        buildAvatarClickListener(holder.thumbnail, message);

        // Status -4 shows the retry icon and disables both buttons.
        if (message.getMsgStatus() == -4) {
            holder.statusIcon.setVisibility(View.VISIBLE);

            setVoiceButtonState(holder.cancelButton, false);
            setVoiceButtonState(holder.playButton, false);
        } else {
            setVoiceButtonState(holder.playButton, true);
            holder.statusIcon.setVisibility(View.GONE);
            // The pause icon shows only when the player's current path equals this message id and
            // its state is IN_PLAY.
            if (getRecordService().getCurrentFilePath().equals(message.getMsgId()) && getRecordService().getPlayState().equals(VoiceMessageManager.RecordState.IN_PLAY)) {
                holder.cancelButton.setImageResource(R.drawable.audio_file_msg_pause);
            } else {
                holder.cancelButton.setImageResource(R.drawable.vois_msg_play);
            }
        }
        UiUtils.setFileIconBackground(holder.playButton, fileExtensionType);

        DisplayUtils.setHighlightedText(holder.durationText, message.getMsg(), getSearchKey(), TextView.BufferType.SPANNABLE);
    }

    /**
     * Inflates the outgoing file row and caches its views; see AudioBubbleHolder for what each
     * field holds.
     */
    private View buildFileOutgoingView(final ZangiMessage message, final AudioBubbleHolder holder, final int position) {
        View convertView;
        if(isLeftHanded)
            convertView = mInflater.inflate(R.layout.message_row_file_outgoing_left, null);
        else
            convertView = mInflater.inflate(R.layout.message_row_file_outgoing, null);

        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);
        holder.playButton = (ImageView) convertView.findViewById(R.id.outgoing_file_status_image);
        holder.cancelButton = (ImageView) convertView.findViewById(R.id.play_button);
        holder.seekBar = (SeekBar) convertView.findViewById(R.id.player_seek_bar);
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.file_progress_bar);
        holder.timeText = (TextView) convertView.findViewById(R.id.file_extension);
        holder.durationText = (TextView) convertView.findViewById(R.id.doc_file_name);
        holder.sizeText = (TextView) convertView.findViewById(R.id.audio_file_name);
        UiUtils.setRtlTextDirection(holder.durationText);
        UiUtils.setRtlTextDirection(holder.sizeText);

        holder.statusText = (TextView) convertView.findViewById(R.id.message_outgoing_date);
        holder.avatar = (ImageView) convertView.findViewById(R.id.reload_button_outgoing);

        holder.bubbleLayout.getLayoutParams().width = maxBubbleWidth;

        return convertView;
    }

    /**
     * Binds the date header, text and run styling. While an upload with a transfer id and status
     * -2 is under way, it registers a listener that shows progress and hides the retry view.
     */
    private void fillFileOutgoingView(final ZangiMessage message, final AudioBubbleHolder holder, final int position) {
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        DisplayUtils.setHighlightedText(holder.durationText, message.getMsg(), getSearchKey(), TextView.BufferType.SPANNABLE);

        if (message.isFirstInGroup()) {
            if (isLeftHanded)
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            else
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            setBubbleMargin(holder.bubbleLayout, DisplayUtils.dpToPx(5));
        } else {
            if (isLeftHanded)
            holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            else
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green);

            setBubbleMargin(holder.bubbleLayout, 0);
        }

        // Any other state clears the listener and hides the progress bar.
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onCancelled(int transferId) {

                }

                @Override
                public void onProgress(int transferId, long progress) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.progressBar.getVisibility() != View.VISIBLE) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                        if (holder.avatar.getVisibility() != View.GONE) {
                            holder.avatar.setVisibility(View.GONE);
                        }
                        FileExtensionType fileExtensionType = FileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
                        UiUtils.setFileIconBackground(holder.playButton, fileExtensionType);
                    }
                }

                @Override
                public void onComplete(int transferId, String data) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.avatar.setVisibility(View.GONE);
                        FileExtensionType fileExtensionType = FileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
                        UiUtils.setFileIconBackground(holder.playButton, fileExtensionType);
                    }
                }

                // An upload error hides progress and shows the retry view.
                @Override
                public void onError(int transferId) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.avatar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(int transferId, Object data) {

                }

                @Override
                public void onDone(int transferId) {

                }
            });
            WispEngine.getInstance().getMessagingService().setTransferCallback(message, holder.getTransferListener());
        } else {
            holder.setTransferListener(null);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Like the incoming update, but outgoing files open from the message's own file path, retry
     * uploads instead of downloading, and the time shows a status icon.
     */
    private void updateFileOutgoingView(final ZangiMessage message, final AudioBubbleHolder holder, final int position) {
        final FileExtensionType fileExtensionType = FileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
        switch (fileExtensionType) {
            case AUDIO: {
                getRecordService().resetSeekBar(message.getMsgId(), holder.seekBar);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.GONE);
                break;
            }
            default: {
                holder.seekBar.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.VISIBLE);
                break;
            }
        }

        // The size comes from the message itself here, while the incoming row reads it from the
        // file info.
        holder.sizeText.setText(FileUtils.formatFileSize(message.getFileSize(), false));
        holder.timeText.setText(UiUtils.formatFileExtension(fileExtensionType, message.getZangiFileInfo().getFileType()));

        final View.OnLongClickListener longClickEvent = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        };
        holder.bubbleLayout.setOnLongClickListener(longClickEvent);
        holder.playButton.setOnLongClickListener(longClickEvent);

        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                }
            }
        });

        // The retry view uploads again when not in selection mode.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    uploadFileMessage(message, holder.playButton, fileExtensionType);
                }
            }
        });
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    // Outgoing files open from the path stored on the message.
                    FileUtils.openFile(message.getFilePath(), mActivity);
                }
            }
        });

        holder.durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    FileUtils.openFile(message.getFilePath(), mActivity);
                }
            }
        });

        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                holder.cancelButton.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getRecordService().seek(message.getFilePath(), message.getMsgId(), seekBar);
            }
        });

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    try {
                        if (getRecordService().isPaused()) {
                            holder.cancelButton.setImageResource(R.drawable.audio_file_msg_pause);
                        } else {
                            holder.cancelButton.setImageResource(R.drawable.vois_msg_play);
                        }

                        getRecordService().play(message.getFilePath(), message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        Logger.error(TAG, e.toString());
                    }
                }
            }
        });
        holder.statusText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));

        // Status icon choice: below 1 shows trying, 1 sent, 2 delivered, and higher values leave
        // the drawable as it was. Seen replaces whatever was set.
        if (message.getMsgStatus() < 1) {
            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else {
            if (message.getMsgStatus() == 1) {
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (message.getMsgStatus() == 2) {
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }

        // The seen check comes last, so it overrides the delivery icon.
        if (message.isSeen()) {
            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }

        // The play button is enabled only while the recorder reports READY.
        setVoiceButtonState(holder.cancelButton, getRecordService().getRecordState().equals(VoiceMessageManager.RecordState.READY));

        if (getRecordService().getCurrentFilePath().equals(message.getMsgId()) && getRecordService().getPlayState().equals(VoiceMessageManager.RecordState.IN_PLAY)) {
            holder.cancelButton.setImageResource(R.drawable.audio_file_msg_pause);
        } else {
            holder.cancelButton.setImageResource(R.drawable.vois_msg_play);
        }

        UiUtils.setFileIconBackground(holder.playButton, fileExtensionType);

        DisplayUtils.setHighlightedText(holder.durationText, message.getMsg(), getSearchKey(), TextView.BufferType.SPANNABLE);

        // Status -4 shows the retry view; every other status hides it.
        if (message.getMsgStatus() == -4) {
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the incoming text row (mirrored when left-handed) and caches its views. The link
     * thumbnail and description go into linkThumb and statusText.
     */
    private View buildTextIncomingView(ZangiMessage message, final IncomingTextHolder holder, final int position) {
        View convertView;
        if(isLeftHanded)
            convertView = mInflater.inflate(R.layout.message_row_incoming_left, null);
        else
            convertView = mInflater.inflate(R.layout.message_row_incoming, null);

        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.incoming_message_layout);
        holder.avatarImage = (ImageView) convertView.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
        holder.messageText = (TextView) convertView.findViewById(R.id.incoming_message);
        holder.timeText = (TextView) convertView.findViewById(R.id.message_incoming_date);
        holder.linkThumb = (ImageView) convertView.findViewById(R.id.link_thumb);
        holder.statusText = (TextView) convertView.findViewById(R.id.link_description);
        holder.cloudLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_incoming);

        holder.cloudLayout.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * Inflates the incoming voice row, choosing the mirrored layout when isLeftHanded is set, and
     * caches its child views in the holder. The view id does not match the field name: statusIcon
     * holds the reload button. The fill and update methods rely on this pairing.
     */
    private View buildVoiceIncomingView(ZangiMessage message, VoiceIncomingHolder holder, int position) {
        View view;
        if (isLeftHanded) {
            view = mInflater.inflate(R.layout.message_row_voice_incoming_left, null);
        } else {
            view = mInflater.inflate(R.layout.message_row_voice_incoming, null);
        }
        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.bodyLayout = (LinearLayout) view.findViewById(R.id.incoming_message_layout);
        holder.avatarImage = (ImageView) view.findViewById(R.id.contact_avatar);
        holder.senderNameText = (TextView) view.findViewById(R.id.contact_name);
        holder.actionIcon = (ImageView) view.findViewById(R.id.voice_play_button);
        holder.durationText = (TextView) view.findViewById(R.id.incoming_voice_duration);
        holder.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
        holder.statusIcon = (ImageView) view.findViewById(R.id.reload_button_incomming);
        holder.dateText = (TextView) view.findViewById(R.id.message_incoming_date);
        holder.cloudLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
        holder.cloudLayout.setVisibility(View.VISIBLE);
        holder.durationText.setVisibility(View.VISIBLE);
        holder.bodyLayout.getLayoutParams().width = maxBubbleWidth;
        holder.progressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
        return view;
    }

    /**
     * Binds the time, sender name, run styling, date header and duration, and follows the download
     * while one is under way.
     */
    private void fillVoiceIncomingView(ZangiMessage message, VoiceIncomingHolder holder, int position) {
        holder.dateText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        setGroupChatContactName(holder.senderNameText, holder.dateText, message);
        if (message.isFirstInGroup()) {
            holder.avatarImage.setVisibility(View.VISIBLE);
            avatarInitialLoader.displayImage(message.getFrom(), holder.avatarImage, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.bodyLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.bodyLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.cloudLayout, DisplayUtils.dpToPx(5));
        } else {
            holder.avatarImage.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.bodyLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.bodyLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.cloudLayout, 0);
        }
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // The message text holds the voice duration, which setVoiceDuration formats into the view.
        UiUtils.setVoiceDuration(message.getMsg(), holder.durationText);
        // While the voice file is still being received, show its progress and keep the play button disabled
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onError(int requestId) {}

                @Override
                public void onProgress(int requestId, long progress) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.progressBar.getVisibility() != View.VISIBLE) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                        setVoiceButtonState(holder.actionIcon, false);
                    }
                }

                @Override
                public void onComplete(int requestId, String result) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.progressBar.setVisibility(View.GONE);
                        setVoiceButtonState(holder.actionIcon, true);
                    }
                }

                @Override
                public void onDone(int requestId) {}

                @Override
                public void onStart() {}

                @Override
                public void onResult(int requestId, Object object) {}

                @Override
                public void onCancelled(int requestId) {}
            });
            WispEngine.getInstance().getMessagingService().setTransferCallback(message, holder.getTransferListener());
        } else {
            holder.setTransferListener((TransferListener2) null);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Wires selection, seeking, playback and retry for an incoming voice row, then sets the button
     * state and duration from the message status and the player.
     */
    private void updateVoiceIncomingView(ZangiMessage message, VoiceIncomingHolder holder, int position) {
        holder.bodyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSelectedMode()){
                    SelectedIthemsOnClickFunctionality(position,holder.rootView);
                }
            }
        });
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        };
        // The seek bar is reset for this message id before new listeners are attached.
        getRecordService().resetSeekBar(message.getMsgId(), holder.seekBar);
        holder.bodyLayout.setOnLongClickListener(longClickListener);
        holder.actionIcon.setOnLongClickListener(longClickListener);
        holder.seekBar.setOnLongClickListener(longClickListener);
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                holder.actionIcon.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getRecordService().seek(message.getFilePath(), message.getMsgId(), seekBar);
            }
        });
        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()){
                    SelectedIthemsOnClickFunctionality(position,holder.rootView);
                } else {
                    try {
                        // Playback reads the files directory plus the message id plus ".m4a",
                        // while seeking uses the message's file path.
                        File file = new File(StorageFacade.wispFilesDir + message.getMsgId() + ".m4a");
                        if (getRecordService().isPaused()) {
                            holder.actionIcon.setImageResource(R.drawable.audio_file_msg_pause);
                        } else {
                            holder.actionIcon.setImageResource(R.drawable.vois_msg_play);
                        }
                        getRecordService().play(file.getAbsolutePath(), message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The reload icon downloads again without checking selection mode.
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadVoiceMessage(message, holder.actionIcon);
            }
        });

        buildAvatarClickListener(holder.avatarImage, message);

        if (message.getMsgStatus() == -4) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            setVoiceButtonState(holder.actionIcon, false);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }

        // Status -1 disables playing. Otherwise the live duration shows while this message is the
        // one playing, and the stored duration shows otherwise.
        if (message.getMsgStatus() == -1) {
            setVoiceButtonState(holder.actionIcon, false);
        } else if (getRecordService().getCurrentFilePath().equals(message.getMsgId()) && getRecordService().getPlayState().equals(VoiceMessageManager.RecordState.IN_PLAY)) {
            holder.actionIcon.setImageResource(R.drawable.audio_file_msg_pause);
            holder.durationText.setText(getRecordService().getDurationText());
        } else {
            holder.actionIcon.setImageResource(R.drawable.vois_msg_play);
            UiUtils.setVoiceDuration(message.getMsg(), holder.durationText);
        }
    }

    /**
     * Disabled buttons are dimmed to half opacity and enabled ones restored to full.
     */
    private void setVoiceButtonState(View button, boolean isEnabled) {
        if (isEnabled) {
            button.setAlpha((float) 1);
            button.setEnabled(true);
        } else {
            button.setAlpha((float) 0.5);
            button.setEnabled(false);
        }
    }

    /**
     * Inflates the outgoing voice row and caches its views; see OutgoingAudioHolder.
     */
    private View buildVoiceOutgoingView(ZangiMessage message, OutgoingAudioHolder holder, int position) {
        View view;
        if (isLeftHanded) {
            view = mInflater.inflate(R.layout.message_row_voice_outgoing_left, null);
        } else {
            view = mInflater.inflate(R.layout.message_row_voice_outgoing, null);
        }
        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.container = (LinearLayout) view.findViewById(R.id.outgoing_message_layout);
        holder.titleText = (TextView) view.findViewById(R.id.outgoing_voice_message);
        holder.icon = (ImageView) view.findViewById(R.id.outgoing_voice_play_button);
        holder.avatar = (ImageView) view.findViewById(R.id.reload_button_outgoing);
        holder.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
        holder.bubble = (RelativeLayout) view.findViewById(R.id.layout_cloud_outgoing);
        holder.timeText = (TextView) view.findViewById(R.id.message_outgoing_date);
        holder.bubble.setVisibility(View.VISIBLE);
        holder.titleText.setVisibility(View.VISIBLE);
        // The bubble is fixed to maxBubbleWidth, the same width as the incoming voice bubble.
        holder.container.getLayoutParams().width = maxBubbleWidth;
        holder.progressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
        return view;
    }

    /**
     * Binds the date header, run styling and duration, and follows the upload while it runs.
     */
    private void fillVoiceOutgoingView(ZangiMessage message, OutgoingAudioHolder holder, int position) {
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
            setBubbleMargin(holder.container, DisplayUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
            setBubbleMargin(holder.container, 0);
        }

        UiUtils.setVoiceDuration(message.getMsg(), holder.titleText);
        // While the voice file is still being sent, show its progress
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onError(int requestId) {}

                @Override
                public void onProgress(int requestId, long progress) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onComplete(int requestId, String result) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onDone(int requestId) {}

                @Override
                public void onStart() {}

                @Override
                public void onResult(int requestId, Object object) {}

                @Override
                public void onCancelled(int requestId) {}
            });
            WispEngine.getInstance().getMessagingService().setTransferCallback(message, holder.getTransferListener());
        } else {
            holder.setTransferListener((TransferListener2) null);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Wires selection, seeking, playback and retry for an outgoing voice row, then sets the status
     * icon, retry view and play state.
     */
    private void updateVoiceOutgoingView(ZangiMessage message, OutgoingAudioHolder holder, int position) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSelectedMode()){
                    SelectedIthemsOnClickFunctionality(position,holder.rootView);
                }
            }
        });
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return SelectedIthemsOnLongClickFunctionality(position,holder.rootView);
            }
        };
        holder.container.setOnLongClickListener(longClickListener);
        holder.icon.setOnLongClickListener(longClickListener);
        getRecordService().resetSeekBar(message.getMsgId(), holder.seekBar);
        holder.seekBar.setOnLongClickListener(longClickListener);
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                holder.icon.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getRecordService().seek(message.getFilePath(), message.getMsgId(), seekBar);
            }
        });
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()){
                    SelectedIthemsOnClickFunctionality(position,holder.rootView);
                } else {
                    String filePath = message.getFilePath();
                    try {
                        if (getRecordService().isPaused()) {
                            holder.icon.setImageResource(R.drawable.audio_file_msg_pause);
                        } else {
                            holder.icon.setImageResource(R.drawable.vois_msg_play);
                        }
                        getRecordService().play(filePath, message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The retry view uploads again and resets the play icon, without checking selection mode.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadVoiceMessage(message, holder.icon);
            }
        });
        holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        if (message.getMsgStatus() < 1) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else {
            if (message.getMsgStatus() == 1) {
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (message.getMsgStatus() == 2) {

                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }
        if (message.isSeen()) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }

        // The play button is enabled only while the recorder reports READY.
        setVoiceButtonState(holder.icon, getRecordService().getRecordState().equals(VoiceMessageManager.RecordState.READY));
        if (message.getMsgStatus() == -4) {
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }

        // While this message plays, its title shows the player's running duration text.
        if (getRecordService().getCurrentFilePath().equals(message.getMsgId()) && getRecordService().getPlayState().equals(VoiceMessageManager.RecordState.IN_PLAY)) {
            holder.icon.setImageResource(R.drawable.audio_file_msg_pause);
            holder.titleText.setText(getRecordService().getDurationText());
        } else {
            holder.icon.setImageResource(R.drawable.vois_msg_play);
            UiUtils.setVoiceDuration(message.getMsg(), holder.titleText);
        }
    }


	/**
	 * Binds an incoming text bubble: time, orientation, sender name, run styling, smiley text with
	 * search highlight, links, and the link preview.
	 */
	private void fillTextIncomingView(final ZangiMessage message, final IncomingTextHolder holder, final int position) {
		holder.timeText.setText(DateUtils.formatTimeShort(message.getTime().longValue(), mContext));
		// Orientation is set before the text so setOrientation can read the cached width for this
		// id.
		setOrientation(message, holder.bubbleLayout);
		setGroupChatContactName(holder.nameText, holder.timeText, message);
		if (message.isFirstInGroup()) {
			holder.avatarImage.setVisibility(View.VISIBLE);
			avatarInitialLoader.displayImage(message.getFrom(), holder.avatarImage, R.drawable.chat_default_avatar);

			if (isLeftHanded) {
				holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
			} else {
				holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
			}
			setBubbleMargin(holder.cloudLayout, DisplayUtils.dpToPx(5));
		} else {
			holder.avatarImage.setVisibility(View.GONE);
			if (isLeftHanded) {
				holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
			} else {
				holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble);

			}
			setBubbleMargin(holder.cloudLayout, 0);
		}
		if (!smiliesMap.containsKey(message.getMsgId())) {
			String text = message.getMsg();
			StringBuilder result = new StringBuilder();
			if (SmileUtils.replaceSmilesInto(text, result)) {
				Spanned cont = Html.fromHtml(result.toString(), new SmileImageGetter(res, false), null);
				UiUtils.replaceImageSpans(result, cont);
				CharSequence content = (cont != null) ? cont : StringUtils.emptyString();
				DisplayUtils.setHighlightedText(holder.messageText, content, getSearchKey(), TextView.BufferType.SPANNABLE);
			} else {
				DisplayUtils.setHighlightedText(holder.messageText, text, getSearchKey(), TextView.BufferType.SPANNABLE);
			}
		} else {
			DisplayUtils.setHighlightedText(holder.messageText, smiliesMap.get(message.getMsgId()), getSearchKey(), TextView.BufferType.SPANNABLE);
		}
		// Web links first, then digit runs as tel: links; the same order is used in every text
		// row.
		Linkify.addLinks(holder.messageText, (int)Linkify.WEB_URLS);
		Linkify.addLinks(holder.messageText,patern ,"tel:");
		// The movement method reports taps with the row position to
		// mLinkMovementMethodClickListener.
		holder.messageText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
		holder.messageText.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		holder.messageText.setLinksClickable(true);
		// A null or non-"none" extra means a preview may exist; with previews turned off the text
		// is just capped at maxBubbleWidth.
		if (checkString(message.getExtra())) {
			if (WispEngine.getInstance().getConfigurationService().isLinkPreviewEnabled()) {
				loadLinkInfo(message, holder.messageText, holder.statusText, holder.linkThumb, holder.bubbleLayout, holder, position);
			} else {
				holder.messageText.setMaxWidth(maxBubbleWidth);
			}
		} else {
			holder.linkThumb.setVisibility(View.GONE);
			holder.statusText.setVisibility(View.GONE);
			holder.messageText.setMaxWidth(maxBubbleWidth);
		}
	}

	/**
	 * Text containing a line break always stacks vertically. Otherwise the time sits beside the
	 * text when the cached or freshly measured width is below maxBubbleWidth. Example: 510 px
	 * against 777 px gives horizontal, 800 px gives vertical. A fresh measurement is not cached.
	 */
	private void setOrientation(ZangiMessage message, LinearLayout container) {
		if (UiUtils.containsLineBreak(message.getMsg())) {
			container.setOrientation(LinearLayout.VERTICAL);
		} else {
			float dateTextWidth;
			// Without cached spans the raw message text is measured, so smiley images are not
			// counted.
			if (dynamicWidthMap.containsKey(message.getMsgId())) {
				dateTextWidth = dynamicWidthMap.get(message.getMsgId());
			} else {
				String colourText =  DateUtils.formatTimeShort(message.getTime().longValue(), mContext);
				SpannableString spannable = new SpannableString(colourText);
				dateTextWidth = getWidth(smiliesMap.containsKey(message.getMsgId()) ? smiliesMap.get(message.getMsgId()) : new SpannableString(message.getMsg()), spannable, msg_text_size, date_text_size, additional_dimensions, mContext);
			}
			// Equality counts as too wide.
			if (dateTextWidth < maxBubbleWidth) {
				container.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				container.setOrientation(LinearLayout.VERTICAL);
			}
		}
	}

	/**
	 * Adds the text width at message size, the time width at date size, and the fixed extra.
	 */
	private float getWidth(final Spanned cont, final Spanned spannable, final float msgTextSize, final float dateTextSize, final int additional_dimensions,final Context context) {
		float textWidth = UiUtils.measureSpannedWidth(cont, msgTextSize, context);
		float spannedWidth = UiUtils.measureSpannedWidth(spannable, dateTextSize, context);
		textWidth += spannedWidth + additional_dimensions;
		return textWidth;
	}

	/**
	 * Works on the spans Linkify just added: only the first URL counts, and a tel: link means no
	 * preview. With a web link it makes the description and image open that URL, stacks the bubble
	 * vertically, and shows a cached thumbnail with the stored title. Without a cached file it
	 * downloads a direct .jpg or .png URL, or fetches page metadata with LinkPreviewTask.
	 */
	private void loadLinkInfo(final ZangiMessage message, final TextView messageText, final TextView statusText, final ImageView linkThumb, LinearLayout bubbleLayout, final BaseMessageHolder holder, final int position) {
		long startTime = System.currentTimeMillis();
		// The text must already be set as spannable, which setHighlightedText does with
		// BufferType.SPANNABLE.
		final Spannable spannable = (Spannable)messageText.getText();
		final URLSpan[] links = spannable.getSpans(0, spannable.length(), URLSpan.class);
		// Only the first span decides; a message whose first link is a number gets no preview even
		// if a web link follows.
		if (links.length != 0 && !links[0].getURL().startsWith("tel:")) {
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.debug(TAG, "ON_CLICK onClick linkDescription");
					if (isInSelectedMode()) {
						SelectedIthemsOnClickFunctionality(position, holder.rootView);
					} else {
						Intent goToWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].getURL()));
						goToWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(goToWeb);
					}
				}
			};
			OnLongClickListener longClickListener = new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
				}
			};
			statusText.setOnClickListener(clickListener);
			statusText.setOnLongClickListener(longClickListener);
			linkThumb.setOnClickListener(clickListener);
			linkThumb.setOnLongClickListener(longClickListener);
			// A preview always stacks the bubble vertically, overriding setOrientation.
			bubbleLayout.setOrientation(LinearLayout.VERTICAL);
			// The thumbnail is cached under the link thumb directory plus message id plus ".jpg",
			// the same name loadImage writes.
			String filePath = StorageFacade.linkThumbDir + message.getMsgId() + ".jpg";
			File file = new File(filePath);
			if (file.exists()) {
				linkThumb.setVisibility(View.VISIBLE);
				linkImageLoader.displayImage(filePath, linkThumb, 0);
				statusText.setVisibility(View.VISIBLE);
				// With a preview shown, the text is narrowed to 200 dp.
				messageText.setMaxWidth(DisplayUtils.dpToPx(200));
				statusText.setText(message.getExtra());
			} else {
				// Case-insensitive suffix check: "photo.PNG" counts as an image URL.
				String url = links[0].getURL();
				if (url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".png")) {
					loadImage(url, linkThumb, message);
				} else {
					new LinkPreviewTask(linkThumb, message, messageText, statusText).execute(url);
				}
			}
		} else {
			linkThumb.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			messageText.setMaxWidth(maxBubbleWidth);
		}

	}

	/**
	 * Downloads a bitmap on the main executor and saves it as JPEG, quality 85, to the link thumb
	 * directory plus the message id plus ".jpg", creating the directory if needed. The imageView
	 * argument is not used. On success the list refreshes so the next bind finds the file; on
	 * failure the message extra becomes "none" and is stored.
	 */
	void loadImage(final String imageUrl, final ImageView imageView, final ZangiMessage message) {
		AsyncTask<Bitmap, Void, Bitmap> asyncTask = new AsyncTask<Bitmap, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Bitmap... params) {
				return downloadBitmap(params);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				onBitmapLoaded(bitmap);
			}

			protected Bitmap downloadBitmap(Bitmap... params) {
				Bitmap bitmap = null;
				if (imageUrl != null) {
					try {
						// A URL containing "maxresdefault.jpg" is fetched with "default.jpg" in
						// its place.
						String url = imageUrl.replace("maxresdefault.jpg", "default.jpg");
						URL myFileUrl = new URL(url);
						HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
						InputStream is = null;
						FileOutputStream fos = null;
						try {
							conn.setDoInput(true);
							conn.connect();

							is = conn.getInputStream();

							BitmapFactory.Options options = new BitmapFactory.Options();
							bitmap = BitmapFactory.decodeStream(is, null, options);
							// A response that does not decode returns null before anything is
							// written.
							if (bitmap == null) {
								return null;
							}

							File directory = new File(StorageFacade.linkThumbDir);
							if (!directory.exists()) {
								directory.mkdirs();
							}
							File mypath = new File(directory, message.getMsgId() + ".jpg");
							fos = new FileOutputStream(mypath);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
							fos.flush();
						} finally {
							try {
								if (fos != null) {
									fos.close();
								}
							} finally {
								if (is != null) {
									is.close();
								}
								conn.disconnect();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				return bitmap;
			}

			// Runs from onPostExecute on the UI thread, so refreshing and storing here are on the
			// main thread.
			protected void onBitmapLoaded(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				if (bitmap != null) {
					notifyDataSetChanged();
				} else {
					message.setExtra("none");
					WispEngine.getInstance().getStorageService().updateMessage(message);
				}
			}
		};
		asyncTask.executeOnExecutor(ZangiApplication.getMainExecutorService());
	}

	/**
	 * Sets long-press selection and the tap menu on the bubble, wires the avatar, and shows the
	 * date header. An edited message has its cached spans dropped and fill runs again, so the new
	 * text shows, with the edited mark left of the time.
	 */
	private void updateTextIncomingView(final ZangiMessage message, final IncomingTextHolder holder, final int position) {
		holder.bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.debug(TAG, "ON_CLICK onLongClick incomingMessageLayout");
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debug(TAG, "ON_CLICK onClick incomingMessageLayout");
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				} else {
					menuDialogForTextMessage(message.getMsg(), mContext, message);
				}
			}
		});
		buildAvatarClickListener(holder.avatarImage, message);
		if (message.isShowDate()) {
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupText.setText(getConversationGroup(message));
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}

		// 0 clears any left drawable a recycled row still carried.
		int rightImage = 0;
		// Fill runs a second time for edited messages only.
		if (message.isEdited()) {
			smiliesMap.remove(message.getMsgId());
			fillTextIncomingView(message, holder, position);
			rightImage = R.drawable.edited_incoming;
		}
		holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, 0, 0);
	}

	/**
	 * Opens the contact info screen for the given id; a null id does nothing.
	 */
	private void avatarClickFunctional(Long contactExtId) {
		if (contactExtId != null) {
			BaseActionFragment.getScreenService().showFragmentWithIntent(ContactInfoFragment.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle.class).putExtra("com.zalrebex.wispapp.selectedcontactextid", contactExtId), mActivity, Boolean.valueOf(true));
		}
	}

	/**
	 * Returns false only for the literal "none"; null and any other text give true.
	 */
	private boolean checkString(String str) {
		boolean result = true;
		if (str != null && str.equals("none")) {
			result = false;
		}
		return result;
	}

	/**
	 * Inflates the outgoing text row, mirrored for left-handed users, and caches its views.
	 */
	private View buildTextOutgoingView(final ZangiMessage message, final TextOutgoingHolder holder, final int position) {
		View convertView;
		if (isLeftHanded) {
			convertView = mInflater.inflate(R.layout.message_row_outgoing_left, null);
		} else {
			convertView = mInflater.inflate(R.layout.message_row_outgoing, null);
		}
		holder.groupText = (TextView)convertView.findViewById(R.id.group_text);
		holder.groupLayout = (LinearLayout)convertView.findViewById(R.id.group_layout);
		holder.container = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);
		holder.messageText = (TextView) convertView.findViewById(R.id.outgoing_message);
		holder.linkThumb = (ImageView) convertView.findViewById(R.id.link_thumb);
		// This holder keeps the link description view in editedText.
		holder.editedText = (TextView) convertView.findViewById(R.id.link_description);
		holder.bubbleLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_outgoing);
		holder.timeText = (TextView) convertView.findViewById(R.id.message_outgoing_date);
		holder.bubbleLayout.setVisibility(View.VISIBLE);
		holder.messageText.setVisibility(View.VISIBLE);
        return  convertView;
	}

	/**
	 * Binds an outgoing text bubble: run styling, smiley text with highlight, links, orientation
	 * and the link preview.
	 */
	private void fillTextOutgoingView(final ZangiMessage message, final TextOutgoingHolder holder, final int position) {
		if (message.isFirstInGroup()) {
			if (isLeftHanded) {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
			} else {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail);
			}
			setBubbleMargin(holder.container, DisplayUtils.dpToPx(5));
		} else {
			if (isLeftHanded) {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_green_left);
			} else {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_green);
			}
			setBubbleMargin(holder.container, 0);
		}
		if (!smiliesMap.containsKey(message.getMsgId())) {
			String text = message.getMsg();
			StringBuilder result = new StringBuilder();
			if (SmileUtils.replaceSmilesInto(text, result)) {
				Spanned cont = Html.fromHtml(result.toString(), new SmileImageGetter(res, false), null);
				UiUtils.replaceImageSpans(result, cont);
				CharSequence spanned = (cont != null) ? cont : StringUtils.emptyString();
				DisplayUtils.setHighlightedText(holder.messageText, spanned, getSearchKey(), TextView.BufferType.SPANNABLE);
			} else {
				DisplayUtils.setHighlightedText(holder.messageText, text, getSearchKey(), TextView.BufferType.SPANNABLE);
			}
		} else {
			DisplayUtils.setHighlightedText(holder.messageText, smiliesMap.get(message.getMsgId()), getSearchKey(), TextView.BufferType.SPANNABLE);
		}
		Linkify.addLinks(holder.messageText, (int)Linkify.WEB_URLS);
		Linkify.addLinks(holder.messageText, patern ,"tel:");
		holder.messageText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
		holder.messageText.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.debug(TAG, "ON_CLICK onLongClick outgoingMessage");
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		holder.messageText.setLinksClickable(true);
		// Orientation is set after the text here, and a preview in loadLinkInfo then forces
		// vertical.
		setOrientation(message, holder.container);
		if (checkString(message.getExtra())) {
			if (WispEngine.getInstance().getConfigurationService().isLinkPreviewEnabled()) {
				loadLinkInfo(message, holder.messageText, holder.editedText, holder.linkThumb, holder.container, holder, position);
			} else {
				holder.messageText.setMaxWidth(maxBubbleWidth);
			}
		} else {
			holder.linkThumb.setVisibility(View.GONE);
			holder.editedText.setVisibility(View.GONE);
			holder.messageText.setMaxWidth(maxBubbleWidth);
		}
	}

	/**
	 * Wires long-press selection and the tap menu, the date header and the time. The edited mark
	 * goes on the left of the time and the delivery status on the right.
	 */
	private void updateTextOutgoingView(final ZangiMessage message, final TextOutgoingHolder holder, final int position) {
		holder.container.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.debug(TAG, "ON_CLICK onLongClick outgoingMessageLayout");
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debug(TAG, "ON_CLICK onClick outgoingMessageLayout");
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				} else {
					menuDialogForTextMessage(message.getMsg(), mContext, message);
				}
			}
		});
		if (message.isShowDate()) {
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupText.setText(getConversationGroup(message));
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}
		holder.timeText.setText(DateUtils.formatTimeShort(message.getTime().longValue(), mContext));
		int rightImage = 0;
		// An edited message re-renders through fill after dropping its cached spans.
		if (message.isEdited()) {
			rightImage = R.drawable.edited_outgoing;
			smiliesMap.remove(message.getMsgId());
			fillTextOutgoingView(message, holder, position);
		}
		// Status below 1 shows trying and 1 sent; 2 delivered and seen are checked separately and
		// override it.
		if (message.getMsgStatus() < 1) {
			holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, R.drawable.status_trying, 0);
		} else if (message.getMsgStatus() == 1) {
			holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, R.drawable.status_sent, 0);
		}
		if (message.getMsgStatus() == 2) {
			holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, R.drawable.status_delivered, 0);
		}
		if (message.isSeen()) {
			holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, R.drawable.status_seen, 0);
		}
	}

    /**
     * Inflates the incoming location row and caches its views; see CloudFileHolder.
     */
    private View buildLocationIncomingView(final ZangiMessage message, final CloudFileHolder holder, final int position) {
        View conversationItem;

        if (isLeftHanded) {
            conversationItem = mInflater.inflate(R.layout.message_row_map_incoming_left, null);
        } else {
            conversationItem = mInflater.inflate(R.layout.message_row_map_incoming, null);
        }

        holder.cloudLayout = (RelativeLayout) conversationItem.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout = (RelativeLayout) conversationItem.findViewById(R.id.incoming_message);
        holder.icon = (ImageView) conversationItem.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) conversationItem.findViewById(R.id.contact_name);
        holder.actionText = (TextView) conversationItem.findViewById(R.id.incoming_map_description_text);
        UiUtils.setRtlTextDirection(holder.actionText);
        holder.avatarImage = (ImageView) conversationItem.findViewById(R.id.map_incoming_image);
        holder.groupText = (TextView) conversationItem.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) conversationItem.findViewById(R.id.group_layout);
        holder.dateText = (TextView) conversationItem.findViewById(R.id.message_incoming_date);

        holder.cloudLayout.setVisibility(LinearLayout.VISIBLE);
        conversationItem.setTag(holder);
        return conversationItem;
    }

    /**
     * Binds the time, sender name, photo-style bubble and run margin, the map preview, and the
     * address lookup.
     */
    private void fillLocationIncomingView(final ZangiMessage message, final CloudFileHolder holder, final int position) {
        holder.dateText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        setGroupChatContactName(holder.nameText, holder.dateText, message);
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_photo);
            }
            setBubbleMargin(holder.cloudLayout, DisplayUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_photo);
            }
            setBubbleMargin(holder.cloudLayout, 0);
        }
        // The map preview is read from StorageFacade.tempDir under the message id plus ".png".
        // The outgoing row uses the same path, so both directions show the same cached file, with
        // R.drawable.map as the fallback.
        mapImageLoader.displayImage(StorageFacade.tempDir + message.getMsgId() + ".png", holder.avatarImage, R.drawable.map);
        detectAdress(holder.actionText, message);
    }

    /**
     * A tap on the map opens the map screen unless selection mode is on; a long press starts
     * selection. Also sets the avatar tap, date header, and avatar visibility.
     */
    private void updateLocationIncomingView(final ZangiMessage message, final CloudFileHolder holder, final int position) {

        holder.avatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onMapClickHandler(message.getMsgInfo());
                }
            }

        });

        holder.avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        // The avatar opens the chat's contact or starts a chat with the sender.
        buildAvatarClickListener(holder.icon, message);
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        if (message.isFirstInGroup()) {
            holder.icon.setVisibility(View.VISIBLE);
            avatarInitialLoader.displayImage(message.getFrom(), holder.icon, R.drawable.chat_default_avatar);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the outgoing location row; see CloudMessageHolder for the field roles.
     */
    private View buildLocationOutgoingView(final ZangiMessage message, final CloudMessageHolder holder, final int position) {
        View conversationItem;
        if (isLeftHanded) {
            conversationItem = mInflater.inflate(R.layout.message_row_map_outgoing_left, null);
        } else {
            conversationItem = mInflater.inflate(R.layout.message_row_map_outgoing, null);
        }
        holder.groupText = (TextView) conversationItem.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) conversationItem.findViewById(R.id.group_layout);
        // The address view also gets right-to-left text direction support.
        holder.timeText = (TextView) conversationItem.findViewById(R.id.outgoing_map_description);
        UiUtils.setRtlTextDirection(holder.timeText);
        holder.bubbleLayout = (RelativeLayout) conversationItem.findViewById(R.id.outgoing_message_map);
        holder.avatarImage = (ImageView) conversationItem.findViewById(R.id.map_outgoing_image);
        holder.cloudLayout = (RelativeLayout) conversationItem.findViewById(R.id.layout_cloud_outgoing);
        holder.nameText = (TextView) conversationItem.findViewById(R.id.message_outgoing_date);
        holder.cloudLayout.setVisibility(LinearLayout.VISIBLE);
        conversationItem.setTag(holder);

        return conversationItem;
    }

    /**
     * A tap reads the conversation's external id at that moment: a positive id opens contact info,
     * otherwise the screen starts a chat with the message's sender.
     */
    private void buildAvatarClickListener(ImageView imageView, final ZangiMessage message) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id comes from the conversation, not from the message sender.
                Long contactId = zangiChat.getExtId();
                if (contactId > 0) {
                    avatarClickFunctional(contactId);
                } else {
                    mScreenChat.initChat(message.getFrom(), null);
                }
            }
        });
    }

    /**
     * Binds the time, photo-style bubble and margin, date header, map preview and address.
     */
    private void fillLocationOutgoingView(ZangiMessage message, final CloudMessageHolder holder, int position) {
        holder.nameText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);
            }
            setBubbleMargin(holder.bubbleLayout, DisplayUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_photo);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        // Outgoing rows read the same cached map file as incoming ones, with R.drawable.map as the
        // fallback.
        mapImageLoader.displayImage(StorageFacade.tempDir + message.getMsgId() + ".png", holder.avatarImage, R.drawable.map);
        detectAdress(holder.timeText, message);
    }

    /**
     * Wires selection and the map tap, then the time with the delivery status icon.
     */
    private void updateLocationOutgoingView(final ZangiMessage message, final CloudMessageHolder holder, final int position) {
        holder.avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onMapClickHandler(message.getMsgInfo());
                }
            }
        });

        holder.nameText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));

        if (message.getMsgStatus() < 1) {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else {
            if (message.getMsgStatus() == 1) {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (message.getMsgStatus() == 2) {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }
        if (message.isSeen()) {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    /**
     * Inflates the incoming image row and resets its arc to 0 before first use.
     */
    private View buildImageIncomingView(final ZangiMessage message, final ArcDownloadHolder holder, final int position) {
        View conversationItem;
        if (isLeftHanded) {
            conversationItem = mInflater.inflate(R.layout.message_row_image_incoming_left, null);
        } else {
            conversationItem = mInflater.inflate(R.layout.message_row_image_incoming, null);
        }
        holder.avatarImage = (ImageView) conversationItem.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) conversationItem.findViewById(R.id.contact_name);
        holder.statusIcon = (ImageView) conversationItem.findViewById(R.id.reload_button_incoming);
        holder.bubbleLayout = (RelativeLayout) conversationItem.findViewById(R.id.incoming_message);
        // playIcon is the image thumbnail view; a tap on it opens the gallery.
        holder.playIcon = (ImageView) conversationItem.findViewById(R.id.file_incoming_image);
        holder.sizeText = (TextView) conversationItem.findViewById(R.id.description_text);
        holder.arcProgress = (ArcProgress) conversationItem.findViewById(R.id.image_download_progress);
        holder.arcProgress.setProgress(0);
        holder.progressLayout = (RelativeLayout) conversationItem.findViewById(R.id.layout_cloud_incoming);
        holder.progressLayout.setVisibility(LinearLayout.VISIBLE);
        holder.timeText = (TextView) conversationItem.findViewById(R.id.message_incoming_date);
        holder.groupText = (TextView) conversationItem.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) conversationItem.findViewById(R.id.group_layout);
        conversationItem.setTag(holder);

        return conversationItem;
    }

    /**
     * Binds the sender name, photo-style bubble and margin, and the caption with smileys,
     * highlight and links when there is text.
     */
    private void fillImageIncomingView(final ZangiMessage message, final ArcDownloadHolder holder, final int position) {
        setGroupChatContactName(holder.nameText, holder.timeText, message);
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_photo);
            }
            setBubbleMargin(holder.progressLayout, DisplayUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_photo);
            }
            setBubbleMargin(holder.progressLayout, 0);
        }

        // Null or empty text hides the caption.
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.sizeText.setVisibility(View.VISIBLE);
            DisplayUtils.setHighlightedText(holder.sizeText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.sizeText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.sizeText, patern, "tel:");
            holder.sizeText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.sizeText.setLinksClickable(true);
            // A tap on the caption outside a link toggles selection in selection mode and
            // otherwise only clears the background.
            holder.sizeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                }
            });
        } else {
            holder.sizeText.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the thumbnail, follows the download while one runs, wires gallery, retry and
     * selection, and sets header, avatar and status views.
     */
    private void updateImageIncomingView(final ZangiMessage message, final ArcDownloadHolder holder, final int position) {
        // Thumbnail messages load by their rel id, others by their own id.
        if (message.isThumbnailMessage()) {
            thumbnailLoader.displayImage(message.getRel(), holder.playIcon, R.drawable.deletet_file);
        } else {
            thumbnailLoader.displayImage(message.getMsgId(), holder.playIcon, R.drawable.deletet_file);
        }

        // Status -3 with a transfer id follows the download; otherwise the listener is cleared and
        // the time restored.
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onError(int error) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        interruptAnimation(holder.animator, holder.arcProgress);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int operationId, long value) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.arcProgress.getVisibility() != View.VISIBLE) {
                            holder.arcProgress.setVisibility(View.VISIBLE);
                        }
                        if (holder.statusIcon.getVisibility() != View.GONE) {
                            holder.statusIcon.setVisibility(View.GONE);
                        }
                        // Progress goes to animateArcProgress, which skips changes under 5 points,
                        // and the time text reads as downloading.
                        holder.animator = animateArcProgress(holder.animator, holder.arcProgress, (int) value, null);
                        holder.timeText.setText(R.string.download_txt);
                    }
                }

                @Override
                public void onComplete(int operationId, final String filePath) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.statusIcon.setVisibility(View.GONE);
                        // After completion the thumbnail is reloaded with refresh, then the arc
                        // finishes to 100 and hides.
                        thumbnailLoader.displayImageWithRefresh(message.getMsgId(), holder.playIcon, R.drawable.deletet_file, true);
                        endAnimation(holder.animator, holder.arcProgress, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                holder.arcProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
                    }
                }

                @Override
                public void onDone(int operationId) {
                }

                @Override
                public void onResult(int operationId, Object object) {

                }

                @Override
                public void onCancelled(int operationId) {
                }
            });

            WispEngine.getInstance().getMessagingService().setTransferCallback(message, holder.getTransferListener());

        } else {
            holder.setTransferListener(null);
            holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        }

        // Chat and id are copied out so the tap handler does not read the message later.
        final String chat = message.getChat();
        final String msgId = message.getMsgId();
        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onPictureClickHandler(chat, msgId);
                }
            }
        });

        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    downloadMessage(message, holder);
                }
            }
        });

        holder.playIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        buildAvatarClickListener(holder.avatarImage, message);

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        if (message.isFirstInGroup()) {
            holder.avatarImage.setVisibility(View.VISIBLE);
            avatarInitialLoader.displayImage(message.getFrom(), holder.avatarImage, R.drawable.chat_default_avatar);
        } else {
            holder.avatarImage.setVisibility(View.GONE);
        }
        // STATUSES
        if (message.getMsgStatus() == -1 || message.getMsgStatus() == 2) {
            // Status -1 or 2 hides retry and completes the arc; -4 shows retry and resets the arc;
            // any other status only hides retry.
            holder.statusIcon.setVisibility(View.GONE);
            endAnimation(holder.animator, holder.arcProgress, null);
        } else {
            if (message.getMsgStatus() == -4) {
                holder.statusIcon.setVisibility(View.VISIBLE);
                interruptAnimation(holder.animator, holder.arcProgress);
            } else {
                if (holder.statusIcon != null)
                    holder.statusIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates the outgoing image row and caches its views; fill and update read them through the
     * aliases below.
     */
    private View buildImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        View conversationItem;
        if (isLeftHanded) {
            conversationItem = mInflater.inflate(R.layout.message_row_image_outgoing_left, null);
        } else {
            conversationItem = mInflater.inflate(R.layout.message_row_image_outgoing, null);
        }
        holder.contentLayout = (LinearLayout) conversationItem.findViewById(R.id.layout_cloud_outgoing_file);
        holder.progressContainer = (RelativeLayout) conversationItem.findViewById(R.id.outgoing_message_file);
        holder.groupText = (TextView) conversationItem.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) conversationItem.findViewById(R.id.group_layout);
        holder.arcProgress = (ArcProgress) conversationItem.findViewById(R.id.image_upload_progress);
        holder.sizeText = (TextView) conversationItem.findViewById(R.id.message_outgoing_date);
        holder.descriptionText = (TextView) conversationItem.findViewById(R.id.outgoing_file_description);
        holder.avatar = (ImageView) conversationItem.findViewById(R.id.reload_button_outgoing);
        holder.fileIcon = (ImageView) conversationItem.findViewById(R.id.file_outgoing_image);
        // the fill and update read the same views under these names
        holder.bubbleLayout = holder.progressContainer;
        holder.timeText = holder.sizeText;
        holder.retryUploadButton = holder.avatar;
        conversationItem.setTag(holder);

        return conversationItem;
    }

    /**
     * Loads the thumbnail, sets run styling and the caption, and follows the upload while one
     * runs.
     */
    private void fillImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        // Outgoing images always load by their own id.
        thumbnailLoader.displayImage(message.getMsgId(), holder.fileIcon, R.drawable.deletet_file);
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);
            }
            setBubbleMargin(holder.contentLayout, DisplayUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_photo);
            }
            setBubbleMargin(holder.contentLayout, 0);
        }

        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            DisplayUtils.setHighlightedText(holder.descriptionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.descriptionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionText, patern, "tel:");
            holder.descriptionText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView, position,
                    mLinkMovementMethodClickListener));
            holder.descriptionText.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position,holder.rootView);
                }
            });

            holder.descriptionText.setLinksClickable(true);

        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }
        // Follow the upload progress only while the transfer is running
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(int id, Object o) {
                }

                @Override
                public void onCancelled(int id) {
                }

                @Override
                public void onProgress(int id, long percent) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if(holder.arcProgress.getVisibility()!= View.VISIBLE){
                            holder.arcProgress.setVisibility(View.VISIBLE);
                        }
                        // The animator is stored on the holder so later callbacks reuse it instead
                        // of stacking animations.
                        holder.progressAnimator =  animateArcProgress(holder.progressAnimator, holder.arcProgress, (int) percent, null);
                        // Progress hides the retry button and shows the upload label in the time
                        // view.
                        if(holder.retryUploadButton.getVisibility() == View.VISIBLE){
                            holder.retryUploadButton.setVisibility(View.GONE);
                        }

                        holder.timeText.setText(R.string.upload_txt);
                    }
                }

                @Override
                public void onComplete(int id, String localUri) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                               holder.arcProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        };

                        // Completion runs the arc to 100 and hides it when the animation ends,
                        // then restores the time.
                        endAnimation(holder.progressAnimator, holder.arcProgress, listener);
                        holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
                    }
                }

                @Override
                public void onError(int id) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.retryUploadButton.setVisibility(View.VISIBLE);
                        holder.arcProgress.setVisibility(View.GONE);
                        holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
                    }
                }

                @Override
                public void onDone(int id) {
                }
            });
            WispEngine.getInstance().getMessagingService().setTransferCallback(message, holder.getTransferListener());
        } else {
            holder.setTransferListener(null);
            holder.arcProgress.setVisibility(View.GONE);
            holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        }
    }

    /**
     * Wires long-press selection, the gallery tap and upload retry, the date header, the status
     * icon and the retry button.
     */
    private void updateImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        holder.fileIcon.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position,holder.rootView);
            }
        });
        final String chat = message.getChat();
        final String msgId = message.getMsgId();
        holder.fileIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onPictureClickHandler(chat, msgId);
                }
            }
        });
        // Retry calls uploadMessage, which acts only on status -4 while connected.
        holder.retryUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isInSelectedMode()){
                    SelectedIthemsOnClickFunctionality(position,holder.rootView);
                }else{
                    uploadMessage(message, holder);
                }
            }
        });

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        if (message.getMsgStatus() < 1) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else {
            if (message.getMsgStatus() == 1)
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            if (message.getMsgStatus() == 2)
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
        }
        if (message.getMsgStatus() == -4) {
            holder.retryUploadButton.setVisibility(View.VISIBLE);
        } else {
            holder.retryUploadButton.setVisibility(View.GONE);
        }
        if (message.isSeen()) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    // Bubble downloadable view

    private View buildVideoIncomingView(final ZangiMessage message, final VideoIncomingHolder holder, int position) {
        View row = null;
        if (isLeftHanded) {
            row = mInflater.inflate(R.layout.message_row_video_incoming_left, null);
        } else {
            row = mInflater.inflate(R.layout.message_row_video_incoming, null);
        }
        // The cloud container is shown at build time; fill sets its top margin.
        holder.cloudLayout = (RelativeLayout) row.findViewById(R.id.layout_cloud_incoming);
        holder.cloudLayout.setVisibility(View.VISIBLE);
        holder.contentContainer = (RelativeLayout) row.findViewById(R.id.incoming_message);
        holder.timeText = (TextView) row.findViewById(R.id.message_incoming_date);
        holder.avatarView = (ImageView) row.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) row.findViewById(R.id.contact_name);
        holder.groupText = (TextView) row.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) row.findViewById(R.id.group_layout);
        holder.playIcon = (ImageView) row.findViewById(R.id.play_button_in_conversation_incomig);
        holder.downloadCancelButton = (ImageView) row.findViewById(R.id.download_video_cancel_button);
        holder.arcProgress = (ArcProgress) row.findViewById(R.id.video_download_progress);
        holder.arcProgress.setProgress(0);
        holder.statusIcon = (ImageView) row.findViewById(R.id.reload_button_incoming);
        holder.fileImage = (ImageView) row.findViewById(R.id.file_incoming_image);
        holder.descriptionText = (TextView) row.findViewById(R.id.description_text);
        holder.durationText = (TextView) row.findViewById(R.id.downloadind_video_size);
        row.setTag(holder);
        return row;
    }

    /**
     * Binds the sender, run styling, the duration or size, and the caption. Progress and the
     * cancel button are reset to hidden, then shown for status -1.
     */
    private void fillVideoIncomingView(final ZangiMessage message, final VideoIncomingHolder holder, final int position) {
        setGroupChatContactName(holder.nameText, holder.timeText, message);
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.contentContainer.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left_photo);
            } else {
                holder.contentContainer.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_photo);
            }

            setBubbleMargin(holder.cloudLayout, DisplayUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.contentContainer.setBackgroundResource(R.drawable.conversation_bubble_left_photo);
            } else {
                holder.contentContainer.setBackgroundResource(R.drawable.conversation_bubble_photo);
            }
            setBubbleMargin(holder.cloudLayout, 0);
        }
        // Resetting first keeps a recycled row from showing another video's progress.
        holder.arcProgress.setVisibility(View.GONE);
        holder.downloadCancelButton.setVisibility(View.GONE);

        if(message.getMsgStatus() == -1) {
            holder.arcProgress.setVisibility(View.VISIBLE);
            holder.downloadCancelButton.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.GONE);
        }

        // This may open the file with MediaPlayer on the UI thread when no duration is stored.
        setVideoDurationText(message, holder.durationText);

        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            DisplayUtils.setHighlightedText(holder.descriptionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.descriptionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionText, patern, "tel:");
            holder.descriptionText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.descriptionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position,holder.rootView);
                }
            });
            holder.descriptionText.setLinksClickable(true);
        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }
    }

    // Shows the duration as mm:ss; falls back to the file size in MB when no duration can be read
    private void setVideoDurationText(ZangiMessage message, TextView durationView) {
        if (message.getFileDuration() != 0) {
            // Example: 125000 ms gives 125 % 60 = 5 seconds and 2 minutes, shown as 02:05. Minutes
            // wrap at 60, so whole hours are not shown.
            int seconds = (int) (message.getFileDuration() / 1000) % 60;
            int minuts = (int) ((message.getFileDuration() / (1000 * 60)) % 60);
            String minuteString = String.format(Locale.getDefault(), "%02d", new Object[]{Integer.valueOf(minuts)});
            String secondString = String.format(Locale.getDefault(), "%02d", new Object[]{Integer.valueOf(seconds)});
            String duration = minuteString + ":" + secondString;
            durationView.setText(duration);
        } else {
            // Without a stored duration, the file is opened with MediaPlayer to read one, and the
            // player is released right away.
            MediaPlayer mp = MediaPlayer.create(this.mContext, Uri.parse(message.getFilePath()));
            int duration = 0;
            if (mp != null) {
                duration = (int) mp.getDuration();
                mp.release();
            }
            if (duration != 0) {
                int seconds = (int) (duration / 1000) % 60;
                int minuts = (int) ((duration / (1000 * 60)) % 60);
                String minuteString = String.format(Locale.getDefault(), "%02d", new Object[]{Integer.valueOf(minuts)});
                String secondString = String.format(Locale.getDefault(), "%02d", new Object[]{Integer.valueOf(seconds)});
                String durationText = minuteString + ":" + secondString;
                durationView.setText(durationText);
                // A duration found this way is saved to the message and to storage, so later binds
                // skip MediaPlayer.
                message.setFileDuration(duration);
                WispEngine.getInstance().getStorageService().updateMessage(message);
            } else {
                // Example: 5500000 bytes / 1000000 = 5.50, followed by the megabyte label.
                double fileSiseMByte = message.getFileSize() / (float)(1000 * 1000);
                durationView.setText(String.format(Locale.getDefault(), "%.2f %s", fileSiseMByte, mContext.getString(R.string.megabait_text)));
            }
        }
    }

    /**
     * Loads the thumbnail, wires gallery, retry and selection taps, sets header and avatar,
     * decides play, retry and progress visibility from the status, and follows the download while
     * one runs.
     */
    private void updateVideoIncomingView(final ZangiMessage message, final VideoIncomingHolder holder, final int position) {
        if(message.isThumbnailMessage()){
            thumbnailLoader.displayImage(message.getRel(), holder.fileImage, R.drawable.deletet_file);
        }else {
            thumbnailLoader.displayImage(message.getMsgId(), holder.fileImage, R.drawable.deletet_file);
        }
        final String chat = message.getChat();
        final String msgId = message.getMsgId();
        holder.fileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onPictureClickHandler(chat, msgId);
                }
            }
        });

        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    downloadMessage(message, holder);
                }
            }
        });

        holder.fileImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position,holder.rootView);
            }
        });
        buildAvatarClickListener(holder.avatarView, message);
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        if (message.isFirstInGroup()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            avatarInitialLoader.displayImage(message.getFrom(), holder.avatarView, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView.setVisibility(View.GONE);
        }
        // Status -4 shows retry and hides progress and play; any other status except -1 hides
        // progress and retry.
        if (message.getMsgStatus() != -1) {
            if (message.getMsgStatus() == -4) {
                holder.arcProgress.setVisibility(View.GONE);
                holder.downloadCancelButton.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.playIcon.setVisibility(View.GONE);

            } else if (holder.statusIcon != null) {
                holder.arcProgress.setVisibility(View.GONE);
                holder.downloadCancelButton.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);
            }
        }

        // Taken together with the block above, the play icon ends up visible only for status 2.
        if (message.getMsgStatus() == 2 || message.getMsgStatus() == -4) {
            if (message.getMsgStatus() == -4) {
                holder.playIcon.setVisibility(View.GONE);
            } else {
                holder.playIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }

        // Follow the download progress only while the transfer is running
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {
            holder.setTransferListener(new TransferListener2() {

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(int id, Object result) {

                }

                @Override
                public void onCancelled(int id) {
                }

                @Override
                public void onProgress(int id, long percent) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if(holder.arcProgress.getVisibility()!= View.VISIBLE){
                            holder.arcProgress.setVisibility(View.VISIBLE);
                        }
                        if(holder.downloadCancelButton.getVisibility()!= View.VISIBLE){
                            holder.downloadCancelButton.setVisibility(View.VISIBLE);
                        }
                        if (holder.playIcon.getVisibility() != View.GONE) {
                            holder.playIcon.setVisibility(View.GONE);
                        }
                        if (holder.statusIcon.getVisibility() != View.GONE) {
                            holder.statusIcon.setVisibility(View.GONE);
                        }
                        holder.arcAnimator = animateArcProgress(holder.arcAnimator, holder.arcProgress, (int) percent, null);
                        holder.timeText.setText(R.string.download_txt);
                    }
                }

                @Override
                public void onComplete(int id, String path) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        // Completion re-reads the duration, since the file now exists, and reloads
                        // the thumbnail.
                        setVideoDurationText(message, holder.durationText);
                        holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
                        thumbnailLoader.displayImage(message.getMsgId(), holder.fileImage, R.drawable.deletet_file);
                        endAnimation(holder.arcAnimator, holder.arcProgress, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                holder.arcProgress.setVisibility(View.GONE);
                                holder.downloadCancelButton.setVisibility(View.GONE);
                                holder.playIcon.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }

                @Override
                public void onError(int id) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        interruptAnimation(holder.arcAnimator, holder.arcProgress);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
                    }
                }

                @Override
                public void onDone(int id) {

                }
            });
            WispEngine.getInstance().getMessagingService().setTransferCallback(message, holder.getTransferListener());
        } else {
            holder.setTransferListener(null);
            holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        }
    }

    /**
     * Inflates the outgoing video row and resets its arc to 0.
     */
    private View buildVideoOutgoingView(final ZangiMessage message, VideoOutgoingHolder holder, int position) {
        View vi;
        if (isLeftHanded)
            vi = mInflater.inflate(R.layout.message_row_video_outgoing_left, null);
        else
            vi = mInflater.inflate(R.layout.message_row_video_outgoing, null);

        holder.bubble = (RelativeLayout) vi.findViewById(R.id.outgoing_message_file);
        holder.container = (LinearLayout) vi.findViewById(R.id.layout_cloud_outgoing_file);
        holder.container.setVisibility(View.VISIBLE);

        holder.sizeText = (TextView) vi.findViewById(R.id.message_outgoing_date);
        holder.groupText = (TextView) vi.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) vi.findViewById(R.id.group_layout);
        holder.descriptionText = (TextView) vi.findViewById(R.id.outgoing_file_description);

        holder.arcProgress = (ArcProgress) vi.findViewById(R.id.arc_progress);
        holder.arcProgress.setProgress(0);
        holder.playButton = (ImageView) vi.findViewById(R.id.play_button_in_conversation_outgoing);
        holder.compressionCancelButton = (ImageView) vi.findViewById(R.id.cancel_button);
        holder.cancelButton = (ImageView) vi.findViewById(R.id.send_cancel_button);
        holder.avatar = (ImageView) vi.findViewById(R.id.reload_button_outgoing);
        holder.fileIcon = (ImageView) vi.findViewById(R.id.file_outgoing_image);

        vi.setTag(holder);
        return vi;
    }

    /**
     * Hides both cancel buttons and play, and resets the arc to 0.
     */
    private void hideViewsInStatusFaid(VideoOutgoingHolder holder) {
        holder.cancelButton.setVisibility(View.GONE);
        holder.compressionCancelButton.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
        holder.arcProgress.setProgress(0);
    }


    /**
     * Starts with progress and both cancel buttons hidden and play shown; compression updates and
     * the upload listener change these later. Then it binds run styling, the thumbnail and the
     * caption.
     */
    private void fillVideoOutgoingView(final ZangiMessage message, VideoOutgoingHolder holder, final int position) {
        holder.arcProgress.setVisibility(View.GONE);
        holder.compressionCancelButton.setVisibility(View.GONE);
        holder.cancelButton.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.VISIBLE);

        if (message.isFirstInGroup()) {
            if (isLeftHanded)
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            else
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);
            setBubbleMargin(holder.container, DisplayUtils.dpToPx(5));

        } else {
            if (isLeftHanded)
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            else
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_green_photo);
            setBubbleMargin(holder.container, 0);
        }
        // Outgoing videos load their thumbnail by their own id.
        thumbnailLoader.displayImage(message.getMsgId(), holder.fileIcon, R.drawable.deletet_file);
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            DisplayUtils.setHighlightedText(holder.descriptionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.descriptionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionText, patern, "tel:");
            holder.descriptionText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.descriptionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
            holder.descriptionText.setLinksClickable(true);
        } else
            holder.descriptionText.setVisibility(View.GONE);
    }

    /**
     * Wires the cancel buttons, gallery and retry, sets the date header, retry and play
     * visibility, the status icon, and follows the upload while one runs.
     */
    private void updateVideoOutgoingView(final ZangiMessage message, final VideoOutgoingHolder holder, final int position) {

        final String chat = message.getChat();
        final String msgId = message.getMsgId();
        // Cancelling the upload stores status -4, cancels the transfer by id, and shows the retry
        // view.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);

                else {
                    message.setStatus(-4);
                    WispEngine.getInstance().getStorageService().updateMessage(message);
                    WispEngine.getInstance().getMessagingService().cancelFileTransfer(message.getMsgId());
                    holder.cancelButton.setVisibility(View.GONE);
                    holder.arcProgress.setVisibility(View.GONE);
                    holder.avatar.setVisibility(View.VISIBLE);
                }
            }
        });
        // Cancelling compression only cancels the transfer; the row updates through
        // updateVideoCompressionItem.
        holder.compressionCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);

                else {
                    WispEngine.getInstance().getMessagingService().cancelFileTransfer(message.getMsgId());
                }
            }
        });
        holder.fileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                else {
                    onPictureClickHandler(chat, msgId);
                }
            }

        });
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                else {
                    uploadMessage(message, holder);
                }
            }

        });
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // -4 shows retry and hides play; other statuses hide retry and show play.
        if (message.getMsgStatus() == -4) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.playButton.setVisibility(View.GONE);
        } else {
            holder.avatar.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
        }

        // Long-press selection is wired on the thumbnail for every status except -5.
        if(message.getMsgStatus() != -5){

            holder.fileIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
        }

        // Status icon choice on the time view: below 1 trying, 1 sent, 2 delivered, and seen
        // overrides.
        if (message.getMsgStatus() < 1)
            holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        else {
            if (message.getMsgStatus() == 1)
                holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);

            if (message.getMsgStatus() == 2)
                holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);

        }
        if (message.isSeen()) {
            holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }

        // an upload still in progress: follow it with the arc progress
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
            // Upload progress shows the arc and the cancel button, hides retry and play, and
            // switches the time to the upload label.
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onProgress(int id, long progress) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.arcProgress.getVisibility() != View.VISIBLE) {
                            holder.arcProgress.setVisibility(View.VISIBLE);
                        }
                        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
                            holder.cancelButton.setVisibility(View.VISIBLE);
                        }
                        if (holder.avatar.getVisibility() != View.GONE) {
                            holder.avatar.setVisibility(View.GONE);
                        }
                        if (holder.playButton.getVisibility() != View.GONE){
                            holder.playButton.setVisibility(View.GONE);
                        }
                        holder.sizeText.setText(R.string.upload_txt);
                        // The animator is kept on the holder and reused by later progress calls.
                        holder.animator = animateArcProgress(holder.animator, holder.arcProgress, (int) progress, null);
                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onCancelled(int id) {
                }

                @Override
                public void onComplete(int id, String path) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.cancelButton.setVisibility(View.GONE);
                        holder.playButton.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
                        endAnimation(holder.animator, holder.arcProgress, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                holder.arcProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }

                @Override
                public void onError(int id) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        interruptAnimation(holder.animator, holder.arcProgress);
                        holder.avatar.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
                    }
                }

                @Override
                public void onDone(int id) {
                }

                @Override
                public void onResult(int id, Object arg) {
                }
            });
            WispEngine.getInstance().getMessagingService().setTransferCallback(message, holder.getTransferListener());
        } else {
            holder.setTransferListener(null);
            holder.sizeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        }

    }

    /**
     * Inflates the incoming sticker row and caches its views; see StickerIncomingHolder.
     */
    private View buildStickerIncomingView(final ZangiMessage message, final StickerIncomingHolder holder, final int position) {
        View vi;
        if (isLeftHanded)
            vi = mInflater.inflate(R.layout.message_row_sticker_incoming_left, null);
        else
            vi = mInflater.inflate(R.layout.message_row_sticker_incoming, null);

        holder.groupText = (TextView) vi.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) vi.findViewById(R.id.group_layout);
        holder.titleText = (TextView) vi.findViewById(R.id.message_incoming_date);
        holder.fileIcon = (ImageView) vi.findViewById(R.id.file_incoming_sticker);
        holder.progressBar = (ProgressBar) vi.findViewById(R.id.download_progress);
        holder.icon = (ImageView) vi.findViewById(R.id.contact_avatar);
        holder.statusIcon = (ImageView) vi.findViewById(R.id.reload_button_incoming);
        holder.sizeText = (TextView) vi.findViewById(R.id.contact_name);

        vi.setTag(holder);

        return vi;
    }

    /**
     * Binds the time and the group sender name.
     */
    private void fillStickerIncomingView(ZangiMessage message, StickerIncomingHolder holder, int position) {

        holder.titleText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        holder.titleText.setVisibility(View.VISIBLE);
        setGroupChatContactName(holder.sizeText, holder.titleText, message);
    }

    /**
     * Wires long press, avatar tap and sticker tap, sets the avatar and header, then loads the
     * sticker image by its number.
     */
    private void updateStickerIncomingView(final ZangiMessage message, StickerIncomingHolder holder, final int position) {
        holder.fileIcon.setOnLongClickListener(new View.OnLongClickListener() {
                                                   @Override
                                                   public boolean onLongClick(View view) {
                                                       return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                                                   }
                                               }
        );
        buildAvatarClickListener(holder.icon, message);
        holder.fileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                else {
                    // A tap parses the sticker name from msgInfo. A market sticker (2000 and up)
                    // whose package is missing opens the market; otherwise the sticker menu shows,
                    // and a failed parse also leads to the menu.
                    StickerFile stickerFile = getZangiStickerService().parseStickerFileName(message.getMsgInfo());
                    if (stickerFile != null && (stickerFile == null || Integer.parseInt(stickerFile.getName()) >= 2000)) {
                        if (getZangiStickerService().isStickerPackageAvailable(stickerFile.getFileName(true))) {
                            showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                        } else
                            showDownloadStickerScreen(message);
                    } else
                        showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                }
            }
        });
        if (message.isFirstInGroup()) {
            holder.icon.setVisibility(View.VISIBLE);
            avatarInitialLoader.displayImage(message.getFrom(), holder.icon, R.drawable.chat_default_avatar);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else
            holder.groupLayout.setVisibility(View.GONE);
        // The sticker type is the number taken from getName of the parsed file name; a missing or
        // non-numeric name falls back to 0.
        int stickerType = 0;
        try {
            stickerType = Integer.valueOf(getZangiStickerService().parseStickerFileName(message.getMsgInfo()).getName());
        } catch (Exception exc) {
            stickerType = 0;
        }
        // the sticker number range decides which loader shows it
        if (stickerType >= 2000) {
            // Example: 2015 loads through the market loader with a progress bar, and 1015 loads as
            // a local asset with its asset height applied.
            stickerMarketLoader.displayImageWithProgress(holder.progressBar, message, holder.fileIcon, R.drawable.sticker_loading);
        } else if (stickerType >= 1000) {
            holder.fileIcon.getLayoutParams().height = stickerLoader.getAssetHeight(message.getMsgInfo());
            stickerLoader.displayImage(message.getMsgInfo(), holder.fileIcon, 0);
        } else {
            // Number 0 looks up msgInfo in the local sticker map; a hit loads that asset path with
            // its height, and a miss loads remotely with a progress bar.
            if (stickerType == 0) {
                final String msgInfo = message.getMsgInfo();
                if (stickerLoader.getStickerMap().containsKey(msgInfo)) {
                    final String path = (String) stickerLoader.getStickerMap().get(msgInfo);
                    holder.fileIcon.getLayoutParams().height = stickerLoader.getAssetHeight(path);
                    stickerLoader.displayImage(path, holder.fileIcon, 0);
                } else {
                    stickerDefaultAmazonLoader.displayImageWithProgress(holder.progressBar, message, holder.fileIcon, R.drawable.sticker_loading);
                }
            }
        }
    }

    /**
     * Inflates the outgoing sticker row with the time caption shown.
     */
    private View buildStickerOutgoingView(ZangiMessage message, ImageTextHolder holder, int position) {
        View vi;
        if (isLeftHanded)
            vi = mInflater.inflate(R.layout.message_row_sticker_outgoing_left, null);
        else
            vi = mInflater.inflate(R.layout.message_row_sticker_outgoing, null);

        holder.image = (ImageView) vi.findViewById(R.id.file_outgoing_sticker);
        holder.caption = (TextView) vi.findViewById(R.id.message_outgoing_date);
        holder.groupText = (TextView) vi.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) vi.findViewById(R.id.group_layout);

        holder.caption.setVisibility(View.VISIBLE);
        vi.setTag(holder);
        return vi;
    }

    /**
     * Sets the time and a minimum width, then loads the sticker by number using the same ranges as
     * incoming rows, without progress bars.
     */
    private void fillStickerOutgoingView(ZangiMessage message, ImageTextHolder holder, int position) {
        String time = DateUtils.formatTimeShort(message.getTime(), mContext);
        holder.caption.setText(time);
        // Example: a 60 px time plus a 162 px stickerDateLenght gives a 222 px minimum width, so
        // the time fits beside the sticker.
        holder.image.setMinimumWidth((int) (UiUtils.measureTextWidth(time, holder.caption.getTextSize()) + stickerDateLenght));
        int stickerType = 0;
        try {
            stickerType = Integer.valueOf(getZangiStickerService().parseStickerFileName(message.getMsgInfo()).getName());
        } catch (Exception exc) {
            stickerType = 0;
        }
        if (stickerType >= 2000) {
            stickerMarketLoader.displayImage(message, holder.image, R.drawable.sticker_loading);
        } else if (stickerType >= 1000) {
            holder.image.getLayoutParams().height = stickerLoader.getAssetHeight(message.getMsgInfo());
            stickerLoader.displayImage(message.getMsgInfo(), holder.image, 0);
        } else {
            if (stickerType == 0) {
                final String msgInfo = message.getMsgInfo();
                if (stickerLoader.getStickerMap().containsKey(msgInfo)) {
                    final String path = (String) stickerLoader.getStickerMap().get(msgInfo);
                    holder.image.getLayoutParams().height = stickerLoader.getAssetHeight(path);
                    stickerLoader.displayImage(path, holder.image, 0);
                } else {
                    stickerDefaultAmazonLoader.displayImage(message, holder.image, R.drawable.sticker_loading);
                }
            }
        }
    }

    private void updateStickerOutgoingView(final ZangiMessage message, final ImageTextHolder holder, final int position) {
        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View view) {
                                                    return SelectedIthemsOnLongClickFunctionality(position,holder.rootView);
                                                }
                                            }
        );
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position,holder.rootView);
                else
                    showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
            }
        });
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else
            holder.groupLayout.setVisibility(View.GONE);

        holder.caption.setText(DateUtils.formatTimeShort(message.getTime(), mContext));


        if (message.getMsgStatus() < 1)
            holder.caption.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        else {
            if (message.getMsgStatus() == 1)
                holder.caption.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);

            if (message.getMsgStatus() == 2)
                holder.caption.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);

        }
        if (message.isSeen()) {
            holder.caption.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }


    /**
     * Counts lines split on CRLF, CR or LF. split drops trailing empty strings, so "a\n" gives 1,
     * and "" gives 1.
     */
    private static int countLines(String str) {
        String[] lines = str.split("\r\n|\r|\n");
        return lines.length;
    }


    /**
     * Reverse-geocodes the message location on the main executor and posts the first address line,
     * or the street when there is none, to the view on the UI thread. When nothing is found, the
     * view keeps whatever it showed.
     */
    private void detectAdress(final TextView addressText, final ZangiMessage message) {

        AsyncTask locationTask = new AsyncTask() {
            @Override
            protected Void doInBackground(final Object[] params) {
                // Example: msgInfo "40.1*44.5" gives latitude 40.1 and longitude 44.5.
                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                // msgInfo holds "latitude*longitude"
                double latitude = Double.parseDouble(message.getMsgInfo().substring(0, message.getMsgInfo().indexOf("*")));
                double longitude = Double.parseDouble(message.getMsgInfo().substring(message.getMsgInfo().indexOf("*") + 1, message.getMsgInfo().length()));
                List<Address> address = null;
                try {
                    address = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Copied to a final local so the UI runnable can read it.
                final List<Address> address_list = address;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (address_list != null && address_list.size() > 0) {
                            Address mAddress = address_list.get(0);
                            String addressStr = "";
                            String addressName = mAddress.getAddressLine(0);
                            if (addressName == null) {
                                addressName = mAddress.getThoroughfare();
                            }
                            addressStr += addressName + " ";
                            // A null name concatenates to "null ", which this check filters out.
                            if (!addressStr.equals("null ") && message.getMsgInfo().length()>1) {
                                addressText.setVisibility(View.VISIBLE);
                                addressText.setText(addressStr);
                            }
                        }
                    }
                });
                return null;
            }
        };
        locationTask.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
    }

    /**
     * Acts only on status -4 or an invalid file, and only while connected. A video over 20971520
     * bytes with auto-download mode 0 asks for confirmation first; otherwise the retry icon hides
     * and the download starts.
     */
    private void downloadMessage(ZangiMessage message, BaseMessageHolder holder) {
        if (message.getMsgStatus() == -4 || !message.isValidFile()) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                // The size prompt applies only to videos; images always download directly.
                if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO) && WispEngine.getInstance().getStorageService().getAutoDownloadMode() == 0 && message.getFileSize() > 20971520L) {
                    downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, holder, message);
                } else {
                    holder.statusIcon.setVisibility(View.GONE);
                    WispEngine.getInstance().getMessagingService().downloadFile(message);
                }
            } else {
                BaseActionFragment.showContextToastResId(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Re-uploads a status -4 message while connected and hides the retry view; offline shows a
     * toast.
     */
    private void uploadMessage(ZangiMessage message, BaseMessageHolder holder) {
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getMessagingService().uploadMessageFile(message);
                holder.avatar.setVisibility(View.GONE);
            } else {
                BaseActionFragment.showContextToastResId(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Re-uploads a status -4 voice message and resets the given icon to play.
     */
    private void uploadVoiceMessage(ZangiMessage message, ImageView statusIcon) {
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getMessagingService().uploadMessageFile(message);
                statusIcon.setImageResource(R.drawable.vois_msg_play);
            } else {
                BaseActionFragment.showContextToastResId(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Re-downloads a status -4 voice message and resets the given icon to play.
     */
    private void downloadVoiceMessage(ZangiMessage message, ImageView statusIcon) {
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getMessagingService().downloadFile(message);
                statusIcon.setImageResource(R.drawable.vois_msg_play);
            } else {
                BaseActionFragment.showContextToastResId(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Dialog items by index: view, delete, forward, and resend when canShowView is set; status -1
     * leaves out forward. Item 3 downloads or uploads depending on the download flag.
     */
    public void showMenuDialogForImage(String from, Context context, boolean canShowView, final ZangiMessage message, final BaseMessageHolder holder, final boolean download) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);

        LayoutInflater mLayoutInflater = LayoutInflater.from(ZangiMainApplication.getContext());
        View view = mLayoutInflater.inflate(R.layout.title_bar,null);
        final TextView textView = (TextView) view.findViewById(R.id.title_id);
        textView.setText(from);
        builder.setCustomTitle(view);

        // The index switch below depends on this order staying fixed.
        CharSequence[] imageDialogItems;
        if (canShowView) {
            imageDialogItems = new CharSequence[]{
                    ZangiMainApplication.getContext().getString(R.string.view_title),
                    ZangiMainApplication.getContext().getString(R.string.delete),
                    ZangiMainApplication.getContext().getString(R.string.forward_title),
                    ZangiMainApplication.getContext().getString(R.string.resend_title)};
        } else {
            if (message.getMsgStatus() == -1) {
                imageDialogItems = new CharSequence[]{
                        ZangiMainApplication.getContext().getString(R.string.view_title),
                        ZangiMainApplication.getContext().getString(R.string.delete)
                };
            } else {
                imageDialogItems = new CharSequence[]{
                        ZangiMainApplication.getContext().getString(R.string.view_title),
                        ZangiMainApplication.getContext().getString(R.string.delete),
                        ZangiMainApplication.getContext().getString(R.string.forward_title)};
            }
        }

        // View opens the map for a location message and the gallery for anything else.
        builder.setItems(imageDialogItems,new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        if (message.getMsgType() == ZangiMessage.MessageType.LOCATION) {
                            onMapClickHandler(message.getMsgInfo());
                        } else {
                            onPictureClickHandler(message.getChat(), message.getMsgId());
                        }
                        break;
                    case 1:
                        deleteMessage(message);
                        break;
                    case 2:
                        forwardMessage(message);
                        break;
                    case 3:
                        if (download) {
                            downloadMessage(message, holder);
                        } else {
                            uploadMessage(message, holder);
                        }
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Re-uploads a status -4 file while connected and restores the type icon.
     */
    private void uploadFileMessage(ZangiMessage message, ImageView statusIcon, FileExtensionType exType) {
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getMessagingService().uploadMessageFile(message);
                UiUtils.setFileIconBackground(statusIcon, exType);
            } else {
                BaseActionFragment.showContextToastResId(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Re-downloads a status -4 file while connected and restores the type icon.
     */
    private void downloadFileMessage(ZangiMessage message, ImageView statusIcon, FileExtensionType exType) {
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getMessagingService().downloadFile(message);
                UiUtils.setFileIconBackground(statusIcon, exType);
            } else {
                BaseActionFragment.showContextToastResId(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Lists delete and forward, plus resend when canShowView is set and status info when
     * canShowInfo holds for this message in a group chat.
     */
    public void showMenuDialogForSticker(String from, Context context, boolean canShowView, final ZangiMessage message, final BaseMessageHolder holder, boolean download) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);

        LayoutInflater inflater = LayoutInflater.from(ZangiMainApplication.getContext());
        View view = inflater.inflate(R.layout.title_bar,null);
        final TextView textView = (TextView) view.findViewById(R.id.title_id);
        textView.setText(from);
        builder.setCustomTitle(view);
        // Options hold string resource ids, so the tap handler switches on ids and not on
        // positions.
        final List<Integer> options = new ArrayList<Integer>();
        if (ZangiMessage.MessageType.SYSTEM != message.getMsgType()) {
            options.add(R.string.delete);
            options.add(R.string.forward_title);
        } else {
            options.add(R.string.delete);
            options.add(R.string.forward_title);
        }

        if (canShowView) {
            options.add(R.string.resend_title);
        }
        // Reads hasGroup from the current chat, so setZangiChat must have run.
        if (canShowInfo(message, zangiChat.hasGroup())) {
            options.add(R.string.msg_status_info);
        }

        CharSequence[] imageDialogItems = new CharSequence[options.size()];
        for (int i = 0; i < imageDialogItems.length; i++) {
            imageDialogItems[i] = ZangiMainApplication.getContext().getString(options.get(i));
        }

        builder.setItems(imageDialogItems,new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch (options.get(item)) {
                    case R.string.delete:
                        deleteMessage(message);
                        break;
                    case R.string.forward_title:
                        forwardMessage(message);
                        break;
                    case R.string.msg_status_info:
                        showGroupMsgInfoScreen(message);
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens ForwardMessageFragment with the message object and the forward title.
     */
    private void forwardMessage(ZangiMessage message) {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.FORWARD_MESSAGE_OBJECT, message);
        intent.putExtra(AppConstants.FORWARD_MESSAGE_TITLE, R.string.forward_title);
        mScreenService.showFragmentWithIntent(ForwardMessageFragment.class, intent, null, false);
    }

    /**
     * Opens ForwardMessageFragment with the selected ids in conversation order.
     */
    private void forwardMessages(ArrayList<String> messagesIdlist) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(AppConstants.FORWARD_MESSAGE_OBJECT_IDS_LIST, messagesIdlist);
        intent.putExtra(AppConstants.FORWARD_MESSAGE_TITLE, R.string.forward_title);
        mScreenService.showFragmentWithIntent(ForwardMessageFragment.class,intent,null,false);
    }

    /**
     * Lists delete, plus download when SHOW_STICKER_DOWNLOAD_IN_MENU is on.
     */
    public void showMenuDialogForMarketSticker(String from, Context context, boolean canShowView, final ZangiMessage message, final BaseMessageHolder holder, boolean download) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
        final Context appContext = ZangiMainApplication.getContext();

        LayoutInflater mLayoutInflater = LayoutInflater.from(appContext);
        View view = mLayoutInflater.inflate(R.layout.title_bar,null);
        final TextView textView = (TextView) view.findViewById(R.id.title_id);
        textView.setText(from);
        builder.setCustomTitle(view);

        CharSequence[] imageDialogItems;

            // When SHOW_STICKER_DOWNLOAD_IN_MENU is off, only delete is shown, so case 1 below can never be reached.
            if (AppConstants.SHOW_STICKER_DOWNLOAD_IN_MENU) {
                imageDialogItems = new CharSequence[]{
                        ZangiMainApplication.getContext().getString(R.string.delete),
                        ZangiMainApplication.getContext().getString(R.string.download_button_txt)};
            } else {
                imageDialogItems = new CharSequence[]{
                        ZangiMainApplication.getContext().getString(R.string.delete)};

            }



        builder.setItems(imageDialogItems,new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        deleteMessage(message);
                        break;
                    case 1:
                        Intent intent = new Intent(appContext, StickerMarketActivity.class);
                        // The group id is the msgInfo text before the first "_": "12_5" gives 12,
                        // stored in configuration for the market screen.
                        int groupId = Integer.valueOf(message.getMsgInfo().split("_")[0]);
                        WispEngine.getInstance().getConfigurationService().putInt(AppConstants.STICKERS_GROUP_ID, groupId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Stores the sticker group id from msgInfo, for example "12_5" gives 12, then opens the market
     * as a new task from the application context.
     */
    private void showDownloadStickerScreen(ZangiMessage message) {
        Context appContext = ZangiMainApplication.getContext();
        Intent intent = new Intent(appContext, StickerMarketActivity.class);
        String data = message.getMsgInfo();
        String[] array = data.split("_");
        int groupId = Integer.valueOf(array[0]);
        WispEngine.getInstance().getConfigurationService().putInt(AppConstants.STICKERS_GROUP_ID, groupId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Removes one message from the list and from storage. The next item inherits its date header,
     * grouping is recomputed, the list refreshes, and the item now at that position is rebound. A
     * conversation with no last message left is deleted, and for a group the activity finishes. It
     * then may drop the unread marker and broadcasts a badge refresh.
     */
    private void deleteMessage(final ZangiMessage message) {
        if (message.isFileMessage()) {
        }
        // The index is taken before the removal and locates both the on-screen row and the
        // neighbour to rebind.
        int position = items.indexOf(message);
        synchronized (items) {

            // Example: deleting the first message of a day hands its header to the next message,
            // so the day keeps one header.
            if (items.size() >= 2 && (position < items.size() - 1) && message.isShowDate()) {
                items.get(position + 1).setShowDate(true);
            }
            items.remove(message);

            setItemsAvatarsVisibility();

            notifyDataSetChanged();
        }
        // The child index is the list position minus the first visible position; an off-screen
        // position gives null.
        View view = listFragment.getListView().getChildAt(position - (listFragment.getListView()).getFirstVisiblePosition());
        if (view != null) {
            view.setVisibility(View.GONE);
            listFragment.getListView().removeViewInLayout(view);
        }
        // The item that moved into the freed position is rebound in place.
        if (position < items.size() && position > -1) {
            updateItem(items.get(position));
        }

        // Storage deletion happens after the UI update, by message id.
        WispEngine.getInstance().getStorageService().deleteMessage(message.getMsgId());
        // The conversation is read again so the check sees storage after the delete.
        ChatConversation conversation = WispEngine.getInstance().getStorageService().getConversationByJid(message.getChat());
        if (conversation != null && conversation.getLastMessageId().longValue() == 0L) {
            WispEngine.getInstance().getStorageService().deleteConversation(conversation);
            if (conversation.hasGroup()) {
                mActivity.finish();
            }
        }



        // The marker is removed when it sits at the last visible row.
        if (items.indexOf(unreadMsg) == listFragment.getListView().getLastVisiblePosition()) {
            removeUnreadInfoMessage();
        }

        // Tells the SMS tab to refresh its badge for this conversation, when storage still has
        // one.
        if (conversation != null) {
            Intent intent = new Intent("com.zalrebex.wispapp.ScreenTabSms.badge");
            intent.putExtra("com.zalrebex.wispapp.c_jid", conversation.getConversationJid());
            mActivity.sendBroadcast(intent);
        }
    }

    /**
     * The title shows the text with smileys. Non-system messages offer copy, status info in
     * groups, delete, edit for outgoing messages within the window, and forward; system messages
     * offer only copy and delete.
     */
    private void menuDialogForTextMessage(final String copyTxt, Context context, final ZangiMessage message) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);

        LayoutInflater li = LayoutInflater.from(ZangiMainApplication.getContext());
        String copyTestWithSmiles = SmileUtils.replaceSmiles(copyTxt);
        builder.setCancelable(true);

        // A null smiley result falls back to an empty title.
        builder.setTitle(copyTestWithSmiles == null ? StringUtils.emptyString() : Html.fromHtml(copyTestWithSmiles, new SmileImageGetter(res, false), null));
        // Options hold string resource ids, so the tap handler maps back by id, whatever options
        // were added.
        final List<Integer> options = new ArrayList<Integer>();
        if (ZangiMessage.MessageType.SYSTEM != message.getMsgType()) {
            options.add(R.string.copy_title_message);
            if (canShowInfo(message, zangiChat.hasGroup())) {
                options.add(R.string.msg_status_info);
            }
            options.add(R.string.delete);
            if (!message.isIncoming() && canDeleteEverywhere(message)) {
                options.add(R.string.edit);
            }
            options.add(R.string.forward_title);
        } else {
            options.add(R.string.copy_title_message);
            options.add(R.string.delete);
        }
        CharSequence[] imageDialogItems = new CharSequence[options.size()];
        for (int i = 0; i < imageDialogItems.length; i++) {
            imageDialogItems[i] = ZangiMainApplication.getContext().getString(options.get(i));
        }

        builder.setItems(imageDialogItems, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch (options.get(item)) {
                    case R.string.copy_title_message:
                        CallHelper.copyToClipboard(mActivity, "conversation_text", message.getMsg());
                        break;
                    case R.string.forward_title:
                        // The message's cached spanned text is cleared before it is passed on to
                        // forward.
                        message.setmSpannedHtml(null);
                        forwardMessage(message);
                        break;
                    case R.string.delete:
                        List<ZangiMessage> messages = new ArrayList<>();
                        messages.add(message);
                        // Delete everywhere is suggested only when the sender equals
                        // PhoneUtils.getDisplayName and the message is within the window;
                        // otherwise it is deleted locally.
                        String displayName = PhoneUtils.getDisplayName();
                        if (!message.getFrom().equals(displayName) || !mMenu4Chat.allWithinEditWindow(messages)) {
                            deleteMessage(message);
                        } else {
                            showSuggestionDeleteMessage(messages);
                        }
                        break;
                    case R.string.edit:
                        editMessage(message);
                        break;
                    case R.string.msg_status_info:
                        showGroupMsgInfoScreen(message);
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        DialogUtils.setCurrentDialog(dialog);
    }

    /**
     * Pairs an integer id with a text.
     */
    public class TextItem {
        public int id;
        public String text;

        public TextItem(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * Title: the file name for voice, the message text for files, or the app title string
     * otherwise. Items are delete and forward, plus resend when canMessage is set.
     */
    private void menuDialogForVoiceAndFileMessage(Context context, boolean canMessage, final ZangiMessage message) {
       AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
        View titleView =
                LayoutInflater.from(ZangiMainApplication.getContext()).inflate(
                        R.layout.title_bar, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.title_id);
        String title = "";
        MessageType messageType = message.getMsgType();
        switch (messageType) {
            case VOICE:
                title = message.getFileName();
                break;
            case FILE:
                title = message.getMsg();
                break;
            default:
                title = context.getResources().getString(R.string.titel_zangi);
                break;
        }
        titleText.setText(title);
        builder.setCancelable(true);
        builder.setCustomTitle(titleView);
        String[] arrayItems;
        if (canMessage) {
            arrayItems = new String[]{ZangiMainApplication.getContext().getString(R.string.delete),
                    ZangiMainApplication.getContext().getString(R.string.forward_title),
                    ZangiMainApplication.getContext().getString(R.string.resend_title)};
        } else {
            arrayItems = new String[]{ZangiMainApplication.getContext().getString(R.string.delete),
                    ZangiMainApplication.getContext().getString(R.string.forward_title)};
        }

        builder.setItems(arrayItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        deleteMessage(message);
                        break;
                    case 1:
                        message.setmSpannedHtml(null);
                        forwardMessage(message);
                        break;
                    case 2:
                        break;
                }

            }
        });

        AlertDialog alertDialog = builder.create();
       alertDialog.setCanceledOnTouchOutside(true);
       alertDialog.show();
        DialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * Position 0 always shows the header. Otherwise the header shows when the previous item's
     * relative date differs, except right after the unread marker, where it is hidden. Example:
     * "Yesterday" followed by "Today" shows it.
     */
    private boolean isShowGroup(int position, String group) {
        boolean is = position == 0;
        if (!is) {
            ZangiMessage tempMsg = items.get(position - 1);
            is = (tempMsg.getMsgType().equals(ZangiMessage.MessageType.UNREAD_INFO)) ? false
                    : items.size() > position - 1 && !getConversationGroup(tempMsg).equals(group);
        }
        return is;
    }

    /**
     * Splits "lat*lon" and opens ScreenMap with float extras; malformed input is logged and
     * ignored.
     */
    private void onMapClickHandler(String url) {
        try {
            String[] vars = url.split("\\*");
            float lat = Float.parseFloat(vars[0]);
            float lon = Float.parseFloat(vars[1]);
            Intent intent = new Intent(mContext, ScreenMap.class);
            intent.putExtra("latitude", lat);
            intent.putExtra("longitude", lon);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens the gallery browser at the message, passing the chat jid and message id.
     */
    private void onPictureClickHandler(String messageJID, String messageID) {
        Intent intent = new Intent(mContext, ApplicationGalleryBrowser.class);
        intent.putExtra("message_jid", messageJID);
        intent.putExtra("message_id", messageID);
        mContext.startActivity(intent);
    }

    /**
     * The relative date label, used both as header text and to compare neighbours in isShowGroup.
     */
    private String getConversationGroup(ZangiMessage zangiMessage) {
        String res;
        res = DateUtils.formatRelativeDate(zangiMessage.getTime());
        return res;
    }

    /**
     * Must run before setItems or addItems: setItems reads the unread count, grouping reads
     * hasGroup, and addItems returns early without a chat.
     */
    public void setZangiChat(ChatConversation zangiChat, int unreadMessagesCount) {
        this.zangiChat = zangiChat;
        this.unreadMessagesCount = unreadMessagesCount;
    }

    /**
     * Finds the video from the end of the list and, when its row is on screen, updates its holder
     * from the compression state. Compressing shows progress and the compression cancel button,
     * failure resets the view and deletes the message, and success hides progress. Cast errors are
     * caught and logged.
     */
    public void updateVideoCompressionItem(String msgID, MessagingService.MediaFileState state, int progress) {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(msgID)) {
                    getItem(i);
                    Logger.info(TAG, "VIDEO CONVERT   msgId = " + msgID + "  State = " + state.toString() + "  Progress = " + String.valueOf(progress));

                    // Only visible rows are touched; others pick up their state on the next bind.
                    View view = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                    if (view != null) {
                        try {
                            VideoOutgoingHolder holder = (VideoOutgoingHolder) view.getTag();
                            if (holder != null) {
                                switch (state) {
                                    // Compression progress shares the arc and animator with upload
                                    // progress.
                                    case COMPRESSING: {
                                        holder.arcProgress.setVisibility(View.VISIBLE);
                                        holder.compressionCancelButton.setVisibility(View.VISIBLE);
                                        holder.playButton.setVisibility(View.GONE);
                                        holder.animator = animateArcProgress(holder.animator, holder.arcProgress, progress, null);
                                        holder.avatar.setVisibility(View.GONE);
                                        holder.sizeText.setText(R.string.video_message_compression_status);
                                        break;
                                    }
                                    // A failed compression deletes the message; deleteMessage
                                    // takes the same list lock again, which Java allows for the
                                    // same thread.
                                    case COMPRESS_FAILED:
                                        interruptAnimation(holder.animator, holder.arcProgress);
                                        holder.arcProgress.setVisibility(View.GONE);
                                        holder.compressionCancelButton.setVisibility(View.GONE);
                                        holder.playButton.setVisibility(View.VISIBLE);
                                        deleteMessage(items.get(i));
                                        break;
                                    // After compression the play button returns; upload progress
                                    // comes later through the transfer listener.
                                    case COMPRESSED:
                                        holder.arcProgress.setVisibility(View.GONE);
                                        holder.compressionCancelButton.setVisibility(View.GONE);
                                        holder.playButton.setVisibility(View.VISIBLE);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception ex) {
                            Logger.info(TAG, ex.getMessage());
                        }

                    }
                }
            }
        }
    }

    /**
     * Animation of arcProgress pi chart view
     *
     * @param animator          - ObjectAnimator
     * @param arcProgress       - ArcProgress
     * @param fakeFinish        - fake finish
     * @param animatorListener- animatorListener
     * @return ObjectAnimator
     */
    private ObjectAnimator animateArcProgress(ObjectAnimator animator, ArcProgress arcProgress, int fakeFinish, android.animation.Animator.AnimatorListener animatorListener) {
        // Example: from 20 towards 60, the delta is 40 and the duration 600 ms.
        int oldProgress = arcProgress.getProgress();
        int deltaProgress = fakeFinish - oldProgress;

        if (animator != null) {
            // A running animation is left alone and changes under 5 points either way are skipped,
            // so frequent progress callbacks do not restart it. Callers must store the returned
            // animator.
            if (animator.isRunning() || Math.abs(fakeFinish - oldProgress) < 5) {
                return animator;
            } else {
                animator.setIntValues(oldProgress, fakeFinish);
            }
        } else {
            animator = ObjectAnimator.ofInt(arcProgress, "progress", oldProgress, fakeFinish);
            animator.setInterpolator(new DecelerateInterpolator());
        }

        // A target of 0 or a backwards move snaps instantly; otherwise it takes 15 ms per point.
        if (fakeFinish == 0 || deltaProgress < 0) {
            animator.setDuration(0);
        } else if (deltaProgress == 0) {
            animator.setDuration(50);
        } else {
            animator.setDuration(deltaProgress * 15);

        }
        // Earlier listeners are dropped before a new wrapper is added, so a reused animator keeps
        // a single listener; it only forwards when a caller listener was given.
        animator.removeAllListeners();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                if (animatorListener != null) {
                    animatorListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (animatorListener != null) {
                    animatorListener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                if (animatorListener != null) {
                    animatorListener.onAnimationCancel(animation);
                }
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {
                if (animatorListener != null) {
                    animatorListener.onAnimationRepeat(animation);
                }
            }
        });

        animator.start();

        return animator;
    }

    /**
     * Clears the view animation, resets the arc to 0, and ends the animator when there is one.
     */
    private void interruptAnimation(ObjectAnimator animator, ArcProgress arcProgress) {
        if (arcProgress != null) {
            arcProgress.clearAnimation();
            arcProgress.setProgress(0);
        }
        if (animator != null) {
            animator.end();
        }
    }

    /**
     * Runs the arc from its current value to 100 at 15 ms per point; from 70 that takes 450 ms. At
     * 100 already it calls the listener's end right away without starting.
     */
    private void endAnimation(ObjectAnimator animator, ArcProgress arcProgress, final android.animation.Animator.AnimatorListener animatorListener) {
        int oldProgress = arcProgress.getProgress();
        int fakeFinish = 100;
        int deltaProgress = fakeFinish - oldProgress;

        if (animator != null) {
            animator.setIntValues(oldProgress, fakeFinish);
        } else {
            animator = ObjectAnimator.ofInt(arcProgress, "progress", oldProgress, fakeFinish);
            animator.setInterpolator(new DecelerateInterpolator());
        }

        // Callers rely on onAnimationEnd to hide the arc, so the call is made here as well.
        if (oldProgress == fakeFinish) {
            if (animatorListener != null) {
                animatorListener.onAnimationEnd(animator);
            }
        } else {
            if (deltaProgress < 0) {
                animator.setDuration(0);
            } else if (deltaProgress == 0) {
                animator.setDuration(50);
            } else {
                animator.setDuration(deltaProgress * 15);
            }

            // Listeners are added here without clearing earlier ones.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator animation) {
                    if (animatorListener != null) {
                        animatorListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    if (animatorListener != null) {
                        animatorListener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {
                    if (animatorListener != null) {
                        animatorListener.onAnimationCancel(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(android.animation.Animator animation) {
                    if (animatorListener != null) {
                        animatorListener.onAnimationRepeat(animation);
                    }
                }
            });

            animator.start();
        }
    }

    /**
     * Swaps the message with the old id for the new one, searching from the end. The row refreshes
     * only when it is on screen and the old item was not an outgoing thumbnail image or video. A
     * selected copy with the new id is swapped too. Returns the index, or -1 when msg is null or
     * the id is not found.
     */
    public int replaceMessage(String id, ZangiMessage msg) {
        if (msg == null) {
            return -1;
        }

        synchronized (items) {
            Logger.info(TAG, "!!!!!Replace message which=" + id + " with " + msg.getMsgId());
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(id)) {
                    // An incoming thumbnail still counts as needing a refresh.
                    boolean needUpdate = (!items.get(i).getMsgType().equals(MessageType.THUMB_IMAGE) &&
                            !items.get(i).getMsgType().equals(MessageType.THUMB_VIDEO)) || items.get(i).isIncoming();
                    items.set(i, msg);

                    try {
                        View view = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());

                        if (view != null && needUpdate) {
                            notifyDataSetChanged();
                        }


                        // The selection holds objects, so the new object replaces the stale one by
                        // id.
                        if (mMenu4Chat != null && mMenu4Chat.getSelectedMessages() != null && !mMenu4Chat.getSelectedMessages().isEmpty()) {

                            for (int j = mMenu4Chat.getSelectedMessages().size() - 1; j >= 0; j--) {
                                if (mMenu4Chat.getSelectedMessages().get(j).getMsgId().equals(msg.getMsgId())) {
                                    mMenu4Chat.getSelectedMessages().set(j, msg);
                                    break;
                                }
                            }
                        }

                    } catch (Exception e) {
                        notifyDataSetChanged();
                        Logger.error(TAG, "Can't Replace item =" + msg.toJson(), e);
                    }
                    setItemsAvatarsVisibility();
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces the stored message with the same id, keeping its date header and group flags, and
     * rebinds only that row when it is on screen. Voice and file rows run fill before update,
     * because their fill registers the transfer listener. Returns the index, or -1.
     */
    public int updateItem(ZangiMessage msg) {
        if (msg == null) {
            return -1;
        }

        synchronized (items) {
            Logger.info(TAG, "!!!!!Update message msg.getMsgId=" + msg.getMsgId());
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(msg.getMsgId())) {
                    // The new object does not carry the layout flags, so they are copied from the
                    // old one.
                    msg.setShowDate(items.get(i).isShowDate());
                    msg.setFirstInGroup(items.get(i).isFirstInGroup());
                    items.set(i, msg);
                    try {
                        View view = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());

                        if (view != null) {
                            // strict message type codes, each matched to its row holder
                            switch (msg.getMsgStrictType(false)) {
                                case 100:
                                    updateTextIncomingView(msg, (IncomingTextHolder) view.getTag(), i);
                                    break;
                                case 101:
                                    updateTextOutgoingView(msg, (TextOutgoingHolder) view.getTag(), i);
                                    break;
                                case 102:
                                    updateImageIncomingView(msg, (ArcDownloadHolder) view.getTag(), i);
                                    break;
                                case 103:
                                case 128:
                                    updateImageOutgoingView(msg, (ImageOutgoingHolder) view.getTag(), i);
                                    break;
                                case 104:
                                    updateVideoIncomingView(msg, (VideoIncomingHolder) view.getTag(), i);
                                    break;
                                case 105:
                                case 130:
                                    updateVideoOutgoingView(msg, (VideoOutgoingHolder) view.getTag(), i);
                                    break;
                                case 106:
                                    updateLocationIncomingView(msg, (CloudFileHolder) view.getTag(), i);
                                    break;
                                case 107:
                                    updateLocationOutgoingView(msg, (CloudMessageHolder) view.getTag(), i);
                                    break;
                                // Fill then update keeps the progress listener and the buttons in
                                // step for voice and file rows.
                                case 108:
                                    fillVoiceIncomingView(msg, (VoiceIncomingHolder) view.getTag(), i);
                                    updateVoiceIncomingView(msg, (VoiceIncomingHolder) view.getTag(), i);
                                    break;
                                case 109:
                                    fillVoiceOutgoingView(msg, (OutgoingAudioHolder) view.getTag(), i);
                                    updateVoiceOutgoingView(msg, (OutgoingAudioHolder) view.getTag(), i);
                                    break;
                                case 110:
                                    updateStickerIncomingView(msg, (StickerIncomingHolder) view.getTag(), i);
                                    break;
                                case 111:
                                    updateStickerOutgoingView(msg, (ImageTextHolder) view.getTag(), i);
                                    break;
                                case 112:
                                    fillFileIncomingView(msg, (AudioHolder) view.getTag(), i);
                                    updateFileIncomingView(msg, (AudioHolder) view.getTag(), i);
                                    break;
                                case 113:
                                    fillFileOutgoingView(msg, (AudioBubbleHolder) view.getTag(), i);
                                    updateFileOutgoingView(msg, (AudioBubbleHolder) view.getTag(), i);
                                    break;
                            }
                        }

                        if (mMenu4Chat != null && mMenu4Chat.getSelectedMessages() != null && !mMenu4Chat.getSelectedMessages().isEmpty()) {

                            for (int j = mMenu4Chat.getSelectedMessages().size() - 1; j >= 0; j--) {
                                if (mMenu4Chat.getSelectedMessages().get(j).getMsgId().equals(msg.getMsgId())) {
                                    mMenu4Chat.getSelectedMessages().set(j, msg);
                                    break;
                                }
                            }
                        }

                    } catch (Exception e) {
                        notifyDataSetChanged();
                        Logger.error(TAG, "Can't update item =" + msg.toJson(), e);
                    }
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Rebinds visible voice and file rows, so play icons, seek bars and button states follow the
     * player; off-screen rows update on their next bind.
     */
    public void updatePlayItems() {
        synchronized (items) {
            Logger.info(TAG, "!!!!!Update all voiceMessages");
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgType().equals(MessageType.VOICE) || items.get(i).getMsgType().equals(MessageType.FILE)) {
                    try {
                        View view = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());

                        if (view != null) {
                            switch (items.get(i).getMsgStrictType(false)) {
                                case 108:
                                    updateVoiceIncomingView(items.get(i), (VoiceIncomingHolder) view.getTag(), i);
                                    break;
                                case 109:
                                    updateVoiceOutgoingView(items.get(i), (OutgoingAudioHolder) view.getTag(), i);
                                    break;
                                case 112:
                                    updateFileIncomingView(items.get(i), (AudioHolder) view.getTag(), i);
                                    break;
                                case 113:
                                    updateFileOutgoingView(items.get(i), (AudioBubbleHolder) view.getTag(), i);
                                    break;
                            }
                        }

                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Two-button dialog. Only the download button has a listener, which hides the retry icon and
     * starts the download.
     */
    private void downloadLargeFile(int messageResId, int titleResId, final BaseMessageHolder holder, final ZangiMessage zangiMessage) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holder.statusIcon.setVisibility(View.GONE);
                WispEngine.getInstance().getMessagingService().downloadFile(zangiMessage);
            }
        };
        DialogUtils.showTwoButtonDialog(mContext, titleResId, messageResId, R.string.later_txt, R.string.download_button_txt, null, listener, true);
    }

    /**
     * Selection bar state: the selected messages, their type ordinals for the copy button, and the
     * bar's buttons. The bar is visible while at least one message is selected.
     */
    private class ChatMenu {

        private View menuView;
        /**
         * The live list returned by getSelectedMessages; callers sort it and swap elements in it
         * directly.
         */
        private List<ZangiMessage> selectedMessages = new ArrayList<ZangiMessage>();
        private TextView selectedCountView;
        /**
         * Type ordinals of the selected messages, with duplicates kept, so deselecting one message
         * keeps others of the same type counted.
         */
        private List<Integer> selectedTypes;

        private ImageView closeButton, copyButton, statusInfoButton, forwardButton, clearButton;

        /**
         * Making the bar clickable lets it take taps, so they do not reach the rows behind it.
         */
        public ChatMenu(View view) {
            this.menuView = view;
            this.bindViews(view);
            menuView.setClickable(true);
        }

        private void bindViews(View view) {
            closeButton = (ImageView) view.findViewById(R.id.close_menu);
            selectedCountView = (TextView) view.findViewById(R.id.count_of_selected_tv);
            copyButton = (ImageView) view.findViewById(R.id.copy_message);
            statusInfoButton = (ImageView) view.findViewById(R.id.msg_status_info);
            forwardButton = (ImageView) view.findViewById(R.id.forward_message);
            clearButton = (ImageView) view.findViewById(R.id.clear_message);
            selectedTypes = new ArrayList<Integer>();
        }

        public void setMenuVisibility(int visibility) {
            menuView.setVisibility(visibility);
        }

        public void setSelectedCountText(String text) {
            selectedCountView.setText(text);
        }

        /**
         * Each added type rechecks whether copying stays possible.
         */
        public void addSelectedType(Integer type) {
            selectedTypes.add(type);
            updateCopyVisibility();
        }

        /**
         * type is an Integer, so List.remove(Object) drops one matching value rather than an
         * index.
         */
        public void removeSelectedType(Integer type) {
            selectedTypes.remove(type);
            updateCopyVisibility();
        }

        /**
         * True when every message time is within 48 hours according to DateUtils; an empty list
         * gives true.
         */
        private boolean allWithinEditWindow(List<ZangiMessage> messages) {
            for (int i = 0; i < messages.size(); i++) {
                if (!DateUtils.isWithin48Hours(messages.get(i).getTime())) return false;
            }
            return true;
        }

        /**
         * True when any message is incoming; an empty list gives false.
         */
        boolean hasIncomingMessage(List<ZangiMessage> messages) {
            for (ZangiMessage zangiMessage : messages) {
                if (zangiMessage.isIncoming()) {
                    return true;
                }
            }
            return false;
        }

        // Copying is offered only when no selected message is of a non-text type
        private void updateCopyVisibility() {
            if (selectedTypes.contains(3) || selectedTypes.contains(1) || selectedTypes.contains(2)
                    || selectedTypes.contains(5) || selectedTypes.contains(6) || selectedTypes.contains(4)) {
                copyButton.setVisibility(View.GONE);
            } else {
                copyButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<ZangiMessage> getSelectedMessages() {
            return selectedMessages;
        }

        /**
         * Clears messages and types and hides the bar; callers refresh the list to remove
         * highlights.
         */
        public void clearSelection() {
            selectedMessages.clear();
            selectedTypes.clear();
            setMenuVisibility(View.GONE);
        }

        public void setCloseListener(View.OnClickListener listener) {
            closeButton.setOnClickListener(listener);
        }

        public void setCopyListener(View.OnClickListener listener) {
            copyButton.setOnClickListener(listener);
        }

        public void setStatusInfoListener(View.OnClickListener listener) {
            statusInfoButton.setOnClickListener(listener);
        }

        public void setForwardListener(View.OnClickListener listener) {
            forwardButton.setOnClickListener(listener);
        }

        public void setClearListener(View.OnClickListener listener) {
            clearButton.setOnClickListener(listener);
        }

        /**
         * Removes the message and one occurrence of its type, then updates the count and the info
         * button.
         */
        public void removeMessage(ZangiMessage message) {
            selectedMessages.remove(message);
            removeSelectedType(message.getMsgTypeOrdinal());
            int selectedCount = selectedMessages.size();
            updateCount(selectedCount);
            updateInfoVisibility(selectedMessages, zangiChat.hasGroup(), selectedCount);
        }

        /**
         * Checks the file first, then adds the message and its type and updates the count and the
         * info button.
         */
        public void addMessage(ZangiMessage message) {
            checkMediaAvailable(message);
            selectedMessages.add(message);
            addSelectedType((Integer)message.getMsgTypeOrdinal());
            int messageCount = selectedMessages.size();
            updateCount(messageCount);
            updateInfoVisibility(selectedMessages, zangiChat.hasGroup(), messageCount);
        }

        /**
         * The bar shows for a positive count and hides at 0, which also ends selection mode.
         */
        private void updateCount(int count) {
            if (count > 0) {
                setMenuVisibility(View.VISIBLE);
            } else {
                setMenuVisibility(View.GONE);
            }
            setSelectedCountText("" + count);
        }

        /**
         * The info button follows canShowInfo, and it is only touched when its visibility actually
         * changes.
         */
        private void updateInfoVisibility(List<ZangiMessage> list, boolean hasGroup, int count) {
            int v = canShowInfo(list, hasGroup) ? View.VISIBLE : View.GONE;
            if (statusInfoButton.getVisibility() != v) {
                statusInfoButton.setVisibility(v);
            }
        }
    }

    public ConversationFragment getScreenChat() {
        return screenChat;
    }

    public void setScreenChat(ConversationFragment screenChat) {
        this.screenChat = screenChat;
    }

    /**
     * http and https links open the browser. tel: links longer than 12 characters are parsed
     * against the local zip code and offer call options, or a toast when invalid. "minutes" links
     * open free minutes when that flag is on.
     */
    private void linkClickFunctional(String url) {
        if (url.startsWith("http")) {
            Intent browserIntent = new Intent(
                    android.content.Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(browserIntent);
        } else if (url.startsWith("tel:") && url.length() > 12) {
            // Example: "tel:+12345678901" is 16 characters, so the digits after ":" are parsed.
            String number = PhoneUtils.parseNumber(url.substring(url.indexOf(":") + 1, url.length()), PhoneUtils.getZipCode(), false);
            Logger.info(TAG, "valid number=" + number);
            if (number != null) {
                CallHelper.showCallOptionsDialog(number, mActivity);
            } else {
                Toast.makeText(mContext, R.string.invalid_number, Toast.LENGTH_LONG).show();
            }
        } else if (AppConstants.MINUTES_LINKS_OPEN_FREE_MINUTES) {
            if (url.startsWith("minutes")) {
                ((WispEngine)WispEngine.getInstance()).getScreenService().showFragment(FreeMinutesListFragment.class);
            }
        }
    }

    /**
     * Puts the chat screen into edit mode for this id and loads the text into the input, with
     * smileys when present and the cursor at the end for plain text. Needs setScreenChat to have
     * been called, since it uses screenChat and not mScreenChat.
     */
    private void editMessage(ZangiMessage message) {
        this.screenChat.setEditMode(true);
        // The input is read from the screen's public field.
        EditText input = screenChat.messageInput;
        screenChat.setEditedMessageId(message.getMsgId());
        String text = message.getMsg();
        SpannableStringBuilder span = new SpannableStringBuilder();
        if (SmileUtils.appendSmiles(text, span, mContext.getResources())) {
            DisplayUtils.setHighlightedText(input, span, null, TextView.BufferType.SPANNABLE);
        } else {
            input.setText(text);
            input.setSelection(text.length());
        }
        screenChat.hideBottomView();
        screenChat.toggleKeyboard();
    }

    /**
     * Clears the selection.
     */
    public void finishEdit() {
        mMenu4Chat.clearSelection();
    }

    /**
     * Offers local delete, which deletes each message and clears the selection, or delete
     * everywhere, which asks for confirmation first.
     */
    private void showSuggestionDeleteMessage(final List<ZangiMessage> messages) {
        AlertDialog.Builder alertDialogBuilder = DialogUtils.createDialogBuilder(mContext);
        View v = LayoutInflater.from(ZangiMainApplication.getContext()).inflate(R.layout.title_bar, null);
        final TextView tv = (TextView) v.findViewById(R.id.title_id);
        tv.setText(R.string.delete);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setCustomTitle(v);
        CharSequence[] items = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.delete),
                ZangiMainApplication.getContext().getString(R.string.delete_message_everywhere)};
        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        for (ZangiMessage message : messages) {
                            deleteMessage(message);
                        }
                        mMenu4Chat.clearSelection();
                        break;
                    case 1:
                        deleteEverywhere(messages);
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        DialogUtils.setCurrentDialog(dialog);

    }

    /**
     * On confirmation, each message is deleted locally, then a type 23 message is stored and sent
     * that refers to it through rel and copies its chat, sender, text, time and conversation id.
     * Cancel only clears the selection.
     */
    private void deleteEverywhere(final List<ZangiMessage> messages) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog deleteEveryWhereDialog = builder.create();
        deleteEveryWhereDialog.setTitle(mContext.getResources().getString(R.string.delete_message_everywhere));
        deleteEveryWhereDialog.setMessage(mContext.getResources().getString(R.string.delete_every_where_message));
        deleteEveryWhereDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMenu4Chat.clearSelection();
                notifyDataSetChanged();
            }
        });
        deleteEveryWhereDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The last id time given out in this batch, so each generated id is distinct.
                long lastIdTime = 0;
                for (ZangiMessage message : messages) {
                    // A fresh message object carries the delete request.
                    ZangiMessage msg = new ZangiMessage();
                    deleteMessage(message);
                    msg.setTo(message.getChat());
                    msg.setChat(message.getChat());
                    msg.setFrom(message.getFrom());
                    msg.setIncoming(false);
                    msg.setGroup(message.isGroup());
                    // Type 23 marks the request; rel holds the id of the deleted message.
                    msg.setMsgTypeByInt(23);
                    msg.setMsgInfo("");
                    msg.setMsg(message.getMsg());
                    msg.setRel(message.getMsgId());
                    // Ids come from the current millisecond, moved past the previous id so each
                    // message in the batch gets its own.
                    long idTime = Math.max(System.currentTimeMillis(), lastIdTime + 1);
                    lastIdTime = idTime;
                    msg.setMsgId("msgId" + String.valueOf(idTime));
                    msg.setTime(message.getTime());
                    msg.setConvId(message.getConvId());
                    WispEngine.getInstance().getMessagingService().storeMessage(msg);
                    WispEngine.getInstance().getMessagingService().sendMessage(msg);
                }
                mMenu4Chat.clearSelection();
            }
        });
        deleteEveryWhereDialog.show();
    }

    /**
     * Delete everywhere and edit are allowed only within 48 hours of the message time.
     */
    private boolean canDeleteEverywhere(ZangiMessage message) {
        return DateUtils.isWithin48Hours(message.getTime());
    }


    /**
     * msgIds is a single string, and any message whose id occurs in it as a substring is deleted.
     */
    public void deleteMessageByMsgId(String msgIds) {
        for (int i = 0; i < items.size(); i++) {
            if (msgIds.contains(items.get(i).getMsgId())) {
                deleteMessage(items.get(i));
                // Steps back after a delete, since the list shrank and the next item moved into
                // index i.
                i--;
            }
        }
    }

    /**
     * Sets only the top margin, for RelativeLayout or LinearLayout params. API 16 and below are
     * skipped, and other params types are left alone.
     */
    private void setBubbleMargin(View v, int margin) {
        if (android.os.Build.VERSION.SDK_INT > 16) {
            if (v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.setMargins(0, margin, 0, 0);
                v.setLayoutParams(params);
            } else if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                params.setMargins(0, margin, 0, 0);
                v.setLayoutParams(params);
            }
        }
    }

    /**
     * Fetches a page with Jsoup in the background and reads the title, the meta description and
     * the og:image URL. The constructor keeps only the message.
     */
    private class LinkPreviewTask extends AsyncTask<String, Void, Void> {

        String pageTitle;
        String pageDescription;
        String pageImageUrl;
        ZangiMessage message;

        public LinkPreviewTask(ImageView imageView, ZangiMessage message, TextView txt, TextView desctxt) {
            this.message = message;
        }

        /**
         * An IO failure leaves the fields null, which onPostExecute treats as no title and no
         * image.
         */
        protected Void fetchPageInfo(String... urls) {
            System.currentTimeMillis();
            try {
                Document doc = Jsoup.connect(urls[0]).userAgent("Mozilla/5.0 (Windows NT 6.1; " +
                        "WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36").get();

                pageTitle = doc.title();
                // Only the first og:image tag is read.
                pageDescription = doc.select("meta[name=description]").attr("content");

                Elements imageLinkTag = doc.select("meta[property=og:image]");

                if (imageLinkTag != null && imageLinkTag.size() > 0) {
                    Element imageTag = imageLinkTag.first();
                    pageImageUrl = imageTag.attr("content");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return fetchPageInfo(params);
        }

        /**
         * Runs on the UI thread. A title is stored as the message extra, which loadLinkInfo shows
         * later; a missing title stores "none". An image URL then goes to loadImage; without one
         * the extra is set to "none" whatever the title was.
         */
        protected void applyPageInfo(Void result) {
            if (pageTitle != null) {
                notifyDataSetChanged();
                message.setExtra(pageTitle);
                WispEngine.getInstance().getStorageService().updateMessage(message);
            } else {
                message.setExtra("none");
                WispEngine.getInstance().getStorageService().updateMessage(message);
            }
            if (pageImageUrl != null) {
                loadImage(pageImageUrl, null, message);
            } else {
                message.setExtra("none");
                WispEngine.getInstance().getStorageService().updateMessage(message);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            applyPageInfo(result);
        }
    }

    /**
     * Shows the sender only in group chats and only on the first message of a run. A cached name
     * and color are used when present; otherwise the number shows in the default color while a new
     * thread looks it up in contacts, with a letter-tile color, or builds it from the profile's
     * first and last name.
     */
    private void setGroupChatContactName(final TextView nameText, final TextView toName, ZangiMessage message) {

        if (!zangiChat.hasGroup()) {
            nameText.setVisibility(View.GONE);
            return;
        }

        if (!message.isFirstInGroup()) {
            nameText.setVisibility(View.GONE);
            return;
        }

        // The number with a plus prefix is the cache key and the view tag.
        final String number = PhoneUtils.addPlusPrefix(message.getFrom());
        nameText.setTag(number);

        nameText.setVisibility(View.VISIBLE);
        // Example: 777 * 72 / 100 = 559 px, minus the date text size and additional_dimensions.
        nameText.setMaxWidth(maxBubbleWidth * 72 / 100 - date_text_size - additional_dimensions);

        // A cache hit binds at once, with no thread started.
        if (contactNamesHM.containsKey(number)) {
            nameText.setText(contactNamesHM.get(number).text);
            nameText.setTextColor(contactNamesHM.get(number).color);
        } else {
            nameText.setText(number);
            nameText.setTextColor(nameText.getResources().getColor(R.color.conversation_group_contact_name_default_color));
            // Each cache miss starts its own thread, so a page of rows can start several lookups
            // for the same number until one fills the cache.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String name = null;
                    int color = 0;
                    ZangiContact contact = WispEngine.getInstance().getContactService().findContactByNumber(number);
                    if (contact != null) {
                        name = contact.getName();
                        // The color comes from the contact's external id, so one contact always
                        // gets the same color.
                        LetterTileDrawer letterTile = new LetterTileDrawer(nameText.getContext(), false);
                        color = letterTile.pickColor(contact.getExtId());
                        contactNamesHM.put(number, new IndexedText(color, contact.getName()));
                    } else {
                        Profile profile = WispEngine.getInstance().getProfileManager().getProfile(number);
                        if (profile != null) {
                            if (!StringUtils.isEmptyString(profile.getFirstName()) && !StringUtils.isEmptyString(profile.getLastName())) {
                                name = profile.getFirstName() + " " + profile.getLastName();
                                contactNamesHM.put(number, new IndexedText(nameText.getCurrentTextColor(), name));
                            } else if (!StringUtils.isEmptyString(profile.getFirstName())) {
                                name = profile.getFirstName();
                                contactNamesHM.put(number, new IndexedText(nameText.getCurrentTextColor(), name));
                            }
                        }
                    }
                    // getHandler is null while the view is detached; the name then only lands in
                    // the cache for the next bind.
                    if (name != null && nameText.getHandler() != null) {
                        final String finName = name;
                        final int finalColor = color;
                        nameText.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The tag check drops a late result when the view has been rebound
                                // to another sender.
                                if (!number.equals(nameText.getTag())) {
                                    return;
                                }
                                nameText.setText(finName);
                                if (finalColor != 0) {
                                    nameText.setTextColor(finalColor);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * True while the marker is in the list.
     */
    public boolean isUnreadMessage() {
        return isUnreadMessage;
    }

    /**
     * Takes the marker out, recomputes headers and grouping, hides the banner, resets the unread
     * state, and refreshes.
     */
    public void removeUnreadInfoMessage() {
        synchronized (items) {
            items.remove(unreadMsg);
        }
        setDateVisibility(items);
        setItemsAvatarsVisibility();
        unreaditems.clear();
        mInfoMessageViewGroup.setVisibility(View.GONE);
        isUnreadMessage = false;
        unreadMessagesCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Sticker manager from the engine, used to parse sticker names and check packages.
     */
    protected StickerManager getZangiStickerService() {
        return WispEngine.getInstance().getStickerManager();
    }

    /**
     * The engine's local storage, used here as the voice and file player.
     */
    protected static LocalStorage getRecordService() {
        return ((WispEngine) WispEngine.getInstance()).getLocalStorage();
    }

    public String getMyFullName() {
        return myFullName;
    }

    public void setMyFullName(String myFullName) {
        this.myFullName = myFullName;
    }

    /**
     * Cancels the batch smiley task, whose loop checks for cancellation; single-message tasks are
     * not tracked and run to the end.
     */
    public void onDestroy() {
        if(asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
    }
}
