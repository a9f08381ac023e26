package com.zalrebex.wispapp.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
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
import com.zalrebex.wispapp.extended.ArcProgress;
import com.zalrebex.wispapp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wispapp.screens.BaseScreen;
import com.zalrebex.wispapp.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.text.HtmlImageGetter;
import com.zalrebex.wispapp.util.ClickableLinkMovementMethod;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.SmileUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Pattern;

// Adapter for the message list of a conversation: view holders and the text and
// link-preview rendering of chat messages.
public class ConversationAdapter extends BaseAdapter {

	private static final String TAG = ConversationAdapter.class.getSimpleName();
	private LayoutInflater mInflater;
	private Context mContext;
	private FragmentActivity mActivity;
	private Resources res;
	private AvatarInitialLoader avatarInitialLoader ;
	private int maxBubbleWidth = 0;
	private int msg_text_size;
	private int date_text_size;
	private int additional_dimensions;
	private Map<String, Float> dynamicWidthMap;
	private Map<String, Spanned> smiliesMap;
	private boolean isLeftHanded = false;
	private ImageLoader linkImageLoader;

	Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

	public class IndexedText {
		public int index;
		public String text;

		public IndexedText (int index, String text) {
			this.index = index;
			this.text = text;
		}
	}

	public class BaseMessageHolder {
		public View rootView;
		private String messageId;

		public TextView groupText;
		public LinearLayout groupLayout;

		public ImageView avatar;
		public ImageView statusIcon;
		private TransferListener2 transferListener;

		void setMessageId(String id) {
			messageId = id;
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

	public class AudioHolder extends BaseMessageHolder {
        public ImageView thumbnail;
        public TextView title;
        public ImageView playButton;
        public RelativeLayout cloudLayout;
        public ImageView cancelButton;
        public SeekBar seekBar;
        public TextView sizeText;
        public TextView statusText;
        public LinearLayout bubbleLayout;
        public TextView durationText;
        public TextView sizeText2;
        public ProgressBar progressBar;
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public ImageView fileIcon;
        public TextView descriptionText;
        public TextView sizeText;
        public LinearLayout contentLayout;

        public ArcProgress arcProgress;
        private ObjectAnimator progressAnimator;
        public RelativeLayout progressContainer;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public ImageView fileIcon;
        public TextView descriptionText;
        public TextView sizeText;
        public LinearLayout container;
        public ImageView playButton;
	    public RelativeLayout bubble;
		public ArcProgress arcProgress;
	    private ObjectAnimator animator;
	    public ImageView cancelButton;
		public ImageView statusIcon4;
    }

	public class CloudFileHolder extends BaseMessageHolder {
		public ImageView avatarImage;
		public ImageView icon;
		public TextView nameText;
		public RelativeLayout cloudLayout;
		public RelativeLayout bubbleLayout;
		public TextView actionText;
		public TextView dateText;
	}

	public class CloudMessageHolder extends BaseMessageHolder {
		public ImageView avatarImage;
		public TextView timeText;
		public TextView nameText;
		public RelativeLayout cloudLayout;
		public RelativeLayout bubbleLayout;
	}

	public class StickerIncomingHolder extends BaseMessageHolder {
		public ProgressBar progressBar;

        public ImageView icon;
        public ImageView fileIcon;
        public TextView titleText;
        public TextView sizeText;
    }

	public class ImageTextHolder extends BaseMessageHolder {
		public ImageView image;
		public TextView caption;
	}

	public class BubbleHolder extends IncomingTextHolder {
		public View divider;
	}

	public class OutgoingAudioHolder extends BaseMessageHolder {
        public ImageView icon;
        public TextView titleText;
        public TextView timeText;
        public LinearLayout container;
        public RelativeLayout bubble;
        public ProgressBar progressBar;
        public SeekBar seekBar;
    }

	public class TextOutgoingHolder extends BaseMessageHolder {
		public TextView messageText;
		public TextView timeText;
		public TextView editedText;
		public ImageView statusIcon3;
		public RelativeLayout bubbleLayout;
		public LinearLayout container;
		boolean selected = false;
	}

	public class IncomingTextHolder extends BaseMessageHolder {
		public TextView messageText;
		public TextView nameText;
		public TextView timeText;
		public ImageView avatarImage;
		public RelativeLayout cloudLayout;
		public LinearLayout bubbleLayout;
		public TextView statusText;
		public ImageView statusIcon2;

		boolean expanded = false;
	}


	private void fillTextIncomingView(final ZangiMessage message, final IncomingTextHolder holder, final int position) {
		holder.timeText.setText(DateUtils.formatTimeShort(message.getTime().longValue(), mContext));
		setOrientation(message, holder.bubbleLayout);
		setGroupChatContactName(holder.nameText, holder.timeText, message);
		if (message.isFirstInGroup()) {
			holder.avatarImage.setVisibility(View.VISIBLE);
			avatarInitialLoader.load(message.getFrom(), holder.avatarImage, R.drawable.chat_default_avatar);

			if (isLeftHanded) {
				holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
			} else {
				holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
			}
			setBubbleMargin(holder.cloudLayout, DisplayUtils.dpToPx(5));
		} else {
			holder.avatarImage.setVisibility(View.GONE);
			if (isLeftHanded) {
				holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
			} else {
				holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble);

			}
			setBubbleMargin(holder.cloudLayout, 0);
		}
		if (!smiliesMap.containsKey(message.getMsgId())) {
			String text = message.getMsg();
			StringBuilder result = new StringBuilder();
			if (SmileUtils.replaceSmilesInto(text, result)) {
				Spanned cont = Html.fromHtml(result.toString(), new HtmlImageGetter(res, false), null);
				UiUtils.replaceImageSpans(result, cont);
				CharSequence content = (cont != null) ? cont : StringUtils.emptyString();
				DisplayUtils.setHighlightedText(holder.messageText, content, getSearchKey(), TextView.BufferType.SPANNABLE);
			} else {
				DisplayUtils.setHighlightedText(holder.messageText, text, getSearchKey(), TextView.BufferType.SPANNABLE);
			}
		} else {
			DisplayUtils.setHighlightedText(holder.messageText, smiliesMap.get(message.getMsgId()), getSearchKey(), TextView.BufferType.SPANNABLE);
		}
		Linkify.addLinks(holder.messageText, (int)Linkify.WEB_URLS);
		Linkify.addLinks(holder.messageText,patern ,"tel:");
		holder.messageText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
		holder.messageText.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		holder.messageText.setLinksClickable(true);
		if (checkString(message.getExtra())) {
			if (WispEngine.getInstance().getSettings().isLinkPreviewEnabled()) {
				loadLinkInfo(message, holder.messageText, holder.statusText, holder.statusIcon2, holder.bubbleLayout, holder, position);
			} else {
				holder.messageText.setMaxWidth(maxBubbleWidth);
			}
		} else {
			holder.statusIcon2.setVisibility(View.GONE);
			holder.statusText.setVisibility(View.GONE);
			holder.messageText.setMaxWidth(maxBubbleWidth);
		}
	}

