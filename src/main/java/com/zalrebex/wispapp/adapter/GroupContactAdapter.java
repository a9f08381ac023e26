/*
 * Backs a contact list with one row per contact showing an initial-based avatar, the name with the
 * search key highlighted, and a marker shown only when the contact's isZangi() returns true.
 * update takes any collection and either keeps it when it is a List or copies it into one, then
 * redraws; the search key set through update or setSearchKey is used at the next bind. The
 * flinging-scroll flag is stored and returned here, and update with a search key resets it to
 * false.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.contactinfo.ContactListFragment;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ContactListHolder;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupContactAdapter extends ContactsAdapter {

    private final static String TAG = GroupContactAdapter.class.getCanonicalName();

    private ContactListFragment listFragment;
    private boolean flingingScroll;
    private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
    private final LayoutInflater mInflater;
    private final Context context;
    private Resources res;
    private String searchKey;
    private AvatarInitialLoader avatarInitialLoader = null;

    public GroupContactAdapter(ContactListFragment listFragment, Context context) {
        super(listFragment, context);
        this.context = context;
        this.mInflater = LayoutInflater.from(this.context);
        this.listFragment = listFragment;
        res = context.getResources();
        avatarInitialLoader = new AvatarInitialLoader(context, R.drawable.chat_default_avatar);
    }

    @Override
    public void update(Collection<ZangiContact> value, String searchKey) {
        flingingScroll = false;
        this.searchKey = searchKey;
        update(value);
    }

    @Override
    public void update(Collection<ZangiContact> value) {
        // A null collection is ignored: the old contacts stay and no redraw happens.
        if (value != null) {
            if (value instanceof List) {
                // A List is used by reference, so later changes to it by the caller show up in the
                // rows.
                contacts = (List<ZangiContact>) value;
            } else {
                List<ZangiContact> listContacts = new ArrayList<ZangiContact>(value.size());
                listContacts.addAll(value);
                contacts = listContacts;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isFlingingScroll() {
        return flingingScroll;
    }

    @Override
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
     * Linear scan by external id; returns the first matching position, or -1 when no contact has
     * that id.
     */
    @Override
    public int getItemPosition(Long conactId) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getExtId().equals(conactId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ZangiContact zangiContact = (ZangiContact) getItem(position);
        ContactListHolder holder = null;

        if(view != null) {
            holder = (ContactListHolder) view.getTag();
        }

        // A new row is built both when there is no view to reuse and when the reused view carries
        // no holder tag.
        if (holder == null) {
            view = mInflater.inflate(R.layout.group_list_item, null);
            holder = new ContactListHolder();
            holder.primaryText = (TextView) view.findViewById(R.id.contact_name);
            holder.secondaryText = (TextView) view.findViewById(R.id.zangi_icon);
            holder.iconView = (ImageView) view.findViewById(R.id.avatar_icon);

            // Decoding at the default density gives the avatar drawable at its baseline pixel
            // size, which the next steps treat as a size in dp.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            Bitmap originalSizeBitmap = BitmapFactory.decodeResource(
                    res, R.drawable.chat_default_avatar, options);
            int bitmapWidth = originalSizeBitmap.getWidth();
            int bitmapHeight = originalSizeBitmap.getHeight();

            // Converts that size from dp to pixels for this screen.
            float avatarWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    bitmapWidth, res.getDisplayMetrics());
            float avatarHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    bitmapHeight, res.getDisplayMetrics());
            // The cast applies before the multiply, so a 121.5 px width becomes 121, then 121 * 3
            // / 2 = 181 in integer math; the avatar view ends up about one and a half times the
            // default avatar size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) avatarWidthPx * 3 / 2, (int) avatarHeightPx * 3 / 2);
            holder.iconView.setLayoutParams(params);

            view.setTag(holder);
        }

        // Runs on every bind, passing the contact's external id with the default avatar drawable
        // as fallback.
        avatarInitialLoader.displayImage(zangiContact.getExtId(), holder.iconView, R.drawable.chat_default_avatar);

        if(zangiContact.isZangi()) {
            holder.secondaryText.setVisibility(View.VISIBLE);
        } else {
            holder.secondaryText.setVisibility(View.GONE);
        }

        // The search key is whatever was last set; the name is set as spannable text so parts of
        // it can be highlighted.
        DisplayUtils.setHighlightedText(holder.primaryText,
                zangiContact.getName(), searchKey, TextView.BufferType.SPANNABLE);

        return view;
    }

    @Override
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

}
