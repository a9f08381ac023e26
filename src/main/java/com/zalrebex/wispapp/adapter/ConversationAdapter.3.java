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
import com.zalrebex.wispapp.util.ChatHelper;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.FileUtils;
import java.util.List;

/**
 * Adapter class for ListView.
 */
public class ConversationAdapter extends BaseAdapter {
	private ChatMenu mMenu4Chat;
    private Context mContext;
    private LayoutInflater mInflater;

    private int maxBubbleWidth = 0;
    private boolean isLeftHanded = false;

    private int black_20_percent_opacity;
    private AvatarInitialLoader avatarInitialLoader = null;

    public class BaseMessageHolder {

        // Common fields
        private String messageId;
        private TransferListener2 transferListener;

        // Common views
        public TextView groupText;
        public ImageView statusIcon;
        public LinearLayout groupLayout;
        public ImageView avatar;
        public View rootView;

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

    public class ImageTextHolder extends BaseMessageHolder {
        public ImageView image;
        public TextView caption;
    }

    public class AudioHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public LinearLayout bubbleLayout;
        public ImageView thumbnail;
        public TextView title;
        public TextView durationText;
        public TextView sizeText;
        public ImageView playButton;
        public TextView statusText;
        public TextView sizeText2;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView cancelButton;
    }

    public class AudioBubbleHolder extends BaseMessageHolder {
        public LinearLayout bubbleLayout;
        public TextView timeText;
        public TextView durationText;
        public TextView sizeText;
        public ImageView playButton;
        public TextView statusText;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView cancelButton;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView icon;
        public TextView titleText;
        public TextView sizeText;
        public ProgressBar progressBar;
        public ImageView fileIcon;
    }

    public class CloudMessageHolder extends BaseMessageHolder {
        public RelativeLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public TextView timeText;
        public ImageView avatarImage;
        public TextView nameText;
    }