	private void setOrientation(ZangiMessage message, LinearLayout container) {
		if (UiUtils.containsLineBreak(message.getMsg())) {
			container.setOrientation(LinearLayout.VERTICAL);
		} else {
			float dateTextWidth;
			if (dynamicWidthMap.containsKey(message.getMsgId())) {
				dateTextWidth = dynamicWidthMap.get(message.getMsgId());
			} else {
				String colourText =  DateUtils.formatTimeShort(message.getTime().longValue(), mContext);
				SpannableString spannable = new SpannableString(colourText);
				dateTextWidth = getWidth(smiliesMap.containsKey(message.getMsgId()) ? smiliesMap.get(message.getMsgId()) : new SpannableString(message.getMsg()), spannable, msg_text_size, date_text_size, additional_dimensions, mContext);
			}
			if (dateTextWidth < maxBubbleWidth) {
				container.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				container.setOrientation(LinearLayout.VERTICAL);
			}
		}
	}

	private float getWidth(final Spanned cont, final Spanned spannable, final float msgTextSize, final float dateTextSize, final int additional_dimensions,final Context context) {
		float textWidth = UiUtils.measureSpannedWidth(cont, msgTextSize, context);
		float spannedWidth = UiUtils.measureSpannedWidth(spannable, dateTextSize, context);
		textWidth += spannedWidth + additional_dimensions;
		return textWidth;
	}

