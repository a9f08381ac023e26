/*
 * Shows a message's status list by mixing StatusSection header rows with MessageStatusInfo rows,
 * whose names and avatars come from cached contacts or stored profiles. setItems replaces the list
 * and starts a background thread. That thread looks up each status user, stores the result in the
 * contact cache or the profile manager, and posts a redraw to the main thread. Binding reads only
 * those stores, so a row first drawn from the profile fallback is drawn again once the lookup has
 * filled the cache.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.chatlist.SectionHeaderViewHolder;
import com.zalrebex.wispapp.screens.chatlist.StatusInfoHolder;
import com.zalrebex.wispapp.screens.sms.StatusInfoFragment.StatusSection;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

public class StatusInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String tag = StatusInfoAdapter.class.getCanonicalName();
    private final Context context;
    private List<Object> items = new ArrayList<>();
    private AvatarInitialLoader avatarLoader;


    public StatusInfoAdapter(Context context) {
        this.context = context;
        this.avatarLoader = new AvatarInitialLoader(context,R.drawable.chat_default_avatar);
    }

    public void setItems(List<Object> items) {
        // A null argument becomes an empty list, so getItemCount and getItem never see null.
        this.items = items == null ? new ArrayList<>() : items;

        preloadContacts(this.items);
        notifyDataSetChanged();
    }

    private Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return (position >= 0 && position < items.size() ? items.get(position) : null);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for MessageStatusInfo, 0 for any other item, which binding treats as a
        // StatusSection, and -1 for a null item or an out-of-range position.
        return getItem(position) == null ? -1 : getItem(position) instanceof MessageStatusInfo ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = new SectionHeaderViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.msg_status_info_section_list_tiem, parent, false)
                );
                break;
            case 1:
                holder = new StatusInfoHolder(
                        LayoutInflater.from(context).inflate(R.layout.msg_status_info_list_item, parent, false)
                );
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the item's type again rather than the holder's; both come from the same
        // item, so the casts below match the holders built in onCreateViewHolder.
        switch (getItemViewType(position)) {
            case 0:
                StatusSection section = (StatusSection) getItem(position);
                if (section != null) {
                    ((SectionHeaderViewHolder) holder).sectionName.setText(getStatusLabelRes(section.getType()));
                }
                break;
            case 1:
                MessageStatusInfo statusInfo = (MessageStatusInfo) getItem(position);
                if (statusInfo != null) {
                    StatusInfoHolder msgStatusInfoHolder = (StatusInfoHolder) holder;
                    String statusTime = DateUtils.formatDateTime(statusInfo.getStatusTime(), context);
                    String name;
                    // A cached contact supplies both the name and the avatar. Otherwise the
                    // profile manager's profile gives the display name, and the avatar is looked
                    // up by user id.
                    ZangiContact contact = WispEngine.getInstance().getContactService().getCachedContact(statusInfo.getUserId());
                    if (contact != null) {
                        name = contact.getName();
                        avatarLoader.displayImage(contact, msgStatusInfoHolder.getAvatarIcon(), R.drawable.chat_default_avatar);
                    } else {
                        Profile profile = WispEngine.getInstance().getProfileManager().getProfile(statusInfo.getUserId());
                        name = ProfileService.getDisplayName(profile, statusInfo.getUserId());
                        avatarLoader.displayImage(statusInfo.getUserId(), msgStatusInfoHolder.getAvatarIcon(), R.drawable.chat_default_avatar);
                    }
                    // The name goes through DisplayUtils.formatNumber whichever branch produced
                    // it.
                    msgStatusInfoHolder.setName(DisplayUtils.formatNumber(name));
                    msgStatusInfoHolder.setDate(statusTime);
                }
                break;
        }
    }

    /**
     * Maps status 2 to the delivered-to heading and 3 to the seen-by heading; any other status
     * gives 0.
     */
    private int getStatusLabelRes(int status) {
        int labelRes = 0;
        switch (status) {
            case 2:
                labelRes = R.string.msg_status_delivered_to;
                break;
            case 3:
                labelRes = R.string.msg_status_seen_by;
                break;
        }
        return labelRes;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each call starts a new thread that walks the list it was given, so a later setItems does not
     * change what an earlier thread reads. For each status item it tries the contact cache and
     * then findContact. A found contact is cached under the user id. Otherwise the profile stored
     * for the number without its plus sign is put under the original user id. A failure on one
     * item is logged and the loop moves on.
     */
    private void preloadContacts(List<Object> items){
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Object item:items) {
                    if (!(item instanceof MessageStatusInfo)){
                        continue;
                    }
                    MessageStatusInfo statusInfo = (MessageStatusInfo) item;
                    try {
                        String number = statusInfo.getUserId();
                        ZangiContact contact = WispEngine.getInstance().getContactService().getCachedContact(number);
                        if (contact == null) {
                            contact = WispEngine.getInstance().getContactService().findContact(number);
                        }
                        String numberWithoutPlus = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), true);
                        if (contact != null) {
                            WispEngine.getInstance().getContactService().cacheContact(number, contact);
                        } else {
                            Profile profile = WispEngine.getInstance().getProfileManager().getStoredProfile(numberWithoutPlus);
                            WispEngine.getInstance().getProfileManager().putProfile(number, profile);
                        }
                        // Adapter notifications must run on the main thread, so each redraw is
                        // posted to the main looper, one post per status item. For example, ten
                        // status items give ten redraws.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        Logger.error(tag, e.getMessage());
                    }
                }
            }
        }).start();
    }
}