    public class CloudFileHolder extends BaseMessageHolder {
        public RelativeLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public TextView actionText;
        public TextView dateText;
        public ImageView icon;
        public ImageView avatarImage;
        public TextView nameText;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public RelativeLayout bubble;
        public TextView sizeText;
        public TextView descriptionText;
        public LinearLayout container;
        public ImageView fileIcon;
        public ImageView playButton;
        public ArcProgress arcProgress;
        public ImageView cancelButton;
        public ImageView statusIcon4;
        private ObjectAnimator animator;
    }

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
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public LinearLayout contentLayout;
        public TextView sizeText;
        public TextView descriptionText;
        public ImageView fileIcon;
        private ObjectAnimator progressAnimator;
        public ArcProgress arcProgress;
        public RelativeLayout progressContainer;
    }

    public class ArcDownloadHolder extends BaseMessageHolder {
        public RelativeLayout bubbleLayout;
        public ArcProgress arcProgress;
        public TextView timeText;
        public ImageView playIcon;
        public RelativeLayout progressLayout;
        public TextView nameText;
        public TextView sizeText;
        public ImageView avatarImage;
        private ObjectAnimator animator;
    }

    public class TextOutgoingHolder extends BaseMessageHolder {
        public LinearLayout container;
        public RelativeLayout bubbleLayout;
        public ImageView statusIcon3;
        public TextView messageText;
        public TextView timeText;
        public TextView editedText;
        boolean selected = false;
    }

    public class OutgoingAudioHolder extends BaseMessageHolder {
        public LinearLayout container;
        public RelativeLayout bubble;
        public SeekBar seekBar;
        public ImageView icon;
        public TextView titleText;
        public TextView timeText;
        public ProgressBar progressBar;
    }

    public class VoiceIncomingHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public TextView dateText;
        public TextView durationText;
        public TextView durationText2;
        public ImageView playIcon;
        public ImageView actionIcon;
        public LinearLayout bodyLayout;
        public SeekBar seekBar;
        public ProgressBar progressBar;
    }

    public class BubbleHolder extends IncomingTextHolder {
        public View divider;
    }

    public class IncomingTextHolder extends BaseMessageHolder {
        public RelativeLayout cloudLayout;
        public LinearLayout bubbleLayout;
        public ImageView avatarImage;
        public TextView nameText;
        public TextView timeText;
        public TextView messageText;
        public TextView statusText;
        public ImageView statusIcon2;
        boolean expanded = false;

    }

    public class HeaderHolder {
        public LinearLayout container;
        public TextView titleText;
        public TextView subtitleText;
    }

    public class EmptyHolder extends BaseMessageHolder {}

    public class IndexedText {
        public int index;
        public String text;

        public IndexedText(int index, String text) {
            this.index = index;
            this.text = text;
        }

    }

    private boolean SelectedIthemsOnLongClickFunctionality(int position, View view) {
        boolean handled = false;
        // A long click starts selection only when nothing is selected yet; once a selection
        // exists, long clicks return false and leave the choice to the click handler.
        if (mMenu4Chat != null && mMenu4Chat.getSelectedMessages().size() == 0) {
            ZangiMessage item = getItem(position);
            mMenu4Chat.addMessage(item);
            view.setBackgroundColor(black_20_percent_opacity);
            handled = true;
        }
        return handled;
    }

    private void SelectedIthemsOnClickFunctionality(int position, View view) {
        if (mMenu4Chat != null) {
            List<ZangiMessage> list = mMenu4Chat.getSelectedMessages();
            // With an empty selection a click only resets the background to transparent, so a
            // reused row does not keep a highlight from earlier.
            if (list.size() > 0) {
                ZangiMessage item = getItem(position);
                // A click toggles the item: a selected message is removed and unhighlighted, any
                // other is added and shaded with black_20_percent_opacity.
                if (list.contains(item)) {
                    mMenu4Chat.removeMessage(item);
                    view.setBackgroundColor(0);
                } else {
                    mMenu4Chat.addMessage(item);
                    view.setBackgroundColor(black_20_percent_opacity);
                }
            } else {
                view.setBackgroundColor(0);
            }
        }
    }

	/**
	 * Binds a date-and-group-info header row, reusing convertView and its HeaderHolder tag when
	 * given.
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
			// The tag must be a HeaderHolder; this only holds if the list hands back views of the
			// same row type, otherwise the cast fails.
			holder = (HeaderHolder) result.getTag();
		}

		// The date header is shown only for messages flagged to show a date; on reused views the
		// else branch must hide it again.
		if (model.isShowDate()) {
			holder.container.setVisibility(View.VISIBLE);
			holder.titleText.setText(getConversationGroup(model));

		} else {
			holder.container.setVisibility(View.GONE);
		}
		ChatHelper.setGroupInfoText(mContext, holder.subtitleText, model);

		return result;
	}

	/**
	 * The layout is inflated with a null parent, so the row gets default layout params.
	 */
	private View buildGroupInfoView(ZangiMessage model, HeaderHolder holder, int position) {
		View root = mInflater.inflate(R.layout.message_row_group_info, null);
		holder.titleText = (TextView) root.findViewById(R.id.group_text);
		holder.container = (LinearLayout) root.findViewById(R.id.group_layout);
		holder.subtitleText = (TextView) root.findViewById(R.id.group_info_text);
		return root;
	}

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

		// The message id is stored on the holder so that asynchronous callbacks can check whether
		// the row still shows the same message.
		holder.setMessageId(model.getMsgId());
		holder.rootView = result;

		// Filling runs before updating; fill sets the static content and the transfer listener,
		// and update then adjusts per-state views.
		fillFileOutgoingView(model, holder, position);
		updateFileOutgoingView(model, holder, position);

		return result;
	}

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

        // Text rows set no message id, since they take no transfer callbacks that would need to
        // check it.
        holder.rootView = result;

        fillTextIncomingView(message, holder, position);
        updateTextIncomingView(message, holder, position);

        return result;
    }

    /**
     * Unread-info rows always hide the date group layout, whatever the message's date flag says.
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

    private View buildUnreadInfoView(EmptyHolder holder, int position) {
		View root = mInflater.inflate(R.layout.message_row_unread_info, null);
		holder.groupText = (TextView) root.findViewById(R.id.group_text);
		holder.groupLayout = (LinearLayout) root.findViewById(R.id.group_layout);
		// Clicking the unread marker removes it from the data and refreshes the list so the row
		// disappears at once.
		root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeUnreadInfoMessage();
                notifyDataSetChanged();
            }
        });
		return root;
	}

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
	 * Builds the incoming file row, choosing the left-handed layout variant from isLeftHanded;
	 * that flag is read only when inflating, so reused views keep the variant they were built
	 * with.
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
		// The id names do not match the fields: cancelButton comes from play_button and playButton
		// from the status image; the callbacks below depend on this mapping.
		holder.cancelButton = (ImageView) root.findViewById(R.id.play_button);
		holder.seekBar = (SeekBar) root.findViewById(R.id.player_seek_bar);
        holder.progressBar = (ProgressBar) root.findViewById(R.id.file_progress_bar);
		holder.sizeText = (TextView) root.findViewById(R.id.file_extension);
		holder.durationText = (TextView) root.findViewById(R.id.doc_file_name);
		holder.sizeText2 = (TextView) root.findViewById(R.id.audio_file_name);
        UiUtils.applyFileNameStyle(holder.durationText);
        UiUtils.applyFileNameStyle(holder.sizeText2);
		holder.statusText = (TextView) root.findViewById(R.id.message_outgoing_date);
		// The bubble width is fixed to maxBubbleWidth at build time; since the field starts at 0,
		// it must be set before the first row is built.
		holder.bubbleLayout.getLayoutParams().width = maxBubbleWidth;
        holder.statusIcon = (ImageView) root.findViewById(R.id.reload_button_incoming);
        // The avatar starts hidden; fill shows it only for the first message of a group.
        holder.thumbnail.setVisibility(View.GONE);
		return root;
	}

	private void fillFileIncomingView(final ZangiMessage model, final AudioHolder holder, int position) {
		holder.statusText.setText(DateUtils.formatTime(model.getTime(), mContext));
		setGroupChatContactName(holder.title, holder.statusText, model);
		// Only the first message of a group shows the sender avatar, a tailed bubble and a 5 dp
		// margin; later ones get a plain bubble and no margin, so consecutive messages stack as
		// one block.
		if (model.isFirstInGroup()) {
			holder.thumbnail.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadAvatar(model.getFrom(), holder.thumbnail, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);

            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
			// dpToPx(5) turns 5 dp into pixels for this screen, for example 10 px at density 2.0.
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

		// A transfer listener is attached only when a transfer id exists and the status is -3;
		// every other case clears the holder's listener and hides the progress bar, so a recycled
		// row never shows a stale progress bar from its previous message.
		if (model.getFileTransferId() > 0 && model.getMsgStatus() == -3) {
			holder.setTransferListener(new TransferListener2() {
				@Override
				public void onProgress(int id, long progress) {
					// The listener captures this message, but the holder may since have been
					// recycled for another row; comparing ids makes late callbacks for a
					// scrolled-away message do nothing.
					if (model.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        // Visibility is checked before it is set, so repeated progress events skip
                        // redundant view updates.
                        if (holder.progressBar.getVisibility() != View.VISIBLE) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                        if (holder.statusIcon.getVisibility() != View.GONE) {
                            holder.statusIcon.setVisibility(View.GONE);
                        }
                        setVoiceButtonState(holder.cancelButton, false);
                        setVoiceButtonState(holder.playButton, false);
                        // During progress and on completion the icon reflects the file's type,
                        // taken from the file info's type string.
                        FileExtensionType type = FileUtils.getFileExtensionType(model.getZangiFileInfo().getFileType());
                        UiUtils.setFileTypeIcon(holder.playButton, type);
					}
				}

				@Override
				public void onError(int id) {
					if (model.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
						// On error the button switches to the resend image and the reload icon is
						// shown, and both buttons are disabled until a retry.
						holder.playButton.setBackgroundResource(R.drawable.vois_msg_resend);
						holder.progressBar.setVisibility(View.GONE);
                        setVoiceButtonState(holder.cancelButton, false);
                        setVoiceButtonState(holder.playButton, false);
                        holder.statusIcon.setVisibility(View.VISIBLE);
					}
				}

				@Override
                public void onComplete(int id, String filePath) {
                    if (model.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        FileExtensionType type = FileUtils.getFileExtensionType(model.getZangiFileInfo().getFileType());
                        UiUtils.setFileTypeIcon(holder.playButton, type);
                        // Both buttons are enabled only after completion, so the file cannot be
                        // opened while it is still transferring.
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

			// The listener is registered on every bind while the condition holds, so one message
			// can gain several listeners; the id check inside each callback keeps the extra ones
			// from touching a row that now shows another message.
			AppServices.getInstance().getTransferManager().addListener(model, holder.getTransferListener());
		} else {
			// Clearing the reference here drops the listener left by the row's previous message
			// along with its progress state.
			holder.setTransferListener(null);
			holder.progressBar.setVisibility(View.GONE);
		}
	}

}
