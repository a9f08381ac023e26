/*
 * Binds a list of contacts to list rows that show an avatar, an app-user badge and the name with
 * the current search key highlighted, and gives one fast-scroll section per contact. Callers push
 * data through update, which swaps in the list, rebuilds the section array from each name's first
 * character and notifies the list. getView then reads the list and searchKey each time a row is
 * bound.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.contactinfo.ContactListFragment;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ContactViewHolder;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {
    private static final String TAG = ContactsAdapter.class.getCanonicalName();


    private final LayoutInflater mInflater;
    /**
     * Starts empty so getCount works before the first update; after an update it may be the
     * caller's own List rather than a copy.
     */
    private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
    private final Context context;
    private Resources res;
    /**
     * Set by callers while the list flings and cleared by the two-argument update; nothing in this
     * class reads it.
     */
    private boolean flingingScroll;
    private String searchKey;
    private ContactListFragment listFragment;
    private AvatarInitialLoader avatarInitialLoader = null;
    /**
     * Holds one entry per contact, aligned by index with contacts, and stays null until the first
     * non-null update.
     */
    String[] sections;

    public ContactsAdapter(ContactListFragment listFragment, Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(this.context);
        this.listFragment = listFragment;
        res = context.getResources();
        avatarInitialLoader = new AvatarInitialLoader(context, R.drawable.chat_default_avatar);
    }

    /**
     * The search key is stored before rebinding, so rows drawn after the notify highlight the new
     * key.
     */
    public void update(Collection<ZangiContact> items, String searchKey) {
        flingingScroll = false;
        this.searchKey = searchKey;
        update(items);
    }

    public void update(Collection<ZangiContact> items) {
        // A null collection is ignored, leaving the old list and sections in place with no notify.
        if (items != null) {
            if (items instanceof List) {
                // A List is kept as is, so later changes the caller makes to it appear on the next
                // redraw; any other collection, such as a Set, is copied in its iteration order.
                contacts = (List<ZangiContact>) items;
            } else {
                List<ZangiContact> list = new ArrayList<ZangiContact>(items.size());
                list.addAll(items);
                contacts = list;
            }

            int length = contacts.size();
            sections = new String[length];
            for (int i = 0; i < contacts.size(); i++) {
                // Takes the first character of each name, for example "Anna" gives "A"; an empty
                // or null name gives an empty section.
                String name = contacts.get(i).getName();
                String subString = (name == null || name.isEmpty()) ? "" : name.substring(0, 1);
                 sections[i] = subString;
            }

            notifyDataSetChanged();
        }
    }

    public boolean isFlingingScroll() {
        return flingingScroll;
    }

    public void setFlingingScroll(boolean flingingScroll) {
        this.flingingScroll = flingingScroll;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    /**
     * Returns the index of the first contact whose extId equals the given one, or -1 if none
     * match. Contacts without an extId never match.
     */
    public int getItemPosition(Long extId) {
        for (int i = 0; i< contacts.size(); i++) {
            ZangiContact contact = contacts.get(i);
            if(contact.getExtId() != null && contact.getExtId().equals(extId)) return i;
        }
        return -1;
    }


    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ZangiContact item = (ZangiContact) getItem(position);
        ContactViewHolder holder = null;
        // A recycled view without a holder tag is handled like no view at all, and a fresh row is
        // inflated.
        if (convertView != null) {
            holder = (ContactViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = mInflater.inflate(R.layout.contact_list_item, null);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);
        }
        // Contacts without an extId skip the avatar load and show the default avatar.
        if(item.getExtId() != null) {
            avatarInitialLoader.displayImage(item, holder.avatarView, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
        }
        // Visibility is set both ways because a recycled row keeps whatever the previous contact
        // had.
        if (item.isZangi()) {
            holder.zangiIconView.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIconView.setVisibility(View.GONE);
        }
        DisplayUtils.setHighlightedText(holder.nameView,
                item.getName(),
                searchKey, TextView.BufferType.SPANNABLE);
        return convertView;
    }

    /**
     * Changes the highlight key without a notify, so rows pick it up only when they are next
     * bound.
     */
    public void setSearchKey(String key) {
        searchKey = key;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int i) {
        // Since sections has one entry per contact, section i maps directly to row i.
        return i;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }



}
