/*
 * Holds one recent-call entry: its type, contact name and number, a record id, start and end
 * times, a duration, and free-text note and extra fields. The media handler field is transient, so
 * it is dropped when the object is serialized and is null on a copy read back.
 */
package com.zalrebex.zangi.core.model.recent;

import com.zalrebex.zangi.core.media.MediaHandler;

import java.io.Serializable;

public class RecentItem implements Serializable {

    private RecentType type;
    private String contactName;
    private long recordId;
    private String number;
    private long startTime;
    private long endTime;
    /**
     * Starts at -1 rather than 0, so an item whose duration was never set can be told apart from a
     * zero-length one.
     */
    private long duration = -1;
    /**
     * Note and extra start as empty strings, so reads give a non-null value until a setter stores
     * null.
     */
    private String note = "";
    private String extra = "";

    private transient MediaHandler mediaController;

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setMediaController(MediaHandler mediaController) {
        this.mediaController = mediaController;
    }

    public RecentType getType() {
        return type;
    }

    public void setType(RecentType type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactName() {
        return contactName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
