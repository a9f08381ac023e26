/*
 * Contract for contacts: lookups by number, external id or filter, a contact cache keyed by
 * number, favorites, and checks of the phone's contacts for changes. cacheContact,
 * getCachedContact and isCached all take the number string as their key, so a contact cached under
 * one number format is only found again under that same string. Lookups by id take a boxed Long,
 * so null can be passed.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;
import java.util.SortedSet;

public interface ContactManager extends ServiceStatus {
    void cacheContact(String number, ZangiContact contact);

    ZangiContact getCachedContact(String number);

    boolean isCached(String number);

    void saveContactFlagged(ZangiContact zangiContact, boolean flag);

    void unsetFavorite(ZangiFavoriteNumber favorite);

    List<ZangiContact> getAllContacts();

    /**
     * Returns phone contacts that have no entry in the number-keyed cache.
     */
    List<ZangiContact> getPhoneContactsNotInCache();

    ZangiContact getContact(Long extId);

    ZangiContact getContactWithDetails(Long extId);

    List<ZangiContact> getZangiContacts();

    Integer getZangiContactsCount();

    /**
     * The filter and the key string together narrow which numbers come back.
     */
    List<ZangiNumber> getNumbers(ContactFilter filter, String key);

    void checkZangiNumbers(List<String> numbers);

    /**
     * Returns a SortedSet, so favorites come back in the set's ordering, and two favorites that
     * compare equal are kept only once.
     */
    SortedSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter);

    ZangiContact getPhoneContact(String number);

    ZangiContact findContactByNumber(String number);

    ZangiContact findContact(String number);

    List<ZangiContact> searchContacts(String search, int type, boolean onlyNumber);

    void checkContactsForChanges();

    void checkContactsWithoutChanges();

    void diffContactsInBackground();
}
