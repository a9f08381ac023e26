package com.zalrebex.wispapp.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.actions.ContactActionType;
import com.zalrebex.wispapp.chatlist.ConversationFragment;
import com.zalrebex.wispapp.html.HtmlImageGetter;
import com.zalrebex.wispapp.extended.ArcProgress;
import com.zalrebex.wispapp.screens.contactinfo.MultiSelectListFragment;
import com.zalrebex.wispapp.screens.sms.ChatScreen;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.util.ClickableLinkMovementMethod;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.SmileUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiChat;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ConversationAdapter extends BaseAdapter {

    private final static String TAG = ConversationAdapter.class.getSimpleName();

    private ConversationFragment listFragment;

    private LayoutInflater mInflater;

    private Context mContext;

    private ZangiChat zangiChat;
    
    private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
    private List<ZangiMessage> unreaditems = new ArrayList<ZangiMessage>();
    ZangiMessage unreedmessage = null;
    private LinearLayout mInfoMessageViewGroup;

    private AvatarInitialLoader avatarInitialLoader = null;

    private ChatMenu mMenu4Chat;

    private ChatScreen mScreenChat;

    private int maxBubbleWidth = 0;

    int itemsSize = 0;
    /**
     * Matches runs of 9 to 20 digits, with or without a leading plus. In message text these are
     * linked with the tel: scheme.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

    private int msg_text_size;
    private int date_text_size;
    private int additional_dimensions;
    private int black_20_percent_opacity;
    private Map<String, Float> dynamicWidthMap;
    private final Object smilesDynWidthSync = new Object();
    private Map<String, Spanned> smiliesMap;
    private Resources res;

    private boolean isLeftHanded = false;

    private AsyncTask asyncTask;
    
    /**
     * Compares the message with the element before the last one in items, so it assumes the
     * message is already the last element. A list of zero or one items always starts a group.
     * Unlike the full pass, this ignores sender and info messages.
     */
    private void setLastItemAvatarVisibility(ZangiMessage message) {
        synchronized (items) {
            if (items.size() <= 1) {
                message.setFirstInGroup(true);
                return;
            }
            if (message.isIncoming()) {
                if (items.get(items.size() - 2).isIncoming()) {
                    message.setFirstInGroup(false);
                } else {
                    message.setFirstInGroup(true);
                }
            } else {
                if (items.get(items.size() - 2).isIncoming()) {
                    message.setFirstInGroup(true);
                } else {
                    message.setFirstInGroup(false);
                }
            }
        }
    }

    /**
     * Walks the whole list in order and marks the first message of each run. An info message ends
     * any run, so the message after it always starts a new one. In group chats, incoming runs are
     * also split by sender. For example, with incoming A, A, B and then outgoing, outgoing, the
     * flags are true, false, true, true, false.
     */
    private void setItemsAvatarsVisibility() {
        synchronized (items) {
            String prevContact = null;
            // prevDirection uses -1 for none, 1 for incoming and 0 for outgoing.
            int prevDirection = -1;
            for (int i = 0; i < items.size(); i++) {
                ZangiMessage item = items.get(i);
                if (item.isInfoMessage()) {
                    prevContact = null;
                    prevDirection = -1;
                    continue;
                }
                if (zangiChat.hasGroup()) {
                    if (item.isIncoming()) {
                        String contact = item.getFrom();
                        if (prevContact != null && contact.equals(prevContact) && prevDirection == 1) {
                            item.setFirstInGroup(false);
                        } else {
                            item.setFirstInGroup(true);
                            prevContact = contact;
                            prevDirection = 1;
                        }
                    } else {
                        if (prevDirection != 0) {
                            item.setFirstInGroup(true);
                            prevDirection = 0;
                        } else {
                            item.setFirstInGroup(false);
                        }
                    }
                } else {
                    if (item.isIncoming()) {
                        if (prevDirection != 1) {
                            item.setFirstInGroup(true);
                            prevDirection = 1;
                        } else {
                            item.setFirstInGroup(false);
                        }
                    } else {
                        if (prevDirection != 0) {
                            item.setFirstInGroup(true);
                            prevDirection = 0;
                        } else {
                            item.setFirstInGroup(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * New messages are prepended, so this loads older history above the existing rows. Null, empty
     * input or no chat is a no-op. The avatar and date passes run over the whole list after the
     * insert, because prepending changes the neighbours of the old first row.
     */
    public void addItems(List<ZangiMessage> newItems) {
        if (newItems == null || newItems.size() == 0) {
            return;
        }
        if (zangiChat == null) {
            return;
        }
        // Records only the size of the latest batch, not the total count.
        itemsSize = newItems.size();
        synchronized (items) {
            items.addAll(0, newItems);
        }
        // Emoji spans and widths are built asynchronously, so rows bound before the task finishes
        // fall back to computing text inline.
        CalculateEmojisAndWidths(newItems);
        setItemsAvatarsVisibility();
	    fileInfoJsonParseThread(newItems);
        setDateVisibility(items);
        notifyDataSetChanged();
    }

    /**
     * The index passed to isShowGroup is a position in the given list, so it only matches adapter
     * positions when the full items list is passed.
     */
    private void setDateVisibility(List<ZangiMessage> messages) {
        for (int i = 0; i < messages.size(); i++) {
            if (isShowGroup(i, getConversationGroup(messages.get(i)))) {
                messages.get(i).setShowDate(true);
            } else {
                messages.get(i).setShowDate(false);
            }
        }
    }

    /**
     * Single-message version of the batch task above, run on the same executor and under the same
     * lock. A null message, an unsupported type, empty text, or an id already in the cache all end
     * the task without changes.
     */
    private void CalculateEmojiAndWidth(ZangiMessage message) {
        new AsyncTask<ZangiMessage, Void, Void>() {
            protected Void processMessage(ZangiMessage... messages) {
                synchronized (smilesDynWidthSync) {
                    ZangiMessage message = messages[0];
                    if (message == null) {
                        return null;
                    }
                    String text = null;
                    boolean isText;
                    switch (message.getMsgTypeOrdinal()) {
                        case 0:
                            text = message.getMsg();
                            isText = true;
                            break;
                        case 1:
                        case 2:
                            text = message.getMsg();
                            isText = false;
                            break;
                        default:
                            return null;
                    }
                    if (text == null || text.isEmpty()) {
                        return null;
                    }
                    if (smiliesMap.containsKey(message.getMsgId())) {
                        return null;
                    }
                    StringBuilder html = new StringBuilder();
                    SmileUtils.replaceSmilesInto(text, html);
                    Spanned span = Html.fromHtml(html.toString(), new HtmlImageGetter(res, false), null);
                    UiUtils.replaceImageSpans(html, span);
                    smiliesMap.put(message.getMsgId(), span);
                    if (isText) {
                        calculatewidth(message.getMsgId(), message.getTime(), span);
                    }
                }
                return null;
            }

            @Override
            protected Void doInBackground(ZangiMessage... messages) {
                return processMessage(messages);
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutor_2(), message);
    }

    /**
     * Only one batch task is tracked in asyncTask, and each call replaces it. The loop stops as
     * soon as that field is null or the tracked task is cancelled. Replacing the field does not
     * stop an older task, which keeps checking the newest task.
     */
    private void CalculateEmojisAndWidths(List<ZangiMessage> message) {
        asyncTask = new AsyncTask<List<ZangiMessage>, Void, Void>() {
            @Override
            protected Void doInBackground(List<ZangiMessage>... data) {
                return processMessages(data);
            }
            protected Void processMessages(List<ZangiMessage>... data) {
                // Shares a lock with the single-message task so that the two never fill smiliesMap
                // and dynamicWidthMap at the same time.
                synchronized (smilesDynWidthSync) {
                    // Iterates from the last element to the first, so the newest messages of the
                    // batch are cached first.
                    for (int i = data[0].size(); i-- > 0;) {
                        // stops once the task is missing or cancelled
                        if (asyncTask == null || asyncTask.isCancelled()) {
                            break;
                        }
                        ZangiMessage message = data[0].get(i);
                        if (message == null) {
                            continue;
                        }
                        String text = null;
                        boolean isText;
                        switch (message.getMsgTypeOrdinal()) {
                            case 0:
                                text = message.getMsg();
                                isText = true;
                                break;
                            case 1:
                            case 2:
                                text = message.getFileDescription();
                                isText = false;
                                break;
                            default:
                                continue;
                        }
                        if (text == null || text.isEmpty()) {
                            continue;
                        }
                        // Existing entries are kept, so a message's span is computed at most once
                        // per id unless the map is cleared.
                        if (smiliesMap.containsKey(message.getMsgId())) {
                            continue;
                        }
                        StringBuilder html = new StringBuilder();
                        SmileUtils.replaceSmilesInto(text, html);
                        Spanned span = Html.fromHtml(html.toString(), new HtmlImageGetter(res, false), null);
                        UiUtils.replaceImageSpans(html, span);
                        smiliesMap.put(message.getMsgId(), span);
                        // Only plain text messages get a width entry; other types only get the
                        // span.
                        if (isText) {
                            calculatewidth(message.getMsgId(), message.getTime(), span);
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutor_2(), message);
    }

    public Map<String, Float> getDynamicWidthMap() {
        return dynamicWidthMap;
    }

    /**
     * The width is cached by message id, and the first value stored wins. It combines the message
     * span with the short time string, since the date sits inside the bubble.
     */
    public void calculatewidth(String msgId, long time, Spanned msg) {
        if(dynamicWidthMap.containsKey(msgId)) {
            return;
        }

        String m_time = DateUtils.formatTimeShort(time, mContext);
        SpannableString dateString = new SpannableString(m_time);
        float width = getWidth(msg, dateString, msg_text_size, date_text_size, additional_dimensions, mContext);
        dynamicWidthMap.put(msgId, width);
    }

    /**
     * Returns the cached span when one exists. Otherwise it builds one without caching it, or
     * returns the raw text when no smiles were replaced.
     */
    private CharSequence getTextIfThereSmile(String msgId, String msg) {
        CharSequence out;
        if (!smiliesMap.containsKey(msgId)) {
            StringBuilder html = new StringBuilder();
            if (SmileUtils.replaceSmilesInto(msg, html)) {
                Spanned span = Html.fromHtml(html.toString(), new HtmlImageGetter(res, false), null);
                out = span;
                UiUtils.replaceImageSpans(html, span);
                if (out == null) {
                    out = StringUtils.emptyString();
                }
            } else {
                out = msg;
            }
        } else {
            out = smiliesMap.get(msgId);
        }
        return out;
    }

    /**
     * Calls getZangiFileInfo on messages of one type ordinal on the shared executor, only for its
     * effect on the message. The loop holds the lock of the list it was given.
     */
    private void fileInfoJsonParseThread(final List<ZangiMessage> messages) {
	    Runnable backgroundTask = new Runnable() {
	        @Override
	        public void run() {
	        	synchronized (messages) {
    	            for (ZangiMessage message : messages){
    	                if(message.getMsgType().ordinal() == 6){
    	                	message.getZangiFileInfo();
    	                }
    	            }
        		}
	        }
	    };
	    ZangiApplication.getMainExecutor_2().submit(backgroundTask);
    }

    /**
     * 1 shows the circle and image, and 0 hides them and detaches the drawable callback. Any other
     * value changes nothing, and a null circle is ignored.
     */
    public void incrementalHorizontalLoading(int incremental, RelativeLayout circle, ImageView incrementalImage) {
        if(circle == null) {
        	return;
        }
    	if (incremental == 1) {
    		circle.setVisibility(View.VISIBLE);
	        incrementalImage.setVisibility(View.VISIBLE);
	    } else if (incremental == 0) {
	    	circle.setVisibility(View.GONE);
	        incrementalImage.setVisibility(View.GONE);
    	    if (incrementalImage.getDrawable() != null) {
    	        incrementalImage.getDrawable().setCallback(null);
    	    }
    	}
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // view types are offset by 100
        int type = getItemViewType(position) + 100;
        ZangiMessage message = getItem(position);
        // When the row being bound is the unread marker message, the unread banner is visible, and
        // the fragment is not loading, the banner is hidden and the pending unread list is
        // cleared. Checking isLoading keeps the banner up while older pages are still being
        // prepended.
        if ((unreedmessage != null) && message.getMsgId().equals(unreedmessage.getMsgId())
                && (mInfoMessageViewGroup.getVisibility() == View.VISIBLE) && !listFragment.isLoading()) {
            mInfoMessageViewGroup.setVisibility(View.GONE);
            unreaditems.clear();
        }
        boolean clickable = true;
        View rowView;
        switch (type) {
            case 100:
                rowView = getViewTextIncoming(position, convertView, message);
                break;
            case 101:
                rowView = getViewTextOutgoing(position, convertView, message);
                break;
            case 102:
            case 127:
                rowView = getViewImageIncoming(position, convertView, message);
                break;
            case 103:
            case 128:
                rowView = getViewImageOutgoing(position, convertView, message);
                break;
            case 104:
            case 129:
                rowView = getViewVideoIncoming(position, convertView, message);
                break;
            case 105:
            case 130:
                rowView = getViewVideoOutgoing(position, convertView, message);
                break;
            case 106:
                rowView = getViewLocationIncoming(position, convertView, message);
                break;
            case 107:
                rowView = getViewLocationOutgoing(position, convertView, message);
                break;
            case 108:
                rowView = getViewVoiceIncoming(position, convertView, message);
                break;
            case 109:
                rowView = getViewVoiceOutgoing(position, convertView, message);
                break;
            case 110:
                rowView = getViewStickerIncoming(position, convertView, message);
                break;
            case 111:
                rowView = getViewStickerOutgoing(position, convertView, message);
                break;
            case 112:
                rowView = getViewFileIncoming(position, convertView, message);
                break;
            case 113:
                rowView = getViewFileOutgoing(position, convertView, message);
                break;
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
                rowView = getViewGroupInfo(position, convertView, message);
                clickable = false;
                break;
            case 126:
                rowView = getViewUnreadInfo(position, convertView, message);
                clickable = false;
                break;
            case 131:
            	rowView = getViewSystemInvite(position, convertView, message);
                clickable = false;
            	break;
            default:
                if (message.isIncoming()) {
                    rowView = getViewTextIncoming(position, convertView, message);
                } else {
                    rowView = getViewTextOutgoing(position, convertView, message);
                }
                break;
        }
        // Info, unread and system invite rows set clickable to false, so they never get the row
        // click or long-click listeners. Every other row gets fresh listeners on each bind,
        // because recycled views would otherwise keep the listeners of a previous position.
        if (clickable) {
            final View rowViewK = rowView;
            rowViewK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    SelectedIthemsOnClickFunctionality(position, rowViewK);
                    mScreenChat.closeBottomView();
                }
            });
    
            rowViewK.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    return SelectedIthemsOnLongClickFunctionality(position, rowViewK);
                }
            });
        }

        // The background is always set in both branches. A recycled row must lose the highlight
        // from a previously selected message, so writing 0 here is what clears it.
        if (mMenu4Chat != null && mMenu4Chat.getSelectedMessages().contains(message)) {
            rowView.setBackgroundColor(black_20_percent_opacity);
        } else {
            rowView.setBackgroundColor(0);
        }

        return rowView;
    }

	/**
	 * Reuses the holder of a recycled view. rootView is reassigned on every bind because the link
	 * movement method below is created with it and with the current position.
	 */
	private View getViewSystemInvite(int position, View convertView, ZangiMessage message) {
        BubbleHolder holder;
        
        if (convertView == null) {
        	holder = new BubbleHolder();
        	convertView = buildViewSystemInvite(message,holder, position);
        	convertView.setTag(holder);
        }else {
        	holder = (BubbleHolder)convertView.getTag();
        }
        
        holder.rootView = convertView;
        fillViewSystemInvite(message,holder, position);
        updateViewSystemInvite(message,holder, position);
        return convertView;
      
	}

	private View buildViewSystemInvite(final ZangiMessage message, BubbleHolder holder, final int position) {
        View rowView;
        if (isLeftHanded){
        	rowView = mInflater.inflate(R.layout.message_row_system_left, null);
        } else {
        	rowView = mInflater.inflate(R.layout.message_row_system, null);
        }        

        holder.groupText = (TextView) rowView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) rowView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (LinearLayout) rowView.findViewById(R.id.incoming_message_layout);
        holder.avatarImage = (ImageView) rowView.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) rowView.findViewById(R.id.contact_name);
        holder.messageText = (TextView) rowView.findViewById(R.id.incoming_message);
        holder.timeText = (TextView) rowView.findViewById(R.id.message_incoming_date);
        holder.statusIcon2 = (ImageView) rowView.findViewById(R.id.link_thumb);
        holder.statusText = (TextView) rowView.findViewById(R.id.link_description);
        holder.cloudLayout = (RelativeLayout) rowView.findViewById(R.id.layout_cloud_incoming);
        holder.cloudLayout.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);
        holder.divider = rowView.findViewById(R.id.btn_invite_friends);
        
        return rowView;
	}
	

	/**
	 * Every visibility and listener is written on each bind, because the holder may come from
	 * another message.
	 */
	private void fillViewSystemInvite(final ZangiMessage message, BubbleHolder holder, final int position) {
        String timestamp = DateUtils.formatTimeShort(message.getTime().longValue(), mContext);
        holder.timeText.setText(timestamp);
        
        setGroupChatContactName(holder.nameText, holder.timeText, message);
        
        if (message.isFirstInGroup()) {
            holder.avatarImage.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatarImage, R.drawable.chat_default_avatar);
            if (isLeftHanded){
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.cloudLayout,DisplayUtils.dpToPx(5));
        } else {
            holder.avatarImage.setVisibility(View.GONE);
            if (isLeftHanded){
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.cloudLayout,0);
        }

        if (!smiliesMap.containsKey(message.getMsgId())) {
	        String capturedMsg = message.getMsg();
			StringBuilder html = new StringBuilder();
	        if (SmileUtils.replaceSmilesInto(capturedMsg, html)) {
	            Spanned span = Html.fromHtml(html.toString(), new HtmlImageGetter(res, false), null);
	            CharSequence text = null;
	            text = span;
                UiUtils.replaceImageSpans(html, span);
	            if (text == null) {
	                text = StringUtils.emptyString();
	            }
		        DisplayUtils.setSearchText(holder.messageText, text, getSearchKey(), TextView.BufferType.SPANNABLE);
	        } else {
		        DisplayUtils.setSearchText(holder.messageText, capturedMsg, getSearchKey(), TextView.BufferType.SPANNABLE);
	        }
        } else {
	        DisplayUtils.setSearchText(holder.messageText, smiliesMap.get(message.getMsgId()), getSearchKey(), TextView.BufferType.SPANNABLE);
        }
        
        Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
        Linkify.addLinks(holder.messageText, patern, "tel:");
		holder.messageText.setMovementMethod(ClickableLinkMovementMethod.create(holder.rootView,position, mLinkMovementMethodClickListener));
		holder.messageText.setLinksClickable(true);
		
        // A link preview is loaded only when the extra field passes checkString and previews are
        // enabled. Otherwise the preview views are hidden and the max width is reset, so a
        // recycled bubble does not keep a preview's layout.
        if (checkString(message.getExtra())) {        	
        	if (WispEngine.getInstance().getLocalStorage().isLinkPreviewEnabled()) {
        		loadLinkInfo(message, holder.messageText, holder.statusText, holder.statusIcon2, holder.bubbleLayout, holder ,position);
        	}
        } else {
        	holder.statusIcon2.setVisibility(View.GONE);
        	holder.statusText.setVisibility(View.GONE);
        	holder.messageText.setMaxWidth(maxBubbleWidth);
        }
        
        final SystemMessageInfo systemInfo = message.getSystemMessageInfo();
        if(systemInfo != null){
        	// Expiry is the message time plus the offer's days. For example, 3 days adds
        	// 259,200,000 ms. After that the invite button is hidden.
        	long expDate = TimeUnit.DAYS.toMillis(systemInfo.getDay())+message.getTime();
	        int verifyCode = View.GONE;
	        long currentTime = System.currentTimeMillis();
	        View.OnClickListener viewGroupListener = null;
	        if (currentTime > expDate) {
	        	verifyCode = View.GONE;
	        } else {
	        	verifyCode = View.VISIBLE;
		        viewGroupListener = new View.OnClickListener() {
	                    @Override
	                    public void onClick(View arg0) {
	                        Intent intent = new Intent();
	                        intent.putExtra(AppConstants.MIN_INVITATION_COUNT, systemInfo.getCount());
	                        intent.putExtra(AppConstants.INVITATION_GIFT_CODE, systemInfo.getCode());
	                        intent.putExtra(AppConstants.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactActionType.INVITE_FRIENDS_FOR_GET_GIFT);
	                        ((WispEngine) WispEngine.getInstance()).getNotificationSettings().show(MultiSelectListFragment.class,
	                                intent, null, false);
	                    }
		    	 };
	        }
	        holder.divider.setVisibility(verifyCode);
			// Passing a null listener on expiry clears a listener left on a recycled view.
			holder.divider.setOnClickListener(viewGroupListener);
        }
	}

	private void updateViewSystemInvite(final ZangiMessage message, BubbleHolder holder, int position) {
        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "ON_CLICK onClick incomingMessageLayout");
                if (!isInSelectedMode()) {
                    menuDialogForTextMessage(message.getMsg(), mContext, message);
                }
            }
        });
        
        // Date headers come from the flags set in setDateVisibility, so they depend on the list
        // order at the time of the last addItems.
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
	}

	/**
	 * Selection mode means a menu exists and at least one message is selected. In that mode a
	 * bubble tap does not open the text menu.
	 */
	private boolean isInSelectedMode(){
		return mMenu4Chat != null && mMenu4Chat.getSelectedMessages() != null && !mMenu4Chat.getSelectedMessages().isEmpty();
	}

    /**
     * Adds the invite button view, stored as divider, to the incoming text holder.
     */
    public class BubbleHolder extends IncomingTextHolder {
        public View divider;
    }

    public class IncomingTextHolder extends BaseMessageHolder {
        public TextView messageText;
        public ImageView avatarImage;
        public TextView nameText;
        public LinearLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public TextView timeText;
        public ImageView statusIcon2;   		
        public TextView statusText;
        boolean expanded = false;
    }

    public class ArcDownloadHolder extends BaseMessageHolder {    	
        public TextView timeText, sizeText, nameText;
        public ImageView avatarImage, playIcon;
        public RelativeLayout bubbleLayout;
        public RelativeLayout progressLayout;
        public ArcProgress arcProgress;
        private ObjectAnimator animator;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView icon;
        public ImageView fileIcon;
        public TextView titleText;
        public ProgressBar progressBar;
        public TextView sizeText;
    }

    public class AudioHolder extends BaseMessageHolder {
        public LinearLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public ProgressBar progressBar;
        public ImageView thumbnail;
        public ImageView playButton;
        public TextView title;
        public TextView statusText;
        public TextView durationText;
        public TextView sizeText;
        public SeekBar seekBar;
        public TextView sizeText2;
        public ImageView cancelButton;
    }

    public class IndexedText {
        public int index;
        public String text;

        public IndexedText(int i, String cap) {
            index = i;
            text = cap;
        }
    }
}
