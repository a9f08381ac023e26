package com.zalrebex.wispapp.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.StickerMarketActivity;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.chatlist.ConversationFragment;
import com.zalrebex.wispapp.text.HtmlImageGetter;
import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.wispapp.extended.ArcProgress;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.sms.ForwardMessageScreen;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.SmileUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationAdapter extends BaseAdapter {

    private ChatMenu mMenu4Chat;
    private FragmentActivity mActivity;
    private ConversationFragment listFragment;

    private List<ZangiMessage> items = new ArrayList<>();
    private ZangiMessage unreadMsg = new ZangiMessage();
    private ChatConversation zangiChat;
    private Context mContext;
    private Resources res;
    public ScreenService mScreenService;


    public class BaseMessageHolder {
        private String messageId;
        private TransferListener2 transferListener;
        public ImageView statusIcon;
        public ImageView avatar;
        public LinearLayout groupLayout;
        public TextView groupText;
        public View rootView;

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

    public class ArcDownloadHolder extends BaseMessageHolder {
        private ObjectAnimator animator;
        public RelativeLayout bubbleLayout;
        public RelativeLayout progressLayout;
        public ArcProgress arcProgress;
        public TextView sizeText;
        public TextView timeText;
        public ImageView playIcon;
        public TextView nameText;
        public ImageView avatarImage;
    }

    public class AudioHolder extends BaseMessageHolder {
        public SeekBar seekBar;
        public LinearLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public ImageView thumbnail;
        public ProgressBar progressBar;
        public ImageView playButton;
        public ImageView cancelButton;
        public TextView durationText;
        public TextView title;
        public TextView sizeText;
        public TextView sizeText2;
        public TextView statusText;
    }

    public class OutgoingAudioHolder extends BaseMessageHolder {
        public LinearLayout container;
        public RelativeLayout bubble;
        public ProgressBar progressBar;
        public ImageView icon;
        public TextView titleText;
        public TextView timeText;
        public SeekBar seekBar;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        private ObjectAnimator animator;
        public LinearLayout container;
        public RelativeLayout bubble;
        public ArcProgress arcProgress;
        public TextView sizeText;
        public TextView descriptionText;
        public ImageView fileIcon;
        public ImageView statusIcon4;
        public ImageView cancelButton;
        public ImageView playButton;
    }

    public class CloudFileHolder extends BaseMessageHolder {
        public RelativeLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public ImageView avatarImage;
        public ImageView icon;
        public TextView nameText;
        public TextView dateText;
        public TextView actionText;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public TextView titleText;
        public TextView sizeText;
        public ImageView icon;
        public ImageView fileIcon;
        public ProgressBar progressBar;
    }

    public class IncomingTextHolder extends BaseMessageHolder {
        public ImageView statusIcon2;
        public ImageView avatarImage;
        public LinearLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public TextView nameText;
        public TextView timeText;
        public TextView statusText;
        public TextView messageText;
        boolean expanded = false;
    }

    public class IndexedText {
        public IndexedText(int i, String t) {
            index = i;
            text = t;
        }

        public int index;
        public String text;
    }


    private void detectAdress(final TextView addressText, final ZangiMessage message) {

        AsyncTask locationTask = new AsyncTask() {
            @Override
            protected Void doInBackground(final Object[] params_param) {
                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                // msgInfo holds "latitude*longitude"
                double latitude = Double.parseDouble(message.getMsgInfo().substring(0, message.getMsgInfo().indexOf("*")));
                double longitude = Double.parseDouble(message.getMsgInfo().substring(message.getMsgInfo().indexOf("*") + 1, message.getMsgInfo().length()));
                List<Address> address = null;
                try {
                    // Asks for at most one result. An IOException from the geocoder is only
                    // logged, leaving address null, so the UI step below does nothing and the text
                    // view keeps its current visibility.
                    address = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // A final copy is needed because the anonymous Runnable can only capture
                // effectively final locals.
                final List<Address> address_list = address;

                // The lookup runs off the UI thread, but the TextView may only be touched on the
                // UI thread, so the result is posted back through the activity.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (address_list != null && address_list.size() > 0) {
                            Address mAddress = address_list.get(0);
                            String addressStr = "";
                            // Prefers the first formatted address line and falls back to the
                            // thoroughfare when that line is absent.
                            String addressName = mAddress.getAddressLine(0);
                            if (addressName == null) {
                                addressName = mAddress.getThoroughfare();
                            }
                            addressStr += addressName + " ";
                            // When both the address line and the thoroughfare are null, string
                            // concatenation yields "null ", so this comparison is what rejects an
                            // address with no usable name.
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
        // Runs on the application's shared executor rather than the default serial one, so
        // geocoding does not queue behind other AsyncTasks.
        locationTask.executeOnExecutor(ZangiApplication.getMainExecutor_2(), new Void[0]);
    }

    private void downloadMessage(ZangiMessage message, BaseMessageHolder holder) {
        // Only acts when the message is in status -4 or its local file is not valid; in any other
        // state the call is a no-op.
        if (message.getMsgStatus() == -4 || !message.isValidFile()) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                // 20971520 bytes is 20 * 1024 * 1024 (20 MiB). A video larger than this, while
                // auto-download mode is 0, asks for confirmation first instead of downloading at
                // once.
                if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO) && WispEngine.getInstance().getStorageSettings().getAutoDownloadMode() == 0 && message.getFileSize() > 20971520L) {
                    downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, holder, message);
                } else {
                    holder.statusIcon.setVisibility(View.GONE);
                    WispEngine.getInstance().getTransferManager().startDownload(message);
                }
            } else {
                BaseActionFragment.showErrorToast(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void uploadMessage(ZangiMessage message, BaseMessageHolder holder) {
        // Uploads only from status -4; other statuses are ignored.
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getTransferManager().startUpload(message);
                // Unlike the download path, this hides holder.avatar, not holder.statusIcon.
                holder.avatar.setVisibility(View.GONE);
            } else {
                BaseActionFragment.showErrorToast(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void uploadVoiceMessage(ZangiMessage message, ImageView statusIcon) {
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getTransferManager().startUpload(message);
                statusIcon.setImageResource(R.drawable.vois_msg_play);
            } else {
                BaseActionFragment.showErrorToast(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void downloadVoiceMessage(ZangiMessage message, ImageView statusIcon) {
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getTransferManager().startDownload(message);
                statusIcon.setImageResource(R.drawable.vois_msg_play);
            } else {
                BaseActionFragment.showErrorToast(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Item positions here are fixed indices: 0 view, 1 delete, 2 forward, 3 resend. The click
     * switch below depends on this order, so entries can only be appended and never reordered.
     */
    public void showMenuDialogForImage(String from, Context context, boolean canShowView, final ZangiMessage message, final BaseMessageHolder holder, final boolean download) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);

        LayoutInflater mLayoutInflater = LayoutInflater.from(ZangiMainApplication.getContext());
        View view = mLayoutInflater.inflate(R.layout.title_bar,null);
        final TextView textView = (TextView) view.findViewById(R.id.title_id);
        textView.setText(from);
        builder.setCustomTitle(view);

        CharSequence[] imageDialogItems;
        if (canShowView) {
            imageDialogItems = new CharSequence[]{
                    ZangiMainApplication.getContext().getString(R.string.view_title),
                    ZangiMainApplication.getContext().getString(R.string.delete),
                    ZangiMainApplication.getContext().getString(R.string.forward_title),
                    ZangiMainApplication.getContext().getString(R.string.resend_title)};
        } else {
            // A message in status -1 gets only view and delete, so index 2 (forward) is never
            // offered for it.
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
                        // The same resend entry either downloads or uploads, depending on the flag
                        // captured when the dialog was built.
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

    private void uploadFileMessage(ZangiMessage message, ImageView statusIcon, FileExtensionType exType) {
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getTransferManager().startUpload(message);
                UiUtils.setFileIconBackground(statusIcon, exType);
            } else {
                BaseActionFragment.showErrorToast(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void downloadFileMessage(ZangiMessage message, ImageView statusIcon, FileExtensionType exType) {
        if (message.getMsgStatus() == -4) {
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                WispEngine.getInstance().getTransferManager().startDownload(message);
                UiUtils.setFileIconBackground(statusIcon, exType);
            } else {
                BaseActionFragment.showErrorToast(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    public void showMenuDialogForSticker(String from, Context context, boolean canShowView, final ZangiMessage message, final BaseMessageHolder holder, boolean download) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);

        LayoutInflater inflater = LayoutInflater.from(ZangiMainApplication.getContext());
        View view = inflater.inflate(R.layout.title_bar,null);
        final TextView textView = (TextView) view.findViewById(R.id.title_id);
        textView.setText(from);
        builder.setCustomTitle(view);
        // Options are stored as string resource ids, and the click handler switches on the id
        // rather than the position, so entries can be added conditionally without shifting the
        // handling.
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
        if (canShowInfo(message, zangiChat.hasGroup())) {
            options.add(R.string.msg_status_info);
        }

        // Labels are resolved in the same order as options, so position i in the dialog maps back
        // to options.get(i).
        CharSequence[] imageDialogItems = new CharSequence[options.size()];
        for (int i = 0; i < imageDialogItems.length; i++) {
            imageDialogItems[i] = ZangiMainApplication.getContext().getString(options.get(i));
        }

        builder.setItems(imageDialogItems,new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // The resend entry (R.string.resend_title) has no case here, so choosing it closes
                // the dialog without any action.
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

    private void forwardMessage(ZangiMessage message) {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.FORWARD_MESSAGE_OBJECT, message);
        intent.putExtra(AppConstants.FORWARD_MESSAGE_TITLE, R.string.forward_title);
        mScreenService.openScreen(ForwardMessageScreen.class, intent, null, false);
    }

    private void forwardMessages(ArrayList<String> messagesIdlist) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(AppConstants.FORWARD_MESSAGE_OBJECT_IDS_LIST, messagesIdlist);
        intent.putExtra(AppConstants.FORWARD_MESSAGE_TITLE, R.string.forward_title);
        mScreenService.openScreen(ForwardMessageScreen.class,intent,null,false);
    }

    public void showMenuDialogForMarketSticker(String from, Context context, boolean canShowView, final ZangiMessage message, final BaseMessageHolder holder, boolean download) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
        final Context appContext = ZangiMainApplication.getContext();

        LayoutInflater mLayoutInflater = LayoutInflater.from(appContext);
        View view = mLayoutInflater.inflate(R.layout.title_bar,null);
        final TextView textView = (TextView) view.findViewById(R.id.title_id);
        textView.setText(from);
        builder.setCustomTitle(view);

        CharSequence[] imageDialogItems;

            // When FLAG_01 is off, only delete is shown, so case 1 below can never be reached.
            if (AppConstants.FLAG_01) {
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
                        // msgInfo is expected to start with the numeric sticker group id before
                        // the first "_". A non-numeric prefix throws NumberFormatException.
                        int groupId = Integer.valueOf(message.getMsgInfo().split("_")[0]);
                        WispEngine.getInstance().getPreferenceStore().putInt(AppConstants.STICKERS_GROUP_ID, groupId);
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from an activity.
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
     * Stores the group id from msgInfo (the part before the first "_") in preferences so the
     * sticker market can open on that group.
     */
    private void showDownloadStickerScreen(ZangiMessage message) {
        Context appContext = ZangiMainApplication.getContext();
        Intent intent = new Intent(appContext, StickerMarketActivity.class);
        String data = message.getMsgInfo();
        String[] array = data.split("_");
        int groupId = Integer.valueOf(array[0]);
        WispEngine.getInstance().getPreferenceStore().putInt(AppConstants.STICKERS_GROUP_ID, groupId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    private void deleteMessage(final ZangiMessage message) {
        if (message.isFileMessage()) {
        }
        // The position is taken before removal; it is used afterwards both for the date hand-off
        // and to find the row's view.
        int position = items.indexOf(message);
        synchronized (items) {

            // If the removed message carried the date header, the next message inherits it so the
            // date is not lost. This requires a following item to exist.
            if (items.size() >= 2 && (position < items.size() - 1) && message.isShowDate()) {
                items.get(position + 1).setShowDate(true);
            }
            // Removal, avatar recalculation and the adapter notification happen under one lock on
            // items, so no other synchronized writer sees the list half updated.
            items.remove(message);

            setItemsAvatarsVisibility();

            notifyDataSetChanged();
        }
        // A child index is relative to the first visible row. If the deleted row is off screen,
        // getChildAt returns null and this step is skipped.
        View view = listFragment.getListView().getChildAt(position - (listFragment.getListView()).getFirstVisiblePosition());
        if (view != null) {
            view.setVisibility(View.GONE);
            listFragment.getListView().removeViewInLayout(view);
        }
        // After removal the item now at the old position, the former next message, is refreshed so
        // its date and avatar state show correctly.
        if (position < items.size() && position > -1) {
            updateItem(items.get(position));
        }

        WispEngine.getInstance().getChatStore().deleteMessageById(message.getMsgId());
        ChatConversation conversation = WispEngine.getInstance().getChatStore().getConversation(message.getChat());
        // A last message id of 0 means no messages remain, so the whole conversation is deleted.
        // For a group this also closes the activity.
        if (conversation != null && conversation.getLastMessageId().longValue() == 0L) {
            WispEngine.getInstance().getChatStore().deleteConversation(conversation);
            if (conversation.hasGroup()) {
                mActivity.finish();
            }
        }



        // If the "unread" marker now sits at the last visible row, nothing unread is left below
        // it, so the marker is removed.
        if (items.indexOf(unreadMsg) == listFragment.getListView().getLastVisiblePosition()) {
            removeUnreadInfoMessage();
        }

        // Tells the SMS tab to refresh its badge for this conversation. This dereferences
        // conversation, which was only null-checked above.
        Intent intent = new Intent("com.zalrebex.wispapp.ScreenTabSms.badge");
        intent.putExtra("com.zalrebex.wispapp.c_jid", conversation.getConversationJid());
        mActivity.sendBroadcast(intent);
    }

    private void menuDialogForTextMessage(final String copyTxt, Context context, final ZangiMessage message) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);

        LayoutInflater li = LayoutInflater.from(ZangiMainApplication.getContext());
        String copyTestWithSmiles = SmileUtils.replaceSmiles(copyTxt);
        builder.setCancelable(true);

        // Smiley codes are turned into HTML image tags before Html.fromHtml, so the title shows
        // emoji images. A null result yields an empty title.
        builder.setTitle(copyTestWithSmiles == null ? StringUtils.emptyString() : Html.fromHtml(copyTestWithSmiles, new HtmlImageGetter(res, false), null));
        final List<Integer> options = new ArrayList<Integer>();
        // System messages get only copy and delete. Other messages get info, edit and forward only
        // when their conditions hold.
        if (ZangiMessage.MessageType.SYSTEM != message.getMsgType()) {
            options.add(R.string.copy_title_message);
            if (canShowInfo(message, zangiChat.hasGroup())) {
                options.add(R.string.msg_status_info);
            }
            options.add(R.string.delete);
            // Edit is offered only for outgoing messages that can still be deleted for everyone.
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
                        // Clears the cached spanned HTML before forwarding, so the forwarded copy
                        // is rebuilt from the raw text rather than carrying this view's rendering.
                        message.setmSpannedHtml(null);
                        forwardMessage(message);
                        break;
                    case R.string.delete:
                        List<ZangiMessage> messages = new ArrayList<>();
                        messages.add(message);
                        String displayName = PhoneUtils.getDisplayName();
                        // Deletes locally at once unless the sender is the current user and the
                        // message is still inside the edit window; in that case a dialog offers
                        // the choice of how to delete.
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
        // Registers the dialog as the current one, presumably so other code can find and dismiss
        // it.
        DialogUtils.setCurrentDialog(dialog);
    }

}
