/*
 * Serializable bean describing one sticker package as shown in a list, with display text, a price
 * kept as a string, a list position and three boxed flags. Setters store values as given, and no
 * field is derived from another.
 */
package com.zalrebex.zangi.core.model.http;

import java.io.Serializable;

public class StickerListItem implements Serializable {
    /**
     * Fields without private are package-private, so same-package code can change them without the
     * setters.
     */
    int stickerPackageId;
    String author;
    /**
     * Kept as text rather than a number, so any arithmetic on it needs parsing by the caller.
     */
    String price;
    String stickerCategory;
    String desc;
    String name;
    int count;
    String url;
    /**
     * count and position start at 0, and nothing checks their range.
     */
    int position;

    String prodId;
    String country;
    /**
     * free, purchased and featured are boxed and start null, so unboxing their getters into a
     * boolean throws NullPointerException until they are set; comparing against Boolean.TRUE
     * avoids that.
     */
    Boolean free;
    private Boolean purchased;

    private Boolean featured;

    public String getProdId() {
        return prodId;
    }

    public Boolean getFree() {
        return free;
    }

    public void setFree(Boolean free) {
        this.free = free;
    }

    public String getCountry() {
        return country;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setStickerPackageId(int stickerPackageId) {
        this.stickerPackageId = stickerPackageId;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStickerPackageId() {
        return stickerPackageId;
    }

    public String getAuthor() {
        return author;
    }

    public String getPrice() {
        return price;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public String getDesc() {
        return desc;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getUrl() {
        return url;
    }

    public int getPosition() {
        return position;
    }

    public Boolean getPurchased() {
        return purchased;
    }

    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }

	public Boolean getFeatured() {
		return featured;
	}

	public void setFeatured(Boolean featured) {
		this.featured = featured;
	}
}
