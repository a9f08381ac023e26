/*
 * Stores call history through the account manager, keeps missed-call counts, and builds display
 * groups from the stored calls. saveRecentCall sets the contact name to the parsed form of the
 * item's note and stores the item. For a stored missed call it bumps a per-number count map and a
 * badge counter in preferences, and can broadcast a missed-call notice. getRecentGroups walks the
 * stored items in the order returned and merges each run of consecutive items with the same
 * contact, calendar date and missed-or-not status into one RecentGroup.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.service.RecentManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentCallManager extends BaseService implements RecentManager {

    private final String TAG = RecentCallManager.class.getCanonicalName();

    public static RecentCallManager getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public boolean saveRecentCall(RecentItem item, boolean notifyMissed) {
        boolean result = false;
        if (item != null) {
            // getRecentGroups compares contacts with this same parse of the note, so the stored
            // name must match it.
            item.setContactName(PhoneUtils.parseNumber(item.getNote(),PhoneUtils.getZipCode(),true));
            Boolean added = getStorageService().addRecent(item);
            // Missed-call bookkeeping runs only when the store reports the item was added.
            if (item.getType() == RecentType.MISSED && added) {
                Map<String, Integer> missMap = PhoneUtils.loadStringIntegerMap(ZangiApplication.getContext());
                Map<String, Integer> map = new HashMap<String, Integer>();
                // The saved map is rebuilt with the note's count raised by one. For example,
                // {"+111":2} becomes {"+111":3} for a call from "+111", or gains "+222":1 for a
                // new number.
                if (missMap.keySet().size() > 0) {
                    boolean contains = false;
                    for (String numberOrEmail : missMap.keySet()) {
                        if (numberOrEmail.equals(item.getNote())) {
                            map.putAll(missMap);
                            map.put(numberOrEmail, missMap.get(numberOrEmail) + 1);
                            contains = true;
                        }
                    }
                    if (!contains) {
                        map.putAll(missMap);
                        map.put(item.getNote(), 1);
                    }
                    PhoneUtils.saveStringIntegerMap(map, ZangiApplication.getContext());
                } else {
                    missMap.put(item.getNote(), 1);
                    PhoneUtils.saveStringIntegerMap(missMap, ZangiApplication.getContext());
                }

                // The badge total counts every stored missed call, separately from the per-number
                // map.
                int badgeCall = getPreferences().getInt(AppConstants.MISSED_CALLS_LABEL, 0);
                badgeCall = badgeCall + 1;
                getPreferences().putInt(AppConstants.MISSED_CALLS_LABEL, badgeCall);


                if (notifyMissed) {
                    Intent intent = new Intent(AppConstants.MISSED_PUSH_NOTIFY);
                    // The first character of the note and of the number is dropped, so "+123"
                    // becomes "123". The alias is a single space when there is no number.
                    String displayNumber = item.getNote().substring(1, item.getNote().length());
                    String aliasNumber = item.getNumber() != null ? item.getNumber().substring(1, item.getNumber().length()) : " ";
                    intent.putExtra(AppConstants.MISSED_CALL_DISPLAY_NUMBER, displayNumber);
                    intent.putExtra(AppConstants.MISSED_CALL_ALIAS_NUMBER, aliasNumber);
                    ZangiApplication.getContext().sendBroadcast(intent);
                }
            }

            result = added;
        }
        return result;
    }

    @Override
    public void deleteRecent(String number) {
        getStorageService().deleteRecentsByNumber(number);
    }

    @Override
    public void clearRecents() {
        // The badge count is reset and a badge refresh is broadcast before the stored recents are
        // deleted. The per-number missed map is left as it is.
        AppServices.getInstance().getConfigurationService().putInt(AppConstants.MISSED_CALLS_LABEL, 0);
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenRecent.badge"));
        getStorageService().deleteAllRecents();
    }

    public List<RecentItem> getRecents() {
        return getStorageService().getAllRecents();
    }

    @Override
    public List<RecentGroup> getRecentGroups(boolean missedOnly) {
        List<RecentGroup> result = new ArrayList<>();
        List<RecentItem> items = null;
        // With missedOnly only missed calls are grouped; otherwise all recents are.
        if (missedOnly) {
            items = getStorageService().getMissedRecents();
        } else {
            items = getRecents();
        }
        RecentGroup lastGroup = null;
        String lastContact = null;
        Date currentDate = null;
        RecentType lastRecentType = null;
        String zipCode = PhoneUtils.getZipCode();

        for (RecentItem item : items) {
            String currentContact = item.getContactName();
            int groupCount = result.size();

            // if first group
            if (lastGroup == null) {
                lastGroup = createRecentGroup(currentContact, item);
                result.add(lastGroup);
                currentDate = new Date(item.getStartTime());
            } else {

                if (lastContact == null) {
                    // The first group is created before any contact to compare with exists, so its
                    // parsed summary is filled in lazily here.
                    lastContact = PhoneUtils.parseNumber(lastGroup.getSummary(), zipCode, true);
                }
                boolean isSameDate = false;
                if (currentDate != null) {
                    // Year, month and day of month are compared, so the comparison is by calendar date.
                    Date itemDate = new Date(item.getStartTime());
                    isSameDate = itemDate.getYear() == currentDate.getYear()
                            && itemDate.getMonth() == currentDate.getMonth()
                            && itemDate.getDate() == currentDate.getDate();
                }
                // A null contact never equals anything, so each item without a contact name starts
                // its own group.
                boolean isSameContact = currentContact != null && currentContact.equals(lastContact);

                // A new group starts when the contact differs, the date differs, or the item's
                // missed status differs from the previous item. For example, A missed, A missed, A
                // incoming, B incoming on one day gives [A missed ×2], [A incoming], [B incoming].
                if (!isSameContact || (isSameContact && !isSameDate)
                        || (isSameContact && isSameDate && item.getType().equals(RecentType.MISSED) && !lastRecentType.equals(RecentType.MISSED))
                        || (isSameContact && isSameDate && !item.getType().equals(RecentType.MISSED) && lastRecentType.equals(RecentType.MISSED))) {
                    //create group for each call
                    lastGroup = createRecentGroup(currentContact, item);
                    result.add(lastGroup);
                    currentDate = new Date(item.getStartTime());
                    lastContact = PhoneUtils.parseNumber(lastGroup.getSummary(), zipCode, true);

                } else {
                    // The group continued here is always the last one added.
                    lastGroup = result.get(groupCount - 1);
                }
            }
            // Recorded for the missed-status test on the next item; it is always set before that
            // test first runs.
            lastRecentType = item.getType();
            lastGroup.addItem(item);
        }

        return result;
    }

    private RecentGroup createRecentGroup(String groupTitle, RecentItem item) {
        RecentGroup group = new RecentGroup();
        group.setSummary(item.getNote());
        group.setType(item.getType());
        group.setTimestamp(item.getStartTime());
        // The title is the formatted start time of the group's first item. The summary holds that
        // item's raw note.
        group.setTitle(TimeFormatter.formatTimestamp(group.getTimestamp(), ZangiApplication.getContext()));
        return group;
    }

    /**
     * start and stop hold no work and report success.
     */
    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    private static class InstanceHolder {
        private static final RecentCallManager instance = new RecentCallManager();
    }

}
