/*
 * A contact number with a contact name attached, keeping its own external id field that the
 * overridden getter and setter use in place of the inherited one; its ordering sorts entries by
 * contact name without regard to case.
 */
package com.zalrebex.zangi.core.model.contact;

import java.util.Objects;

public class ZangiFavoriteNumber extends ZangiNumber {
    private String contactName;
    /**
     * Backs getContactExtId and setContactExtId, so the id stored in ZangiNumber's own field is
     * not read or written through this class.
     */
    private long favoriteContactExtId;

    public ZangiFavoriteNumber() {
        super();
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    @Override
    public long getContactExtId() {
        return favoriteContactExtId;
    }

    @Override
    public void setContactExtId(long contactExtId) {
        this.favoriteContactExtId = contactExtId;
    }

    @Override
    public int compareTo(ZangiNumber another) {
        ZangiFavoriteNumber anotherFav = (ZangiFavoriteNumber) another;
        if (anotherFav != null) {
            // Equal when ids match, or when both the number and the external id match; numbers are
            // compared by content.
            if (this.getId() == anotherFav.getId() || (Objects.equals(this.getE164Number(), anotherFav.getE164Number()) && this.getContactExtId() == anotherFav.getContactExtId())) {
                return 0;
            }
            int res = this.getContactName().compareToIgnoreCase(anotherFav.getContactName());
            // A name tie returns 1 rather than 0, so only the id or number check above reports
            // equality; "Ann" against "ann" gives 1.
            return (res != 0) ? res : 1;
        }
        return 1;
    }
}
