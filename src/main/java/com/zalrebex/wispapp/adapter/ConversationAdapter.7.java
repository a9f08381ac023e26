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
import com.zalrebex.wispapp.extended.ArcProgress;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.screens.thumbs.ThumbnailLoader;
import com.zalrebex.wispapp.util.ClickableLinkMovementMethod;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import java.util.regex.Pattern;

/**
 * List adapter for a conversation. Each kind of row has a build step that inflates the layout and
 * fills a holder, a fill step that sets content and bubble style, and an update step that wires
 * listeners and status. isLeftHanded picks the mirrored layouts and bubble drawables throughout.
 */
public class ConversationAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ChatConversation zangiChat;
    private ThumbnailLoader thumbnailLoader;
    private ImageLoader mapImageLoader;
    private AvatarInitialLoader avatarInitialLoader = null;
    private ConversationFragment mScreenChat;
    private boolean isLeftHanded = false;

    /**
     * Matches a run of 9 to 20 digits, with or without a leading plus sign, which Linkify turns
     * into tel: links. For example "+123456789" matches, and so does "12345678901234567890", while
     * an 8-digit run does not.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

    /**
     * Inflates the left or right incoming map layout and stores its views in the holder. The
     * holder is set as the view's tag so a recycled row can reuse these lookups.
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
     * The first message of a group gets the tailed bubble and a 5dp margin; later messages get a
     * plain bubble and no margin, so grouped bubbles stack tightly.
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
        // The map preview is read from StorageFacade.TEMP_DIR under the message id plus ".png".
        // The outgoing row uses the same path, so both directions show the same cached file, with
        // R.drawable.map as the fallback.
        mapImageLoader.loadImage(StorageFacade.TEMP_DIR + message.getMsgId() + ".png", holder.avatarImage, R.drawable.map);
        detectAdress(holder.actionText, message);
    }

    /**
     * Taps act on selection while selection mode is on, and otherwise open the map. Long press
     * starts or extends selection. The avatar is shown and loaded only on the first message of a
     * group.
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

        buildAvatarClickListener(holder.icon, message);
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        if (message.isFirstInGroup()) {
            holder.icon.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(message.getFrom(), holder.icon, R.drawable.chat_default_avatar);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
    }

    /**
     * In this layout the date view is kept in nameText and the map description in timeText.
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

    private void buildAvatarClickListener(ImageView imageView, final ZangiMessage message) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long contactId = zangiChat.getExtId();
                // A contact id above zero opens that contact. Zero or below opens the recent chat
                // with the sender. getExtId returns a Long that is unboxed here, so a null value
                // would throw.
                if (contactId > 0) {
                    avatarClickFunctional(contactId);
                } else {
                    mScreenChat.openRecentChat(message.getFrom());
                }
            }
        });
    }

    /**
     * The margin goes on bubbleLayout here, while the incoming row applies it to cloudLayout.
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
        mapImageLoader.loadImage(StorageFacade.TEMP_DIR + message.getMsgId() + ".png", holder.avatarImage, R.drawable.map);
        detectAdress(holder.timeText, message);
    }

    /**
     * The time is set again here before the status icon is chosen, so the icon always sits beside
     * a fresh time.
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

        // Status below 1 shows the trying icon, 1 shows sent and 2 shows delivered. A seen message
        // gets the seen icon afterwards, which replaces whichever of these was set.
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
     * The arc progress starts at 0 so a new row never shows progress left over from an earlier
     * bind.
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
     * A caption is shown only when the message text is non-empty. Web URLs and digit runs become
     * links, and tapping the caption outside a link is handled as a selection tap.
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

        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.sizeText.setVisibility(View.VISIBLE);
            DisplayUtils.setHighlightedText(holder.sizeText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.sizeText, Linkify.WEB_URLS);
            // This runs after the web URL pass, so phone links are added on top of the existing
            // URL links.
            Linkify.addLinks(holder.sizeText, patern, "tel:");
            holder.sizeText.setMovementMethod(ClickableLinkMovementMethod.getInstance(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.sizeText.setLinksClickable(true);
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

    private void updateImageIncomingView(final ZangiMessage message, final ArcDownloadHolder holder, final int position) {
        // A thumbnail message loads its preview by getRel(), and any other message loads it by its
        // own id.
        if (message.isThumbnailMessage()) {
            thumbnailLoader.loadImage(message.getRel(), holder.playIcon, R.drawable.deletet_file);
        } else {
            thumbnailLoader.loadImage(message.getMsgId(), holder.playIcon, R.drawable.deletet_file);
        }

        // Progress and result callbacks are attached only while a transfer id exists and the
        // status is -3; any other state clears the holder's listener and shows the message time
        // instead.
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onError(int error) {
                    // Rows are recycled, so a callback may arrive after this holder has been
                    // rebound to another message. The id check keeps a late event from touching a
                    // row that now shows a different message.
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
                    // The same id guard applies here; without it, progress from an earlier
                    // download would draw on whatever message reuses this row.
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.arcProgress.getVisibility() != View.VISIBLE) {
                            holder.arcProgress.setVisibility(View.VISIBLE);
                        }
                        if (holder.statusIcon.getVisibility() != View.GONE) {
                            holder.statusIcon.setVisibility(View.GONE);
                        }
                        // The returned animator is stored back on the holder so the next progress
                        // step, an error or completion acts on the one animation still running for
                        // this row.
                        holder.animator = animateArcProgress(holder.animator, holder.arcProgress, (int) value, null);
                        holder.timeText.setText(R.string.download_txt);
                    }
                }

                @Override
                public void onComplete(int operationId, final String filePath) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.statusIcon.setVisibility(View.GONE);
                        // The extra true argument sets this call apart from the plain load in
                        // updateImageIncomingView, so once the file is saved the thumbnail is
                        // loaded again through the other path.
                        thumbnailLoader.loadImage(message.getMsgId(), holder.playIcon, R.drawable.deletet_file, true);
                        endAnimation(holder.animator, holder.arcProgress, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The progress ring is hidden only after the end animation
                                // finishes, so the last step of the arc stays visible until then.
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

            // The listener is registered against the message after it is stored on the holder, so
            // the holder and the transfer manager hold the same instance.
            AppServices.getInstance().getTransferManager().addTransferListener(message, holder.getTransferListener());

        } else {
            // Clearing the listener here means a row recycled from a downloading message does not
            // keep the old message's listener on its holder.
            holder.setTransferListener(null);
            holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        }

        // The chat and message id are copied into locals before the listener is built, so the
        // click opens the values from this bind.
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
            avatarInitialLoader.loadImage(message.getFrom(), holder.avatarImage, R.drawable.chat_default_avatar);
        } else {
            holder.avatarImage.setVisibility(View.GONE);
        }
        // STATUSES
        if (message.getMsgStatus() == -1 || message.getMsgStatus() == 2) {
            holder.statusIcon.setVisibility(View.GONE);
            endAnimation(holder.animator, holder.arcProgress, null);
        } else {
            if (message.getMsgStatus() == -4) {
                holder.statusIcon.setVisibility(View.VISIBLE);
                interruptAnimation(holder.animator, holder.arcProgress);
            } else {
                // statusIcon is always assigned in buildImageIncomingView, so this null check only
                // matters for a holder built some other way.
                if (holder.statusIcon != null)
                    holder.statusIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The holder's avatar field holds the reload button of the outgoing layout.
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
        conversationItem.setTag(holder);

        return conversationItem;
    }

    /**
     * Base holder for every row type. messageId records which message the row currently shows, and
     * transfer callbacks compare against it before touching any view.
     */
    public class BaseMessageHolder {
        public View rootView;
        public ImageView avatar;
        public TextView groupText;
        public LinearLayout groupLayout;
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

    public class EmptyHolder extends BaseMessageHolder {
        //do nothing
    }

    public class IncomingTextHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public TextView nameText;
        public TextView timeText;
        public TextView statusText;
        public TextView messageText;
        public LinearLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public ImageView statusIcon2;

        boolean expanded = false;
    }

    public class BubbleHolder extends IncomingTextHolder {
        public View divider;
    }

    public class TextOutgoingHolder extends BaseMessageHolder {
        public TextView timeText;
        public TextView messageText;
        public TextView editedText;
        public ImageView statusIcon3;
        public RelativeLayout bubbleLayout;
        public LinearLayout container;

        boolean selected = false;
    }

    public class ArcDownloadHolder extends BaseMessageHolder {
        public TextView nameText;
        public TextView timeText;
        public TextView sizeText;
        public ImageView avatarImage;
        public RelativeLayout bubbleLayout;
        public ImageView playIcon;
        public ArcProgress arcProgress;
        public RelativeLayout progressLayout;
        private ObjectAnimator animator;
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public LinearLayout contentLayout;
        public RelativeLayout progressContainer;
        public TextView descriptionText;
        public TextView sizeText;
        public ImageView fileIcon;
        private ObjectAnimator progressAnimator;
        public ArcProgress arcProgress;
    }

    public class CloudFileHolder extends BaseMessageHolder {
        public ImageView icon;
        public ImageView avatarImage;
        public TextView nameText;
        public TextView dateText;
        public TextView actionText;
        public RelativeLayout cloudLayout;
        public RelativeLayout bubbleLayout;
    }

    public class CloudMessageHolder extends BaseMessageHolder {
        public TextView nameText;
        public ImageView avatarImage;
        public TextView timeText;
        public RelativeLayout cloudLayout;
        public RelativeLayout bubbleLayout;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public TextView titleText;
        public TextView sizeText;
        public ImageView icon;
        public ImageView fileIcon;
        public ProgressBar progressBar;
    }

    public class AudioBubbleHolder extends BaseMessageHolder {
        public LinearLayout bubbleLayout;
        public TextView timeText;
        public TextView statusText;
        public SeekBar seekBar;
        public ImageView playButton;
        public TextView durationText;
        public TextView sizeText;
        public ProgressBar progressBar;
        public ImageView cancelButton;
    }

    public class AudioHolder extends BaseMessageHolder {
        public TextView title;
        public TextView statusText;
        public SeekBar seekBar;
        public ImageView thumbnail;
        public ImageView playButton;
        public TextView durationText;
        public TextView sizeText;
        public TextView sizeText2;
        public ImageView cancelButton;
        public ProgressBar progressBar;
        public RelativeLayout cloudLayout;
        public LinearLayout bubbleLayout;
    }

    public class ImageTextHolder extends BaseMessageHolder {
        public ImageView image;
        public TextView caption;
    }

    /**
     * Pairs a text with an integer index.
     */
    public class IndexedText {
        public int index;
        public String text;

        public IndexedText(int index, String text) {
            this.index = index;
            this.text = text;
        }
    }
}
