/*
 * Holds a group of recent-call entries that share display text (title, subtitle and summary), a
 * type and a timestamp. Items go in through addItem, which also raises count. Count matches the
 * list size only while callers add through addItem and not through the list that getItems returns.
 */
package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecentGroup implements Serializable {
    private RecentType type;
    /**
     * Has no setter; only addItem raises it, by one per call, with duplicates counted too.
     */
    private int count;
    private long timestamp;

    private String title;
    private String subtitle;
    private String summary;

    private List<RecentItem> items = new ArrayList<RecentItem>();

    public RecentType getType() {
        return type;
    }

    public void setType(RecentType type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void addItem(RecentItem item) {
        this.items.add(item);
        this.count++;
    }

    public List<RecentItem> getItems() {
        return items;
    }
}
