/*
 * Lists grouped recent calls, each row showing a name, an avatar, a call count, and an icon and
 * colour chosen by call type. updateRecents swaps in a new list and redraws it at once, then
 * starts a background thread that resolves each entry's summary to a contact or a profile and
 * posts per-row refreshes back to the main thread. bindViewHolder only reads the caches that
 * thread fills. A tap on the info area places a call through openRecent, while other taps and long
 * presses go to the ChatsFragment with the row's current adapter position. Numbers that are
 * neither contacts nor marked as Zangi in storage are batched into one checkZangiNumbers request.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.screens.recent.ChatsFragment;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecentAdapter extends  RecyclerView.Adapter {
    private static final String TAG = RecentAdapter.class.getSimpleName();

    /**
     * Starts empty so getItemCount returns 0 before the first updateRecents call.
     */
    private List<RecentGroup> recents = new ArrayList<>();
    private ChatsFragment listener;
    private int missedColor;
    private int secondaryTextColor;
    private int zangiOutColor;
    private Context context;
    private String localZipCode;
    private FragmentActivity activity;
    private AvatarInitialLoader avatarLoader = null;
    /**
     * Bound to the main looper so the background lookup thread can post row refreshes that must
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RecentAdapter(ChatsFragment listener, Context context, FragmentActivity activity) {
        this.listener = listener;
        this.context = context;
        this.activity = activity;
        loadColors();
        avatarLoader = new AvatarInitialLoader(context, R.drawable.chat_default_avatar);

        // Read once at construction; updateContacts uses it to normalise every summary into a
        // number without a plus sign.
        localZipCode = PhoneUtils.getZipCode();
    }

    /**
     * Colours are resolved once here so binding does not look up resources for every row.
     */
    private void loadColors() {
        missedColor = context.getResources().getColor(R.color.app_red_1);
        secondaryTextColor = context.getResources().getColor(R.color.color_black_sub_text_color);
        zangiOutColor = context.getResources().getColor(R.color.zangi_out_text_color_in_recent_list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_history_item, parent, false);
        return new RecentViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RecentViewHolder) holder, position);
    }

    /**
     * The given list reference is stored as is and drawn immediately with whatever the caches
     * already hold; contact and profile resolution then runs in the background and refreshes rows
     * one by one.
     */
    public synchronized void updateRecents(List<RecentGroup> recents) {
        this.recents = recents;
        updateContacts(recents, true);

        super.notifyDataSetChanged();
    }
    
    private void bindViewHolder(final RecentViewHolder holder, int position) {
        final RecentGroup recent = this.recents.get(position);
        UiUtils.setRtlTextDirection(holder.displayNumberView);
        // The count appears only for groups of two or more; for example, a group of 3 shows "(3)"
        // and a single call shows nothing.
        if (recent.getCount() > 1)
            holder.callCountView.setText(String.format(Locale.getDefault(), "(%d)", recent.getCount()));
        else
            holder.callCountView.setText("");
        holder.dateView.setText(recent.getTitle());

        switch (recent.getType()) {
            case MISSED:
                holder.callCountView.setTextColor(missedColor);
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.missed_status, 0, 0, 0);
                break;
            case OUTGOING:
                holder.callCountView.setTextColor(secondaryTextColor);
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outgoing_status, 0, 0, 0);
                break;
            case INCOMING:
                holder.callCountView.setTextColor(secondaryTextColor);
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.incoming_status, 0, 0, 0);
                break;
            case ZANGI_OUT:
                holder.callCountView.setTextColor(zangiOutColor);
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zangi_out_status, 0, 0, 0);
                break;
        }

        String name;
        // Reads only the cache that updateContacts fills. An uncached summary falls back to its
        // profile's display name and an avatar keyed by the summary, and the row is redrawn once
        // the background lookup posts its refresh.
        ZangiContact contact = WispEngine.getInstance().getContactService().getCachedContact(recent.getSummary());
        if (contact != null) {
            name = contact.getName();
            avatarLoader.displayImage(contact, holder.avatarView, R.drawable.chat_default_avatar);
        } else {
            Profile profile = WispEngine.getInstance().getProfileManager().getProfile(recent.getSummary());
            name = ProfileService.getDisplayName(profile, recent.getSummary());
            avatarLoader.displayImage(recent.getSummary(), holder.avatarView, R.drawable.chat_default_avatar);
        }

        // Contact names and fallback names alike go through formatNumber before display.
        String displayName = DisplayUtils.formatNumber(name);
        holder.displayNumberView.setText(displayName);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single listener serves both the whole row and its info layout, and the view id
                // tells the two apart.
                if (v.getId() == R.id.recent_info) {
                    openRecent(recent);
                } else {
                    // getAdapterPosition is read at click time, so the reported position stays
                    // correct after rows move without a rebind.
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        };

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(v, holder.getAdapterPosition());
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        holder.itemView.setOnClickListener(clickListener);

        holder.contentLayout.setOnClickListener(clickListener);
    }

    /**
     * Clears the missed-calls counter and broadcasts the badge intent before dialling, so the
     * badge updates as soon as a recent is opened.
     */
    private void openRecent(RecentGroup recent) {
        WispEngine.getInstance().getConfigurationService().putInt(AppConstants.MISSED_CALLS_LABEL, 0);
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenRecent.badge"));

        String summary = recent.getSummary();
        // ZANGI_OUT entries go through callContact. Every other type turns off the call-out
        // preference, dials the summary as a number, and stores the summary in configuration under
        // a fixed key.
        switch (recent.getType()) {
            case ZANGI_OUT:
                CallHelper.callContact(activity, summary);
                break;
            default:
                CallHelper.saveCallOutPreference(false);
                CallHelper.callNumber(activity, summary);

                WispEngine.getInstance().getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", summary, true);
        }
    }

    // Resolves contacts and profiles for the recents in the background and requests numbers that are neither contacts nor Zangi users
    private void updateContacts(final List<RecentGroup> recentList, final boolean syncNumbers) {
        // A new plain thread is started on every call, so overlapping updateRecents calls run
        // their lookups concurrently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> unknownNumbers = new ArrayList<>();
                for (RecentGroup recent : recentList) {
                    try {
                        // Checks the contact cache first, then searches by number. A contact found
                        // either way is cached under the raw summary, which is the key
                        // bindViewHolder reads.
                        String summary = recent.getSummary();
                        ZangiContact contact = WispEngine.getInstance().getContactService().getCachedContact(summary);
                        if (contact == null) {
                            contact = WispEngine.getInstance().getContactService().findContactByNumber(summary);
                        }

                        String number = PhoneUtils.getNumberWithoutPlus(summary, localZipCode, true);

                        if (contact != null) {
                            WispEngine.getInstance().getContactService().cacheContact(summary, contact);
                        } else {
                            Profile profile = WispEngine.getInstance().getProfileManager().getProfile(number);
                            // The profile is stored under the raw summary, the key bindViewHolder
                            // uses, whatever getProfile returned for the normalised number.
                            WispEngine.getInstance().getProfileManager().putProfile(summary, profile);
                        }

                        // The contains check keeps each normalised number in the batch only once.
                        if (syncNumbers && !unknownNumbers.contains(number)) {
                            ZangiNumber zangiNumber = WispEngine.getInstance().getStorageService().getNumber(number);
                            if (contact == null && (zangiNumber == null || !zangiNumber.isZangi())) {
                                unknownNumbers.add(number);
                            }
                        }

                        // Looks up the row in the current recents list on the main thread, which
                        // may have been replaced since the thread started; a missing entry gives -1
                        // and is skipped.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int index = recents.indexOf(recent);
                                if (index >= 0) {
                                    notifyItemChanged(index);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure on one entry is logged and the loop moves on to the next.
                        Logger.error(TAG, e.getMessage());
                    }
                }

                // One batched request is sent after the loop, and only when the caller asked for
                // syncing.
                if (syncNumbers && !unknownNumbers.isEmpty()) {
                    WispEngine.getInstance().getContactService().checkZangiNumbers(unknownNumbers);
                }
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return recents.size();
    }

    public RecentGroup getItem(int position) {
        // Like List.get, throws for a position outside the current list.
        return recents.get(position);
    }

    private class RecentViewHolder extends RecyclerView.ViewHolder  {
        private LinearLayout contentLayout;
        private TextView displayNumberView;
        private TextView dateView;
        private TextView callCountView;
        private ImageView avatarView;

        RecentViewHolder(View itemView) {
            super(itemView);
            // The info area's id is also what the click listener checks to tell an info tap from a
            // tap elsewhere on the row.
            contentLayout = (LinearLayout) itemView.findViewById(R.id.recent_info);
            displayNumberView = (TextView) itemView.findViewById(R.id.recent_display_number);
            dateView = (TextView) itemView.findViewById(R.id.recent_date);
            callCountView = (TextView) itemView.findViewById(R.id.recent_call_count);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_image);
        }
    }

}
