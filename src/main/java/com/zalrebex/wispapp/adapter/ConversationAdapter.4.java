package com.zalrebex.wispapp.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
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
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.wispapp.voice.VoiceMessageManager;
import com.zalrebex.wispapp.voice.api.RecordService;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import java.io.IOException;

/**
 * List adapter for conversation rows; each row kind has its own holder class that caches the views
 * found at build time so later fills skip findViewById.
 */
public class ConversationAdapter extends BaseAdapter {

    private final static String TAG = ConversationAdapter.class.getSimpleName();

    private int maxBubbleWidth = 0;
    private boolean isLeftHanded = false;
    private LayoutInflater mInflater;
    private Context mContext;
    private FragmentActivity mActivity;

    /**
     * Pairs a string with an integer position; the adapter code here never reads either field.
     */
    public class IndexedText {
        public int index;
        public String text;

        public IndexedText(int index, String text) {
            super();
            this.index = index;
            this.text = text;
        }
    }

    public class HeaderHolder {

        public LinearLayout container;

        public TextView titleText;
        public TextView subtitleText;
    }

    /**
     * Holder that adds no views of its own; it carries only the shared fields of
     * BaseMessageHolder.
     */
    public class EmptyHolder extends BaseMessageHolder {

    }

    /**
     * Incoming text holder with one extra divider view.
     */
    public class BubbleHolder extends IncomingTextHolder {

        public View divider;

    }

    public class IncomingTextHolder extends BaseMessageHolder {

        public LinearLayout bubbleLayout;
        public RelativeLayout cloudLayout;

        public TextView messageText;

        public ImageView avatarImage;

        public TextView nameText;

        public TextView timeText;

        public ImageView statusIcon2;

        public TextView statusText;

        /**
         * Package-private flag kept per holder, so its value travels with a recycled row view
         * rather than with a message.
         */
        boolean expanded = false;
    }

    public class TextOutgoingHolder extends BaseMessageHolder {

        public LinearLayout container;

        public ImageView statusIcon3;

        public RelativeLayout bubbleLayout;

        public TextView timeText;

        public TextView messageText;
        public TextView editedText;

        /**
         * Per-holder flag; like expanded, it stays with the recycled view, not with the message
         * shown in it.
         */
        boolean selected = false;
    }

    public class ArcDownloadHolder extends BaseMessageHolder {

        public RelativeLayout bubbleLayout;
        public RelativeLayout progressLayout;
        public ImageView avatarImage;

        public TextView nameText;

        public TextView timeText;

        public TextView sizeText;

        public ArcProgress arcProgress;

        private ObjectAnimator animator;
        public ImageView playIcon;
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {

        public ArcProgress arcProgress;

        public RelativeLayout progressContainer;
        public ImageView fileIcon;

        public TextView descriptionText;

        public TextView sizeText;

        public LinearLayout contentLayout;

        private ObjectAnimator progressAnimator;
    }

    public class CloudFileHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;

        public RelativeLayout bubbleLayout;
        public ImageView avatarImage;

        public ImageView icon;

        public TextView nameText;
        public TextView actionText;
        public TextView dateText;
    }

    public class CloudMessageHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;

        public RelativeLayout bubbleLayout;

        public TextView timeText;
        public TextView nameText;

        public ImageView avatarImage;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {

        public ProgressBar progressBar;

        public TextView sizeText;

        public ImageView icon;

        public TextView titleText;

        public ImageView fileIcon;
    }

    public class OutgoingAudioHolder extends BaseMessageHolder {

        public RelativeLayout bubble;

        public ImageView icon;

        public TextView titleText;

        public LinearLayout container;

        public TextView timeText;

        public SeekBar seekBar;

        public ProgressBar progressBar;
    }

    public class AudioBubbleHolder extends BaseMessageHolder {

        public LinearLayout bubbleLayout;

        public SeekBar seekBar;

        public ImageView playButton;

        public ImageView cancelButton;

        public TextView timeText;

        public TextView durationText;

        public TextView sizeText;

        public TextView statusText;

        public ProgressBar progressBar;
    }

    public class AudioHolder extends BaseMessageHolder {

        public LinearLayout bubbleLayout;

        public RelativeLayout cloudLayout;

        public SeekBar seekBar;

