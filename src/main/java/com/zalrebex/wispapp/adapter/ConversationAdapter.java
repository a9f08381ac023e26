package com.zalrebex.wispapp.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.chatlist.ConversationListFragment;
import com.zalrebex.wispapp.listeners.LinkClickListener;
import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.wispapp.extended.ArcProgress;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.sms.GroupMsgInfoFragment;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ChatThumbnailLoader;
import com.zalrebex.wispapp.screens.thumbs.DefaultStickerLoader;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.screens.thumbs.StickerThumbnailLoader;
import com.zalrebex.wispapp.screens.thumbs.ThumbnailLoader;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.SafeTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

@SuppressWarnings("ContextStartActivityInspection")
public class ConversationAdapter extends BaseAdapter {
    private static final String TAG = ConversationAdapter.class.getSimpleName();


    private LayoutInflater mInflater;
    private List<ZangiMessage> items = new ArrayList<>();    //TODO concurrent
    private List<ZangiMessage> unreaditems = new ArrayList<>();
    ZangiMessage unreedmessage = null;
    private AsyncTask asyncTask;
    private ConversationListFragment listFragment;
    private Resources res;
    private String searchKey;
    private String myFullName;
    private Context mContext;
    private FragmentActivity mActivity;
    private LinearLayout mInfoMessageViewGroup;
    private ImageView mInfoMessageViewIcon;
    private ConversationFragment screenChat;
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
    private ConcurrentHashMap<String, IndexedText> contactNamesHM = new ConcurrentHashMap<>();
    private int maxBubbleWidth = 0;
    private Map<String, Float> dynamicWidthMap;
    private Map<String, Spanned> smiliesMap;
    private final Object smilesDynWidthSync = new Object();
    private boolean isUnreadMessage = false;
    private ZangiMessage unreadMsg = new ZangiMessage();
    private ConversationFragment mScreenChat;
    private float stickerDateLenght;
    private ChatMenu mMenu4Chat;
    private boolean isLeftHanded = false;
    private int black_20_percent_opacity;
    public ScreenService mScreenService;

    private boolean canShowInfo(List<ZangiMessage> items, boolean showGroup) {
        if (items != null && items.size() == 1) {
            return showGroup && !items.get(0).isIncoming() && items.get(0).getMsgStatus() >= 1;
        }
        return false;
    }

    private boolean canShowInfo(ZangiMessage item, boolean showGroup) {
        if (item != null) {
            return showGroup && !item.isIncoming() && item.getMsgStatus() >= 1;
        }
        return false;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        notifyDataSetChanged();
    }

    private void createUnreadMessageType() {
        unreadMsg.setMsgTypeByInt(18);
        long curTime = System.currentTimeMillis();
        unreadMsg.setTime(curTime);
        unreadMsg.setMsgId("msgId" + curTime);
    }

    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    public void notifyDataSetChanged(boolean smooth) {
        if (smooth) {
            listFragment.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            listFragment.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        }
        super.notifyDataSetChanged();
    }

    public ConversationAdapter(ConversationFragment screenChat, Context context, FragmentActivity activity, ConversationListFragment listFragment, LinearLayout infoMessageViewGroup, View menuLayout) {
        mScreenChat = screenChat;
        mInflater = LayoutInflater.from(context);
        isLeftHanded = WispEngine.getInstance().getSettings().getBoolean(AppConstants.SWITCH_TO_LEFT, false);
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.black_20_percent_opacity = mContext.getResources().getColor(R.color.color_black_trans_3, mContext.getTheme());
        } else {
            this.black_20_percent_opacity = mContext.getResources().getColor(R.color.color_black_trans_3);
        }
        mActivity = activity;
        mScreenService = ((WispEngine) WispEngine.getInstance()).getNotificationSettings();

        int[] screenSize = DisplayUtils.getScreenSize(mActivity);
        maxBubbleWidth = Math.min(screenSize[0], screenSize[1]) * 72 / 100;

