package com.zalrebex.wispapp.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.service.LocalStorage;
import com.zalrebex.wispapp.extended.ArcProgress;
import com.zalrebex.wispapp.screens.settings.free.minutes.FreeMinutesListFragment;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.thumbs.LetterTileDrawer;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.SmileUtils;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.StickerManager;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ConversationAdapter extends BaseAdapter {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
    private List<ZangiMessage> unreaditems = new ArrayList<ZangiMessage>();
    /**
     * Concurrent because background lookup threads write it while the UI thread reads it.
     */
    private ConcurrentHashMap<String, IndexedText> contactNamesHM = new ConcurrentHashMap<String, IndexedText>();

    private ChatMenu mMenu4Chat;
    private int maxBubbleWidth = 0;
    private ConversationFragment screenChat;
    private ChatConversation zangiChat;
    private FragmentActivity mActivity;
    private Context mContext;
    private boolean isUnreadMessage = false;
    private LinearLayout mInfoMessageViewGroup;
    /**
     * A single marker message is added to items to mark where unread messages start, and removed
     * by identity.
     */
    private ZangiMessage unreadMsg = new ZangiMessage();
    private int unreadMessagesCount;
    private int additional_dimensions;
    private int date_text_size;
    private String myFullName;
    private AsyncTask asyncTask;

    private class ChatMenu {

        private View menuView;
        private List<ZangiMessage> selectedMessages = new ArrayList<ZangiMessage>();
        private TextView selectedCountView;
        private List<Integer> selectedTypes;

        private ImageView closeButton, copyButton, statusInfoButton, forwardButton, clearButton;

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

        public void addSelectedType(Integer type) {
            selectedTypes.add(type);
            updateCopyVisibility();
        }

        public void removeSelectedType(Integer type) {
            // Removes one matching entry by value, not by index, because the argument is boxed; a
            // type selected twice stays until both are removed.
            selectedTypes.remove(type);
            updateCopyVisibility();
        }

        /**
         * True for an empty list; any message older than 48 hours makes the whole selection fail.
         */
        private boolean allWithinEditWindow(List<ZangiMessage> messages) {
            for (int i = 0; i < messages.size(); i++) {
                if (!DateUtils.isWithin48Hours(messages.get(i).getTime())) return false;
            }
            return true;
        }

        /**
         * One incoming message is enough to return true; an empty list gives false.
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
            // Any of type ordinals 1 to 6 hides Copy; selectedTypes holds one entry per selected
            // message, so duplicates are counted separately.
            if (selectedTypes.contains(3) || selectedTypes.contains(1) || selectedTypes.contains(2)
                    || selectedTypes.contains(5) || selectedTypes.contains(6) || selectedTypes.contains(4)) {
                copyButton.setVisibility(View.GONE);
            } else {
                copyButton.setVisibility(View.VISIBLE);
            }
        }

        public List<ZangiMessage> getSelectedMessages() {
            return selectedMessages;
        }

        /**
         * Clearing messages and types together keeps the Copy button rule in step with the
         * selection.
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
         * Each removal updates the count label, menu visibility and the status-info button,
         * mirroring addMessage.
         */
        public void removeMessage(ZangiMessage message) {
            selectedMessages.remove(message);
            removeSelectedType(message.getMsgTypeOrdinal());
            int selectedCount = selectedMessages.size();
            updateCount(selectedCount);
            updateInfoVisibility(selectedMessages, zangiChat.hasGroup(), selectedCount);
        }

        public void addMessage(ZangiMessage message) {
            // The media check runs before the message joins the selection.
            checkMediaAvailable(message);
            selectedMessages.add(message);
            addSelectedType((Integer)message.getMsgTypeOrdinal());
            int messageCount = selectedMessages.size();
            updateCount(messageCount);
            updateInfoVisibility(selectedMessages, zangiChat.hasGroup(), messageCount);
        }

        /**
         * A count of zero hides the whole selection menu.
         */
        private void updateCount(int count) {
            if (count > 0) {
                setMenuVisibility(View.VISIBLE);
            } else {
                setMenuVisibility(View.GONE);
            }
            setSelectedCountText("" + count);
        }

        private void updateInfoVisibility(List<ZangiMessage> list, boolean hasGroup, int count) {
            int v = canShowInfo(list, hasGroup) ? View.VISIBLE : View.GONE;
            // The info button's visibility is only set when it changes.
            if (statusInfoButton.getVisibility() != v) {
                statusInfoButton.setVisibility(v);
            }
        }
    }

    public class HeaderHolder {
        public LinearLayout container;
        public TextView titleText;
        public TextView subtitleText;
    }

    public class BaseMessageHolder {
        public View rootView;
        public ImageView avatar;
        public TextView groupText;
        public LinearLayout groupLayout;
        public ImageView statusIcon;
        private String messageId;
        private TransferListener2 transferListener;

        void setMessageId(String id) {
            this.messageId = id;
        }

        String getMessageId() {
            return this.messageId;
        }

        void setTransferListener(TransferListener2 listener) {
            this.transferListener = listener;
        }

        TransferListener2 getTransferListener() {
            return this.transferListener;
        }
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView icon;
        public ProgressBar progressBar;
        public TextView titleText;
        public TextView sizeText;
        public ImageView fileIcon;
    }

    public class VoiceIncomingHolder extends BaseMessageHolder {
        public LinearLayout bodyLayout;
        public RelativeLayout cloudLayout;
        public SeekBar seekBar;
        public TextView durationText;
        public ImageView playIcon, actionIcon;
        public ProgressBar progressBar;
        public TextView durationText2;
        public TextView dateText;
    }

    public class ImageTextHolder extends BaseMessageHolder {
        public ImageView image;
        public TextView caption;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public TextView sizeText;
        public TextView descriptionText;
        public RelativeLayout bubble;
        public ArcProgress arcProgress;
        public ImageView fileIcon;
        public ImageView cancelButton;
        public ImageView statusIcon4;
        public LinearLayout container;

        private ObjectAnimator animator;
        public ImageView playButton;
    }

    public class CloudFileHolder extends BaseMessageHolder {
        public TextView nameText;
        public ImageView avatarImage;
        public RelativeLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public ImageView icon;
        public TextView dateText;
        public TextView actionText;
    }

    public class CloudMessageHolder extends BaseMessageHolder {
        public TextView nameText;
        public ImageView avatarImage;
        public RelativeLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public TextView timeText;
    }

    public class AudioHolder extends BaseMessageHolder {
        public ImageView thumbnail;
        public TextView title;
        public RelativeLayout cloudLayout;
        public LinearLayout bubbleLayout;
        public TextView sizeText;
        public TextView sizeText2;
        public TextView durationText;
        public ProgressBar progressBar;
        public ImageView playButton;
        public ImageView cancelButton;
        public SeekBar seekBar;
        public TextView statusText;
    }

    public class AudioBubbleHolder extends BaseMessageHolder {
        public LinearLayout bubbleLayout;
        public TextView sizeText;
        public TextView timeText;
        public TextView durationText;
        public ProgressBar progressBar;
        public ImageView playButton;
        public ImageView cancelButton;
        public SeekBar seekBar;
        public TextView statusText;
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {

        public TextView sizeText;
        public TextView descriptionText;
        public LinearLayout contentLayout;
        public ArcProgress arcProgress;
        public ImageView fileIcon;
        public RelativeLayout progressContainer;

        private ObjectAnimator progressAnimator;
    }

    public class IncomingTextHolder extends BaseMessageHolder {

        public TextView timeText = null;
        public TextView statusText = null;
        public ImageView statusIcon2;
        public LinearLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public ImageView avatarImage;
        public TextView messageText;
        /**
         * Toggled per row to track whether the long message text is shown in full; it starts
         * collapsed.
         */
        boolean expanded = false;
        public TextView nameText;
    }

    public class EmptyHolder extends BaseMessageHolder {
    }

    public class OutgoingAudioHolder extends BaseMessageHolder {

        public RelativeLayout bubble;
        public LinearLayout container;
        public ImageView icon;
        public ProgressBar progressBar;
        public TextView titleText;
        public TextView timeText;
        public SeekBar seekBar;
    }

    public class ArcDownloadHolder extends BaseMessageHolder {

        public ArcProgress arcProgress;
        public ImageView playIcon;
        public TextView sizeText;
        public TextView timeText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout progressLayout;
        public ImageView avatarImage;
        public TextView nameText;

        private ObjectAnimator animator;
    }

    public class TextOutgoingHolder extends BaseMessageHolder {

        public TextView timeText = null;
        public LinearLayout container;
        public ImageView statusIcon3;
        public RelativeLayout bubbleLayout;
        public TextView editedText;
        public TextView messageText;
        boolean selected = false;
    }

    public class VideoIncomingHolder extends BaseMessageHolder {

        public ArcProgress arcProgress;
        public TextView durationText;
        public ImageView playIcon;
        public ImageView cancelIcon;
        public TextView descriptionText;
        public TextView timeText;
        public TextView percentText;
        public RelativeLayout cloudLayout;
        public RelativeLayout contentContainer;
        public ImageView avatarView;

        private ObjectAnimator arcAnimator;
        public ImageView downloadCancelButton;
    }

    public class BubbleHolder extends IncomingTextHolder {
        public View divider;
    }

    public class IndexedText {
        public int index;
        public String text;

        public IndexedText(int index, String text) {
            this.index = index;
            this.text = text;
        }
    }

    public ConversationFragment getScreenChat() {
        return screenChat;
    }

    public void setScreenChat(ConversationFragment screenChat) {
        this.screenChat = screenChat;
    }

    private void linkClickFunctional(String url) {
        // Covers both http and https. Links open in a new task because the context may not be an
        // activity.
        if (url.startsWith("http")) {
            Intent browserIntent = new Intent(
                    android.content.Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(browserIntent);
        } else if (url.startsWith("tel:") && url.length() > 12) {
            String number = PhoneUtils.parseNumber(url.substring(url.indexOf(":") + 1, url.length()), PhoneUtils.getZipCode(), false);
            Logger.info(TAG, "valid number=" + number);
            if (number != null) {
                CallHelper.showCallOptionsDialog(number, mActivity);
            } else {
                Toast.makeText(mContext, R.string.invalid_number, Toast.LENGTH_LONG).show();
            }
        } else if (AppConstants.FLAG_03) {
            if (url.startsWith("minutes")) {
                ((WispEngine)WispEngine.getInstance()).getNotificationSettings().openScreen(FreeMinutesListFragment.class);
            }
        }
    }

    /**
     * Edit mode and the edited message id must be set before the text goes into the input, so the
     * send path treats it as an edit.
     */
    private void editMessage(ZangiMessage message) {
        this.screenChat.setEditMode(true);
        EditText input = screenChat.messageEditText;
        screenChat.setEditMessageId(message.getMsgId());
        String text = message.getMsg();
        SpannableStringBuilder span = new SpannableStringBuilder();
        // Text with smileys is set as spans; plain text instead moves the cursor to its end.
        if (SmileUtils.appendSmiles(text, span, mContext.getResources())) {
            DisplayUtils.setText(input, span, null, TextView.BufferType.SPANNABLE);
        } else {
            input.setText(text);
            input.setSelection(text.length());
        }
        screenChat.closeBottomView();
        screenChat.toggleKeyboard();
    }

    public void finishEdit() {
        mMenu4Chat.clearSelection();
    }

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
                // 0 deletes locally and clears the selection at once. 1 opens a confirmation,
                // which clears the selection only on its own buttons.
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
                for (ZangiMessage message : messages) {
                    ZangiMessage msg = new ZangiMessage();
                    deleteMessage(message);
                    msg.setTo(message.getChat());
                    msg.setChat(message.getChat());
                    msg.setFrom(message.getFrom());
                    msg.setIncoming(false);
                    msg.setGroup(message.isGroup());
                    msg.setMsgTypeByInt(23);
                    msg.setMsgInfo("");
                    msg.setMsg(message.getMsg());
                    msg.setRel(message.getMsgId());
                    // Ids come from the current millisecond, so messages built in the same
                    // millisecond can share an id.
                    msg.setMsgId("msgId" + String.valueOf(System.currentTimeMillis()));
                    msg.setTime(message.getTime());
                    msg.setConvId(message.getConvId());
                    WispEngine.getInstance().getMessageService().saveMessage(msg);
                    WispEngine.getInstance().getMessageService().sendMessage(msg);
                }
                mMenu4Chat.clearSelection();
            }
        });
        deleteEveryWhereDialog.show();
    }

    private boolean canDeleteEverywhere(ZangiMessage message) {
        return DateUtils.isWithin48Hours(message.getTime());
    }


    /**
     * Matches by substring: every item whose id occurs anywhere in the given string is deleted, so
     * one string can name several ids.
     */
    public void deleteMessageByMsgId(String newMsg) {
        for (int i = 0; i < items.size(); i++) {
            if (newMsg.contains(items.get(i).getMsgId())) {
                deleteMessage(items.get(i));
            }
        }
    }

    private void setBubbleMargin(View v, int margin) {
        // Margins are changed only above API 16 and only for relative or linear layout params;
        // others are left as they are.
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
     * Fetches a page's title, meta description and og:image for a message's link preview. The view
     * arguments are not kept.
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
         * Only the first URL is used. An IOException leaves the fields null, which the post step
         * stores as "none".
         */
        protected Void fetchPageInfo(String... urls) {
            System.currentTimeMillis();
            try {
                Document doc = Jsoup.connect(urls[0]).userAgent("Mozilla/5.0 (Windows NT 6.1; " +
                        "WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36").get();

                pageTitle = doc.title();
                pageDescription = doc.select("meta[name=description]").attr("content");

                Elements imageLinkTag = doc.select("meta[property=og:image]");

                // Only the first og:image tag is used.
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
         * Runs on the UI thread. A missing title stores "none" as extra; a missing image also
         * stores "none", which overwrites a title saved just before.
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

    private void setGroupChatContactName(final TextView nameText, final TextView toName, ZangiMessage message) {

        // Sender names appear only in group chats, and only on the first message of a run from one
        // sender.
        if (!zangiChat.hasGroup()) {
            nameText.setVisibility(View.GONE);
            return;
        }

        if (!message.isFirstInGroup()) {
            nameText.setVisibility(View.GONE);
            return;
        }

        final String number = PhoneUtils.addPlusPrefix(message.getFrom());

        nameText.setVisibility(View.VISIBLE);
        // The name label may take 72% of the widest bubble, less the date text and fixed padding.
        // With a 500 px bubble, 40 px date and 20 px padding the cap is 500*72/100 - 40 - 20 = 300
        // px. Multiplying before dividing keeps integer precision.
        nameText.setMaxWidth(maxBubbleWidth * 72 / 100 - date_text_size - additional_dimensions);

        // Names are cached per number with their color, so recycled rows show the resolved name at
        // once instead of flashing the raw number and querying again.
        if (contactNamesHM.containsKey(number)) {
            nameText.setText(contactNamesHM.get(number).text);
            nameText.setTextColor(contactNamesHM.get(number).index);
        } else {
            // The raw number and the default color fill the label until the background lookup
            // finishes; if no name is found they stay.
            nameText.setText(number);
            nameText.setTextColor(nameText.getResources().getColor(R.color.conversation_group_contact_name_default_color));
            // Contact and profile lookups run off the UI thread; only the final text change is
            // posted back to the view's handler.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String name = null;
                    int color = 0;
                    ZangiContact contact = WispEngine.getInstance().getContactService().getContactByNumber(number);
                    if (contact != null) {
                        name = contact.getName();
                        LetterTileDrawer letterTile = new LetterTileDrawer(nameText.getContext(), false);
                        color = letterTile.pickColor(contact.getExtId());
                        // A contact name gets a color picked from its ext id, so the same contact
                        // keeps the same color.
                        contactNamesHM.put(number, new IndexedText(color, contact.getName()));
                    } else {
                        Profile profile = WispEngine.getInstance().getProfileService().getProfile(number);
                        if (profile != null) {
                            if (!StringUtils.isEmptyString(profile.getFirstName()) && !StringUtils.isEmptyString(profile.getLastName())) {
                                name = profile.getFirstName() + " " + profile.getLastName();
                                // Profile names are cached with the label's current color, and
                                // color stays 0 below, so the post leaves the color unchanged.
                                contactNamesHM.put(number, new IndexedText(nameText.getCurrentTextColor(), name));
                            } else if (!StringUtils.isEmptyString(profile.getFirstName())) {
                                name = profile.getFirstName();
                                contactNamesHM.put(number, new IndexedText(nameText.getCurrentTextColor(), name));
                            }
                        }
                    }
                    // A view with no handler is detached from its window, so nothing is posted.
                    // Since rows are recycled, the label may by then belong to another message.
                    if (name != null && nameText.getHandler() != null) {
                        final String finName = name;
                        final int finalColor = color;
                        nameText.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                nameText.setText(finName);
                                // Zero marks "no color picked", so a profile-only name keeps its
                                // present color.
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

    public boolean isUnreadMessage() {
        return isUnreadMessage;
    }

    /**
     * Removing under the items lock keeps this in step with other code that locks the list. Date
     * and avatar visibility are then recomputed because neighbours change once the unread marker
     * goes.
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

    protected StickerManager getZangiStickerService() {
        return WispEngine.getInstance().getStickerService();
    }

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
     * Cancels the pending task with interrupt so it cannot update views after teardown.
     */
    public void onDestroy() {
        if(asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
    }
}
