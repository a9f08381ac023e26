/*
 * Feeds a RecyclerView a mixed list of ContactWrapper rows supplied by setContacts. Each row's
 * getItemViewType picks both the layout made in createItemHolder and the bind method run in
 * bindItem. Contact and search rows share one letter layout, the two header kinds share one label
 * layout, and the invite and add-favorite rows share one sub-list layout. Clicks go back to the
 * owning ContactsFragment, which also supplies the current tab state and the favorite listener.
 * The chat mode fixed at construction decides whether the tab header and the isZangi marker
 * appear, and setContacts rebuilds the SectionIndexer titles on every call.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.contactinfo.ContactsFragment;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ContactViewHolder;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ContactsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {

    private static final String TAG = ContactsRecyclerAdapter.class.getName();
    private final Context context;
    private final LayoutInflater inflater;
    private ContactsFragment fragment;
    /**
     * Fixed at construction. bindTabHeader, bindFavorite and bindContact compare its ordinal to
     * hide the tabs and the isZangi marker while contacts are being picked for a chat.
     */
    private ContactsFragment.ChatMode chatMode;
    /**
     * Starts empty, so getItemCount is 0 before the first setContacts call; setContacts replaces
     * the reference with the caller's list without copying it.
     */
    private List<ContactWrapper> contacts = new ArrayList<>();
    /**
     * Shared by every row; the default avatar serves as its placeholder and fallback image.
     */
    private AvatarInitialLoader avatarLoader = null;
    /**
     * One entry per row, index-aligned with contacts and holding each wrapper's getName(); it is
     * null until the first setContacts call.
     */
    private String[] sectionTitles;
    /**
     * Last filter text passed to setContacts; bindContact highlights matching parts of contact
     * names with it.
     */
    private String filter;


    public ContactsRecyclerAdapter(ContactsFragment fragment, final Context context, ContactsFragment.ChatMode chatMode) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.fragment = fragment;
        this.chatMode = chatMode;
        avatarLoader = new AvatarInitialLoader(context, R.drawable.chat_default_avatar);
    }

    /**
     * Stores the filter, swaps in the new list, rebuilds sectionTitles in row order and redraws
     * every row. It is synchronized so two callers cannot interleave the list swap with the title
     * rebuild. For wrappers named A, B and C, sectionTitles becomes [A, B, C].
     */
    public synchronized void setContacts(List<ContactWrapper> contacts, String filter) {
        this.filter = filter;
        if (this.contacts != null) {
            this.contacts = contacts;
            sectionTitles = new String[this.contacts.size()];
            for (int i = 0; i < this.contacts.size(); i++){
                sectionTitles[i] = this.contacts.get(i).getName();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the wrapper at position. For an out-of-range position it logs the exception and
     * returns null, so position 5 on a five-row list gives null rather than a crash.
     */
    public Object getItem(int position) {
        Object item = null;
        try {
            item = contacts.get(position);
        }
        catch (IndexOutOfBoundsException exception) {
            Logger.error(TAG, exception.getMessage() + exception.getCause());
        }
        return item;
    }

    /**
     * Linear scan that returns the first index whose ext id equals extId, or -1 when no row
     * matches.
     */
    public int getPositionForExtId(Long extId) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getExtId().equals(extId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the slot, not the contact, and it changes when
        // rows shift after setContacts.
        return position;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView passes this value to onCreateViewHolder and stores it on the holder, and
        // bindItem reads it back from there.
        return contacts.get(position).getItemViewType();
    }

    // View types are the values of ContactWrapper.getItemViewType()
    private RecyclerView.ViewHolder createItemHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Types 0 and 5 get the letter layout, 4 and 6 the header label layout, and 7 and 8 the
        // sub-list layout. Type 2 has no case, and any type without a case throws.
        switch (viewType) {
            case 0:
                holder = createLetterHolder(parent);
                break;
            case 1:
                holder = createFavoriteHolder(parent);
                break;
            case 3:
                holder = createTabHeaderHolder(parent);
                break;
            case 4:
                holder = createAbcHolder(parent);
                break;
            case 5:
                holder = createLetterHolder(parent);
                break;
            case 6:
                holder = createAbcHolder(parent);
                break;
            case 7:
                holder = createSubListHolder(parent);
                break;
            case 8:
                holder = createSubListHolder(parent);
                break;
            default:
                throw new NullPointerException("No Strict message type: " + String.valueOf(viewType) + " builder in switch");
        }

        return holder;
    }

    /**
     * Dispatches on the holder's own view type, which is the type it was created for, so each cast
     * matches the class built in createItemHolder. Types 0 and 5 share LetterHolder but bind
     * differently: type 0 shows a contact and type 5 shows search text. Unknown types leave the
     * holder untouched.
     */
    private void bindItem(final RecyclerView.ViewHolder holder, int position) {
        final ContactWrapper wrapper = contacts.get(position);
        switch (holder.getItemViewType()) {
            case 0:
                bindContact(wrapper, (LetterHolder) holder, position);
                break;
            case 1:
                bindFavorite(wrapper, (ContactHolder) holder);
                break;
            case 3:
                bindTabHeader((TabHeaderHolder) holder);
                break;
            case 4:
                bindAbcHeader(wrapper, (AbcHeaderHolder) holder);
                break;
            case 5:
                bindSearchResult(wrapper, (LetterHolder) holder, position);
                break;
            case 6:
                bindAbcHeader(wrapper, (AbcHeaderHolder) holder);
                break;
            case 7:
                bindInviteRow((SubListHolder) holder);
                break;
            case 8:
                bindAddFavoriteRow((SubListHolder) holder);
                break;
            default:
                break;
        }
    }

    /**
     * Sets only the title and the click. The icon stays as the sub-list layout declares it, and
     * because holders are pooled per view type, the add-favorite icon set on type 8 rows never
     * carries over.
     */
    private void bindInviteRow(SubListHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.inviteFriends();
            }
        });
        holder.title.setText(context.getString(R.string.title_invite_to_zangi));
    }

    private void bindAddFavoriteRow(SubListHolder holder) {
        holder.title.setText(context.getString(R.string.add_to_favorites));
        holder.icon.setImageResource(R.drawable.favorites_btn);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.addToFavorites();
            }
        });
    }

    /**
     * The label follows the wrapper's view type: 4 shows the contacts heading and 6 the favorites
     * heading. Any other type clears the label.
     */
    private void bindAbcHeader(final ContactWrapper wrapper, AbcHeaderHolder holder) {
        switch (wrapper.getItemViewType()) {
            case 4:
                holder.label.setText(context.getString(R.string.indicator_contacts));
                break;
            case 6:
                holder.label.setText(context.getString(R.string.favorites));
                break;
            default:
                holder.label.setText("");
                break;
        }
    }

    /**
     * Shows the getNotFindedObj text with the default avatar and no isZangi marker, using the
     * text's first character as the letter badge. For example, "Bob" shows "B", while null or
     * empty text leaves the badge blank. The click passes pos as captured at bind time, and
     * setContacts rebinds every row through notifyDataSetChanged.
     */
    private void bindSearchResult(final ContactWrapper wrapper, LetterHolder holder, final int pos) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onItemClick(v, pos);
            }
        });
        holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
        holder.nameView.setText(wrapper.getNotFindedObj());
        holder.zangiIconView.setVisibility(View.GONE);
        holder.letter.setVisibility(View.VISIBLE);
        String firstLetter = (wrapper.getNotFindedObj() == null || wrapper.getNotFindedObj().isEmpty()) ? "" : wrapper.getNotFindedObj().substring(0, 1);
        holder.letter.setText(firstLetter);
    }

    /**
     * Styles the tabs from the fragment's current contact type, where 0 means the all-contacts tab
     * is selected. In picking modes the whole header is hidden. Otherwise each tab restyles the
     * header on click before asking the fragment to switch lists.
     */
    private void bindTabHeader(final TabHeaderHolder holder) {
        styleTabs(holder, fragment.getContactType() == 0);
        // This check includes FORWARD_SCREEN, which the checks in bindFavorite and bindContact
        // leave out.
        Boolean inChatPickingMode = chatMode.ordinal() == ContactsFragment.ChatMode.SINGLE_CHAT.ordinal() || chatMode.ordinal() == ContactsFragment.ChatMode.GROUP_CHAT.ordinal() || chatMode.ordinal() == ContactsFragment.ChatMode.GROUP_INFO.ordinal() || chatMode.ordinal() == ContactsFragment.ChatMode.FORWARD_SCREEN.ordinal();
        if (!inChatPickingMode) {
            holder.allContacts.setVisibility(View.VISIBLE);
            holder.zangiContacts.setVisibility(View.VISIBLE);
            holder.allContacts.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          styleTabs(holder, true);
                                                          fragment.showAllContacts();
                                                      }
                                                  }
            );
            holder.zangiContacts.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            styleTabs(holder, false);
                                                            fragment.showZangiContacts();
                                                        }
                                                    }
            );
        } else {
            holder.allContacts.setVisibility(View.GONE);
            holder.headerLayout.setVisibility(View.GONE);
            holder.zangiContacts.setVisibility(View.GONE);
        }
    }

    /**
     * Starts from the favorite's stored name and number. When the contact service returns a
     * contact for the favorite's ext id, applyProfile runs on it and its name replaces the stored
     * one. The number goes through DisplayUtils.formatNumber before display. Click and long click
     * both hand the favorite to the fragment's favorite listener.
     */
    private void bindFavorite(final ContactWrapper wrapper, ContactHolder contactHolder) {
        ZangiFavoriteNumber favorite = wrapper.getFavoriteObj();

        String contactName = favorite.getContactName();
        String number = favorite.getNumber();

        ZangiContact contact = WispEngine.getInstance().getContactService().getContact(Long.valueOf(favorite.getContactExtId()));
        // Reset before the lookup so a recycled holder never keeps the previous favorite's avatar.
        contactHolder.avatar.setImageResource(R.drawable.chat_default_avatar);
        if (contact != null) {
            ContactsHelper.applyProfile(contact, ContactsHelper.getNameFlags(contact), contact.getPpUriSuffix());
            contactName = contact.getName();
            // Avatar is loaded only when a contact exists with an ext id; otherwise the default
            // image set above stays.
            if (contact.getExtId() != null) {
                avatarLoader.displayImage(Long.valueOf(favorite.getContactExtId()), contactHolder.avatar, R.drawable.chat_default_avatar);
            }
        }
        // FORWARD_SCREEN is absent here, so the marker still shows in forward mode.
        Boolean inChatPickingMode = chatMode.ordinal() == ContactsFragment.ChatMode.SINGLE_CHAT.ordinal() || chatMode.ordinal() == ContactsFragment.ChatMode.GROUP_CHAT.ordinal() || chatMode.ordinal() == ContactsFragment.ChatMode.GROUP_INFO.ordinal();
        if (!inChatPickingMode && favorite.isZangi()) {
            contactHolder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            contactHolder.zangiIcon.setVisibility(View.GONE);
        }

        contactHolder.name.setText(contactName);

        number = DisplayUtils.formatNumber(number);

        contactHolder.number.setText(number);

        contactHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                fragment.getFavoriteListener().onFavoriteLongClick(wrapper.getFavoriteObj());
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        });
        contactHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.getFavoriteListener().onFavoriteClick(wrapper.getFavoriteObj());
            }
        });
    }

    /**
     * Binds a contact row, setting every visibility in both branches so a recycled holder never
     * keeps the previous row's state. The avatar loads through the loader only when the contact
     * has an ext id; otherwise the default image is used. The letter badge and divider appear only
     * on the first contact of a group, with the wrapper's name as the letter. The name is
     * highlighted against the current filter, and the selected tick shows when isAddGroup is true.
     */
    private void bindContact(final ContactWrapper wrapper, LetterHolder contactHolder, final int pos) {
        contactHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onItemClick(v, pos);
            }
        });
        if (wrapper.getContactObj().getExtId() != null) {
            avatarLoader.displayImage(wrapper.getContactObj(), contactHolder.avatarView, R.drawable.chat_default_avatar);
        } else {
            contactHolder.avatarView.setImageResource(R.drawable.chat_default_avatar);
        }
        Boolean inChatPickingMode = chatMode.ordinal() == ContactsFragment.ChatMode.SINGLE_CHAT.ordinal() || chatMode.ordinal() == ContactsFragment.ChatMode.GROUP_CHAT.ordinal() || chatMode.ordinal() == ContactsFragment.ChatMode.GROUP_INFO.ordinal();
        if (!inChatPickingMode && wrapper.getContactObj().isZangi()) {
            contactHolder.zangiIconView.setVisibility(View.VISIBLE);
        } else {
            contactHolder.zangiIconView.setVisibility(View.GONE);
        }
        if (wrapper.isFirstInGroup()) {
            contactHolder.letter.setVisibility(View.VISIBLE);
            contactHolder.dividerView.setVisibility(View.VISIBLE);
            contactHolder.letter.setText(wrapper.getName());
        } else {
            contactHolder.letter.setVisibility(View.GONE);
            contactHolder.dividerView.setVisibility(View.GONE);
        }
        // BufferType.SPANNABLE lets the highlight spans applied to the name be kept by the
        // TextView.
        DisplayUtils.setHighlightedText(contactHolder.nameView, wrapper.getContactObj().getName(), filter, TextView.BufferType.SPANNABLE);
        if (wrapper.getContactObj().isAddGroup()) {
            contactHolder.selectedImage.setVisibility(View.VISIBLE);
        } else {
            contactHolder.selectedImage.setVisibility(View.GONE);
        }
    }

    private RecyclerView.ViewHolder createAbcHolder(ViewGroup parent) {
        View row = inflater.inflate(R.layout.contact_abc_item, parent, false);
        return new AbcHeaderHolder(row);
    }

    private RecyclerView.ViewHolder createLetterHolder(ViewGroup parent) {
        View row = inflater.inflate(R.layout.contact_tab_adapter_item, parent, false);
        return new LetterHolder(row);
    }

    private RecyclerView.ViewHolder createTabHeaderHolder(ViewGroup parent) {
        View row = inflater.inflate(R.layout.favor_all_zangi_item, parent, false);
        return new TabHeaderHolder(row);
    }

    /**
     * Gives the selected tab white text on the enabled background and the other tab gray text on
     * the disabled one. It runs at bind time and again from each tab's click, so a tap updates the
     * look before the fragment reloads its list.
     */
    private void styleTabs(TabHeaderHolder holder, boolean allContactsTabSelected) {
        if (allContactsTabSelected) {
            holder.allContacts.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.zangiContacts.setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.allContacts.setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.zangiContacts.setBackgroundResource(R.drawable.rounded_corners_disabled);
        } else {
            holder.allContacts.setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.zangiContacts.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.zangiContacts.setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.allContacts.setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

    private RecyclerView.ViewHolder createFavoriteHolder(ViewGroup parent) {
        View row = inflater.inflate(R.layout.favorite_contact_tab_adapter_item, parent, false);
        return new ContactHolder(row);
    }

    private RecyclerView.ViewHolder createSubListHolder(ViewGroup parent) {
        View subItem = inflater.inflate(R.layout.tab_contacts_sublist_item, parent, false);
        return new SubListHolder(subItem);
    }

    @Override
    public Object[] getSections() {
        // Returns the array built in setContacts directly, which gives one section per row.
        return sectionTitles;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With one section per row, a section index and a position are the same number: section 7
        // is row 7.
        return sectionIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    /**
     * Adds the letter badge and the selection tick to what ContactViewHolder looks up. Both
     * contact and search rows use it.
     */
    private class LetterHolder extends ContactViewHolder {

        TextView letter;
        public ImageView selectedImage;

        LetterHolder(View row) {
            super(row);
            letter = (TextView) row.findViewById(R.id.abc_letter);
            selectedImage = (ImageView) row.findViewById(R.id.selected_image);
        }

    }

    /**
     * Holder for favorite rows; its constructor sets the name view to right-to-left text direction
     * through UiUtils.
     */
    private class ContactHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView number;
        public TextView zangiIcon;
        public ImageView avatar;

        public ContactHolder(View row) {
            super(row);
            name = (TextView) row.findViewById(R.id.contact_name);
            number = (TextView) row.findViewById(R.id.number);
            avatar = (ImageView) row.findViewById(R.id.avatar_icon);
            zangiIcon = (TextView) row.findViewById(R.id.zangi_icon);
            UiUtils.setRtlTextDirection(name);
        }
    }

    /**
     * Holder for the invite row and the add-favorite row; bindInviteRow sets only title, and
     * bindAddFavoriteRow sets title and icon.
     */
    private class SubListHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView title;

        SubListHolder(View row) {
            super(row);
            icon = (ImageView) row.findViewById(R.id.sub_list_icon);
            title = (TextView) row.findViewById(R.id.sub_list_title);
        }
    }

    /**
     * Holds the two tab views together with the container that bindTabHeader hides in picking
     * modes.
     */
    private class TabHeaderHolder extends RecyclerView.ViewHolder {

        TextView allContacts;
        TextView zangiContacts;
        RelativeLayout headerLayout;

        TabHeaderHolder(View row) {
            super(row);
            headerLayout = (RelativeLayout) row.findViewById(R.id.header_rel_layout);
            allContacts = (TextView) row.findViewById(R.id.all_contacts);
            zangiContacts = (TextView) row.findViewById(R.id.zangi_contacts);
        }
    }

    /**
     * A single label shared by the contacts heading (type 4) and the favorites heading (type 6).
     */
    private class AbcHeaderHolder extends RecyclerView.ViewHolder {

        TextView label;

        AbcHeaderHolder(View row) {
            super(row);
            label = (TextView) row.findViewById(R.id.abc);
        }
    }
}
