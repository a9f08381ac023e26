/*
 * Keeps the app's stored contact list in step with the device address book and with the server. A
 * ContentObserver on the contacts URI debounces change notifications with a two-second timer, then
 * marks hasChanges and cacheReady and calls syncIfNeeded. When the app is in the foreground,
 * contacts permission is granted and the SYNCING preference is false, syncIfNeeded submits
 * syncContacts to the main executor. syncContacts does a full import while SYNC_DONE is false, and
 * otherwise diffs phone contacts against stored ones, pushing additions, updates and deletions
 * through HttpServiceClient. Read methods overlay stored Zangi flags and profiles onto freshly
 * loaded phone contacts, and a per-number cache guarded by contactMapLock is cleared, with UI
 * broadcasts, whenever stored contacts change.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.service.ContactManager;
import com.zalrebex.zangi.core.service.ProfileManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * getInstance returns one instance built by the holder class, but the constructor is public too,
 * so further instances can be created, each with its own timer and observer while sharing the
 * static isObserverRegistered flag.
 */
public class ContactsSyncManager extends BaseService implements ContactManager {
    private static final String TAG = ContactsSyncManager.class.getCanonicalName();

    private boolean isSyncing;
    /**
     * Set by start and cleared by stop; start returns early while it is true, and syncDiffContacts
     * checks it after each contact so it can stop partway.
     */
    private boolean isStarted;
    /**
     * Set by the observer's timer task and cleared by syncIfNeeded when it submits a sync;
     * checkContactsForChanges uses it to tell whether the address book changed while no sync ran.
     */
    private boolean hasChanges;
    /**
     * False after an address book change; the next foreground syncIfNeeded then clears the cache
     * and broadcasts before syncing. Starting as true lets the first call skip that step.
     */
    private boolean cacheReady;

    /**
     * Replaced on every change notification because a cancelled java.util.Timer cannot schedule
     * any further tasks.
     */
    Timer timer;

    /**
     * The holder class is initialized by the JVM on first access, so the instance is created
     * lazily and exactly once, with no locking here.
     */
    public static ContactsSyncManager getInstance() {
        return InstanceBuilder.instance;
    }

    public ContactsSyncManager() {
        isSyncing = false;
        isStarted = false;
        hasChanges = false;
        cacheReady = true;
        timer = new Timer();
        contactsObserver = new ContactsObserver();
    }

    private static class InstanceBuilder {
        private static final ContactsSyncManager instance = new ContactsSyncManager();
    }

    /**
     * Keyed by the number string exactly as callers pass it; no normalization happens here, so two
     * spellings of one number give two entries. Every access goes through contactMapLock.
     */
    private Map<String, ZangiContact> contactMap = new HashMap<>();
    private final Object contactMapLock = new Object();

    /**
     * The first entry for a number wins; later calls with the same number leave the existing
     * contact in place. A null contact is stored as a value, after which isCached reports true for
     * that number.
     */
    @Override
    public void cacheContact(String number, ZangiContact contact) {
        synchronized (contactMapLock) {
            if (!contactMap.containsKey(number)) {
                contactMap.put(number, contact);
            }
        }
    }

    /**
     * Returns null both when the number is absent and when null was cached for it; isCached tells
     * these apart.
     */
    @Override
    public ZangiContact getCachedContact(String number) {
        ZangiContact contact = null;
        synchronized (contactMapLock) {
            if (contactMap.containsKey(number)) {
                contact = contactMap.get(number);
            }
        }
        return contact;
    }

    @Override
    public boolean isCached(String number) {
        boolean cached = false;
        synchronized (contactMapLock) {
            if (contactMap.containsKey(number)) {
                cached = true;
            }
        }
        return cached;
    }

    /**
     * The profile clear runs outside the lock and on every call, even when the map was already
     * empty, so clearing the cache also drops ProfileManager's profiles.
     */
    public void clearContactCache() {
        synchronized (contactMapLock) {
            if (contactMap.size() > 0) {
                Logger.debug(TAG, "PROF_ILE clearContactMap");
                contactMap.clear();
            }
        }
        AppServices.getInstance().getProfileManager().clearProfiles();
    }

    /**
     * Serializes searchContacts calls only; syncContacts locks the instance monitor instead, so a
     * search can run while a sync is in progress.
     */
    private final Object searchLock = new Object();

