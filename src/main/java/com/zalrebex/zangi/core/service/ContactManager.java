package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;
import java.util.SortedSet;

/**
 * Contact store; it also finds contacts by number, id, external id or name.
 */
public interface ContactManager extends ServiceStatus {
    void updateContact(ZangiContact contact, boolean b);
    void reload();
    List<ZangiNumber> getNumbers(ContactFilter filter,  String contact);
    /**
     * The offset allows paging through results that match the query.
     */
    List<ZangiContact> getContacts(final String query, int offset, boolean bothNumberAndEmail);
    ZangiContact getContact(Long id);
    ZangiContact getContactByNumber(String fullNumber);
    SortedSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter);
    void addFavoriteNumber(ZangiFavoriteNumber zangiFavoriteNumber);
    /**
     * Adds or replaces the contact held under the given key.
     */
    void putContact(String key, ZangiContact contact);
    void removeContacts(List<String> numbers);
    void clear();
    boolean hasContact(String number);
    ZangiContact findContact(String contactId);
    ZangiContact getContactById(Long contactId);
    ZangiContact getContactByExtId(String phoneId);
    ZangiContact findContactByName(String name);
    void saveAll();
    List<ZangiContact> getAllContacts();
    List<ZangiContact> getZangiContacts();
    List<ZangiContact> getFavoriteContacts();
    /**
     * Returns a boxed Integer, so callers must handle a possible null before unboxing.
     */
    Integer getContactsCount();
}
