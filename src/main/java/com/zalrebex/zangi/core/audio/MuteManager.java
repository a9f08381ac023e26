/*
 * Keeps per-conversation mute state in the account manager's store and sends a mute-changed
 * broadcast whenever that state is set, cleared or checked. mute and unmute build a MuteItem
 * stamped with the current time, then add it to or delete it from the store. A single shared Timer
 * polls the stored items every two seconds. checkExpiry removes timed mutes whose end has passed
 * and reports them as not muted. getMuteInfo and getMuteType also run checkExpiry, so a lookup
 * can delete an expired item.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;

import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.mute.MuteItem.MuteDuration;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.service.MessageStatusManager;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MuteManager extends BaseService implements MessageStatusManager {

    private final String TAG = MuteManager.class.getCanonicalName();
    /**
     * Shared by both start methods: non-null means a polling timer is already scheduled, so later
     * start calls add nothing.
     */
    Timer muteTimer = null;

    public static MuteManager getInstance() {
        return MuteManager.InstanceHolder.instance;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean mute(final ChatConversation conversation, MuteDuration muteType) {
        boolean result = false;
        final MuteItem muteItem = MuteItem.fromSmsItem(conversation, muteType, now());
        // MuteItem.fromSmsItem can return null, and then nothing is stored, broadcast or
        // scheduled.
        if (muteItem == null) {
            return false;
        }
        if (getStorageService().addMuteItem(muteItem)) {
            result = true;
            sendMuteChangedBroadcast(muteItem, conversation.getId(), muteItem.getItemStrId(), muteType);
        }
        // The timer is started whether or not the add succeeded. If a timer already exists, this
        // call does nothing, so its conversation is never polled by that timer.
        startMuteTimerFor(conversation);
        return result;
    }

    @Override
    public boolean unmute(final ChatConversation conversation) {
        boolean result = false;
        // The item is built only as a key for the delete; its NOT_MUTED type and time are not
        // kept.
        MuteItem muteItem = MuteItem.fromSmsItem(conversation, MuteDuration.NOT_MUTED, now());
        if (muteItem == null) {
            return false;
        }

        if (getStorageService().deleteMuteItem(muteItem)) {
            result = true;

            sendMuteChangedBroadcast(muteItem, conversation.getId(), muteItem.getItemStrId(), MuteDuration.NOT_MUTED);
        }
        return result;
    }

    @Override
    public synchronized void startMuteTimerFor(final ChatConversation conversation) {
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.info(TAG, "mute timer create");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Logger.info(TAG, "mute timer tick");

                    List<MuteItem> muteItems = getStorageService().getAllMuteItems();
                    for (MuteItem item : muteItems) {
                        // Only items of the conversation captured when this timer was created are
                        // checked. The other stored items are left alone.
                        if (conversation != null && item != null && item.getItemConvId() == conversation.getId()) {
                            checkExpiry(item);
                        }
                    }
                    // The stop test re-reads the full store under the lock, not the filtered
                    // items. The timer keeps
                    // running while any conversation has a stored mute.
                    synchronized (MuteManager.this) {
                        if (getStorageService().getAllMuteItems().size() <= 0) {
                            stopMuteTimer();
                        }
                    }
                }
            };
            // The task first runs 2000 ms after scheduling and then every 2000 ms, on the Timer's
            // own thread.
            muteTimer.schedule(task, 2000, 2000);
        }
    }

    @Override
    public synchronized void startMuteTimer() {
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.info(TAG, "mute timer create");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Logger.info(TAG, "mute timer tick");

                    List<MuteItem> muteItems = getStorageService().getAllMuteItems();
                    for (MuteItem item : muteItems) {
                        if (item != null) {
                            checkExpiry(item);
                        }
                    }
                    synchronized (MuteManager.this) {
                        if (getStorageService().getAllMuteItems().size() <= 0) {
                            stopMuteTimer();
                        }
                    }
                }
            };
            muteTimer.schedule(task, 2000, 2000);
        }
    }

    @Override
    public synchronized void stopMuteTimer() {
        if (muteTimer != null) {
            Logger.info(TAG, "mute timer destroy");
            muteTimer.cancel();
            // Clearing the field lets the next start call create a new timer.
            muteTimer = null;
        }
    }

    @Override
    public MuteItem getMuteItem(ChatConversation conversation) {
        return conversation == null ? null : getMuteInfo(conversation.getConversationJid());
    }

    public MuteItem getMuteInfo(String numberOrEmailOrGroupId) {
        MuteItem muteItem = null;
        if (!StringUtils.isEmptyString(numberOrEmailOrGroupId)) {
            // Both lookups strip prefix symbols before querying, so getMuteInfo and getMuteType
            // look up the same key form.
            numberOrEmailOrGroupId = PhoneUtils.stripPrefixSymbols(numberOrEmailOrGroupId);
            muteItem = getStorageService().getMuteItem(numberOrEmailOrGroupId);
            muteItem = checkExpiry(muteItem);
        }
        return muteItem;
    }

    /**
     * Timed types stay while muteTime + delta is still ahead of now. For example, muteTime 1000
     * with delta 900000 stays in force until now reaches 901000. Returns the item if it is still
     * muted, or null after deleting it.
     */
    private MuteItem checkExpiry(MuteItem muteItem) {
        if (muteItem == null) {
            return null;
        }
        long muteTime = muteItem.getMuteTime();
        long delta = muteItem.getDelta();
        long currentTime = now();

        switch (muteItem.getMuteType()) {
            case MUTED_8_HRS:
            case MUTED_24_HRS:
            case MUTED_60_MIN:
            case MUTED_15_MIN:

                // only if mute is in force
                if (muteTime + delta > currentTime) {
                    // An active timed mute is re-broadcast with its own type on every check, which
                    // means every two seconds while a timer covers it.
                    sendMuteChangedBroadcast(muteItem, muteItem.getItemConvId(), muteItem.getItemStrId(), muteItem.getMuteType());

                    break;
                }
            // Timed mutes that have expired fall through into this case. They are broadcast as
            // NOT_MUTED and deleted from the store.
            case NOT_MUTED:
                sendMuteChangedBroadcast(muteItem, muteItem.getItemConvId(), muteItem.getItemStrId(), MuteDuration.NOT_MUTED);
                getStorageService().deleteMuteItem(muteItem);
                muteItem = null;
                break;
            // A permanent mute never expires, and no broadcast is sent for it.
            case MUTED_FOREVER:

                break;
            default:
                sendMuteChangedBroadcast(muteItem, muteItem.getItemConvId(), muteItem.getItemStrId(), MuteDuration.NOT_MUTED);
                getStorageService().deleteMuteItem(muteItem);
                muteItem = null;
        }

        return muteItem;
    }

    @Override
    public MuteDuration getMuteDuration(ChatConversation conversation) {
        return conversation == null ? null : getMuteType(conversation.getConversationJid());
    }

    @Override
    public MuteDuration getMuteType(String numberOrEmailOrGroupId) {
        // The result is null for an empty key, or when nothing is stored for that key.
        MuteDuration muteType = null;
        if (!StringUtils.isEmptyString(numberOrEmailOrGroupId)) {
            numberOrEmailOrGroupId = PhoneUtils.stripPrefixSymbols(numberOrEmailOrGroupId);
            MuteItem muteItem = getStorageService().getMuteItem(numberOrEmailOrGroupId);
            muteItem = checkExpiry(muteItem);
            muteType = muteItem == null ? null : muteItem.getMuteType();
        }
        return muteType;
    }

    private void sendMuteChangedBroadcast(MuteItem muteItem, Long conversationId, String numberOrEmailOrGroupId, MuteDuration muteType) {

        Intent intent = new Intent("com.zalrebex.wispapp.MUTE_CHANGED");
        intent.putExtra("com.zalrebex.wispapp.MUTE_CHANGED_TYPE", muteType);
        intent.putExtra("com.zalrebex.wispapp.MUTE_CHANGED_CONVID", conversationId);

        // Receivers get 0 as the end time when no item is passed.
        long timetillWhen = 0;
        if (muteItem != null) {
            timetillWhen = muteItem.getMuteEndTime();
        }

        intent.putExtra("com.zalrebex.wispapp.MUTE_CHANGED_TILL_WHEN", timetillWhen);
        context.sendBroadcast(intent);
    }

    /**
     * The instance is created once, by class initialization, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final MuteManager instance = new MuteManager();
    }

    /**
     * start and stop hold no work and report success; stop does not cancel the mute timer.
     */
    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
