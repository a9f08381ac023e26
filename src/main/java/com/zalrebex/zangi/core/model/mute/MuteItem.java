/*
 * Records a mute setting for a chat: the chat's id string, a conversation id, a number id, the
 * chosen MuteDuration, the start time and the length in milliseconds. Items are read from database
 * rows through the Cursor constructor and written back through toContentValues, which uses the
 * same column names. create and fromSmsItem build new items and fill delta from getDurationMillis,
 * and the mute ends at muteTime plus delta.
 */
package com.zalrebex.zangi.core.model.mute;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.io.Serializable;

public class MuteItem implements Serializable {
    public static final String TAG = MuteItem.class.getSimpleName();

    private long muteId;
    private String itemStrId;
    private long itemConvId;
    private long itemZnumId;
    private MuteDuration muteType = MuteDuration.NOT_MUTED;
    private long muteTime;
    /**
     * delta is the mute length in milliseconds from getDurationMillis: -1 for MUTED_FOREVER and 0
     * for NOT_MUTED.
     */
    private long delta;

    public MuteItem() {

    }

    /**
     * The cursor must already be on a row. Each column is looked up by name, and the stored
     * mute_type int is turned back into a MuteDuration through fromValue.
     */
    public MuteItem(Cursor cursor) {
        int muteIdIndex = cursor.getColumnIndex("mute_id");
        int itemStrIndex = cursor.getColumnIndex("mute_item_strid");
        int itemConvIndex = cursor.getColumnIndex("mute_item_convid");
        int itemZnumIndex = cursor.getColumnIndex("mute_item_znumid");
        int muteTypeIndex = cursor.getColumnIndex("mute_type");
        int muteTimeIndex = cursor.getColumnIndex("mute_time");
        int deltaIndex = cursor.getColumnIndex("mute_delta");

        setMuteId(cursor.getLong(muteIdIndex));
        setItemStrId(cursor.getString(itemStrIndex));
        setItemConvId(cursor.getLong(itemConvIndex));
        setItemZnumId(cursor.getLong(itemZnumIndex));
        setMuteType(MuteDuration.fromValue(cursor.getInt(muteTypeIndex)));
        setMuteTime(cursor.getLong(muteTimeIndex));
        setDelta(cursor.getLong(deltaIndex));
    }

    public long getDelta() {
        return delta;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    public void setMuteId(long muteId) {
        this.muteId = muteId;
    }

    public String getItemStrId() {
        return itemStrId;
    }

    public void setItemStrId(String itemStrId) {
        this.itemStrId = itemStrId;
    }

    public long getItemConvId() {
        return itemConvId;
    }

    public void setItemConvId(long itemConvId) {
        this.itemConvId = itemConvId;
    }

    public long getItemZnumId() {
        return itemZnumId;
    }

    public void setItemZnumId(long itemZnumId) {
        this.itemZnumId = itemZnumId;
    }

    public MuteDuration getMuteType() {
        return muteType;
    }

    public void setMuteType(MuteDuration muteType) {
        this.muteType = muteType;
    }

    public long getMuteTime() {
        return muteTime;
    }

    public void setMuteTime(long muteTime) {
        this.muteTime = muteTime;
    }

    /**
     * mute_id is not put into the values, so these values never set the row id. mute_type is
     * stored as the enum's int value.
     */
    public static ContentValues toContentValues(MuteItem muteItem) {
        ContentValues values = new ContentValues();
        values.put("mute_item_strid", muteItem.getItemStrId());
        values.put("mute_item_convid", muteItem.getItemConvId());
        values.put("mute_item_znumid", muteItem.getItemZnumId());
        values.put("mute_type", muteItem.getMuteType().getValue());
        values.put("mute_time", muteItem.getMuteTime());
        values.put("mute_delta", muteItem.getDelta());
        return values;
    }

    /**
     * Leaves muteId, itemConvId and itemZnumId at 0. For MUTED_60_MIN, delta becomes 3,600,000.
     */
    public static MuteItem create(String itemStrId, MuteDuration muteType, long timeNow) {
        MuteItem item = new MuteItem();
        item.muteType = muteType;
        item.itemStrId = itemStrId;
        item.muteTime = timeNow;
        item.delta = getDurationMillis(muteType);
        return item;
    }

    /**
     * Returns null when the conversation is null, when its JID is empty, or when stripping prefix
     * symbols yields null. Otherwise the stripped JID becomes itemStrId and the conversation id
     * becomes itemConvId.
     */
    public static MuteItem fromSmsItem(ChatConversation smsItem, MuteDuration muteType, long timeNow) {
        MuteItem muteItem = null;
        if (smsItem != null && !StringUtils.isEmptyString(smsItem.getConversationJid())) {
            String s = PhoneUtils.stripPrefixSymbols(smsItem.getConversationJid());
            if (s != null) {
                muteItem = MuteItem.create(s, muteType, timeNow);
                muteItem.itemConvId = smsItem.getId();
            }
        }
        return muteItem;
    }

    /**
     * Example: MUTED_8_HRS gives 1000 * 60 * 60 * 8 = 28,800,000 ms, and MUTED_FOREVER gives the
     * marker -1.
     */
    public static long getDurationMillis(MuteDuration duration) {
        switch (duration) {
            case MUTED_15_MIN:
                return 1000 * 60 * 15L;
            case MUTED_60_MIN:
                return 1000 * 60 * 60L;
            case MUTED_8_HRS:
                return 1000 * 60 * 60 * 8L;
            case MUTED_24_HRS:
                return 1000 * 60 * 60 * 24L;
            case MUTED_FOREVER:
                return -1;
            case NOT_MUTED:
            default:
                return 0;
        }
    }

    /**
     * With MUTED_15_MIN starting at 1,000,000, the end is 1,900,000. For MUTED_FOREVER the -1
     * makes the result muteTime - 1, and for NOT_MUTED the result equals muteTime.
     */
    public long getMuteEndTime() {
        return muteTime + delta;
    }

    /**
     * True for every duration except NOT_MUTED, the only constant with ordinal 0. It does not
     * check muteTime or delta against the clock.
     */
    public Boolean isMuted() {
        return muteType.ordinal() > 0;
    }

    public enum MuteDuration implements Serializable {
        NOT_MUTED(0),
        MUTED_15_MIN(1),
        MUTED_60_MIN(2),
        MUTED_8_HRS(3),
        MUTED_24_HRS(4),
        MUTED_FOREVER(5);

        private final int value;
        private static MuteDuration[] VALUES = values();

        MuteDuration(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Indexes the values array directly, which works because each value equals its constant's
         * ordinal. A value outside 0 to 5 throws ArrayIndexOutOfBoundsException.
         */
        public static MuteDuration fromValue(int value) {
            return VALUES[value];
        }
    }
}
