/*
 * Backs a RecyclerView that shows a mixed list of section headers, a tab header, chat
 * conversations, contacts and search-matched messages, picking a row layout from each item's
 * HasType value. Callers hand in the list with setItems or patch single conversations with
 * updateConversation and removeConversation; each change re-sorts conversations with pinned ones
 * first and then notifies the view. Binding fills names, previews, status icons and badges,
 * highlighting the current search query. Names not yet resolved are looked up by ContactLoadTask
 * on an executor, which writes back only if the holder still sits at the same position. An
 * optional MenuListener switches clicks into multi-select mode and supplies the selected
 * conversation ids.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.ChatHelper;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ChatListAdapter.class.getCanonicalName();

    /**
     * These numbers must equal the values returned by getType().getValue() of the items, because
     * getItemViewType hands that value straight to onCreateViewHolder's switch.
     */
    private final int TYPE_SECTION_CHATS = 0;
    private final int TYPE_CONVERSATION = 1;
    private final int TYPE_SECTION_CONTACTS = 2;
    private final int TYPE_UNUSED_3 = 3;
    private final int TYPE_CONTACT = 4;
    private final int TYPE_SECTION_MESSAGES = 5;
    private final int TYPE_MESSAGE = 6;
    private final int TYPE_TAB_HEADER = 7;
    private final int TYPE_UNUSED_8 = 8;

    /**
     * The list reference is taken as given by setItems and handed out by getItems, so changes made
     * through either the adapter or the caller act on the same list.
     */
    private List<Object> items = new ArrayList<>();
    private Context context = null;
    /**
     * Read once at construction and later used by ContactLoadTask to rewrite chat ids before a
     * stored-profile lookup.
     */
    private String localZipCode;
    private com.zalrebex.wispapp.listeners.ChatItemClickListener itemClickListener;
    /**
     * Loaders built with the default avatars for single and group chats, and reused for every
     * bound row.
     */
    private com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader contactAvatar = null;
    private com.zalrebex.wispapp.screens.thumbs.GroupAvatarLoader groupAvatar = null;
    /**
     * Resolved once by loadColors and applied as plain background colours when a conversation's
     * selection is toggled.
     */
    private int normalColor;
    private int selectedColor;
    /**
     * Query text passed to every highlighting call, so names, contact names and text previews are
     * marked with the latest search set through setItems.
     */
    private String searchQuery;
    /**
     * Stays null until setSelectionState is called; while null, conversation rows get no
     * long-click listener and clicks always go to itemClickListener.
     */
    private com.zalrebex.wispapp.listeners.MenuListener selectionState;

    /**
     * Needs a fragment that is already attached, since its context is read here and used for
     * inflating strings, colours and the avatar loaders.
     */
    public ChatListAdapter(Fragment fragment, com.zalrebex.wispapp.listeners.ChatItemClickListener itemClickListener) {
        this.context = fragment.getContext();
        setItemClickListener(itemClickListener);
        contactAvatar = new com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader(context, R.drawable.chat_default_avatar);
        groupAvatar = new com.zalrebex.wispapp.screens.thumbs.GroupAvatarLoader(context, R.drawable.group_chat_default_avatar);
        localZipCode = PhoneUtils.getZipCode();
        loadColors(context);
    }

    public void setItemClickListener(com.zalrebex.wispapp.listeners.ChatItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The caller's list is kept and sorted in place, then the whole view is refreshed; the query
     * is stored before binding so highlights follow it.
     */
    public void setItems(List<Object> items, String query) {
        this.items = items;
        this.searchQuery = query;
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Sorts the item list in place by comparing conversations only; after each call the view must
     * still be notified, which every caller here does.
     */
    public void sortItems() {
        Collections.sort(this.items, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                // Any pair where either side is not a ChatConversation compares as equal, so
                // headers, contacts and messages are never ranked against conversations.
                if(object1 instanceof ChatConversation && object2 instanceof ChatConversation) {
                    ChatConversation chat1 = (ChatConversation) object1;
                    ChatConversation chat2 = (ChatConversation)object2;
                    // Two pinned chats order by newer pin date first, then by newer last update;
                    // for example pin dates 200 and 100 put the 200 chat above.
                    if(chat1.isPinned() && chat2.isPinned()) {
                        if(chat1.getPinDate() > chat2.getPinDate()) {
                            return -1;
                        } else if (chat1.getPinDate() < chat2.getPinDate()) {
                            return 1;
                        }else if (chat1.getLastUpdate() > chat2.getLastUpdate()) {
                            return -1;
                        } else if (chat1.getLastUpdate() < chat2.getLastUpdate()) {
                            return 1;
                        }
                    } else if (!chat1.isPinned() && !chat2.isPinned()) {
                        // Two unpinned chats order by last update, newest first: updates 80 and 50
                        // put the 80 chat first; equal times compare as 0.
                        if (chat1.getLastUpdate() > chat2.getLastUpdate()) {
                            return -1;
                        } else if (chat1.getLastUpdate() < chat2.getLastUpdate()) {
                            return 1;
                        }
                    } else if (chat1.isPinned() && !chat2.isPinned()) {
                        // A pinned chat always ranks above an unpinned one, whatever their update
                        // times.
                        return -1;
                    } else if (!chat1.isPinned() && chat2.isPinned()) {
                        return 1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Removes only the first conversation whose jid matches; if none matches the list is unchanged
     * but the whole view is still refreshed.
     */
    public void removeConversation(String jid) {
        for (int i = 0; i < this.items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof ChatConversation) {
                ChatConversation conversation = (ChatConversation) item;
                if (conversation.getConversationJid().equals(jid)) {
                    items.remove(i);
                    break;
                }
            }
        }
       notifyDataSetChanged();
    }

    /**
     * Replaces the entry with the same jid or appends the conversation when none exists, then
     * re-sorts so the new last update or pin moves it into place.
     */
    public void updateConversation(ChatConversation conversation, boolean removeAndAddToTop) {
        String jid = conversation.getConversationJid();
        boolean itemUpdated = false;
        for (int i = 0; i < this.items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof ChatConversation) {
                ChatConversation currentConversation = (ChatConversation) item;
                if (currentConversation.getConversationJid().equals(jid)) {
                    items.set(i, conversation);
                    itemUpdated = true;
                    break;
                }
            }

        }

        // An unknown jid is appended at the end; sortItems then moves it among the other
        // conversations by pin and update time.
        if (!itemUpdated) {
            items.add(conversation);
        }

        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Skips items that are not conversations, such as headers, contacts or messages. It also
     * requires selectionState to have been set, and fires
     * one notifyItemChanged per match for each selected id.
     */
    public void refreshSelectedConversations() {
        for(String id : selectionState.getSelectedIds()) {
            for (int i = 0; i < items.size(); i++) {
                ChatConversation conversation = items.get(i) instanceof ChatConversation ? (ChatConversation) items.get(i) : null;
                if(conversation != null) {
                    if(conversation.getConversationJid().equals(id)) {
                        notifyItemChanged(i);
                    }
                }
            }

        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Same count as getItemCount, for callers outside the RecyclerView.
     */
    public int size() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list rather than a copy, so edits made by the caller change what the
     * adapter shows and need a refresh call.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // Every item must implement HasType; any other object causes a ClassCastException here
        // when the row is laid out.
        HasType current = (HasType)items.get(position);
        return current.getType().getValue();
    }

    /**
     * Chooses a layout and holder per view type; the three section types share one header layout
     * and differ only in the text set during binding.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view = null;
        // TYPE_UNUSED_3 and TYPE_UNUSED_8 get no holder, so items reporting them must never be
        // added.
        switch(viewType) {
            case TYPE_SECTION_CHATS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                viewHolder = new com.zalrebex.wispapp.screens.chatlist.SectionHeaderViewHolder(view);
                break;

            case TYPE_CONVERSATION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_conversation_history_item, parent, false);
                viewHolder = new com.zalrebex.wispapp.screens.chatlist.ConversationViewHolder(view);
                break;

            case TYPE_SECTION_CONTACTS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                viewHolder = new com.zalrebex.wispapp.screens.chatlist.SectionHeaderViewHolder(view);
                break;

            case TYPE_CONTACT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_contact_list_item, parent, false);
                viewHolder = new com.zalrebex.wispapp.screens.thumbs.ContactViewHolder(view);
                break;

            case TYPE_SECTION_MESSAGES:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                viewHolder = new com.zalrebex.wispapp.screens.chatlist.SectionHeaderViewHolder(view);
                break;

            case TYPE_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_message_item, parent, false);
                viewHolder = new com.zalrebex.wispapp.screens.chatlist.MessageViewHolder(view);
                break;

            case TYPE_TAB_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_tab_list_header, parent, false);
                viewHolder = new com.zalrebex.wispapp.screens.chatlist.TabHeaderViewHolder(view);
                break;

             
        }
        
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is read at the holder's current adapter position, while the click handler and
        // binders below use the position argument passed in.
        final Object item = items.get(holder.getAdapterPosition());
        final int viewType = holder.getItemViewType();

        // The click handler is rebuilt on every bind so it captures this row's item, view type and
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode only conversation rows react, toggling selection and painting
                // the new colour at once; clicks on other row types are ignored.
                if (selectionState != null && selectionState.isSelectionMode()) {
                    if (viewType == TYPE_CONVERSATION) {
                        String jid = ((com.zalrebex.zangi.core.model.sms.ChatConversation) item).getConversationJid();
                        int color = selectionState.toggleConversationSelection(jid) ? selectedColor : normalColor;
                        v.setBackgroundColor(color);
                    }
                } else {
                    // Outside selection mode the bind-time position is reported, so the listener
                    // should read the item through getItem with it.
                    itemClickListener.onItemClick(v, position);
                }
            }
        });

        switch(viewType) {
            case TYPE_SECTION_CHATS:
                ((com.zalrebex.wispapp.screens.chatlist.SectionHeaderViewHolder)holder).sectionName.setText(context.getString(R.string.chat_contacts));
                break;
            case TYPE_CONVERSATION:
                ChatConversation chat = (ChatConversation) item;
                // Background reflects whether the jid is already selected, so recycled holders do
                // not keep a previous row's selected colour.
                if(selectionState != null) {
                    String jid = chat.getConversationJid();
                    if (selectionState.isSelected(jid)) {
                        holder.itemView.setBackgroundColor(selectedColor);
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
                    }

                    // A long press toggles selection for this conversation and returns true so no
                    // ordinary click follows it.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            String jid = ((ChatConversation)item).getConversationJid();
                            int color = selectionState.toggleConversationSelection(jid) ? selectedColor : normalColor;
                            v.setBackgroundColor(color);
                            return true;
                        }

                    });
                }
                // The same position is passed on so a later ContactLoadTask can check the holder
                // was not reused.
                bindConversationItem((com.zalrebex.wispapp.screens.chatlist.ConversationViewHolder) holder, position, chat);
                break;
            case TYPE_SECTION_CONTACTS:
                ((com.zalrebex.wispapp.screens.chatlist.SectionHeaderViewHolder)holder).sectionName.setText(context.getString(R.string.other_contacts));
                break;
            case TYPE_CONTACT:
                ZangiContact contact = (ZangiContact) item;
                bindContactItem(contact, (com.zalrebex.wispapp.screens.thumbs.ContactViewHolder) holder, position);
                break;
            case TYPE_SECTION_MESSAGES:
                ((com.zalrebex.wispapp.screens.chatlist.SectionHeaderViewHolder)holder).sectionName.setText(context.getString(R.string.messages));
                break;
            case TYPE_MESSAGE:
                ZangiMessage message = (ZangiMessage) item;
                bindMessageItem((com.zalrebex.wispapp.screens.chatlist.MessageViewHolder) holder, position, message);
                break;
            case TYPE_TAB_HEADER:
            {
                // The header item supplies the two tab callbacks; each tab first restyles both
                // buttons and then runs its own callback.
                final com.zalrebex.wispapp.screens.chatlist.TabHeaderItem headerItem = (com.zalrebex.wispapp.screens.chatlist.TabHeaderItem) item;
                final View.OnClickListener firstListener = headerItem.getLeftClickListener();
                final View.OnClickListener secondListener = headerItem.getRightClickListener();

                final com.zalrebex.wispapp.screens.chatlist.TabHeaderViewHolder tabHolder = (com.zalrebex.wispapp.screens.chatlist.TabHeaderViewHolder) holder;
                tabHolder.getAllChatsView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateChatTabButtons(tabHolder, true);
                        firstListener.onClick(v);
                    }
                });
                
                tabHolder.getGroupChatsView().setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       updateChatTabButtons(tabHolder, false);
                       secondListener.onClick(v);
                   }
                });
                
                break;
            }
        }
    }

    /**
     * Shows time and preview, then a name chosen by the chat id: the literal wisp name, a group
     * title, an address-book contact, or a profile name refined later.
     */
    private void bindMessageItem(com.zalrebex.wispapp.screens.chatlist.MessageViewHolder vHolder, int itemPosition, ZangiMessage msg) {
        long time = msg.getTime();
        vHolder.dataText.setText(DateUtils.formatTimeShort(time, context));

        int msgType = msg.getMsgTypeOrdinal();
        bindMessageContent(vHolder, msg, msgType);

        // The domain is stripped from the chat id so it can be compared with the plain name and
        // used as a lookup key.
        String messageContact = PhoneUtils.stripDomain(msg.getChat());
        if (messageContact.equalsIgnoreCase("wisp")) {
            vHolder.displayName.setText(messageContact);
        }
        else if (messageContact.startsWith("gid")) {
            // Chat ids starting with gid are looked up as stored conversations; if no conversation
            // or group is found, the name view keeps whatever it held before.
            ChatConversation grpConversation = com.zalrebex.wispapp.WispEngine.getInstance().getStorageService().getConversationByJid(messageContact);
            if (grpConversation != null && grpConversation.getGroup() != null) {
                vHolder.displayName.setText(grpConversation.getGroup().getTitle());
            }
        }
        else {
            //Lets see if there is a contact with this number in the address book. If not: load the profile
            ZangiContact contact = com.zalrebex.wispapp.WispEngine.getInstance().getContactService().findContact(messageContact);
            if (contact != null) {
                vHolder.displayName.setText(contact.getName());
            }
            else {
                Profile profile = com.zalrebex.wispapp.WispEngine.getInstance().getProfileManager().getProfile(messageContact);
                String displayName = ProfileService.getDisplayName(profile, messageContact);
                vHolder.displayName.setText(displayName);
                // The profile name shown now is provisional; the task may replace it with a
                // contact or stored profile name once it finishes.
                new ContactLoadTask(messageContact, vHolder,itemPosition).executeOnExecutor(ZangiApplication.getMainExecutorService(), itemPosition);
            }
        }
    }

    /**
     * Fills a conversation row from its last message, then resolves a name and avatar, unread
     * badge, mute icon, pin colours and group marker.
     */
    private void bindConversationItem(final com.zalrebex.wispapp.screens.chatlist.ConversationViewHolder vHolder, int position, final ChatConversation conversation) {
        ZangiMessage msg = conversation.getLastMessage();

        int msgType = msg.getMsgTypeOrdinal();
        bindMessageContent(vHolder, msg, msgType);
        bindMessageStatus(vHolder, msg);

        String name = "";
        // When isReady is false the name comes from, in order, an address-book contact, the
        // group's display name, or a profile plus a background lookup.
        if (!conversation.isReady()) {
            ZangiContact contact = com.zalrebex.wispapp.WispEngine.getInstance().getContactService().findContact(conversation.getDisplayNumber());
            if (contact != null) {
                name = contact.getName();
                contactAvatar.displayImage(contact, vHolder.profilePic, R.drawable.chat_default_avatar);
                // The found contact is stored on the conversation for later use.
                conversation.setContact(contact);
            }
            else {
                if (conversation.hasGroup()) {
                    name = conversation.getDisplayName();
                    groupAvatar.displayImage(conversation.getGroup().getRoomUid(), vHolder.profilePic, R.drawable.group_chat_default_avatar);
                }
                else {
                    Profile profile = com.zalrebex.wispapp.WispEngine.getInstance().getProfileManager().getProfile(conversation.getDisplayNumber());
                    name = ProfileService.getDisplayName(profile, conversation.getDisplayNumber());
                    new ContactLoadTask(conversation.getDisplayNumber(), vHolder, position).executeOnExecutor(ZangiApplication.getMainExecutorService(), position);
                    contactAvatar.displayImage(conversation.getDisplayNumber(), vHolder.profilePic, R.drawable.chat_default_avatar);
                }
            }
        }
        else {
            // For ready conversations the display number is shown as the name and the avatar is
            // replaced by the app icon drawable.
            name = conversation.getDisplayNumber();
            vHolder.profilePic.setBackgroundResource(0);
            // The bitmap is decoded from resources again on every bind of such a row.
            Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon);
            vHolder.profilePic.setImageBitmap(source);
        }

        // Highlighting runs on whichever name was picked above, so search matches are marked in
        // all three lookup paths.
        DisplayUtils.setHighlightedText(vHolder.displayName, name, searchQuery, TextView.BufferType.SPANNABLE);

        // A count of 3 shows the badge with the text 3; zero or less hides it with GONE so it
        // takes no space.
        int unread = conversation.getUnreadCount();
        if (unread > 0) {
            vHolder.badge.setText(Integer.toString(unread));
            vHolder.badge.setVisibility(View.VISIBLE);
        } else {
            vHolder.badge.setVisibility(View.GONE);
        }

        // The pin icon follows the recipient's mute state, while the row colours below follow the
        // conversation's own flag. These are separate values and can disagree.
        if (conversation.getRecipient() != null && conversation.getRecipient().isMuted()) {
            vHolder.mutedIcon.setVisibility(View.VISIBLE);
        } else {
            vHolder.mutedIcon.setVisibility(View.GONE);
        }
        // Pinned rows get a translucent black background and white divider; unpinned rows restore
        // the ripple background and normal divider.
        if (conversation.isPinned()) {
            vHolder.container.setBackgroundResource(R.color.color_black_trans);
            vHolder.dividerLine.setBackgroundResource(R.color.color_white);
        } else {
            vHolder.container.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
            vHolder.dividerLine.setBackgroundResource(R.color.divider_color);
        }

        if (conversation.hasGroup()) {
            vHolder.groupIcon.setVisibility(View.VISIBLE);
        } else {
            vHolder.groupIcon.setVisibility(View.GONE);
        }
        
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sets the date and a one-line preview chosen by the message type ordinal;
     * ConversationViewHolder is passed here too, so it is a MessageViewHolder as well.
     */
    private void bindMessageContent(final com.zalrebex.wispapp.screens.chatlist.MessageViewHolder holder, ZangiMessage message, int msgType) {
        // A message without an id clears both the date and preview instead of showing stale text
        // from a recycled holder.
        if (message.getMsgId() == null) {
            holder.dataText.setText("");
            holder.lastMessage.setText("");
        } else {
            long time = message.getTime();
            holder.dataText.setText(DateUtils.formatTimeShort(time, context));
            String m = null;
            switch (msgType) {
                case 0: // Text message
                    m = message.getMsg();
                    if(m != null) {
                        // Text messages are parsed as HTML with smiley images resolved to
                        // drawables, and the spanned result is what gets highlighted and shown.
                        Spanned spanned = Html.fromHtml(m, new com.zalrebex.wispapp.image.SmileImageGetter(context.getResources(), false), null);
                        StringBuilder builder = new StringBuilder(m);
                        UiUtils.replaceImageSpans(builder, spanned);
                        DisplayUtils.setHighlightedText(holder.lastMessage, spanned, searchQuery, TextView.BufferType.SPANNABLE);
                    }
                    break;
                case 4: // Voice message
                    holder.lastMessage.setText(R.string.voice_message);
                    break;
                case 5: // Sticker message
                    holder.lastMessage.setText(R.string.sticker_message);
                    break;
                case 3: // Location message
                    holder.lastMessage.setText(R.string.location_message);
                    break;
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                    // These ordinals are group event messages, whose wording is produced by
                    // ChatHelper from the message itself.
                    ChatHelper.setGroupEventText(context, holder.lastMessage, message);
                    break;
                case 6: // file message
                    // File messages show an audio label when the file type maps to AUDIO and a
                    // generic file label for any other extension type.
                    ZangiFileInfo info = message.getZangiFileInfo();
                    if (info != null) {
                        FileExtensionType extensionType = FileUtils.getFileExtensionType(info.getFileType());
                        switch (extensionType) {
                            case AUDIO:
                                holder.lastMessage.setText(R.string.audio_message);
                                break;
                            default:
                                holder.lastMessage.setText(R.string.file_message);
                                break;
                        }
                    }
                    break;
                // Two ordinals each map to the image and video labels, so both values in a pair
                // show the same text.
                case 19:
                case 1:
                    holder.lastMessage.setText(R.string.image_message);
                    break;
                case 20:
                case 2:
                    holder.lastMessage.setText(R.string.video_message);
                    break;
                // Any other type shows the raw message text, or an empty string when there is
                // none.
                default:
                    if(message != null) {
                        String msg = message.getMsg();
                        if(msg != null) {
                            holder.lastMessage.setText(msg);
                        } else {
                            holder.lastMessage.setText("");
                        }
                    } else {
                        holder.lastMessage.setText("");
                    }
                    break;
            }
        }
    }

    /**
     * Sets the delivery icon for a conversation's last message: blank without an id or when
     * incoming, otherwise by status with seen taking priority.
     */
    private void bindMessageStatus(com.zalrebex.wispapp.screens.chatlist.ConversationViewHolder vHolder, ZangiMessage message) {
        if (message.getMsgId() == null) {
            vHolder.statusIcon.setImageResource(0);
        }
        else {
            vHolder.statusIcon.setVisibility(View.VISIBLE);

            // Group event ordinals keep their status icon but make it invisible, so the row layout
            // keeps its space.
            if (message.isGroup()) {
                switch(message.getMsgType().ordinal()){
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                        vHolder.statusIcon.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }

            if (!message.isIncoming()) {
                // Status below 1 shows trying, 1 sent and 2 delivered; a status of 2 with isSeen
                // true ends on the seen icon because that check runs last.
                if (message.getMsgStatus() < 1) {
                    vHolder.statusIcon.setImageResource(R.drawable.status_trying);
                } else if (message.getMsgStatus() == 1) {
                    vHolder.statusIcon.setImageResource(R.drawable.status_sent);
                } else if (message.getMsgStatus() == 2) {
                    vHolder.statusIcon.setImageResource(R.drawable.status_delivered);
                }
                if (message.isSeen()) {
                    vHolder.statusIcon.setImageResource(R.drawable.status_seen);
                }
            }
            else {
                // Incoming messages clear the icon image, since the delivery state only applies to
                // messages this side sent.
                vHolder.statusIcon.setImageResource(0);
            }
        }
    }

    /**
     * Called on the UI thread from ContactLoadTask once a lookup finishes, and writes the name
     * only if the holder still shows the row it was started for.
     */
    public void updateContactName(int itemPosition, ZangiContact contact, Profile profile, com.zalrebex.wispapp.screens.chatlist.MessageViewHolder vHolder, String to) {
        try {
            // RecyclerView reuses holders while scrolling; comparing layout position drops results
            // for a holder now showing another row.
            if (vHolder.itemView != null && vHolder.getLayoutPosition() == itemPosition) {
                // An address-book contact wins; otherwise the display name is derived from the
                // profile, falling back on the chat id.
                String name = contact != null ? contact.getName() : ProfileService.getDisplayName(profile, to);
                DisplayUtils.setHighlightedText(vHolder.displayName, name, searchQuery, TextView.BufferType.SPANNABLE);
            }
        } catch (Exception e) {
            // Any failure while updating the name is logged and the old name stays.
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Looks up a contact or stored profile for one chat id, caches what it finds under that id,
     * and hands the result back to updateContactName.
     */
    private class ContactLoadTask extends AsyncTask<Integer, Integer, Integer> {
        private final String chatId;
        private final com.zalrebex.wispapp.screens.chatlist.MessageViewHolder holder;
        private final int position;
        private ZangiContact contact = null;
        private Profile profile = null;

        public ContactLoadTask(String chatId, com.zalrebex.wispapp.screens.chatlist.MessageViewHolder holder, int position) {
            this.chatId = chatId;
            this.holder = holder;
            this.position = position;
        }

        /**
         * The single integer argument is the row position; it is returned unchanged so
         * onPostExecute can pass it to updateContactName.
         */
        protected Integer doInBackground(Integer... itemPosition) {
            try {
                //Lets see if there is a contact with this number in the address book. If not: load the profile
                String formatedNumber = PhoneUtils.addPlusPrefix(chatId);
                // The number gets a plus prefix before the contact search.
                ZangiContact zc = com.zalrebex.wispapp.WispEngine.getInstance().getContactService().findContactByNumber(formatedNumber);
                if (zc != null) {
                    this.contact = zc;
                    // The contact is cached under the raw chat id, so later synchronous
                    // findContact lookups by that id can succeed without another task.
                    com.zalrebex.wispapp.WispEngine.getInstance().getContactService().cacheContact(chatId, zc);
                }
                else {
                    // Without a contact, the id is rewritten without a plus using the local zip
                    // code before the stored profile is read.
                    String formattedChatId = PhoneUtils.getNumberWithoutPlus(chatId, localZipCode, true);
                    this.profile = com.zalrebex.wispapp.WispEngine.getInstance().getProfileManager().getStoredProfile(formattedChatId);
                    // The profile result is saved under the raw chat id, matching the key used by
                    // the synchronous getProfile calls in the binders.
                    com.zalrebex.wispapp.WispEngine.getInstance().getProfileManager().putProfile(chatId, profile);
                }
            }catch (Exception e) {
                // Lookup errors are logged at info level and the task still returns, so
                // updateContactName then runs with whatever contact or profile was set.
                Logger.info(TAG, e.getMessage());
            }

            return itemPosition[0];
        }

        /**
         * Runs on the UI thread after doInBackground, which is why it can touch the holder's
         * views.
         */
        protected void onPostExecute(Integer itemPosition) {
            updateContactName(itemPosition.intValue(), this.contact, this.profile, holder, chatId);
        }
    }

    private void bindContactItem(ZangiContact contact, com.zalrebex.wispapp.screens.thumbs.ContactViewHolder vHolder, int itemPosition) {
        // A contact without an external id gets no avatar load and shows the default avatar.
        if (contact.getExtId() != null) {
            contactAvatar.displayImage(contact, vHolder.avatarView, R.drawable.chat_default_avatar);
        } else {
            vHolder.avatarView.setImageResource(R.drawable.chat_default_avatar);
        }

        // The zangi icon is shown only for contacts flagged by isZangi and removed from layout
        // otherwise.
        if (contact.isZangi()) {
            vHolder.zangiIconView.setVisibility(View.VISIBLE);
        } else {
            vHolder.zangiIconView.setVisibility(View.GONE);
        }

        // The contact name goes through formatNumber before highlighting, so names that are phone
        // numbers display in formatted form.
        String name = DisplayUtils.formatNumber(contact.getName());
        DisplayUtils.setHighlightedText(vHolder.nameView, name, searchQuery, TextView.BufferType.SPANNABLE);
    }
    
    /**
     * Passing true styles the all-chats tab as active with white text and enabled background and
     * the group tab as inactive, and false does the reverse.
     */
    public void updateChatTabButtons(com.zalrebex.wispapp.screens.chatlist.TabHeaderViewHolder holder, boolean isFirstButton) {
        if (isFirstButton) {
            holder.getAllChatsView().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getGroupChatsView().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getGroupChatsView().setBackgroundResource(R.drawable.rounded_corners_disabled);
            holder.getAllChatsView().setBackgroundResource(R.drawable.rounded_corners_enabled);
        } else {
            holder.getAllChatsView().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getGroupChatsView().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getGroupChatsView().setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.getAllChatsView().setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

    /**
     * A null argument is ignored, so once a MenuListener is set this method cannot clear it.
     */
    public void setSelectionState(com.zalrebex.wispapp.listeners.MenuListener selectionState) {
        if(selectionState == null) {
            return;
        }
        this.selectionState = selectionState;
    }

    /**
     * API level 23 and up read colours with the theme; older levels use the deprecated overload,
     * giving the same selected and normal colour pair.
     */
    @SuppressWarnings("deprecation")
    private void loadColors(Context ctx) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedColor = ctx.getResources().getColor(R.color.color_black_trans_3, ctx.getTheme());
            normalColor = ctx.getResources().getColor(R.color.color_white, ctx.getTheme());
        } else {
            selectedColor = ctx.getResources().getColor(R.color.color_black_trans_3);
            normalColor = ctx.getResources().getColor(R.color.color_white);
        }
    }
}
