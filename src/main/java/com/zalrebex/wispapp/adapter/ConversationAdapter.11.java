package com.zalrebex.wispapp.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.chatlist.ConversationFragment;
import com.zalrebex.wispapp.extended.ArcProgress;
import com.zalrebex.wispapp.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.wispapp.screens.sms.ScreenMap;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.Logger;
import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private Context mContext;

    private ConversationFragment listFragment;

    private ChatMenu mMenu4Chat;

    private ChatConversation zangiChat;

    private int unreadMessagesCount;

    private List<ZangiMessage> items = new ArrayList<>();

    public class TextItem {
        public int id;
        public String text;

        public TextItem(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public class ImageTextHolder extends BaseMessageHolder {
        public ImageView stickerImage;
        public TextView label;

        public ImageTextHolder() {
            super();
        }
    }

    public class AudioHolder extends BaseMessageHolder {
        public ImageView iconImage;
        public TextView nameText;
        public LinearLayout fileLayout;
        public RelativeLayout fileContainer;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView actionButton;
        public ImageView fileTypeIcon;
        public TextView fileNameText;
        public TextView fileSizeText;
        public TextView durationText;
        public TextView statusText;

        public AudioHolder() {
            super();
        }
    }

    public class AudioBubbleHolder extends BaseMessageHolder {
        public LinearLayout fileLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView actionButton;
        public ImageView fileTypeIcon;
        public TextView fileNameText;
        public TextView fileSizeText;
        public TextView durationText;
        public TextView statusText;

        public AudioBubbleHolder() {
            super();
        }
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView stickerImage;
        public ImageView placeholderImage;
        public ProgressBar progressBar;
        public TextView nameText;
        public TextView label;

        public StickerIncomingHolder() {
            super();
        }
    }

    public class CloudMessageHolder extends BaseMessageHolder {
        public ImageView mapImage;
        public TextView addressText;
        public RelativeLayout mapLayout;
        public TextView label;
        public RelativeLayout contentLayout;

        public CloudMessageHolder() {
            super();
        }
    }

    public class CloudFileHolder extends BaseMessageHolder {
        public ImageView senderImage;
        public ImageView mapImage;
        public TextView nameText;
        public RelativeLayout mapLayout;
        public TextView addressText;
        public RelativeLayout contentLayout;
        public TextView label;

        public CloudFileHolder() {
            super();
        }
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public TextView durationText;
        public ImageView thumbnail;
        public TextView sizeText;
        public LinearLayout videoLayout;
        public RelativeLayout thumbnailLayout;
        public ImageView playButton;
        public ImageView statusIcon4;
        public ImageView cancelButton;
        public ArcProgress arcProgress;
        private ObjectAnimator animator;

        public VideoOutgoingHolder() {
            super();
        }
    }

    public class VideoIncomingHolder extends BaseMessageHolder {
        public ImageView senderImage;
        public TextView nameText;
        public ImageView thumbnail;
        public TextView durationText;
        public TextView sizeText;
        public RelativeLayout videoLayout;
        public RelativeLayout thumbnailLayout;
        public ImageView playButton;
        public ImageView downloadButton;
        public ArcProgress arcProgress;
        public TextView label;
        private ObjectAnimator animator;

        public VideoIncomingHolder() {
            super();
        }
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public TextView label;
        public LinearLayout imageLayout;
        public ImageView image;
        public TextView sizeText;
        public RelativeLayout imageContainer;
        public ArcProgress arcProgress;
        private ObjectAnimator animator;

        public ImageOutgoingHolder() {
            super();
        }
    }

    public class ArcDownloadHolder extends BaseMessageHolder {
        public ImageView senderImage;
        public TextView nameText;
        public ImageView image;
        public TextView sizeText;
        public TextView label;
        public RelativeLayout imageLayout;
        public RelativeLayout imageContainer;
        public ArcProgress arcProgress;
        private ObjectAnimator animator;

        public ArcDownloadHolder() {
            super();
        }
    }

    public class TextOutgoingHolder extends BaseMessageHolder {
        public TextView messageText;
        public TextView label;
        public LinearLayout textLayout;
        public RelativeLayout textContainer;
        public ImageView statusImage;
        public TextView editedText;
        boolean expanded = false;

        public TextOutgoingHolder() {
            super();
        }
    }

    public class OutgoingAudioHolder extends BaseMessageHolder {
        public TextView durationText;
        public TextView label;
        public LinearLayout voiceLayout;
        public RelativeLayout voiceContainer;
        public ImageView playButton;
        public SeekBar seekBar;
        public ProgressBar progressBar;

        public OutgoingAudioHolder() {
            super();
        }
    }

    public class VoiceIncomingHolder extends BaseMessageHolder {
        public TextView durationText;
        public ImageView senderImage;
        public TextView nameText;
        public ImageView playButton;
        public LinearLayout voiceLayout;
        public RelativeLayout voiceContainer;
        public TextView label;
        public SeekBar seekBar;
        public ProgressBar progressBar;

        public VoiceIncomingHolder() {
            super();
        }
    }

    public class IncomingTextHolder extends BaseMessageHolder {
        public TextView messageText;
        public ImageView senderImage;
        public TextView nameText;
        public LinearLayout textLayout;
        public RelativeLayout textContainer;
        public TextView label;
        public ImageView statusImage;
        public TextView editedText;
        boolean expanded = false;

        public IncomingTextHolder() {
            super();
        }
    }

    public class BaseMessageHolder {
        public View rootView;
        public TextView timeText;
        public LinearLayout messageLayout;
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

    private void menuDialogForVoiceAndFileMessage(Context context, boolean canMessage, final ZangiMessage message) {
       AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
        View titleView =
                LayoutInflater.from(ZangiMainApplication.getContext()).inflate(
                        R.layout.title_bar, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.title_id);
        String title = "";
        // The dialog title is the file name for voice messages, the message body for file
        // messages, and the app title otherwise.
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
        // When messaging is allowed a third option is listed; its index 2 currently takes no
        // action in the click handler.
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
                        // The cached spanned HTML is cleared before forwarding so the forwarded
                        // copy does not carry the rendered form.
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
     * A date header is shown for the first row, or when the previous message falls in a different
     * relative-date group; it is never shown right after an unread-info marker.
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

    private void onMapClickHandler(String url) {
        try {
            // The location is expected as "lat*lon"; a malformed string throws and is only logged,
            // so no map screen opens.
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

    private void onPictureClickHandler(String messageJID, String messageID) {
        Intent intent = new Intent(mContext, ApplicationGalleryBrowser.class);
        intent.putExtra("message_jid", messageJID);
        intent.putExtra("message_id", messageID);
        mContext.startActivity(intent);
    }

    private String getConversationGroup(ZangiMessage zangiMessage) {
        String res;
        res = DateUtils.formatRelativeDate(zangiMessage.getTime());
        return res;
    }

    public void setZangiChat(ChatConversation zangiChat, int unreadMessagesCount) {
        this.zangiChat = zangiChat;
        this.unreadMessagesCount = unreadMessagesCount;
    }

    public void updateVideoCompressionItem(String msgID, MessagingService.MediaFileState state, int progress) {
        synchronized (items) {
            // Searching from the newest end finds recent messages quickly; the loop keeps scanning
            // after a match, so every item with this id is handled.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(msgID)) {
                    getItem(i);
                    Logger.info(TAG, "VIDEO CONVERT   msgId = " + msgID + "  State = " + state.toString() + "  Progress = " + String.valueOf(progress));

                    // ListView children are indexed from the first visible row, so the adapter
                    // position is shifted by getFirstVisiblePosition; a null child means the row
                    // is off screen and nothing is redrawn.
                    View view = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                    if (view != null) {
                        try {
                            // The tag is cast to the video holder without checking the row type; a
                            // mismatched row throws ClassCastException, which the catch below only
                            // logs.
                            VideoOutgoingHolder holder = (VideoOutgoingHolder) view.getTag();
                            if (holder != null) {
                                switch (state) {
                                    case COMPRESSING: {
                                        holder.arcProgress.setVisibility(View.VISIBLE);
                                        holder.statusIcon4.setVisibility(View.VISIBLE);
                                        holder.playButton.setVisibility(View.GONE);
                                        holder.animator = animateArcProgress(holder.animator, holder.arcProgress, progress, null);
                                        holder.avatar.setVisibility(View.GONE);
                                        holder.sizeText.setText(R.string.video_message_compression_status);
                                        break;
                                    }
                                    case COMPRESS_FAILED:
                                        interruptAnimation(holder.animator, holder.arcProgress);
                                        holder.arcProgress.setVisibility(View.GONE);
                                        holder.statusIcon4.setVisibility(View.GONE);
                                        holder.playButton.setVisibility(View.VISIBLE);
                                        // A failed compression removes the message from the
                                        // conversation after the row is reset to its idle look.
                                        deleteMessage(items.get(i));
                                        break;
                                    case COMPRESSED:
                                        holder.arcProgress.setVisibility(View.GONE);
                                        holder.statusIcon4.setVisibility(View.GONE);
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
        int oldProgress = arcProgress.getProgress();
        int deltaProgress = fakeFinish - oldProgress;

        if (animator != null) {
            // An animation already in flight is never restarted, so rapid progress updates do not
            // restart it; a jump under 5 points is also skipped to avoid redrawing for tiny
            // changes. Either way the same animator is returned so the caller keeps its reference.
            if (animator.isRunning() || Math.abs(fakeFinish - oldProgress) < 5) {
                return animator;
            } else {
                animator.setIntValues(oldProgress, fakeFinish);
            }
        } else {
            animator = ObjectAnimator.ofInt(arcProgress, "progress", oldProgress, fakeFinish);
            animator.setInterpolator(new DecelerateInterpolator());
        }

        // Duration scales at 15 ms per progress point, so moving from 20 to 60 takes 600 ms. A
        // target of 0 or a backwards move snaps at once with zero duration, and an equal value
        // gets a nominal 50 ms.
        if (fakeFinish == 0 || deltaProgress < 0) {
            animator.setDuration(0);
        } else if (deltaProgress == 0) {
            animator.setDuration(50);
        } else {
            animator.setDuration(deltaProgress * 15);

        }
        // A new wrapper listener is added on every call that reaches this point, so a reused
        // animator accumulates listeners across calls; each only forwards when a caller listener
        // was given.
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
     * Resets the arc to 0 and ends the animator; ending jumps an animator to its final value, so
     * the reset happens before it.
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
     * Drives the arc to 100 from its current value at 15 ms per point; when it is already at 100
     * the listener's end callback is called directly without starting an animation.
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

    public int replaceMessage(String id, ZangiMessage msg) {
        if (msg == null) {
            return -1;
        }

        synchronized (items) {
            Logger.info(TAG, "!!!!!Replace message which=" + id + " with " + msg.getMsgId());
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(id)) {
                    // Outgoing thumbnail image and video rows are not refreshed when replaced,
                    // presumably so the visible preview does not flicker; incoming ones and all
                    // other types are.
                    boolean needUpdate = (!items.get(i).getMsgType().equals(MessageType.THUMB_IMAGE) &&
                            !items.get(i).getMsgType().equals(MessageType.THUMB_VIDEO)) || items.get(i).isIncoming();
                    // The new message takes the old slot, so its position is kept even though its
                    // id may differ from the one searched for.
                    items.set(i, msg);

                    try {
                        View view = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());

                        if (view != null && needUpdate) {
                            notifyDataSetChanged();
                        }


                        // The selection menu holds its own message objects, so the replaced entry
                        // is swapped there as well to keep selection pointing at the current
                        // instance.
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
                    // Avatar visibility depends on neighbouring messages, so it is recomputed
                    // after any replacement.
                    setItemsAvatarsVisibility();
                    return i;
                }
            }
        }
        return -1;
    }

    public int updateItem(ZangiMessage msg) {
        if (msg == null) {
            return -1;
        }

        synchronized (items) {
            Logger.info(TAG, "!!!!!Update message msg.getMsgId=" + msg.getMsgId());
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(msg.getMsgId())) {
                    // Grouping flags are computed for the old instance, so they are copied across
                    // before the new message takes its place; otherwise the date header and group
                    // start would be lost.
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
                                case 108:
                                    // Voice and file rows are filled with static content first and
                                    // then their playback or transfer state is updated.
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
                        // Any failure while patching the visible row falls back to redrawing the
                        // whole list.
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
     * Refreshes only the playback state of voice and file rows that are visible, leaving other
     * content untouched.
     */
    public void updatePlayItems() {
        synchronized (items) {
            Logger.info(TAG, "!!!!!Update all voiceMessages");
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgType().equals(MessageType.VOICE) || items.get(i).getMsgType().equals(MessageType.FILE)) {
                    try {
                        View view = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());

                        if (view != null) {
                            // Only the four audio and file codes are handled; other strict types
                            // of these message kinds are ignored.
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
     * Asks before downloading; only the download button hides the status icon and starts the
     * transfer, while "later" does nothing.
     */
    private void downloadLargeFile(int name, int res, final BaseMessageHolder holder, final ZangiMessage zangiMessage) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holder.statusIcon.setVisibility(View.GONE);
                WispEngine.getInstance().getMessagingService().downloadFile(zangiMessage);
            }
        };
        DialogUtils.showTwoButtonDialog(mContext, res, name, R.string.later_txt, R.string.download_button_txt, null, listener, true);
    }
}
