package com.zalrebex.wispapp.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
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
import com.zalrebex.wispapp.util.ClickableLinkMovementMethod;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.managers.transfer.TransferController;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.audio.StickerFile;
import java.util.regex.Pattern;

/**
 * List adapter for conversation rows. Each row type has a build step that inflates the layout and
 * fills the holder, a fill step for content, and an update step for listeners and state. The
 * left-handed flag picks the mirrored layout.
 */
public class ConversationAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    private com.zalrebex.wispapp.screens.thumbs.ChatThumbnailLoader stickerMarketLoader;
    private com.zalrebex.wispapp.screens.thumbs.StickerThumbnailLoader stickerDefaultAmazonLoader;
    private com.zalrebex.wispapp.screens.thumbs.DefaultStickerLoader stickerLoader;
    private com.zalrebex.wispapp.screens.thumbs.ThumbnailLoader thumbnailLoader;
    private com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader avatarInitialLoader = null;

    private boolean isLeftHanded = false;
    private float stickerDateLenght;
    /**
     * Matches runs of 9 to 20 digits, with or without a leading plus; these are turned into tel:
     * links in captions.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

    /**
     * A piece of text paired with its position.
     */
    public class IndexedText {
        public int index;
        public String text;
        public IndexedText(final int index, final String text) {
            this.index = index;
            this.text = text;
        }
    }

    public class IncomingTextHolder extends BaseMessageHolder {
        public TextView nameText;
        public TextView timeText;
        public TextView messageText;
        public RelativeLayout cloudLayout;
        public LinearLayout bubbleLayout;
        public ImageView avatarImage;
        public ImageView statusIcon2;
        public TextView statusText;
        boolean expanded = false;
    }

    public class BubbleHolder extends IncomingTextHolder {
        public View divider;
    }

    public class CloudMessageHolder extends BaseMessageHolder {
        public TextView nameText;
        public TextView timeText;
        public RelativeLayout cloudLayout;
        public RelativeLayout bubbleLayout;
        public ImageView avatarImage;
    }

    public class AudioHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public ImageView thumbnail;
        public SeekBar seekBar;
        public LinearLayout bubbleLayout;
        public TextView title;
        public ImageView playButton;
        public TextView statusText;
        public TextView sizeText;
        public ProgressBar progressBar;
        public TextView durationText;
        public ImageView cancelButton;
        public TextView sizeText2;
    }

    public class VoiceIncomingHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public SeekBar seekBar;
        public LinearLayout bodyLayout;
        public TextView durationText;
        public TextView dateText;
        public ImageView playIcon;
        public TextView durationText2;
        public ImageView actionIcon;
        public ProgressBar progressBar;

    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public TextView sizeText;
        public RelativeLayout bubble;
        public TextView descriptionText;
        public LinearLayout container;
        public ArcProgress arcProgress;
        private ObjectAnimator animator;
        public ImageView playButton;
        public ImageView fileIcon;
        public ImageView statusIcon4;
        public ImageView cancelButton;
    }

    public class ImageTextHolder extends BaseMessageHolder {
        public TextView caption;
        public ImageView image;
    }

    public class EmptyHolder extends BaseMessageHolder {}

    public class CloudFileHolder extends BaseMessageHolder {
        public TextView nameText;
        public TextView dateText;
        public TextView actionText;
        public ImageView avatarImage;
        public ImageView icon;
        public RelativeLayout cloudLayout;
        public RelativeLayout bubbleLayout;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView fileIcon;
        public ProgressBar progressBar;
        public TextView titleText;
        public ImageView icon;
        public TextView sizeText;

    }

    public class ImageOutgoingHolder extends BaseMessageHolder {

        public ArcProgress arcProgress;
        public TextView sizeText;
        public TextView descriptionText;
        public ImageView fileIcon;
        public LinearLayout contentLayout;
        public RelativeLayout progressContainer;
        private ObjectAnimator progressAnimator;


    }

    public class ArcDownloadHolder extends BaseMessageHolder {
        public ImageView playIcon;
        public RelativeLayout progressLayout;
        public ArcProgress arcProgress;
        public TextView sizeText;
        private ObjectAnimator animator;
        public ImageView avatarImage;
        public RelativeLayout bubbleLayout;
        public TextView nameText;
        public TextView timeText;
    }

    /**
     * Common fields of every row holder. The message id marks which message the recycled row shows
     * now, and transfer callbacks compare against it before they touch views.
     */
    public class BaseMessageHolder {
        public TextView groupText;
        public LinearLayout groupLayout;

        private String messageId;
        private TransferListener2 transferListener;
        public View rootView;
        public ImageView statusIcon;
        public ImageView avatar;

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
     * Inflates the outgoing video row and stores the holder as the view tag so it can be reused.
     * The arc starts at 0, and the avatar field holds the reload button.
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
        holder.statusIcon4 = (ImageView) vi.findViewById(R.id.cancel_button);
        holder.cancelButton = (ImageView) vi.findViewById(R.id.send_cancel_button);
        holder.avatar = (ImageView) vi.findViewById(R.id.reload_button_outgoing);
        holder.fileIcon = (ImageView) vi.findViewById(R.id.file_outgoing_image);

        vi.setTag(holder);
        return vi;
    }

    private void hideViewsInStatusFaid(VideoOutgoingHolder holder) {
        holder.cancelButton.setVisibility(View.GONE);
        holder.statusIcon4.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
        holder.arcProgress.setProgress(0);
    }


    /**
     * Resets the transfer controls to their idle state, with play shown, before the update step
     * looks at the upload state.
     */
    private void fillVideoOutgoingView(final ZangiMessage message, VideoOutgoingHolder holder, final int position) {
        holder.arcProgress.setVisibility(View.GONE);
        holder.statusIcon4.setVisibility(View.GONE);
        holder.cancelButton.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.VISIBLE);

        // The first message of a group gets the tailed bubble and a 5 dp margin; later ones get
        // the plain bubble and no margin.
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
        thumbnailLoader.showImage(message.getMsgId(), holder.fileIcon, R.drawable.deletet_file);
        // A caption shows only if the message text is non-empty. Web links are added first and
        // then phone numbers, so both end up clickable.
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            DisplayUtils.setHighlightedText(holder.descriptionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.descriptionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionText, patern, "tel:");
            holder.descriptionText.setMovementMethod(ClickableLinkMovementMethod.getInstance(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.descriptionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press on the caption starts selection like a long press on the
                    // bubble.
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
            holder.descriptionText.setLinksClickable(true);
        } else
            holder.descriptionText.setVisibility(View.GONE);
    }

    /**
     * Binds click handlers and transfer state for an outgoing video. Every click first checks
     * selection mode, so in that mode a tap selects the row and does nothing else.
     */
    private void updateVideoOutgoingView(final ZangiMessage message, final VideoOutgoingHolder holder, final int position) {

        final String chat = message.getChat();
        final String msgId = message.getMsgId();
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);

                else {
                    // Status -4 is the value that makes a later bind show the reload button
                    // (avatar) and hide the play button, so cancelling keeps the row in that state
                    // after it is recycled.
                    message.setStatus(-4);
                    WispEngine.getInstance().getMessageService().updateMessage(message);
                    // The status is saved before the upload is cancelled, so a rebuild of the list
                    // in between still shows the cancelled state.
                    WispEngine.getInstance().getFileTransferService().cancelUpload(message.getMsgId());
                    holder.cancelButton.setVisibility(View.GONE);
                    holder.arcProgress.setVisibility(View.GONE);
                    holder.avatar.setVisibility(View.VISIBLE);
                }
            }
        });
        holder.statusIcon4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);

                else {
                    TransferController.getInstance().cancel(null);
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
                    // Tapping reload sends the message again through this holder.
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

        // Status -4 shows the reload button in place of the play button; any other status shows
        // play.
        if (message.getMsgStatus() == -4) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.playButton.setVisibility(View.GONE);
        } else {
            holder.avatar.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
        }

        // Rows with status -5 get no long-press handler on the image, so they cannot start
        // selection mode from it.
        if(message.getMsgStatus() != -5){

            holder.fileIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
        }

        // Status icon order: anything below 1 shows trying, 1 sent, 2 delivered; seen is checked
        // last and overrides all of them. A status above 2 that is not seen keeps whatever icon
        // was set before.
        if (message.getMsgStatus() < 1)
            holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        else {
            if (message.getMsgStatus() == 1)
                holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);

            if (message.getMsgStatus() == 2)
                holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);

        }
        // Seen wins over every status, so it must stay after the status checks.
        if (message.isSeen()) {
            holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }

        // an upload still in progress: follow it with the arc progress
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onProgress(int id, long progress) {
                    // Rows are recycled, so this holder may now show another message; the id check
                    // keeps progress from landing on the wrong row. The comparison ignores case.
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
                        // The returned animator is stored so the next progress step, completion or
                        // error works on the same running animation instead of stacking new ones.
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
                        // The arc is hidden only once its closing animation ends, so the bar can
                        // finish before it disappears.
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
                    // On error the reload button (held in avatar) comes back so the user can start
                    // the upload again, and the size line goes back to the message time.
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
            // The listener is read back from the holder, so the transfer service reports to
            // whatever listener this holder holds at that moment.
            AppServices.getInstance().getFileTransferService().uploadFile(message, holder.getTransferListener());
        } else {
            // Without this, a recycled holder would keep a listener that still matches an older
            // upload by id.
            holder.setTransferListener(null);
            holder.sizeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        }

    }

    /**
     * Inflates the incoming sticker row. The avatar field holds the reload button, and sizeText
     * holds the contact name view.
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

    private void fillStickerIncomingView(ZangiMessage message, StickerIncomingHolder holder, int position) {

        holder.titleText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        holder.titleText.setVisibility(View.VISIBLE);
        // The time is shown first, then the group contact name is set against the same date view.
        setGroupChatContactName(holder.sizeText, holder.titleText, message);
    }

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
                    StickerFile stickerFile = getZangiStickerService().parseStickerFileName(message.getMsgInfo());
                    // A sticker numbered 2000 or more offers the menu only when its package is
                    // present; otherwise the download screen opens. A name that is not a number
                    // throws here.
                    if (stickerFile != null && (stickerFile == null || Integer.parseInt(stickerFile.getName2()) >= 2000)) {
                        if (getZangiStickerService().isStickerPackageAvailable(stickerFile.getFileName(true))) {
                            showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                        } else
                            showDownloadStickerScreen(message);
                    } else
                        showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                }
            }
        });
        // Only the first message of a group shows the sender avatar.
        if (message.isFirstInGroup()) {
            holder.icon.setVisibility(View.VISIBLE);
            avatarInitialLoader.showImage(message.getFrom(), holder.icon, R.drawable.chat_default_avatar);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else
            holder.groupLayout.setVisibility(View.GONE);
        // The sticker type is the number taken from getName2 of the parsed file name; a missing or
        // non-numeric name falls back to 0.
        int stickerType = 0;
        try {
            stickerType = Integer.valueOf(getZangiStickerService().parseStickerFileName(message.getMsgInfo()).getName2());
        } catch (Exception exc) {
            stickerType = 0;
        }
        // the sticker number range decides which loader shows it
        if (stickerType >= 2000) {
            stickerMarketLoader.showImageWithProgress(holder.progressBar, message, holder.fileIcon, R.drawable.sticker_loading);
        } else if (stickerType >= 1000) {
            // The height is set before showImage so the row has its final size before the image
            // loads.
            holder.fileIcon.getLayoutParams().height = stickerLoader.getAssetHeight(message.getMsgInfo());
            stickerLoader.showImage(message.getMsgInfo(), holder.fileIcon, 0);
        } else {
            if (stickerType == 0) {
                final String msgInfo = message.getMsgInfo();
                if (stickerLoader.getStickerMap().containsKey(msgInfo)) {
                    // For type 0 the map turns the message info into an asset path, and both
                    // height and image use that path, not the raw info.
                    final String path = (String) stickerLoader.getStickerMap().get(msgInfo);
                    holder.fileIcon.getLayoutParams().height = stickerLoader.getAssetHeight(path);
                    stickerLoader.showImage(path, holder.fileIcon, 0);
                } else {
                    stickerDefaultAmazonLoader.showImageWithProgress(holder.progressBar, message, holder.fileIcon, R.drawable.sticker_loading);
                }
            }
        }
    }

    /**
     * Inflates the outgoing sticker row; the caption holds the time and its status icon.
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

    private void fillStickerOutgoingView(ZangiMessage message, ImageTextHolder holder, int position) {
        String time = DateUtils.formatTimeShort(message.getTime(), mContext);
        holder.caption.setText(time);
        // Minimum width is the measured time text plus stickerDateLenght, so the time caption fits
        // under a narrow sticker. For example 40 px of text plus 12 px gives 52 px.
        holder.image.setMinimumWidth((int) (UiUtils.measureTextWidth(time, holder.caption.getTextSize()) + stickerDateLenght));
        int stickerType = 0;
        try {
            stickerType = Integer.valueOf(getZangiStickerService().parseStickerFileName(message.getMsgInfo()).getName2());
        } catch (Exception exc) {
            stickerType = 0;
        }
        // Same type ranges as the incoming sticker, but without a progress bar.
        if (stickerType >= 2000) {
            stickerMarketLoader.showImage(message, holder.image, R.drawable.sticker_loading);
        } else if (stickerType >= 1000) {
            holder.image.getLayoutParams().height = stickerLoader.getAssetHeight(message.getMsgInfo());
            stickerLoader.showImage(message.getMsgInfo(), holder.image, 0);
        } else {
            if (stickerType == 0) {
                final String msgInfo = message.getMsgInfo();
                if (stickerLoader.getStickerMap().containsKey(msgInfo)) {
                    final String path = (String) stickerLoader.getStickerMap().get(msgInfo);
                    holder.image.getLayoutParams().height = stickerLoader.getAssetHeight(path);
                    stickerLoader.showImage(path, holder.image, 0);
                } else {
                    stickerDefaultAmazonLoader.showImage(message, holder.image, R.drawable.sticker_loading);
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

        // The time is set again here, so an update alone keeps the caption current.
        holder.caption.setText(DateUtils.formatTimeShort(message.getTime(), mContext));


        // Same status icon order as the video row: below 1 trying, 1 sent, 2 delivered, then seen
        // overrides.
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
     * Counts lines split on CRLF, CR or LF. Trailing empty lines are dropped by split, and an
     * empty string counts as 1.
     */
    private static int countLines(String str) {
        String[] lines = str.split("\r\n|\r|\n");
        return lines.length;
    }

}