	private void loadLinkInfo(final ZangiMessage message, final TextView messageText, final TextView statusText, final ImageView statusIcon2, LinearLayout bubbleLayout, final BaseMessageHolder holder, final int position) {
		long startTime = System.currentTimeMillis();
		final Spannable spannable = (Spannable)messageText.getText();
		final URLSpan[] links = spannable.getSpans(0, spannable.length(), URLSpan.class);
		if (links.length != 0 && !links[0].getURL().startsWith("tel:")) {
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.debug(TAG, "ON_CLICK onClick linkDescription");
					if (isInSelectedMode()) {
						SelectedIthemsOnClickFunctionality(position, holder.rootView);
					} else {
						Intent goToWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].getURL()));
						goToWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(goToWeb);
					}
				}
			};
			OnLongClickListener longClickListener = new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
				}
			};
			statusText.setOnClickListener(clickListener);
			statusText.setOnLongClickListener(longClickListener);
			statusIcon2.setOnClickListener(clickListener);
			statusIcon2.setOnLongClickListener(longClickListener);
			bubbleLayout.setOrientation(LinearLayout.VERTICAL);
			String filePath = StorageFacade.linkThumbDir + message.getMsgId() + ".jpg";
			File file = new File(filePath);
			if (file.exists()) {
				statusIcon2.setVisibility(View.VISIBLE);
				linkImageLoader.load(filePath, statusIcon2, 0);
				statusText.setVisibility(View.VISIBLE);
				messageText.setMaxWidth(DisplayUtils.dpToPx(200));
				statusText.setText(message.getExtra());
			} else {
				String url = links[0].getURL();
				if (url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".png")) {
					loadImage(url, statusIcon2, message);
				} else {
					new LinkPreviewTask(statusIcon2, message, messageText, statusText).execute(url);
				}
			}
		} else {
			statusIcon2.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			messageText.setMaxWidth(maxBubbleWidth);
		}

	}

	void loadImage(final String person, final ImageView imageView, final ZangiMessage message) {
		AsyncTask<Bitmap, Void, Bitmap> asyncTask = new AsyncTask<Bitmap, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Bitmap... params) {
				return downloadBitmap(params);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				onBitmapLoaded(bitmap);
			}

			protected Bitmap downloadBitmap(Bitmap... params) {
				Bitmap bitmap = null;
				if (person != null) {
					try {
						String url = person.replace("maxresdefault.jpg", "default.jpg");
						URL myFileUrl = new URL(url);
						HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
						conn.setDoInput(true);
						conn.connect();

						InputStream is = conn.getInputStream();

						BitmapFactory.Options options = new BitmapFactory.Options();
						bitmap = BitmapFactory.decodeStream(is, null, options);
						if (bitmap == null) {
							return null;
						}

						File directory = new File(StorageFacade.linkThumbDir);
						if (!directory.exists()) {
							directory.mkdirs();
						}
						File mypath = new File(directory, message.getMsgId() + ".jpg");
						FileOutputStream fos = new FileOutputStream(mypath);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				return bitmap;
			}

			protected void onBitmapLoaded(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				if (bitmap != null) {
					notifyDataSetChanged();
				} else {
					message.setExtra("none");
					WispEngine.getInstance().getLocalStorage().saveMessage(message);
				}
			}
		};
		asyncTask.executeOnExecutor(ZangiApplication.getMainExecutorService());
	}

	private void updateTextIncomingView(final ZangiMessage message, final IncomingTextHolder holder, final int position) {
		holder.bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.debug(TAG, "ON_CLICK onLongClick incomingMessageLayout");
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debug(TAG, "ON_CLICK onClick incomingMessageLayout");
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				} else {
					menuDialogForTextMessage(message.getMsg(), mContext, message);
				}
			}
		});
		buildAvatarClickListener(holder.avatarImage, message);
		if (message.isShowDate()) {
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupText.setText(getConversationGroup(message));
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}

		int rightImage = 0;
		if (message.isEdited()) {
			smiliesMap.remove(message.getMsgId());
			fillTextIncomingView(message, holder, position);
			rightImage = R.drawable.edited_incoming;
		}
		holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, 0, 0);
	}

	private void avatarClickFunctional(Long contactExtId) {
		if (contactExtId != null) {
			BaseScreen.getScreenService().showFragment(ContactInfoFragment.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle.class).putExtra("com.zalrebex.wispapp.selectedcontactextid", contactExtId), mActivity, Boolean.valueOf(true));
		}
	}

	private boolean checkString(String str) {
		boolean result = true;
		if (str != null && str.equals("none")) {
			result = false;
		}
		return result;
	}

	private View buildTextOutgoingView(final ZangiMessage message, final TextOutgoingHolder holder, final int position) {
		View convertView;
		if (isLeftHanded) {
			convertView = mInflater.inflate(R.layout.message_row_outgoing_left, null);
		} else {
			convertView = mInflater.inflate(R.layout.message_row_outgoing, null);
		}
		holder.groupText = (TextView)convertView.findViewById(R.id.group_text);
		holder.groupLayout = (LinearLayout)convertView.findViewById(R.id.group_layout);
		holder.container = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);
		holder.messageText = (TextView) convertView.findViewById(R.id.outgoing_message);
		holder.statusIcon3 = (ImageView) convertView.findViewById(R.id.link_thumb);
		holder.editedText = (TextView) convertView.findViewById(R.id.link_description);
		holder.bubbleLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_outgoing);
		holder.timeText = (TextView) convertView.findViewById(R.id.message_outgoing_date);
		holder.bubbleLayout.setVisibility(View.VISIBLE);
		holder.messageText.setVisibility(View.VISIBLE);
        return  convertView;
	}

	private void fillTextOutgoingView(final ZangiMessage message, final TextOutgoingHolder holder, final int position) {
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
		if (!smiliesMap.containsKey(message.getMsgId())) {
			String text = message.getMsg();
			StringBuilder result = new StringBuilder();
			if (SmileUtils.replaceSmilesInto(text, result)) {
				Spanned cont = Html.fromHtml(result.toString(), new HtmlImageGetter(res, false), null);
				UiUtils.replaceImageSpans(result, cont);
				CharSequence spanned = (cont != null) ? cont : StringUtils.emptyString();
				DisplayUtils.setHighlightedText(holder.messageText, spanned, getSearchKey(), TextView.BufferType.SPANNABLE);
			} else {
				DisplayUtils.setHighlightedText(holder.messageText, text, getSearchKey(), TextView.BufferType.SPANNABLE);
			}
		} else {
			DisplayUtils.setHighlightedText(holder.messageText, smiliesMap.get(message.getMsgId()), getSearchKey(), TextView.BufferType.SPANNABLE);
		}
		Linkify.addLinks(holder.messageText, (int)Linkify.WEB_URLS);
		Linkify.addLinks(holder.messageText, patern ,"tel:");
		holder.messageText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
		holder.messageText.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.debug(TAG, "ON_CLICK onLongClick outgoingMessage");
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		holder.messageText.setLinksClickable(true);
		setOrientation(message, holder.container);
		if (checkString(message.getExtra())) {
			if (WispEngine.getInstance().getSettings().isLinkPreviewEnabled()) {
				loadLinkInfo(message, holder.messageText, holder.editedText, holder.statusIcon3, holder.container, holder, position);
			} else {
				holder.messageText.setMaxWidth(maxBubbleWidth);
			}
		} else {
			holder.statusIcon3.setVisibility(View.GONE);
			holder.editedText.setVisibility(View.GONE);
			holder.messageText.setMaxWidth(maxBubbleWidth);
		}
	}

	private void updateTextOutgoingView(final ZangiMessage message, final TextOutgoingHolder holder, final int position) {
		holder.container.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.debug(TAG, "ON_CLICK onLongClick outgoingMessageLayout");
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debug(TAG, "ON_CLICK onClick outgoingMessageLayout");
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				} else {
					menuDialogForTextMessage(message.getMsg(), mContext, message);
				}
			}
		});
		if (message.isShowDate()) {
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupText.setText(getConversationGroup(message));
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}
		holder.timeText.setText(DateUtils.formatTimeShort(message.getTime().longValue(), mContext));
		int rightImage = 0;
		if (message.isEdited()) {
			rightImage = R.drawable.edited_outgoing;
			smiliesMap.remove(message.getMsgId());
			setOrientation(message, holder.container);
		}
		if (message.getMsgStatus() < 1) {
			holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, R.drawable.status_trying, 0);
		} else if (message.getMsgStatus() == 1) {
			holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, R.drawable.status_sent, 0);
		}
		if (message.getMsgStatus() == 2) {
			holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, R.drawable.status_delivered, 0);
		}
		if (message.isSeen()) {
			holder.timeText.setCompoundDrawablesWithIntrinsicBounds(rightImage, 0, R.drawable.status_seen, 0);
		}
	}

	public class ArcDownloadHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public RelativeLayout progressLayout;
        public RelativeLayout bubbleLayout;
        public ImageView playIcon;
        public TextView nameText;
        public TextView sizeText;
        public TextView timeText;
		public ArcProgress arcProgress;
		private ObjectAnimator animator;
    }

}