        res = context.getResources();
        this.listFragment = listFragment;
        mInfoMessageViewGroup = infoMessageViewGroup;
        initMenu4chat(menuLayout);
        msg_text_size = context.getResources().getDimensionPixelSize(R.dimen.conversation_messages_text_size);
        date_text_size = context.getResources().getDimensionPixelSize(R.dimen.conversation_date_text_size);
        int padding_left = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_left_padding);
        int padding_right = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_right_padding);
        float sticker_padding_right = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_left_sticker_date_right_padding);
        int sticker_size_dp = 50;
        int sticker_size_px = DisplayUtils.dpToPx(sticker_size_dp);
        additional_dimensions = padding_left + sticker_size_px + padding_right;
        stickerDateLenght = sticker_size_px + sticker_padding_right;
        mInfoMessageViewIcon = (ImageView) infoMessageViewGroup.findViewById(R.id.info_new_message_icon);
        mInfoMessageViewGroup.setOnClickListener(infoClickListener);

        final int imageCornersRadius = DisplayUtils.dpToPx(4.0f, context.getResources());
        mapImageLoader = new ImageLoader(activity, true) {
            @Override
            protected Bitmap loadBitmap(Object data) {
                return FileUtils.roundCorners(BitmapFactory.decodeFile((String) data), imageCornersRadius);
            }
        };
        linkImageLoader = new ImageLoader(activity, true) {
            @Override
            protected Bitmap loadBitmap(Object data) {
                return BitmapFactory.decodeFile((String) data);
            }
        };
        thumbnailLoader = new ThumbnailLoader(context);
        avatarInitialLoader = new AvatarInitialLoader(context, R.drawable.chat_default_avatar);
        smiliesMap = new HashMap<>();
        dynamicWidthMap = new HashMap<>();
        stickerLoader = new DefaultStickerLoader(context);
        stickerDefaultAmazonLoader = new StickerThumbnailLoader(context);
        stickerMarketLoader = new ChatThumbnailLoader(context);
        createUnreadMessageType();
    }

    View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            synchronized (items) {
                listFragment.getListView().smoothScrollToPosition(items.size());
                v.setVisibility(View.GONE);
            }
        }
    };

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
                                    BaseActionFragment.showToastResId (mActivity,R.string.deleted_item_forward);
                                }
                            });
                        }
                    }
                };
                ZangiApplication.getMainExecutor_2().submit(checkTask);
            }
        }
    }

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
                    List<ZangiMessage> items555 = mMenu4Chat.getSelectedMessages();
                    ArrayList<String> msgIds = new ArrayList<>(items555.size());
                    Collections.sort(items555);
                    for (ZangiMessage item : items555) {
                        msgIds.add(item.getMsgId());
                    }
                    forwardMessages(msgIds);
                }
            });

            mMenu4Chat.setCopyListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZangiContact contact = WispEngine.getInstance().getContactManager().getContact (zangiChat.getDisplayNumber());
                    String myCounryCode = PhoneUtils.getZipCode();
                    List<ZangiMessage> selectedItems = mMenu4Chat.getSelectedMessages();
                    Collections.sort(selectedItems);

                    String copyText = "";
                    String senderDisplayName;
                    if(contact != null) {
                        senderDisplayName = contact.getName();
                    } else {
                        String displayNumber = PhoneUtils.getNumberWithoutPlus(zangiChat.getDisplayName(), myCounryCode, true);
                        senderDisplayName = ProfileService.getDisplayName(WispEngine.getInstance().getProfileService().getStoredProfile(displayNumber), zangiChat.getDisplayName());
                    }
                    for (ZangiMessage item : selectedItems) {
                        if(item.isIncoming()){
                            copyText += "[" + DateUtils.formatTimeShort(item.getTime(), mContext) + "] " + senderDisplayName + ": ";
                        }else{
                            copyText += "[" + DateUtils.formatTimeShort(item.getTime(), mContext) + "] " + getMyFullName() + ": ";
                        }
                        copyText += " " + item.getMsg() + "\n";
                    }
                    copyText = UiUtils.removeTrailingChar(copyText, '\n');

                    CallHelper.copyToClipboard(mActivity, "conversation_text", copyText);
                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });

            mMenu4Chat.setStatusInfoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZangiMessage message = mMenu4Chat.getSelectedMessages().get(0);
                    showGroupMsgInfoScreen(message);
                }
            });
        }
    }

    private void showGroupMsgInfoScreen(ZangiMessage message) {
        Bundle args = new Bundle();
        args.putString("com.zalrebex.wispapp.c_jid", message.getChat());
        args.putString("com.zalrebex.wispapp.msg_id", message.getMsgId());
        ((WispEngine) WispEngine.getInstance()).getNotificationSettings().openScreen(GroupMsgInfoFragment.class, args);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getMsgStrictType(true);
    }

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

    public void addItem(ZangiMessage message) {
        synchronized (items) {
            if (items != null && Collections.binarySearch(items, message) >= 0) {
                Logger.error(TAG, "addItem contains!!!!!!!");
                return;
            }
            sortedAdd(items, message, false);
        }
        int lastVisiblePosition = listFragment.getListView().getLastVisiblePosition();
        int firstVisiblePostion = listFragment.getListView().getFirstVisiblePosition();

        int position = items.indexOf(message);
        if (message.isIncoming() && !items.isEmpty()) {
            if (position - lastVisiblePosition > 1) {
                mInfoMessageViewGroup.setVisibility(View.VISIBLE);
                sortedAdd(unreaditems, message, true);
                if (!isUnreadMessage) {
                    synchronized (items) {
                        items.add(items.size() - unreaditems.size(), unreadMsg);
                    }
                    isUnreadMessage = true;
                }
                if (position >= lastVisiblePosition) {
                    unreedmessage = unreaditems.get(unreaditems.size() - 1);
                } else {
                    unreedmessage = unreaditems.get(0);
                }
            }
        }
        mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_down);
        CalculateEmojiAndWidth(message);
        boolean isShowingGroup = isShowGroup(items.size() - 1, getConversationGroup(message));
        if (isShowingGroup) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }
        setItemsAvatarsVisibility();
        if (message.isIncoming()) {
            WispEngine.getInstance().getSoundPlayer().playSound(R.raw.receive_message);
            WispEngine.getInstance().getSoundPlayer().stopSound();
        } else {
            if (message.getMsgType() == ZangiMessage.MessageType.VOICE ||
                    message.getMsgType() == ZangiMessage.MessageType.FILE) {
                WispEngine.getInstance().getSoundPlayer().playSoundOnce(R.raw.send_voice_message);
                WispEngine.getInstance().getSoundPlayer().releaseSound();
            }
        }
        if (!message.isIncoming()) {
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_up);
            notifyDataSetChanged(true);
        } else {
            notifyDataSetChanged(false);
        }
    }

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
        if (!isAdded && reverse) {
            collection.add(0, message);
        }
    }

    public void setItems(List<ZangiMessage> items) {
        if (items == null) {
            items = new ArrayList<>();
        }
        final int quantity = items.size();

        synchronized (this.items) {
            this.items = items;
            int index = this.items.size() - unreadMessagesCount;
            if (index > 0 && index < quantity) {
                this.items.add(index, unreadMsg);
                if (quantity >= unreadMessagesCount) {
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

        CalculateEmojisAndWidths(items);
        setItemsAvatarsVisibility();
        fileInfoJsonParseThread(items);
        setDateVisibility(this.items);

        if (mMenu4Chat != null) {
            mMenu4Chat.clearSelection();
        }
        notifyDataSetChanged();
    }

    public class IndexedText {
        public int index;
        public String text;

        public IndexedText(int index, String text) {
            this.index = index;
            this.text = text;
        }
    }

    public class BaseMessageHolder {
        public View rootView;
        public TextView groupText;
        public LinearLayout groupLayout;
        public ImageView avatar;
        public ImageView statusIcon;

        private String messageId;
        private TransferListener2 transferListener;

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

    public class BubbleHolder extends IncomingTextHolder {
        public View divider;
    }

    public class IncomingTextHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public TextView timeText;
        public TextView messageText;
        public TextView nameText;
        public ImageView avatarImage;
        public LinearLayout bubbleLayout;
        public ImageView statusIcon2;
        public TextView statusText;
        boolean expanded = false;
    }

    public class ArcDownloadHolder extends BaseMessageHolder {
        public RelativeLayout bubbleLayout;
        public ImageView avatarImage;
        public TextView nameText;
        public TextView timeText;
        public TextView sizeText;
        public ArcProgress arcProgress;
        public ImageView playIcon;
        public RelativeLayout progressLayout;

        private ObjectAnimator animator;
    }

    public class CloudFileHolder extends BaseMessageHolder {
        public ImageView icon;
        public TextView actionText;
        public RelativeLayout cloudLayout;
        public RelativeLayout bubbleLayout;
        public TextView dateText;
        public ImageView avatarImage;
        public TextView nameText;
    }

    public class CloudMessageHolder extends BaseMessageHolder {
        public RelativeLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public TextView timeText;
        public ImageView avatarImage;
        public TextView nameText;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public TextView sizeText;
        public TextView titleText;
        public ImageView icon;
        public ImageView fileIcon;
        public ProgressBar progressBar;
    }

    public class TextOutgoingHolder extends BaseMessageHolder {
        public TextView messageText;
        public ImageView statusIcon3;
        public TextView timeText;
        public TextView editedText;
        public RelativeLayout bubbleLayout;
        boolean selected = false;
        public LinearLayout container;
    }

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
    }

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
        public TextView sizeText2;
    }

    public class ImageTextHolder extends BaseMessageHolder {
        public ImageView image;
        public TextView caption;
    }

    public class HeaderHolder {
        public TextView titleText;
        public LinearLayout container;
        public TextView subtitleText;
    }

    private int msg_text_size;
    private int date_text_size;
    private int additional_dimensions;
    private DefaultStickerLoader stickerLoader;
    private StickerThumbnailLoader stickerDefaultAmazonLoader;
    private ChatThumbnailLoader stickerMarketLoader;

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
                ZangiMessage message = items.get(position);
                menuDialogForTextMessage(message.getMsg(), mContext, message);
            }
        }
    };
}
