/*
 * Holds one sticker entry: title, version, sort order, id and pack id. StickerDetailFragment fills
 * these from configuration entries through the setters, and the values are read back through the
 * matching getters; nothing else is stored or computed.
 */
package com.zalrebex.wispapp.screens.stikers;

public class StickerItem {
    String title;
    int version;
    int sortOrder;
    int id;
    int packId;

    public void setId(int id) {
        this.id = id;
    }

    public void setPackId(int packId) {
        this.packId = packId;
    }

    public int getId() {
        return id;
    }

    public int getPackId() {
        return packId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getTitle() {
        return title;
    }


    public int getVersion() {
        return version;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