    /**
     * Declared synchronized, so two executor tasks that both got past the SYNCING check queue up
     * here instead of running together.
     */
    private synchronized void syncContacts() {
        boolean syncDone = getPreferences().getBoolean(AppConstants.SYNC_DONE, false);
        Logger.info(TAG, "syncing contacts: syncing = " + String.valueOf(isSyncing) + ", sync_done = " + String.valueOf(syncDone) + ", changes = " + String.valueOf(hasChanges));

        // The SYNCING preference, not the isSyncing field, is what syncIfNeeded and
        // diffContactsInBackground check to avoid starting a second run. It is reset below, but an
        // exception thrown out of compareContacts would leave it true until start
        // clears it.
        getPreferences().putBoolean(AppConstants.SYNCING, true, true);

        // After a successful first import, each later run diffs; the UI is refreshed only when the
        // diff found at least one addition, update or deletion.
        if (syncDone) {
            boolean isChanged = compareContacts();
            if (isChanged)
                invalidateContactsCache(true);
        } else {
            importPhoneContacts();
        }
        getPreferences().putBoolean(AppConstants.SYNCING, false, true);
    }

    /**
     * Sends every phone contact to the server and replaces the stored table with what comes back.
     * An empty phone list returns before SYNC_DONE is touched, and a null set or contact list
     * stores nothing, so the next sync tries a full import again. Any exception forces SYNC_DONE
     * to false.
     */
    private void importPhoneContacts() {
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneDisplayContacts(context, false);
        if (phoneContacts.size() <= 0) {
            Logger.info(TAG, "phone contacts size = 0");
            return;
        }

        ZangiContactsSet contSet;
        try {
            Logger.info(TAG, "trying to import contacts");
            contSet = ContactsHelper.importContacts(phoneContacts);

            long t = System.currentTimeMillis();
            Logger.info(TAG, "Duration import startTime");

            if (contSet != null) {
                List<ZangiContact> zangiContacts = contSet.getContacts();
                if (zangiContacts != null) {
                    // On API 18 and above compareContacts compares modified dates, so the stored
                    // records must carry the phone's dates; below that it compares versions and
                    // the dates are not copied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        copyModifiedDates(phoneContacts, zangiContacts);
                    }

                    // Profiles are synced before the stored rows are deleted and rewritten, so the
                    // whole table is replaced by the server's result in one pass.
                    AppServices.getInstance().getProfileManager().syncProfilesFromServer(zangiContacts);
                    getStorageService().deleteAllContacts();
                    getStorageService().saveContacts(zangiContacts, true);

                    getPreferences().putBoolean(AppConstants.SYNC_DONE, true, true);
                    // The server's sync time becomes the starting point that syncDiffContacts
                    // sends on its next diff request.
                    getPreferences().putLong(AppConstants.LAST_SYNC_TIME, contSet.getSyncTyme(), true);

                    long t2 = System.currentTimeMillis();
                    Logger.info(TAG, "Duration import = " + (t2 - t));

                    invalidateContactsCache(true);
                    Logger.info(TAG, "contacts imported succesfully");
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "contacts NOT imported: " + ex.getMessage());
            getPreferences().putBoolean(AppConstants.SYNC_DONE, false, true);
        }
    }

    /**
     * Matches by extId with nested loops, so cost grows with the product of the two list sizes;
     * server contacts with no phone match keep the date they already had.
     */
    private void copyModifiedDates(List<ZangiContact> phoneContacts, List<ZangiContact> zangContacts) {
        for (ZangiContact zangiContact : phoneContacts) {
            for (ZangiContact contact : zangContacts) {
                if (zangiContact.getExtId().equals(contact.getExtId())) {
                    contact.setModifiedDate(zangiContact.getModifiedDate());
                }
            }
        }
    }

    /**
     * Three-way diff keyed by extId between stored contacts and current phone contacts. It returns
     * true when any of the three lists is non-empty, even if the matching server call then failed
     * and nothing was stored.
     */
    private boolean compareContacts() {
        boolean isUpdated = false;
        Logger.info(TAG, "Trying to COMPARE contacts");
        List<ZangiContact> zangiList = getStorageService().getContacts();

        List<ZangiContact> phoneList = ContactsHelper.getPhoneDisplayContacts(context, false);

        List<Long> newContacts = new ArrayList<>();
        List<ZangiContact> updatedContacts = new ArrayList<>();
        List<Long> deletedContacts = new ArrayList<>();

        // collect new and updated
        for (ZangiContact contact : phoneList) {
            Long extId = contact.getExtId();
            ZangiContact found = null;
            // The loop does not break, so when storage holds duplicate extIds the last match is
            // used.
            for (ZangiContact zangiContact : zangiList) {
                if (zangiContact.getExtId().equals(extId)) {
                    found = zangiContact;
                }
            }
            if (found != null) {
                boolean contactsUpdated = false;
                boolean serverUpdated = false;
                // Example: a phone contact with modified date 5000 against a stored copy with 4000
                // counts as updated; 4000 against 4000 does not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    contactsUpdated = contact.getModifiedDate() > found.getModifiedDate();
                } else {
                    contactsUpdated = contact.getVersion() > found.getVersion();
                }
                if (contactsUpdated) {
                    // Status 1 marks an update that still has to reach the server; the stored
                    // object is marked too so the check below picks it up.
                    contact.setStatus(1);
                    found.setStatus(1);
                    contact.setId(found.getId());
                }

                // A stored contact whose status is already 1 is sent again even when its date or
                // version has not moved, so an earlier update left at status 1 is retried.
                serverUpdated = (found.getStatus() == 1);
                if (serverUpdated) {
                    contact.setId(found.getId());
                    contact.setStatus(found.getStatus());
                    updatedContacts.add(contact);
                }

            } else {
                newContacts.add(extId);
            }
        }