        public TextView durationText;
        public TextView sizeText;
        public TextView sizeText2;

        public ImageView cancelButton;

        public ImageView thumbnail;
        public ImageView playButton;

        public TextView title;
        public TextView statusText;

        public ProgressBar progressBar;
    }

    public class ImageTextHolder extends BaseMessageHolder {

        public ImageView image;

        public TextView caption;
    }

    /**
     * Fields shared by every row holder. messageId records which message the row currently shows,
     * so async callbacks can tell whether the row has since been recycled for another message.
     */
    public class BaseMessageHolder {

        public View rootView;
        public TextView groupText;
        public LinearLayout groupLayout;

        public ImageView avatar;

        public ImageView statusIcon;

        /**
         * Compared in transfer callbacks against the message they were created for; only a match
         * may touch the views.
         */
        private String messageId;
        /**
         * Kept on the holder so the listener passed to resumeTransfer is the one stored with the
         * row.
         */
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

    /**
     * Fills a file row that uses AudioHolder. Audio files show the seek bar and play/pause button
     * and hide the name text; every other type reverses that.
     */
    private void updateFileIncomingView(final ZangiMessage message, final AudioHolder holder, final int position) {
        final FileExtensionType fileExtensionType = FileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
        switch (fileExtensionType) {
            case AUDIO: {
                // Rebinding a recycled row must restore the seek bar to this message's playback
                // position, or it would keep the previous message's progress.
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

        holder.sizeText2.setText(FileUtils.formatFileSize(message.getZangiFileInfo().getFileSize(), false));
        holder.sizeText.setText(UiUtils.formatFileExtension(fileExtensionType, message.getZangiFileInfo().getFileType()));

        // One listener instance is shared by the bubble and the file icon, so a long press on
        // either enters selection mode the same way.
        final View.OnLongClickListener longClickEvent = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        };
        holder.bubbleLayout.setOnLongClickListener(longClickEvent);
        holder.playButton.setOnLongClickListener(longClickEvent);

        // While selection mode is on, every tap toggles selection instead of running the row's
        // normal action.
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    // The status icon is visible only when status is -4 (set further down), so in
                    // practice this download path is reached from that state.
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
                    // The local path is rebuilt from storage dir + name + "." + type; for name "a"
                    // and type "mp3" it ends in "a.mp3". The play button, name text and cancel
                    // button must build it the same way.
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

        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging starts by showing the play icon; the position is applied only when the
                // drag ends.
                holder.cancelButton.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek uses message.getFilePath(), while the play button below uses the path
                // built from the storage dir.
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
                        String path = StorageFacade.wispFilesDir + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();

                        // The icon is chosen before play() runs: a paused service leads to the
                        // pause icon, on the expectation that play() resumes; otherwise the play
                        // icon is shown.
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

        // Status -4 shows the status icon and turns off both buttons; any other status turns the
        // play button back on, since recycled rows may arrive with it off.
        if (message.getMsgStatus() == -4) {
            holder.statusIcon.setVisibility(View.VISIBLE);

            setVoiceButtonState(holder.cancelButton, false);
            setVoiceButtonState(holder.playButton, false);
        } else {
            setVoiceButtonState(holder.playButton, true);
            holder.statusIcon.setVisibility(View.GONE);
            // Only the row whose message id matches the service's current entry, while it is in
            // IN_PLAY, shows the pause icon. All other rows reset to play, because a recycled view
            // may still carry the pause icon.
            if (getRecordService().getCurrentFilePath().equals(message.getMsgId()) && getRecordService().getPlayState().equals(RecordService.RecordState.IN_PLAY)) {
                holder.cancelButton.setImageResource(R.drawable.audio_file_msg_pause);
            } else {
                holder.cancelButton.setImageResource(R.drawable.vois_msg_play);
            }
        }
        UiUtils.setFileIconBackground(holder.playButton, fileExtensionType);

        DisplayUtils.setHighlightedText(holder.durationText, message.getMsg(), getSearchKey(), TextView.BufferType.SPANNABLE);
    }

    /**
     * Inflates the outgoing file row (mirrored layout when left-handed) and caches its views in
     * the holder. The holder field names do not match the view ids, e.g. the play_button id goes
     * to cancelButton and the status image goes to playButton.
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
        // Both name views use RTL-aware text direction so right-to-left file names display
        // correctly.
        UiUtils.setRtlTextDirection(holder.durationText);
        UiUtils.setRtlTextDirection(holder.sizeText);

        holder.statusText = (TextView) convertView.findViewById(R.id.message_outgoing_date);
        holder.avatar = (ImageView) convertView.findViewById(R.id.reload_button_outgoing);

        // The bubble is given a fixed maxBubbleWidth when the view is built, so rows keep one
        // width whatever their content.
        holder.bubbleLayout.getLayoutParams().width = maxBubbleWidth;

        return convertView;
    }

    /**
     * Sets the date header, bubble background and margin, and, for an upload still in progress,
     * attaches a transfer listener.
     */
    private void fillFileOutgoingView(final ZangiMessage message, final AudioBubbleHolder holder, final int position) {
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        DisplayUtils.setHighlightedText(holder.durationText, message.getMsg(), getSearchKey(), TextView.BufferType.SPANNABLE);

        // Only the first bubble of a group gets the tail drawable and a 5dp margin; later bubbles
        // use the plain background with margin 0.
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

        // A transfer is resumed only when the message has a positive transfer id and status -2.
        // Otherwise the listener is cleared and the progress bar hidden, so a recycled row drops
        // the old transfer's UI.
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onCancelled(int transferId) {

                }

                @Override
                public void onProgress(int transferId, long progress) {
                    // Callbacks can arrive after the row view is reused for another message; this
                    // id check keeps them from touching views that now show another message.
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        // Visibility is changed only when it differs, since onProgress may fire
                        // many times.
                        if (holder.progressBar.getVisibility() != View.VISIBLE) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                        // The avatar field holds the reload button; it stays hidden while progress
                        // arrives.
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

                @Override
                public void onError(int transferId) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.progressBar.setVisibility(View.GONE);
                        // On a failed transfer the reload button comes back so the user can retry,
                        // and the progress bar goes away.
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
            // The listener is passed to resumeTransfer and also stored on the holder, so the
            // holder keeps the listener for this transfer.
            AppServices.getInstance().getFileTransferManager().resumeTransfer(message, holder.getTransferListener());
        } else {
            holder.setTransferListener(null);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Binds data and click handlers for an outgoing file row. Outgoing files open and play from
     * message.getFilePath(), not from the storage directory.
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

        // The size comes from message.getFileSize() here, whereas the incoming row reads it from
        // the file info.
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

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    // The avatar here is the reload button, so a tap on it retries the upload.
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

        // Status icon: below 1 means trying, 1 sent, 2 delivered. Values above 2 change nothing,
        // so a recycled row keeps whatever drawable it had. Seen overrides all of these because it
        // is applied last.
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

        if (message.isSeen()) {
            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }

        // The audio button is active only while the record service is READY, so playback stays off
        // while a recording is in progress.
        setVoiceButtonState(holder.cancelButton, getRecordService().getRecordState().equals(RecordService.RecordState.READY));

        if (getRecordService().getCurrentFilePath().equals(message.getMsgId()) && getRecordService().getPlayState().equals(RecordService.RecordState.IN_PLAY)) {
            holder.cancelButton.setImageResource(R.drawable.audio_file_msg_pause);
        } else {
            holder.cancelButton.setImageResource(R.drawable.vois_msg_play);
        }

        UiUtils.setFileIconBackground(holder.playButton, fileExtensionType);

        DisplayUtils.setHighlightedText(holder.durationText, message.getMsg(), getSearchKey(), TextView.BufferType.SPANNABLE);

        // Status -4 shows the reload button; any other status hides it, so a recycled row never
        // carries a stale retry button.
        if (message.getMsgStatus() == -4) {
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the incoming text row (mirrored when left-handed) and caches its views. The link
     * thumbnail and description go into statusIcon2 and statusText.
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
        holder.statusIcon2 = (ImageView) convertView.findViewById(R.id.link_thumb);
        holder.statusText = (TextView) convertView.findViewById(R.id.link_description);
        holder.cloudLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_incoming);

        // The cloud layout and message text are made visible when the view is built.
        holder.cloudLayout.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);

        return convertView;
    }
}
