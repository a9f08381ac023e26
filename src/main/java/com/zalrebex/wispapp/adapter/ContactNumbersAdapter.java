/*
 * Binds one contact's phone numbers into detail rows showing the label, formatted number, a Zangi
 * badge, a favorite icon and an optional rates button. The list starts empty and is filled by
 * setZangiContact or update, and setRecentNumber picks the number highlighted as last called. Rows
 * report themselves disabled, so each bind installs its own listeners: a tap places a call or
 * shows the block dialog, a long press offers to copy the number, and the rates button opens the
 * rates screen. Online status and the recent-number color apply only when the contact has more
 * than one number.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.RatesInfoActivity;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.service.ContactManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ContactNumbersAdapter extends BaseAdapter {
    private static final String TAG = ContactNumbersAdapter.class.getCanonicalName();
    private Activity context;
    private List<ZangiNumber> zangiNumbers = new ArrayList<>();
    private ZangiContact zangiContact;
    /**
     * Set by setRecentNumber, while recentNumberE164 holds the normalized form that getView
     * compares each row's number against.
     */
    private String recentNumber = "";
    private String recentNumberE164 = "";
    private final LayoutInflater inflater;
    private BaseActionFragment mBaseScreen;
    private ListView listView;
    private boolean isRatesInfoActivityEnabled;

    /**
     * These colors are resolved once in the constructor, so getView does not look them up for
     * every row.
     */
    private final int MAIN_COLOR;
    private final int LAST_CALL_NUMBER_COLOR;
    private final int DEF_TEXT_COLOR;


    private class ViewHolder {
        public TextView contactLabel;
        public TextView contactNumber;
        public TextView isZangiLabel;
        public TextView onlineStatus;
        public ImageView favoriteIcon;
        public LinearLayout ratesInfoButton;
    }

    public ContactNumbersAdapter(Activity context, ListView listView, ZangiContact zangiContact, BaseActionFragment baseScreen) {
        this.context = context;
        this.listView = listView;
        this.zangiContact = zangiContact;
        this.mBaseScreen = baseScreen;

        inflater = LayoutInflater.from(context);
        // Read from AppConstants once, so the rates button setting stays fixed for this adapter.
        isRatesInfoActivityEnabled = AppConstants.RATES_INFO_ENABLED;

        MAIN_COLOR = ContextCompat.getColor(context, R.color.app_main_color);
        LAST_CALL_NUMBER_COLOR = ContextCompat.getColor(context, R.color.last_call_number_color);
        DEF_TEXT_COLOR = ContextCompat.getColor(context, R.color.def_text_color);
    }

    /**
     * Unlike update, this neither resizes the list view nor notifies it, so the new numbers appear
     * only after a later notifyDataSetChanged.
     */
    public void setZangiContact(ZangiContact zangiContact)
    {
        this.zangiContact = zangiContact;
        zangiNumbers = zangiContact.getNumbers();
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public ZangiNumber getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Fetched from the WispEngine singleton on each call rather than cached.
     */
    protected ContactManager getContactService() {
        return WispEngine.getInstance().getContactService();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Used when the numbers change after creation, and it is the only method here that resizes the
     * list view.
     */
    public void update(List<ZangiNumber> list) {
        zangiNumbers = list;
        UiUtils.setListViewHeightToContent(listView);
        notifyDataSetChanged();
    }

    public void setRecentNumber(String recentNumber) {
        this.recentNumber = recentNumber;
        // The true flag matches the call getView makes on each row's number, so both sides are
        // normalized the same way before they are compared.
        this.recentNumberE164 = PhoneUtils.getNumberWithoutPlus(recentNumber, PhoneUtils.getZipCode(), true);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports disabled, so the list view does no item clicks or selection; getView
        // attaches click, long-click and rates listeners to each row instead.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_number_info_item, parent, false);
            holder = new ViewHolder();
            holder.contactLabel = (TextView) convertView.findViewById(R.id.contact_number_label);
            holder.ratesInfoButton = (LinearLayout) convertView.findViewById(R.id.rates_info_activity);
            holder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);
            holder.isZangiLabel = (TextView) convertView.findViewById(R.id.number_is_zangi);
            holder.onlineStatus = (TextView) convertView.findViewById(R.id.online_status);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.recent_is_favorite);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ZangiNumber number = getItem(position);
        if (number != null) {
            holder.contactLabel.setText(DisplayUtils.getLabelText(number.getLabel(), context));

            final String contactNumber = DisplayUtils.formatNumber(number.getNumber());
            holder.contactNumber.setText(contactNumber);

            // A number not flagged as Zangi may still be a known Zangi number
            boolean isContactZangi = number.isZangi();
            if (!isContactZangi && PhoneUtils.isShortNumber(contactNumber)) {
                // The storage lookup runs only for unflagged numbers that PhoneUtils.isShortNumber
                // accepts, and a non-null result shows the badge.
                isContactZangi = AppServices.getInstance().getStorageService().getNumber(contactNumber) != null;
            }

            if (isContactZangi) {
                holder.isZangiLabel.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE, keeps the badge's space in the layout.
                holder.isZangiLabel.setVisibility(View.INVISIBLE);
            }

            if (number.isFavorite()) {
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIcon.setVisibility(View.INVISIBLE);
            }

            final String numberWithoutPlus = PhoneUtils.getNumberWithoutPlus(contactNumber, PhoneUtils.getZipCode(),false);
            // A null result from getNumberWithoutPlus hides the button even when rates info is
            // enabled.
            if ((numberWithoutPlus == null) || !isRatesInfoActivityEnabled) {
                holder.ratesInfoButton.setVisibility(View.GONE);
            }
            else {
                holder.ratesInfoButton.setVisibility(View.VISIBLE);
            }

            // A new listener is set on every bind so that it captures this row's number rather
            // than one from the view's earlier use.
            holder.ratesInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK
                        // because that context is not an Activity.
                        Intent myIntent = new Intent(ZangiMainApplication.getContext(), RatesInfoActivity.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        myIntent.putExtra(AppConstants.GET_RATES_INFO_NUMBER, contactNumber);
                        ZangiMainApplication.getContext().startActivity(myIntent);
                    } else {
                        BaseActionFragment.showContextToastResId(context, R.string.not_connected);
                    }
                }
            });

            // Status text and recent-call coloring are applied only when the contact has two or
            // more numbers; with one number the status view is hidden.
            if (getCount() > 1) {
                String numberE164 = PhoneUtils.getNumberWithoutPlus(number.getNumber(), PhoneUtils.getZipCode(), true);
                // If setRecentNumber received a number whose normalized form equals this row's,
                // the row's number takes LAST_CALL_NUMBER_COLOR, and a null normalization never
                // matches.
                if (numberE164 != null && numberE164.equals(recentNumberE164)) {
                    holder.contactNumber.setTextColor(LAST_CALL_NUMBER_COLOR);
                } else {
                    holder.contactNumber.setTextColor(DEF_TEXT_COLOR);
                }

                String onlineStatus = "";
                int onlineStatusColor = DEF_TEXT_COLOR;
                // Status 1 shows the online text in the main color, 0 shows a last-seen time
                // unless lastActivity is -1, and 2 or any other value leaves the status empty.
                switch (number.getStatus()) {
                    case 0:
                        onlineStatus = "";
                        if (number.getLastActivity() != -1) {
                            Calendar updateTo = new GregorianCalendar();
                            // lastActivity is read as seconds before now: a value of 90 sets the
                            // time 90 000 ms before the current clock, which
                            // DateUtils.formatLastSeen turns into text.
                            updateTo.setTime(new Date(System.currentTimeMillis() - number.getLastActivity() * 1000));
                            onlineStatus = DateUtils.formatLastSeen(updateTo, true);
                            onlineStatusColor = DEF_TEXT_COLOR;
                        }
                        break;
                    case 1:
                        onlineStatus = context.getResources().getString(R.string.online);
                        onlineStatusColor = MAIN_COLOR;
                        break;

                    case 2:
                        onlineStatus = "";
                        onlineStatusColor = DEF_TEXT_COLOR;
                        break;
                }

                holder.onlineStatus.setText(onlineStatus);
                holder.onlineStatus.setTextColor(onlineStatusColor);
                // Made visible here because a recycled view may still be GONE from an earlier
                // single-number binding.
                holder.onlineStatus.setVisibility(View.VISIBLE);

            }
            else {
                holder.onlineStatus.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Short numbers are checked against the block list in normalized form, and a
                    // blocked number opens the block dialog instead of placing the call.
                    if (PhoneUtils.isShortNumber(contactNumber)) {
                        String e164 = PhoneUtils.getNumberWithoutPlus(contactNumber, PhoneUtils.getZipCode(), true);
                        if (AppServices.getInstance().getBlockListService().getBlockNumber(e164) == null) {
                            CallHelper.placeCall(context, contactNumber, e164, true);
                        } else {
                            CallHelper.showBlockContactDialog(context, e164, null);
                        }
                    } else {
                        // Other numbers go through tryCall after the call-out preference is
                        // cleared, and the dialed number is then saved in the configuration
                        // service under a fixed key.
                        CallHelper.saveCallOutPreference(false);
                        CallHelper.tryCall(context, contactNumber);
                        WispEngine.getInstance().getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", contactNumber, true);
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCopyNumberDialog(contactNumber);
                    // Returning true consumes the long click so the click does not also run.
                    return true;
                }
            });
        }
        return convertView;
    }

    /**
     * Shows a cancelable dialog titled with the number and holding one copy entry, which puts the
     * number on the clipboard as plain text labeled phone_number. The dialog is registered with
     * DialogUtils after it is shown.
     */
    private void showCopyNumberDialog(final String number) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
        builder.setCancelable(true);
        builder.setTitle(number);
        final CharSequence[] items = new CharSequence[1];
        items[0] = context.getString(R.string.copy_title_message);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("phone_number", number);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });

        AlertDialog alert = builder.create();

        alert.setCanceledOnTouchOutside(true);
        alert.show();
        DialogUtils.setCurrentDialog(alert);
    }
}
