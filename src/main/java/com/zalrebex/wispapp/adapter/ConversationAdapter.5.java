package com.zalrebex.wispapp.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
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
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.wispapp.voice.player.VoicePlayer;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;

import java.io.File;
import java.io.IOException;

public class ConversationAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private AvatarInitialLoader avatarInitialLoader = null;
    private int maxBubbleWidth = 0;

    private boolean isLeftHanded = false;


    public class IndexedText {
        public int index;
        public String text;

        public IndexedText(int index, String text) {
            this.index = index;
            this.text = text;
        }
    }

    public class BaseMessageHolder {
        private String messageId;
        private TransferListener2 transferListener;
        public View rootView;
        public LinearLayout groupLayout;
        public TextView groupText;
        public ImageView statusIcon;
        public ImageView avatar;

        void setMessageId(String messageId) {
            this.messageId = messageId;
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

    public class IncomingTextHolder extends BaseMessageHolder{
        boolean expanded = false;
        public ImageView statusIcon2;
        public RelativeLayout cloudLayout;
        public LinearLayout bubbleLayout;
        public ImageView avatarImage;
        public TextView nameText;
        public TextView messageText;
        public TextView timeText;
        public TextView statusText;
    }

    public class BubbleHolder extends IncomingTextHolder {
        public View divider;
    }

    public class CloudMessageHolder extends BaseMessageHolder {
        public TextView nameText;
        public TextView timeText;
        public ImageView avatarImage;
        public RelativeLayout cloudLayout;
        public RelativeLayout bubbleLayout;
    }

    public class ArcDownloadHolder extends BaseMessageHolder{
        public RelativeLayout progressLayout;
        public RelativeLayout bubbleLayout;
        public ArcProgress arcProgress;
        public ImageView avatarImage;
        public TextView nameText;
        public TextView timeText;
        public TextView sizeText;
        public ImageView playIcon;
        private ObjectAnimator animator;
    }

    public class CloudFileHolder extends BaseMessageHolder{
        public RelativeLayout cloudLayout;
        public RelativeLayout bubbleLayout;
        public ImageView icon;
        public TextView dateText;
        public TextView nameText;
        public TextView actionText;
        public ImageView avatarImage;
    }

    public class OutgoingAudioHolder extends BaseMessageHolder{
        public RelativeLayout bubble;
        public LinearLayout container;
        public ImageView icon;
        public TextView titleText;
        public SeekBar seekBar;
        public TextView timeText;
        public ProgressBar progressBar;
    }

    public class VoiceIncomingHolder extends BaseMessageHolder{
        public RelativeLayout cloudLayout;
        public LinearLayout bodyLayout;
        public TextView durationText;
        public TextView durationText2;
        public TextView dateText;
        public SeekBar seekBar;
        public ImageView playIcon;
        public ImageView actionIcon;
        public ProgressBar progressBar;
    }

    public class AudioHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public LinearLayout bubbleLayout;
        public ProgressBar progressBar;
        public ImageView  playButton;
        public ImageView cancelButton;
        public ImageView thumbnail;
        public TextView title;
        public TextView sizeText;
        public TextView sizeText2;
        public TextView statusText;
        public SeekBar seekBar;
        public TextView durationText;
    }

    public class AudioBubbleHolder extends BaseMessageHolder{
        public ProgressBar progressBar;
        public LinearLayout bubbleLayout;
        public ImageView  playButton;
        public ImageView cancelButton;
        public TextView sizeText;
        public TextView statusText;
        public TextView durationText;
        public SeekBar seekBar;
        public TextView timeText;
    }

    public class StickerIncomingHolder extends BaseMessageHolder{
        public ImageView icon;
        public ProgressBar progressBar;
        public TextView titleText;
        public TextView sizeText;
        public ImageView fileIcon;
    }

    public class ImageTextHolder extends BaseMessageHolder{
        public TextView caption;
        public ImageView image;
    }

    public class HeaderHolder {
        public LinearLayout container;
        public TextView titleText;
        public TextView subtitleText;
    }

    public class ImageOutgoingHolder extends BaseMessageHolder{
        public RelativeLayout progressContainer;
        public LinearLayout contentLayout;
        public ArcProgress arcProgress;
        public ImageView fileIcon;
        private ObjectAnimator progressAnimator;
        public TextView descriptionText;
        public TextView sizeText;
    }

    /**
     * Inflates the incoming voice row, choosing the mirrored layout when isLeftHanded is set, and
     * caches its child views in the holder. The view ids do not match the field names: playIcon
     * holds contact_avatar, durationText2 holds contact_name and statusIcon holds the reload
     * button. The fill and update methods rely on these pairings.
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
        holder.playIcon = (ImageView) view.findViewById(R.id.contact_avatar);
        holder.durationText2 = (TextView) view.findViewById(R.id.contact_name);
        holder.actionIcon = (ImageView) view.findViewById(R.id.voice_play_button);
        holder.durationText = (TextView) view.findViewById(R.id.incoming_voice_duration);
        holder.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
        holder.statusIcon = (ImageView) view.findViewById(R.id.reload_button_incomming);
        holder.dateText = (TextView) view.findViewById(R.id.message_incoming_date);
        holder.cloudLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
        holder.cloudLayout.setVisibility(View.VISIBLE);
        holder.durationText.setVisibility(View.VISIBLE);
        // Fixes the bubble width to maxBubbleWidth, which starts at 0. It must be set to a real
        // width before rows are built, or the body is laid out zero pixels wide.
        holder.bodyLayout.getLayoutParams().width = maxBubbleWidth;
        holder.progressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
        return view;
    }

    /**
     * Binds data that depends on the message: time, sender name, avatar, bubble shape, date header
     * and the incoming transfer state.
     */
    private void fillVoiceIncomingView(ZangiMessage message, VoiceIncomingHolder holder, int position) {
        holder.dateText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        setGroupChatContactName(holder.durationText2, holder.dateText, message);
        // Only the first message of a run from the same sender shows the avatar, the tailed bubble
        // and the extra 5dp margin. Later messages use the tailless bubble with no margin, so they
        // stack under it.
        if (message.isFirstInGroup()) {
            holder.playIcon.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.playIcon, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.bodyLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.bodyLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.cloudLayout, DisplayUtils.dpToPx(5));
        } else {
            holder.playIcon.setVisibility(View.GONE);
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

        UiUtils.setVoiceDuration(message.getMsg(), holder.durationText);
        // While the voice file is still being received, show its progress and keep the play button disabled
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {
            holder.setTransferListener(new TransferListener2() {
                @Override
                public void onError(int requestId) {}

                @Override
                public void onProgress(int requestId, long progress) {
                    // The holder may have been recycled for another message while the transfer
                    // runs. Comparing the captured message id with the holder's current id stops
                    // progress from one transfer from showing on an unrelated row.
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        // The visibility check avoids calling setVisibility on every progress tick
                        // once the bar is already showing.
                        if (holder.progressBar.getVisibility() != View.VISIBLE) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                        setVoiceButtonState(holder.actionIcon, false);
                    }
                }

                @Override
                public void onComplete(int requestId, String result) {
                    // Same recycling guard as in onProgress. The button is re-enabled only if this
                    // row still shows the message whose transfer finished.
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
            // The listener is read back from the holder, not held in a local, so the holder owns
            // the one live callback. A later bind that replaces or nulls it leaves the holder with
            // no reference to the old callback.
            AppServices.getInstance().getContactManager().transferFile(message, holder.getTransferListener());
        } else {
            holder.setTransferListener((TransferListener2) null);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches click handling, playback state and retry state. In selection mode, taps and long
     * presses select the row instead of playing it.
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
                        // Incoming audio is played from a path built as StorageFacade.wispFilesDir
                        // plus the message id plus ".m4a", not from message.getFilePath(). The
                        // seek handler above uses getFilePath(), so both must point to the same
                        // file.
                        File file = new File(StorageFacade.wispFilesDir + message.getMsgId() + ".m4a");
                        // The icon is set from the player's state before play() is called. A
                        // paused player gets the pause icon because play() is expected to resume
                        // it.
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

        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadVoiceMessage(message, holder.actionIcon);
            }
        });

        buildAvatarClickListener(holder.playIcon, message);

        // Status -4 shows the retry button and disables play until the message is downloaded
        // again.
        if (message.getMsgStatus() == -4) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            setVoiceButtonState(holder.actionIcon, false);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }

        // Status -1 keeps play disabled. Otherwise, a pause icon and the live duration are shown
        // only when this message id is the player's current item and it is IN_PLAY. Note that
        // getCurrentFilePath() is compared with the message id, not with a path.
        if (message.getMsgStatus() == -1) {
            setVoiceButtonState(holder.actionIcon, false);
        } else if (getRecordService().getCurrentFilePath().equals(message.getMsgId()) && getRecordService().getPlayState().equals(VoicePlayer.RecordState.IN_PLAY)) {
            holder.actionIcon.setImageResource(R.drawable.audio_file_msg_pause);
            holder.durationText.setText(getRecordService().getDurationText());
        } else {
            holder.actionIcon.setImageResource(R.drawable.vois_msg_play);
            UiUtils.setVoiceDuration(message.getMsg(), holder.durationText);
        }
    }

    /**
     * A disabled button is dimmed to half alpha and also stops taking clicks, so the dimmed look
     * always matches its state.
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
     * Builds the outgoing voice row the same way as the incoming one. Here holder.avatar holds the
     * reload (resend) button and titleText shows the duration.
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
        holder.container.getLayoutParams().width = maxBubbleWidth;
        holder.progressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
        return view;
    }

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
                    // Guard against recycled holders: only the row still showing this message
                    // reacts to the upload callbacks.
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
            AppServices.getInstance().getContactManager().transferFile(message, holder.getTransferListener());
        } else {
            holder.setTransferListener((TransferListener2) null);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches listeners, the delivery status icon and playback state for outgoing voice rows.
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

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadVoiceMessage(message, holder.icon);
            }
        });
        holder.timeText.setText(DateUtils.formatTimeShort(message.getTime(), mContext));
        // Statuses below 1 (negative failure or in-flight codes and 0) show the trying icon, 1
        // shows sent and 2 shows delivered. Other values leave whatever drawable was set before,
        // which on a recycled view may belong to another message.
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
        // Seen overrides any status icon set above, so this check must stay after the status
        // branches.
        if (message.isSeen()) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }

        // Outgoing play is enabled only while the recorder is READY, so it cannot be played during
        // recording.
        setVoiceButtonState(holder.icon, getRecordService().getRecordState().equals(VoicePlayer.RecordState.READY));
        // Status -4 shows the resend button, whose tap calls uploadVoiceMessage.
        if (message.getMsgStatus() == -4) {
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }

        if (getRecordService().getCurrentFilePath().equals(message.getMsgId()) && getRecordService().getPlayState().equals(VoicePlayer.RecordState.IN_PLAY)) {
            holder.icon.setImageResource(R.drawable.audio_file_msg_pause);
            holder.titleText.setText(getRecordService().getDurationText());
        } else {
            holder.icon.setImageResource(R.drawable.vois_msg_play);
            UiUtils.setVoiceDuration(message.getMsg(), holder.titleText);
        }
    }

}