        // collect deleted
        for (ZangiContact zangiContact : zangiList) {
            Long extId = zangiContact.getExtId();
            boolean found = false;
            for (ZangiContact contact : phoneList) {
                if (contact.getExtId().equals(extId)) {
                    found = true;
                }
            }
            if (!found) {
                deletedContacts.add(extId);
            }
        }

        // add on server + account
        if (newContacts.size() > 0) {
            isUpdated = true;
            Logger.info(TAG, "added contacts count = " + String.valueOf(newContacts.size()));
            List<ZangiContact> addedContacts = fetchAddedContacts(newContacts, phoneList);
            if (addedContacts != null) {
                AppServices.getInstance().getProfileManager().syncProfilesFromServer(addedContacts);
                // Cleared after the profile sync so later lookups reload from storage rather than
                // from entries built before these contacts existed.
                clearContactCache();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    copyModifiedDates(phoneList, addedContacts);
                }

                getStorageService().saveContacts(addedContacts, true);
            }
        } else {
            Logger.info(TAG, "NO ADDED CONTACTS");
        }

        // update on server + account
        if (updatedContacts.size() > 0) {
            isUpdated = true;
            Logger.info(TAG, "updated contacts count = " + String.valueOf(updatedContacts.size()));
            List<ZangiContact> resultContacts = fetchUpdatedContacts(updatedContacts);
            if (resultContacts != null) {
                AppServices.getInstance().getProfileManager().syncProfilesFromServer(resultContacts);
                clearContactCache();

                // An empty list comes from a FAILED result whose message mentions "invalid" or
                // "contact", or from a success with an empty body; the phone contacts are then
                // saved locally as they are, still carrying status 1.
                if (resultContacts.size() == 0) {
                    for (ZangiContact contact : updatedContacts) {
                        saveContact(contact);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        copyModifiedDates(phoneList, resultContacts);
                    }
                    // Contacts returned by the server are reset to status 0 before saving, so they
                    // are not sent again on the next diff.
                    for (ZangiContact zangiContact : resultContacts) {
                        zangiContact.setStatus(0);
                        getStorageService().saveContact(zangiContact, true);
                    }
                }
            }
        } else {
            Logger.info(TAG, "NO UPDATED CONTACTS");
        }

        // delete from server + account
        if (deletedContacts.size() > 0) {
            isUpdated = true;
            Logger.info(TAG, "deleted contacts count = " + String.valueOf(deletedContacts.size()));
            int resultCode = deleteContactsOnServer(deletedContacts, zangiList);
            if (resultCode == 0 || resultCode == -2) {
                for (Long deleted : deletedContacts) {
                    getStorageService().deleteContactById(deleted);
                }
            }
        } else {
            Logger.info(TAG, "NO DELETED CONTACTS");
        }

        return isUpdated;
    }

    /**
     * Maps device extIds to the stored server ids, then asks the server to delete those. Returns 0
     * for a success with any non-null body, whether true or false; -2 for a FAILED result whose
     * lowercased message contains "invalid" or "contact", so "Contact not found" gives -2; and -1
     * for everything else, an IOException included.
     */
    private int deleteContactsOnServer(List<Long> deletedContacts, List<ZangiContact> zangiList) {
        ServiceResult serviceResult = null;
        List<Long> deletedIds = new ArrayList<>();
        for (Long deletedExtId : deletedContacts) {
            for (ZangiContact contact : zangiList) {
                if (deletedExtId.equals(contact.getExtId())) {
                    deletedIds.add(contact.getId());
                }
            }
        }
        try {
            serviceResult = HttpServiceClient.getInstance().deleteContacts(deletedIds, false);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                Boolean isDeleted = (Boolean) serviceResult.getBody();
                if (isDeleted != null) {
                    return 0;
                }
            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED) {
                String msg = serviceResult.getMessage();
                if (msg != null && (msg.toLowerCase().contains("invalid") || msg.toLowerCase().contains("contact"))) {
                    return -2;
                }
            }
        }
        if (serviceResult != null) {
            Logger.info(TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());
        }
        return -1;
    }

    /**
     * Returns the server's list on success with a non-null body, an empty list for a FAILED result
     * whose lowercased message contains "invalid" or "contact", and null for an IOException or any
     * other outcome. compareContacts treats the empty list and null differently.
     */
    private List<ZangiContact> fetchUpdatedContacts(List<ZangiContact> updatedContacts) {
        ServiceResult serviceResult = null;
        List<ZangiContact> resultContacts = null;
        try {
            serviceResult = HttpServiceClient.getInstance().updateContacts(updatedContacts);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                resultContacts = (List<ZangiContact>) serviceResult.getBody();
                if (resultContacts != null) {
                    Logger.info(TAG, "Contacts from server!!!!!" + ((List<ZangiContact>) serviceResult.getBody()).size());
                    return resultContacts;
                }
            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED) {
                String msg = serviceResult.getMessage();
                if (msg != null && (msg.toLowerCase().contains("invalid") || msg.toLowerCase().contains("contact"))) {
                    resultContacts = new ArrayList<>();
                    return resultContacts;
                }
            }
        }
        return null;
    }

    /**
     * Sets status 0 on the matching phone contact objects themselves before sending them. Unlike
     * the update and delete calls, a FAILED result has no message-based fallback: anything but a
     * success with a non-null body returns null.
     */
    private List<ZangiContact> fetchAddedContacts(List<Long> newContacts, List<ZangiContact> phoneList) {
        ServiceResult serviceResult = null;
        List<ZangiContact> resultContacts = null;
        List<ZangiContact> addContacts = new ArrayList<>();
        for (Long extId : newContacts) {
            for (ZangiContact contact : phoneList) {
                if (extId.equals(contact.getExtId())) {
                    contact.setStatus(0);
                    addContacts.add(contact);
                }
            }
        }

        try {
            serviceResult = HttpServiceClient.getInstance().addContacts(addContacts);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
            resultContacts = (List<ZangiContact>) serviceResult.getBody();
            if (resultContacts != null) {
                Logger.info(TAG, "Contacts from server!!!!!" + ((List<ZangiContact>) serviceResult.getBody()).size());
                return resultContacts;
            }
        }
        if (serviceResult != null) {
            Logger.info(TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());
        }
        return null;
    }

    /**
     * Saves with the flag set to false; a null contact is ignored.
     */
    public void saveContact(ZangiContact zangiContact) {
        if (zangiContact != null) {
            getStorageService().saveContacts(Collections.singletonList(zangiContact), false);
        }
    }

    @Override
    public void saveContactFlagged(ZangiContact zangiContact, boolean flag) {
        if (zangiContact != null) {
            getStorageService().saveContact(zangiContact, flag);
        }
    }

    @Override
    public void unsetFavorite(ZangiFavoriteNumber favorite) {
        if (favorite != null) {
            ZangiContact zangiContact = getContact(favorite.getContactExtId());
            List<ZangiNumber> numbers = zangiContact.getNumbers();

            for (ZangiNumber number : numbers) {
                if (favorite.getNumber().equals(number.getNumber()))
                    number.setFavorite(false);
            }

            getStorageService().updateContact(zangiContact, false);
        }
    }

    @Override
    public List<ZangiContact> getAllContacts() {
        List<ZangiContact> list = getStorageService().getZangiContacts();
        List<ZangiContact> managedC = ContactsHelper.getPhoneDisplayContacts(context, true);

        if (list.size() > 0) {
            for (ZangiContact con : list) {
                for (ZangiContact cont : managedC) {
                    if (cont.getExtId().equals(con.getExtId())) {
                        ContactsHelper.applyProfile(cont, ContactsHelper.getNameFlags(cont), con.getPpUriSuffix());
                        cont.setZangi(true);
                    }
                }
            }
        }
        long t = System.currentTimeMillis();
        Logger.debug(TAG, "SORTING start");
        // sort using Comparable interface
        Collections.sort(managedC);
        long t2 = System.currentTimeMillis();
        Logger.debug(TAG, "SORTING end dur = " + (t2 - t));
        return managedC;
    }

    @Override
    public List<ZangiContact> getPhoneContactsNotInCache() {
        List<ZangiContact> list = getStorageService().getZangiContacts();
        List<ZangiContact> managedC = ContactsHelper.getPhoneDisplayContacts(context, false);
        List<ZangiContact> tmp = new ArrayList<ZangiContact>();

        if (list.size() > 0) {
            Iterator<ZangiContact> it = managedC.iterator();
            while (it.hasNext()) {
                ZangiContact cont = it.next();
                int i = 0;
                for (i = 0; i < list.size(); i++) {
                    ZangiContact con = list.get(i);
                    if (cont.getExtId().equals(con.getExtId())) {
                        it.remove();
                        break;
                    }
                }
            }
        } else {
            tmp.addAll(managedC);
        }

        return managedC;
    }

    @Override
    public ZangiContact getContact(Long extId) {
        return getStorageService().getContactByUserId(extId);
    }

    @Override
    public ZangiContact getContactWithDetails(Long extId) {
        ZangiContact contact = null;
        if (extId != null && extId != 0) {
            contact = ContactsHelper.getContactById(context, extId);
            ZangiContact managedC = getContact(extId);
            if (contact != null) {
                if (managedC != null) {
                    ContactsHelper.applyProfile(contact, ContactsHelper.getNameFlags(contact), managedC.getPpUriSuffix());

                    List<ZangiNumber> nlist = contact.getNumbers();
                    for (ZangiNumber aNlist : nlist) {
                        for (ZangiNumber n : managedC.getNumbers()) {
                            if (n.compareTo(aNlist) == 0) {
                                aNlist.setZangi(n.isZangi());
                                aNlist.setFavorite(n.isFavorite());
                            }
                        }
                    }
                }
            }
        }
        return contact;
    }

    /**
     * Looks up by stored id rather than by extId; syncDiffContacts passes the server's contact id
     * here.
     */
    public ZangiContact getStoredContact(Long extId) {
        return getStorageService().getContactById(extId);
    }

    @Override
    public List<ZangiContact> getZangiContacts() {
        Set<ZangiContact> zList = getStorageService().getContacts(1);
        List<ZangiContact> managedC = ContactsHelper.getPhoneDisplayContacts(context, true);
        List<ZangiContact> alist = new ArrayList<ZangiContact>();

        if (zList.size() > 0) {
            for (ZangiContact list : zList) {
                for (ZangiContact cont : managedC) {
                    if (cont.getExtId().equals(list.getExtId())) {
                        cont.setZangi(true);
                        ContactsHelper.applyProfile(cont, ContactsHelper.getNameFlags(cont), list.getPpUriSuffix());
                        alist.add(cont);
                    }
                }
            }
	    }

        long t = System.currentTimeMillis();
        Logger.debug(TAG, "SORTING start");
	    // sort using Comparable interface
	    Collections.sort(alist);
        long t2 = System.currentTimeMillis();
        Logger.debug(TAG, "SORTING end dur = " + (t2 - t));
	    return alist;
	}

	@Override
	public Integer getZangiContactsCount() {
        long t = System.currentTimeMillis();
        Logger.debug(TAG, "SORTING getZangiContactsCount start");
	    Set<ZangiContact> zList = getStorageService().getContacts(1);
	    List<ZangiContact> managedC = ContactsHelper.getPhoneDisplayContacts(context,true);
	    int count = 0;
	    for (ZangiContact list : zList) {
	        for (ZangiContact cont : managedC) {
	            if (cont.getExtId().equals(list.getExtId())) {
	            	count++;
	            }
	        }
	    }
        long t2 = System.currentTimeMillis();
        Logger.debug(TAG, "SORTING getZangiContactsCount end dur = " + (t2 - t));
        return count;
	}

    @Override
	public List<ZangiNumber> getNumbers(ContactFilter filter, String key) {
	    List<ZangiNumber> list = ContactsHelper.getNumbersByKey(context, key);
	    List<ZangiNumber> alist = null;
	    switch (filter) {
    	    case ZANGI:
                List<ZangiNumber> zlist = getStorageService().getNumbers(ContactFilter.ZANGI);
		        alist = new ArrayList<ZangiNumber>();
		        if (zlist.size() > 0) {
		            for (ZangiNumber n : list) {
		                for (ZangiNumber z : zlist) {
                            if (z.getNumber().equals(n.getNumber())) {
                                n.setZangi(true);
                                n.setId(z.getId());
                                n.setFavorite(z.isFavorite());
                                if (!alist.contains(n))
                                    alist.add(n);
                            }
                        }
                    }
                }
                break;
            case ALL:
                List<ZangiNumber> allN = getStorageService().getNumbers(ContactFilter.ALL);
                alist = list;
                if (allN.size() > 0) {
                    for (ZangiNumber n : list) {
                        for (ZangiNumber z : allN) {
                            if (z.getNumber().equals(n.getNumber())) {
                                n.setZangi(z.isZangi());
                                n.setId(z.getId());
                                n.setFavorite(z.isFavorite());
                            }
                        }
                    }
                }
                break;
            case NON_ZANGI:
                List<ZangiNumber> zangiNumbers = getStorageService().getNumbers(ContactFilter.ZANGI);
                alist = list;
                if (zangiNumbers.size() > 0) {
                    Iterator<ZangiNumber> it = list.iterator();
                    while (it.hasNext()) {
                        ZangiNumber n = it.next();
                        for (ZangiNumber z : zangiNumbers) {
                            if (n.getNumber().equals(z.getNumber())) {
                                it.remove();
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                alist = list;
                break;
        }
        return alist;
	}

    @Override
    public void checkZangiNumbers(List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }

        List<String> us = new ArrayList<String>(numbers);

        ServiceResult<List<String>> asyncResult = HttpServiceClient.getInstance().checkNumbers(us, false);
        if (asyncResult == null) {
            return;
        }
        if (asyncResult.isOk()) {
            List<String> result = asyncResult.getBody();
            if (result != null && !result.isEmpty()) {
                for (String num : result) {
                    ZangiNumber zn = AppServices.getInstance().getStorageService().getNumber(num);
                    if (zn == null) {
                        zn = new ZangiNumber();
                        zn.setContactExtId(0L);
                        zn.setZangi(true);
                        zn.setName(num);
                        zn.setNumber(num);
                        zn.setFullNumber(num);
                        AppServices.getInstance().getStorageService().addNumber(zn);
                    } else {
                        zn.setZangi(true);
                        AppServices.getInstance().getStorageService().updateNumber(zn);
                    }
                    us.remove(num);
                }
                // Sent only when at least one number was confirmed.
                Intent intent = new Intent("com.zalrebex.wispapp.updateContactListUI");
                context.sendBroadcast(intent);
            }
            // numbers the server did not confirm
            for (String k : us) {
                AppServices.getInstance().getStorageService().removeNumber(k);
            }
        }
    }

	@Override
	public SortedSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter) {
	    return getStorageService().getFavoriteNumbers(filter);
	}

    @Override
    public ZangiContact getPhoneContact(String number) {
        long start = System.currentTimeMillis();

        ZangiContact contact = ContactsHelper.findContactByPhone(context.getContentResolver(), number);

        if (contact != null)
        {
            ContactsHelper.updateProfilePicture(contact);
        }

        long end = System.currentTimeMillis();
        Logger.debug(TAG, "getPhoneContactInfo Duration = " + (end -start));

        return contact;
    }

    @Override
    public ZangiContact findContactByNumber(String number) {
        number = PhoneUtils.addPlusPrefix(number);
        ZangiContact cnt = getPhoneContact(number);
        if (cnt != null)
	        return getContactWithDetails(cnt.getExtId());
        return cnt;
	}

	@Override
	public ZangiContact findContact(String number) {
	    return findContactByNumber(number);
	}

	@Override
	public List<ZangiContact> searchContacts(String search, int type, boolean onlyNumber) {
        synchronized (searchLock) {
            List<ZangiContact> results = null;
            if (search == null || search.isEmpty()) {
                if (type == 1) {
                    return getZangiContacts();
                } else {
                    return getAllContacts();
                }
            }
            results = new ArrayList<>();
            List<ZangiContact> searchPhoneContacts = ContactsHelper.searchContacts(search, onlyNumber);

            // Profiles matching the search, keyed by extId; matched entries are removed below so
            // the second pass does not add those contacts twice.
            Map<Long, Profile> map = getStorageService().searchProfiles(search, false);

            if (searchPhoneContacts.size() > 0) {
                // Type 1 keeps only phone matches that are stored Zangi contacts; the other branch
                // keeps every phone match and just flags the Zangi ones.
                if (type == 1) {
                    Set<ZangiContact> zContacts = getStorageService().getContacts(1);
                    for (ZangiContact zangiContact : zContacts) {
                        for (ZangiContact phoneContact : searchPhoneContacts) {
                            if (zangiContact.getExtId().equals(phoneContact.getExtId())) {
                                if (null != map) {
                                    // The map from storage may not support removal, so that case
                                    // is logged and the search goes on, leaving the entry for the
                                    // second pass.
                                    try {
                                        map.remove(phoneContact.getExtId());
                                    } catch (UnsupportedOperationException e) {
                                        Logger.error(TAG, e.getMessage());
                                    }
                                }
                                if (zangiContact.isZangi()) {
                                    phoneContact.setZangi(true);
                                    ContactsHelper.applyProfile(phoneContact, ContactsHelper.getNameFlags(phoneContact), zangiContact.getPpUriSuffix());
                                    results.add(phoneContact);
                                }
                            }
                        }
                    }
                } else {
                    Set<ZangiContact> zContacts = getStorageService().getContacts(1);
                    for (ZangiContact phoneContact : searchPhoneContacts) {
                        for (ZangiContact zangiContact : zContacts) {
                            if (zangiContact.getExtId().equals(phoneContact.getExtId())) {
                                if (null != map) {
                                    try {
                                        map.remove(phoneContact.getExtId());
                                    } catch (UnsupportedOperationException e) {
                                        Logger.error(TAG, e.getMessage());
                                    }
                                }
                                if (zangiContact.isZangi()) {
                                    phoneContact.setZangi(true);
                                    ContactsHelper.applyProfile(phoneContact, ContactsHelper.getNameFlags(phoneContact), zangiContact.getPpUriSuffix());
                                }
                            }
                        }
                        results.add(phoneContact);
                    }
                }
            }

            // Loads every phone contact to find the profile matches, which is why its duration is
            // logged separately; here the profile's number is passed to applyProfile as the third
            // argument.
            if (map != null && map.size() > 0) {
                long t = System.currentTimeMillis();
                Logger.debug(TAG, "COMPAREING SEARCH start");
                List<ZangiContact> allcontacts = ContactsHelper.getPhoneDisplayContacts(context, false);
                for (Map.Entry<Long, Profile> entry : map.entrySet()) {
                    Long extId = entry.getKey();
                    Profile p = entry.getValue();
                    for (ZangiContact phoneContact : allcontacts) {
                        if (extId.equals(phoneContact.getExtId())) {
                            ContactsHelper.applyProfile(phoneContact, ContactsHelper.getNameFlags(phoneContact), p.getNumber());
                            phoneContact.setZangi(true);
                            results.add(phoneContact);
                        }
                    }
                }
                long t2 = System.currentTimeMillis();
                Logger.debug(TAG, "COMPAREING SEARCH end dur = " + (t2 - t));
            }

            long t = System.currentTimeMillis();
            Logger.debug(TAG, "SORTING start");
            // sort using Comparable interface
            Collections.sort(results);
            long t2 = System.currentTimeMillis();
            Logger.debug(TAG, "SORTING end dur = " + (t2 - t));

            return results;
        }
    }

    /**
     * Does nothing while the app is in the background, leaving hasChanges and cacheReady for a
     * later foreground call. The cache is refreshed even without contacts permission, and the sync
     * is skipped while the SYNCING preference is true.
     */
    public void syncIfNeeded() {
        Logger.info(TAG, "!!!!BackgroundMode=" + AppServices.getInstance().isBackgroundMode());
        boolean isAppInBackground = ZangiApplication.isAppInBackground();
        boolean permitted = ZangiApplication.haveContactsPermission(context, false);

        boolean syncing = getPreferences().getBoolean(AppConstants.SYNCING, false);

        if (!isAppInBackground) {
            if (!cacheReady) {
                invalidateContactsCache(true);
                cacheReady = true;
            }
            if (permitted) {
                if (!syncing) {
                    // Cleared when the task is submitted, before it runs, so a change arriving
                    // during the sync sets it again.
                    hasChanges = false;
                    Runnable importTask = new Runnable() {
                        public void run() {
                            syncContacts();
                        }
                    };
                    ZangiApplication.getMainExecutorService().submit(importTask);
                }
            }
        }
    }

    /**
     * Clears the per-number cache and profiles and tells the contact list UI to reload; the image
     * cache broadcast is added when the flag is true, and syncDiffContacts passes false.
     */
    private void invalidateContactsCache(boolean _isImageCache) {
        Logger.debug(TAG, "invalidateContactsCache() + _isImageCache = " + _isImageCache);
        clearContactCache();

        Intent intent = new Intent("com.zalrebex.wispapp.updateContactListUI");
        context.sendBroadcast(intent);
        if (_isImageCache) {
            Intent intentCache = new Intent("com.zalrebex.wispapp.updateImageCache");
            context.sendBroadcast(intentCache);
        }
    }

    /**
     * Static, so it is shared by all instances even though each holds its own observer.
     */
    private static boolean isObserverRegistered;
    ContactsObserver contactsObserver;

    @Override
    public boolean start() {
        if (isStarted) {
            return true;
        }
        Logger.info(TAG, "!!!!!Start");
        isStarted = true;

        getPreferences().putBoolean(AppConstants.SYNCING, false);

        registerContentObserver();

        return true;
    }

    /**
     * Built with no Handler, so onChange is delivered on a binder thread rather than on the main
     * thread.
     */
    private class ContactsObserver extends ContentObserver {

        public ContactsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the older callback into the Uri overload so both paths share one debounce.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            Logger.info(TAG, "!!!!!Contact externally changed =" + selfChange);

            // Each notification cancels the pending task and schedules a new one 2000 ms later, so
            // a burst at 0, 500 and 1200 ms produces one run at 3200 ms, on the timer's own
            // thread.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hasChanges = true;
                    cacheReady = false;
                    syncIfNeeded();
                }
            }, 2000);

        }
    }

    @Override
    public boolean stop() {
        Logger.info(TAG, "Stop");
        isStarted = false;
        unregisterContentObserver();

        return true;
    }

    /**
     * Registers at most once while the static flag is set; unregisterContentObserver clears it so
     * a later start can register again.
     */
    private void registerContentObserver() {
        if (!isObserverRegistered) {
            Logger.info(TAG, "!!!!!REGISTER CONTENT OBSERVER");
            ZangiApplication.getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactsObserver);
            isObserverRegistered = true;
        }
    }

    @Override
    public void checkContactsForChanges() {
        Logger.info(TAG, "check contacts for changes");
        if (!getPreferences().getBoolean(AppConstants.SYNC_DONE, false)) {
            syncIfNeeded();
        }
        if (hasChanges) {
            Logger.info(TAG, "!!! changes in background");
            syncIfNeeded();
        } else {
            Logger.info(TAG, "no changes");
        }
    }

    @Override
    public void checkContactsWithoutChanges() {
        Logger.info(TAG, "check contacts without changes");
        syncIfNeeded();
    }

    @Override
    public void diffContactsInBackground() {
	    Logger.info(TAG, "contacts diff only");
        boolean syncing = getPreferences().getBoolean(AppConstants.SYNCING, false);
        boolean permitted = ZangiApplication.haveContactsPermission(context, false);
        boolean synced = getPreferences().getBoolean(AppConstants.SYNC_DONE, false);
        if (permitted && !syncing && synced) {
            Runnable importTask = new Runnable() {
                public void run() {
                    getPreferences().putBoolean(AppConstants.SYNCING, true, true);
                    syncDiffContacts();
                    getPreferences().putBoolean(AppConstants.SYNCING, false, true);
                }
            };
            ZangiApplication.getMainExecutorService().submit(importTask);
        }
    }

    public void unregisterContentObserver() {
        Logger.info(TAG, "!!!!!Stop monitoring");
        if (isObserverRegistered) {
            ZangiApplication.getContext().getContentResolver().unregisterContentObserver(contactsObserver);
            isObserverRegistered = false;
        }
    }

    /**
     * Asks the server for changes since LAST_SYNC_TIME, or since 0 when none is stored. For each
     * returned contact with a stored copy, numbers with the same string get the server's profile
     * and Zangi flag, the number profile is synced, and the contact is saved. A success with an
     * empty list still advances LAST_SYNC_TIME; an exception is logged and leaves it unchanged.
     */
    public void syncDiffContacts() {
        long last = getPreferences().getLong(AppConstants.LAST_SYNC_TIME, 0);
        long curr = System.currentTimeMillis();
        try {
            ServiceResult<ZangiContactsSet> diffRes = HttpServiceClient.getInstance().diffContacts(last, false);
            if (diffRes != null) {
                if (diffRes.getStatus() == ServiceResultEnum.SUCCESS) {
                    ZangiContactsSet zangiContactsSet = diffRes.getBody();
                    List<ZangiContact> zangiContacts = zangiContactsSet.getContacts();
                    if (zangiContacts != null && zangiContacts.size() > 0) {
                        ProfileService profile = AppServices.getInstance().getProfileManager();
                        for (ZangiContact zContact : zangiContacts) {
                            ZangiContact stored = getStoredContact(zContact.getId());
                            if (stored != null) {
                                Long extId = stored.getExtId();
                                // Numbers are matched by exact string; stored numbers with no
                                // counterpart keep their old profile and flag.
                                for (ZangiNumber number : stored.getNumbers()) {
                                    for (ZangiNumber zNumber : zContact.getNumbers()) {
                                        if (number.getNumber().equals(zNumber.getNumber())) {
                                            number.setProfile(zNumber.getProfile());
                                            number.setZangi(zNumber.isZangi());
                                            profile.syncNumberProfile(number, extId);
                                        }
                                    }
                                }
                                saveContactFlagged(stored, false);
                            }
                            // stop when observing was stopped meanwhile
                            if (!isStarted) {
                                Logger.info(TAG, "!!!!isStarted 3 " + isStarted);
                                // Returning here skips both the cache invalidation and the
                                // LAST_SYNC_TIME update, so the next diff starts again from the
                                // old time.
                                return;
                            }
                        }
                        invalidateContactsCache(false);
                    }
                    // The new time comes from the server's set, so the next request covers exactly
                    // what the server has not yet reported.
                    getPreferences().putLong(AppConstants.LAST_SYNC_TIME, zangiContactsSet.getSyncTyme(), true);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Failed diff contacts" + e.getMessage(), e);
        }
    }
}
