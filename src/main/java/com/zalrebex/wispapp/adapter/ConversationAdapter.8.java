package com.zalrebex.wispapp.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.util.Linkify;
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
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.extended.ArcProgress;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ThumbnailLoader;
import com.zalrebex.wispapp.util.ClickableLinkMovementMethod;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import java.util.Locale;
import java.util.regex.Pattern;

public class ConversationAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private ThumbnailLoader thumbnailLoader;
    private AvatarInitialLoader avatarInitialLoader = null;
    private boolean isLeftHanded = false;
    /**
     * Matches a run of 9 to 20 digits, with or without a leading '+'. Linkify uses it to turn such
     * runs in captions into "tel:" links, so shorter numbers such as times or counts stay plain
     * text.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");


    public class BaseMessageHolder {
        public View rootView;
        public TextView groupText;
        public LinearLayout groupLayout;
        public ImageView retryUploadButton;
        public ImageView statusIcon;
        private String messageId;
        private TransferListener2 transferListener;

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        String getMessageId() {
            return messageId;
        }

        void setTransferListener(TransferListener2 listener) {
            this.transferListener = listener;
        }

        TransferListener2 getTransferListener() {
            return transferListener;
        }
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public TextView descriptionText;
        public TextView timeText;
        public LinearLayout contentLayout;
        public ImageView fileIcon;
        public ArcProgress arcProgress;
        public RelativeLayout bubbleLayout;
        private ObjectAnimator progressAnimator;
    }

    public class VideoIncomingHolder extends BaseMessageHolder {
        public RelativeLayout contentContainer;
        public RelativeLayout cloudLayout;
        public ImageView avatarView;
        public TextView nameText;
        public TextView timeText;
        public ImageView playIcon;
        public ArcProgress arcProgress;
        public ImageView fileImage;
        public ImageView downloadCancelButton;
        public TextView descriptionText;
        public TextView durationText;
        private ObjectAnimator arcAnimator;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public TextView descriptionText;
        public TextView sizeText;
        public LinearLayout container;
        public RelativeLayout bubble;
        public ImageView fileIcon;
        public ArcProgress arcProgress;
        public ImageView statusIcon4;
        public ImageView cancelButton;
        public ImageView playButton;
        private ObjectAnimator animator;
    }

    public class CloudFileHolder extends BaseMessageHolder {
        public ImageView icon;
        public TextView actionText;
        public TextView dateText;
        public TextView nameText;
        public ImageView avatarImage;
        public RelativeLayout bubbleLayout;
        public RelativeLayout cloudLayout;
    }

    public class CloudMessageHolder extends BaseMessageHolder {
        public TextView nameText;
        public TextView timeText;
        public ImageView avatarImage;
        public RelativeLayout bubbleLayout;
        public RelativeLayout cloudLayout;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView icon;
        public ImageView fileIcon;
        public TextView titleText;
        public TextView sizeText;
        public ProgressBar progressBar;
    }

    public class AudioHolder extends BaseMessageHolder {
        public TextView title;
        public TextView durationText;
        public TextView sizeText;
        public TextView sizeText2;
        public TextView statusText;
        public SeekBar seekBar;
        public ProgressBar progressBar;
        public ImageView playButton;
        public ImageView cancelButton;
        public ImageView thumbnail;
        public RelativeLayout cloudLayout;
        public LinearLayout bubbleLayout;
    }

    public class ImageTextHolder extends BaseMessageHolder {
        public ImageView image;
        public TextView caption;
    }

    public class AudioBubbleHolder extends BaseMessageHolder {
        public TextView timeText;
        public TextView durationText;
        public TextView sizeText;
        public TextView statusText;
        public SeekBar seekBar;
        public ProgressBar progressBar;
        public ImageView playButton;
        public ImageView cancelButton;
        public LinearLayout bubbleLayout;
    }

    /**
     * Binds the content of an outgoing image row: thumbnail, bubble shape, caption with web and
     * phone links, and, while uploading, live progress on the arc. Click handlers and status icons
     * are set in updateImageOutgoingView.
     */
    private void fillImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        thumbnailLoader.loadImage(message.getMsgId(), holder.fileIcon, R.drawable.deletet_file);
        // The first message of a group gets the tailed bubble and a 5dp margin. Later messages in
        // the same group get the plain bubble with no margin, so they stack tightly.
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

        // An empty or null caption hides the text view, so a recycled row never shows a stale
        // caption.
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            DisplayUtils.setHighlightedText(holder.descriptionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.descriptionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionText, patern, "tel:");
            // The custom movement method gets the row and position so that link taps and row
            // selection can share one click path.
            holder.descriptionText.setMovementMethod(ClickableLinkMovementMethod.getInstance(holder.rootView, position,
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
                    // Rows are recycled, so this holder may already show another message when a
                    // callback arrives. The id check stops progress from one upload being drawn on
                    // an unrelated row.
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if(holder.arcProgress.getVisibility()!= View.VISIBLE){
                            holder.arcProgress.setVisibility(View.VISIBLE);
                        }
                        // The previous animator is passed in and the returned one is kept, so each
                        // progress step continues from the running animation rather than starting
                        // a second one.
                        holder.progressAnimator =  animateArcProgress(holder.progressAnimator, holder.arcProgress, (int) percent, null);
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

                        // The arc is hidden only when the closing animation ends, so the progress
                        // does not vanish mid-sweep.
                        endAnimation(holder.progressAnimator, holder.arcProgress, listener);
                        holder.timeText.setText(DateUtils.formatMessageTime(message.getTime(), mContext));
                    }
                }

                @Override
                public void onError(int id) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.retryUploadButton.setVisibility(View.VISIBLE);
                        holder.arcProgress.setVisibility(View.GONE);
                        holder.timeText.setText(DateUtils.formatMessageTime(message.getTime(), mContext));
                    }
                }

                @Override
                public void onDone(int id) {
                }
            });
            // The listener is created fresh on every fill and registered against the message. Only
            // the holder's current message id decides whether its callbacks still touch the views.
            AppServices.getInstance().getTransferService().addTransferListener(message, holder.getTransferListener());
        } else {
            // Clearing the listener here keeps a recycled holder from holding one built for an
            // earlier upload.
            holder.setTransferListener(null);
            holder.arcProgress.setVisibility(View.GONE);
            holder.timeText.setText(DateUtils.formatMessageTime(message.getTime(), mContext));
        }
    }

    /**
     * Sets up click handlers and delivery-status icons for an outgoing image row. In selection
     * mode, taps toggle selection instead of opening or retrying.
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
        // Status below 1 shows the pending icon, 1 means sent and 2 means delivered. Seen is
        // checked last so its icon overrides whichever was set here.
        if (message.getMsgStatus() < 1) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else {
            if (message.getMsgStatus() == 1)
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            if (message.getMsgStatus() == 2)
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
        }
        // Status -4 is the failed state that offers a retry. Every other status hides the retry
        // button so recycled rows do not keep it.
        if (message.getMsgStatus() == -4) {
            holder.retryUploadButton.setVisibility(View.VISIBLE);
        } else {
            holder.retryUploadButton.setVisibility(View.GONE);
        }
        // This check must stay after the status checks, because setting the seen drawable replaces
        // the icon chosen above.
        if (message.isSeen()) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    // Bubble downloadable view

    private View buildVideoIncomingView(final ZangiMessage message, final VideoIncomingHolder holder, int position) {
        // The left-handed flag picks a mirrored layout at inflation time. Flipping the flag
        // therefore needs new rows, not just a rebind.
        View row = null;
        if (isLeftHanded) {
            row = mInflater.inflate(R.layout.message_row_video_incoming_left, null);
        } else {
            row = mInflater.inflate(R.layout.message_row_video_incoming, null);
        }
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
        // A new row starts with an empty arc so no leftover value shows before the first progress
        // callback.
        holder.arcProgress.setProgress(0);
        holder.statusIcon = (ImageView) row.findViewById(R.id.reload_button_incoming);
        holder.fileImage = (ImageView) row.findViewById(R.id.file_incoming_image);
        holder.descriptionText = (TextView) row.findViewById(R.id.description_text);
        holder.durationText = (TextView) row.findViewById(R.id.downloadind_video_size);
        // The holder is stored as the tag so a recycled row can get its views back without another
        // findViewById.
        row.setTag(holder);
        return row;
    }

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
        // Progress and cancel are reset to hidden first. Only status -1 turns them back on, so a
        // recycled row never shows a stale download state.
        holder.arcProgress.setVisibility(View.GONE);
        holder.downloadCancelButton.setVisibility(View.GONE);

        if(message.getMsgStatus() == -1) {
            holder.arcProgress.setVisibility(View.VISIBLE);
            holder.downloadCancelButton.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.GONE);
        }

        setVideoDurationText(message, holder.durationText);

        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            DisplayUtils.setHighlightedText(holder.descriptionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.descriptionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionText, patern, "tel:");
            holder.descriptionText.setMovementMethod(ClickableLinkMovementMethod.getInstance(holder.rootView, position, mLinkMovementMethodClickListener));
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
            int seconds = (int) (message.getFileDuration() / 1000) % 60;
            int minuts = (int) ((message.getFileDuration() / (1000 * 60)) % 60);
            String minuteString = String.format(Locale.getDefault(), "%02d", new Object[]{Integer.valueOf(minuts)});
            String secondString = String.format(Locale.getDefault(), "%02d", new Object[]{Integer.valueOf(seconds)});
            String duration = minuteString + ":" + secondString;
            durationView.setText(duration);
        } else {
            // With no stored duration, the file is opened through MediaPlayer to read it. A zero
            // or unreadable result falls back to the size shown in megabytes.
            MediaPlayer mp = MediaPlayer.create(this.mContext, Uri.parse(message.getFilePath()));
            int duration = 0;
            if (mp != null) {
                duration = (int) mp.getDuration();
            }
            if (duration != 0) {
                int seconds = (int) (duration / 1000) % 60;
                int minuts = (int) ((duration / (1000 * 60)) % 60);
                String minuteString = String.format(Locale.getDefault(), "%02d", new Object[]{Integer.valueOf(minuts)});
                String secondString = String.format(Locale.getDefault(), "%02d", new Object[]{Integer.valueOf(seconds)});
                String durationText = minuteString + ":" + secondString;
                durationView.setText(durationText);
                // A duration that was read is saved on the message and in storage, so later binds
                // take the first branch and skip MediaPlayer.
                message.setFileDuration(duration);
                WispEngine.getInstance().getStorageService().updateMessage(message);
            } else {
                // Size uses decimal megabytes, so 2500000 bytes shows as "2.50" followed by the
                // unit string.
                double fileSiseMByte = message.getFileSize() / (float)(1000 * 1000);
                durationView.setText(String.format(Locale.getDefault(), "%.2f %s", fileSiseMByte, mContext.getString(R.string.megabait_text)));
            }
        }
    }

    private void updateVideoIncomingView(final ZangiMessage message, final VideoIncomingHolder holder, final int position) {
        // Thumbnail messages load their preview by the related id, all others by their own message
        // id.
        if(message.isThumbnailMessage()){
            thumbnailLoader.loadImage(message.getRel(), holder.fileImage, R.drawable.deletet_file);
        }else {
            thumbnailLoader.loadImage(message.getMsgId(), holder.fileImage, R.drawable.deletet_file);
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
            avatarInitialLoader.loadImage(message.getFrom(), holder.avatarView, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView.setVisibility(View.GONE);
        }
        // Status -1, an active download, keeps the views set by the fill step. -4 shows the reload
        // icon, and other statuses show play.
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

        // This overrides the play icon set above. Play is visible only at status 2, so states
        // other than 2 and -4 end with play hidden.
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
                    // As with uploads, callbacks are ignored once the recycled holder shows a
                    // different message id.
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
                        // After download completes, the duration is read again, since the file can
                        // now be opened, and the thumbnail is reloaded by message id.
                        setVideoDurationText(message, holder.durationText);
                        holder.timeText.setText(DateUtils.formatMessageTime(message.getTime(), mContext));
                        thumbnailLoader.loadImage(message.getMsgId(), holder.fileImage, R.drawable.deletet_file);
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
                        // On error the arc animation is stopped and the reload icon shown, so the
                        // user can start the download again.
                        interruptAnimation(holder.arcAnimator, holder.arcProgress);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.timeText.setText(DateUtils.formatMessageTime(message.getTime(), mContext));
                    }
                }

                @Override
                public void onDone(int id) {

                }
            });
            AppServices.getInstance().getTransferService().addTransferListener(message, holder.getTransferListener());
        } else {
            holder.setTransferListener(null);
            holder.timeText.setText(DateUtils.formatMessageTime(message.getTime(), mContext));
        }
    }



    // Bubble downloadable view

    public class ArcDownloadHolder extends BaseMessageHolder {

        public RelativeLayout bubbleLayout;
        public RelativeLayout progressLayout;
        public ArcProgress arcProgress;

        public TextView nameText;
        public TextView timeText;
        public TextView sizeText;

        public ImageView playIcon;
        public ImageView avatarImage;
        private ObjectAnimator animator;
    }

    public class EmptyHolder extends BaseMessageHolder {

    }

    public class TextOutgoingHolder extends BaseMessageHolder {

        public LinearLayout container;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
        public TextView messageText;
        public TextView editedText;
        public ImageView statusIcon3;
        boolean selected = false;
    }

    /**
     * Pairs a piece of text with an integer position.
     */
    public class IndexedText {
        public int index;
        public String text;

        public IndexedText(int index, String text) {
            this.index = index;
            this.text = text;
        }

    }

    public class IncomingTextHolder extends BaseMessageHolder {

        public ImageView avatarImage;
        public RelativeLayout cloudLayout;
        public LinearLayout bubbleLayout;
        public TextView nameText;
        public TextView messageText;
        public TextView timeText;
        public TextView statusText;
        public ImageView statusIcon2;
        /**
         * Tracks per-row expand state. The holder is reused across rows, so this has to be reset
         * when a row is rebound.
         */
        boolean expanded = false;
    }

    public class BubbleHolder extends IncomingTextHolder {
        public View divider;
    }
}
