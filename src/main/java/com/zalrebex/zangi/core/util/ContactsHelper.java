/*
 * Reads the device contacts provider and turns its rows into the app's contact and phone-number
 * objects, then links them to server import and stored profiles. Bulk loading starts with
 * getPhoneContacts, and fillContactDetails then joins it with two whole-table maps keyed by
 * contact id: summed data versions and deduplicated numbers. Single-contact paths query by id and
 * fill numbers per contact, while the search paths use provider filter URIs or the app's contact
 * service. Numbers are stripped of spaces, dashes and parentheses before they are compared, and
 * each provider query logs its exceptions and returns an empty or partial result.
 */
package com.zalrebex.zangi.core.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers only. Apart from the log tag the class keeps no state of its own, so its methods
 * can be called in any order and share data only through their arguments and return values.
 */
public class ContactsHelper {

	private final static String tag = ContactsHelper.class.getSimpleName();
	
	/**
	 * A null id cannot be passed, because the comparison unboxes it. Ids of zero or less give
	 * null.
	 */
	public static Uri getContactPhotoUri(Long extId) {
		
		if (extId <= 0)
			return null;
		
		// The lookup key comes from a separate query. If that query fails the key is empty and the
		// URI still carries the numeric id. Example: id 42 with key "abc" gives the contacts
		// lookup path "abc/42" followed by the "photo" directory.
		String lookupKey = getLookupKey(extId);
		Uri contactUri = ContentUris.withAppendedId(
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), extId);
		// The photo directory path is used on all API levels.
		return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Returns the provider's lookup key for the contact id. The result is an empty string when the
	 * id is null, when no row matches, or when the query throws.
	 */
	public static String getLookupKey(Long extId) {
		
		String res = "";
		if (extId == null)
			return res;
		
		try {
			// Form an array specifying which columns to return. 
			String[] projection = new String[] {
					ContactsContract.Contacts.LOOKUP_KEY,
					ContactsContract.Contacts._ID
			};

			// Get the base URI for the Contacts table in the Contacts content provider.
			Uri contacts = ContactsContract.Contacts.CONTENT_URI;

			// Make the query.
			ContentResolver cr = ZangiApplication.getContext().getContentResolver();
			Cursor managedCursor = cr.query(contacts,
					projection, // Which columns to return
					ContactsContract.Contacts._ID + " = ?", // Which rows to return
					new String[]{extId.toString()}, // Selection arguments
					null // Default sort order
			);

			if (managedCursor != null) {
				if (managedCursor.moveToFirst()) {
					// Column 0 is LOOKUP_KEY because of the order of the projection.
					res = managedCursor.getString(0);
				}
				managedCursor.close();

			}
		} catch (Exception e) {
			Logger.info(tag, e.getMessage(), e);
		}

		return res;
	}

	/**
	 * Builds a map from contact id to the sum of DATA_VERSION over all of that contact's data
	 * rows, whatever their kind, so an edit to any row changes the total. fillContactDetails
	 * stores the total as the contact's version. If the query fails, the map holds whatever was
	 * gathered before the failure, which is nothing when the cursor is null.
	 */
	public static Map<Long, Integer> getDataVersions(ContentResolver cr){
		Map<Long, Integer> res = new HashMap<Long, Integer>();
		// Form an array specifying which columns to return.


		String[] projection = new String[] {
				ContactsContract.Data.DATA_VERSION,
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.Data.MIMETYPE
		};

		// Get the base URI for the Data table in the Contacts content provider.
		Uri contacts = ContactsContract.Data.CONTENT_URI;

		// Make the query.
		Cursor cursor = null;
		try {
			// CONTACT_ID<>0 leaves out data rows that are not linked to an aggregate contact.
			cursor = cr.query(contacts, 
					projection, // Which columns to return
					ContactsContract.Data.CONTACT_ID + "<>0",        // Which rows to return (all rows)
					null,       // Selection arguments (none)
					null        // Default sort order
			);

			if (cursor.moveToFirst()) {
				do {
					Long extId = cursor
							.getLong(cursor
									.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					int dataVersion = cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.Data.DATA_VERSION));
					String mimetype = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Data.MIMETYPE));
					// Versions of all data rows of a contact are summed up
					if (res.containsKey(extId)){
						int summ = res.get(extId) + dataVersion;
						res.put(extId, summ);
					} else {
						res.put(extId, dataVersion);
					}
					if(mimetype != ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE){
						Logger.info(tag, "123123123123");
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(tag, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return res;
	}

	/**
	 * One query over every phone row, grouped into a list per contact id. Each number keeps its
	 * contact id, label and starred flag, and duplicates within one contact are dropped. If the
	 * query fails, the map built so far is returned.
	 */
	public static Map<Long, ArrayList<ZangiNumber>> getNumbersByContactId(ContentResolver cr){
		Map<Long, ArrayList<ZangiNumber>> res = new HashMap<Long, ArrayList<ZangiNumber>>();
		// NORMALIZED_NUMBER exists only from Jelly Bean on, so older devices neither request it
		// nor read it, and their full number stays null.
		String[] projection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER, 
				ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
				ContactsContract.CommonDataKinds.Phone.STARRED,
				ContactsContract.CommonDataKinds.Phone.TYPE } : new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.STARRED,
				ContactsContract.CommonDataKinds.Phone.TYPE };

		// Get the base URI for phone numbers in the Contacts content provider.
		Uri contacts = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		// Make the query.
		Cursor cursor = null;
		try {
			cursor = cr.query(contacts, 
					projection, // Which columns to return
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "<>0",        // Which rows to return (all rows)
					null,       // Selection arguments (none)
					null        // Default sort order
			);

			if (cursor.moveToFirst()) {
				do {
					// This uses the same API check as the projection. Without it, getColumnIndex
					// would return -1 for the missing column on older devices.
					String fullNumber = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER))
							: null;
					boolean isFavorite = cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1;
					Long extId = cursor
							.getLong(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					String label = getPhoneLabel(cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
					String number = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// Rows with no NUMBER value are skipped and produce no entry.
					if (number != null) {
						// Example: "+1 (555) 010-2030" becomes "+15550102030", so differently
						// formatted copies of one number compare equal.
						number = number.replace(" ", "").replace("-", "")
								.replace("(", "").replace(")", "");
						ZangiNumber zangiNumber = new ZangiNumber();
						zangiNumber.setNumber(number);
						zangiNumber.setLabel(label);
						zangiNumber.setZangi(false);
						zangiNumber.setFavorite(isFavorite);
						zangiNumber.setFullNumber(fullNumber);
						zangiNumber.setContactExtId(extId);
						// The scan covers only this contact's list, and the first of any numbers
						// that compareTo treats as equal is the one kept.
						boolean add = true;
						if (res.containsKey(extId)) {
							ArrayList<ZangiNumber> numbers = res.get(extId);
							for (ZangiNumber num : numbers) {
								if (zangiNumber.compareTo(num) == 0) {
									add = false;
								}
							}
							if (add) {
								numbers.add(zangiNumber);
							}
						} else {
							ArrayList<ZangiNumber> contactNumbers = new ArrayList<ZangiNumber>();
							contactNumbers.add(zangiNumber);
							res.put(extId, contactNumbers);
						}
					}

				} while (cursor.moveToNext());
			}

		} catch (Exception ex) {
			Logger.error(tag, "!!!!!Fail fill numbers from phone "
					+ ex.getMessage());

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return res;
	}

	/**
	 * Replaces the contact's number list with its phone rows, cleaned and deduplicated as in
	 * getNumbersByContactId, but does not set the contact id on each number. It returns the same
	 * object it was given. When the query throws, the existing numbers are left as they were.
	 */
	public static ZangiContact fillNumbers(Context context, ZangiContact zangiContact) {
		ContentResolver cr = context.getContentResolver();

		List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
		String extId = String.valueOf(zangiContact.getExtId());

		String[] projection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
				ContactsContract.CommonDataKinds.Phone.STARRED,
				ContactsContract.CommonDataKinds.Phone.TYPE } : new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.STARRED,
				ContactsContract.CommonDataKinds.Phone.TYPE };

		// Get the base URI for phone numbers in the Contacts content provider.
		Uri contacts = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		// Make the query.
		Cursor cursor = null;
		try {
			// The id is bound as a selection argument, so only this contact's phone rows come
			// back.
			cursor = cr.query(contacts, 
					projection, // Which columns to return
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",        // Which rows to return
					new String[] { extId }, // Selection arguments
					null        // Default sort order
			);

			if (cursor.moveToFirst()) {
				do {
					String number = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String fullNumber = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER))
							: null;
					boolean isFavorite = cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1;
					String label = getPhoneLabel(cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

					if (number != null) {
						number = number.replace(" ", "").replace("-", "")
								.replace("(", "").replace(")", "");
						ZangiNumber zangiNumber = new ZangiNumber();
						zangiNumber.setNumber(number);
						zangiNumber.setLabel(label);
						zangiNumber.setZangi(false);
						zangiNumber.setFavorite(isFavorite);
						zangiNumber.setFullNumber(fullNumber);

						boolean add = true;
						for (ZangiNumber num : numbers) {
							if (zangiNumber.compareTo(num) == 0) {
								add = false;
							}
						}

						if (add) {
							numbers.add(zangiNumber);
						}
					}
				} while (cursor.moveToNext());
			}
			// This line is also reached when the cursor is empty, so a contact with no phone rows
			// ends up with an empty list rather than null.
			zangiContact.setNumbers(numbers);
			return zangiContact;

		} catch (Exception ex) {
			Logger.error(tag, "!!!!!Fail fill numbers from phone "
					+ ex.getMessage());
			return zangiContact;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

	}

	/**
	 * Copies the structured-name parts and the contact's last-update time onto the contact. Only
	 * the first matching data row is read. On any failure the contact is returned with whatever
	 * fields were already set.
	 */
	public static ZangiContact fillNameParts(Context context, ZangiContact zangiContact) {

		// CONTACT_LAST_UPDATED_TIMESTAMP exists only from API 18 on, so on older devices the
		// contact is returned without any query.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return zangiContact;
		}

		ContentResolver cr = context.getContentResolver();
		// Make the query.
		Cursor cursor = null;

		try {

			Long extId = zangiContact.getExtId();

			// Query structured name
			cursor = cr.query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID + " = " + extId + " AND "
							+ ContactsContract.Data.MIMETYPE + "=\""
							+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "\"", null, null);

			if (cursor.moveToFirst()) {
				String mimeType = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Data.MIMETYPE));

				long lastUpdate = cursor.getLong(cursor
						.getColumnIndex(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP));

				zangiContact.setModifiedDate(lastUpdate);

				// These are the standard structured-name columns: DATA2 is the given name, DATA3
				// the family name, DATA4 the prefix, DATA5 the middle name and DATA6 the suffix.
				String prefix = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.Data.DATA4));
				String suffix = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.Data.DATA6));
				String middleName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.Data.DATA5));
				String firstName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.Data.DATA2));
				String lastName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.Data.DATA3));

				zangiContact.setPrefix(prefix);
				zangiContact.setSuffix(suffix);
				zangiContact.setMiddleName(middleName);
				zangiContact.setFirstName(firstName);
				zangiContact.setLastName(lastName);
			}
		} catch (Exception e) {
			Logger.error(tag, e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return zangiContact;
	}

	/**
	 * Loads a single contact by id. It returns null when no row matches, when the contact fails
	 * the name-source test, or when the query throws. Numbers are not filled here.
	 */
	private static ZangiContact queryContactById(ContentResolver cr, Long contactId) {

		ZangiContact contact = null;

		String[] projection = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };

		// Get the base URI for the Contacts table in the Contacts content provider.
		Uri contacts = ContactsContract.Contacts.CONTENT_URI;
		Cursor managedCursor = null;
		try {
			// Make the query.

			managedCursor = cr.query(
					contacts,
					projection, // Which columns to return
					ContactsContract.Contacts._ID + " = ?", // Which rows to return
					new String[] { String.valueOf(contactId) }, // Selection arguments
					null); // Default sort order
			if (managedCursor == null) {
				if (managedCursor != null) managedCursor.close();
				return null;
			}
			if (managedCursor.moveToFirst()) {
				do {
					Long extId = managedCursor.getLong(managedCursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					String name = managedCursor.getString(managedCursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					int source = managedCursor
							.getInt(managedCursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
					String thumbnailUri = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

					// DisplayNameSources values rank a name's origin. A contact is built only when
					// its name comes from something ranked above an email address, such as a phone
					// number, organization, nickname or structured name.
					if (source > ContactsContract.DisplayNameSources.EMAIL) {
						contact = new ZangiContact();
						contact.setName(name);
						contact.setExtId(extId);

						// Only a name of exactly two words is split. "Ann Lee" gives first "Ann"
						// and last "Lee", while "Ann Marie Lee" becomes the whole first name with
						// an empty last name.
						String[] userName = name.split(" ");
						if (userName.length == 2) {
							contact.setFirstName(userName[0]);
							contact.setLastName(userName[1]);
						} else {
							contact.setFirstName(name);
							contact.setLastName("");
						}

						if (thumbnailUri != null)
							contact.setImageUri(Uri.parse(thumbnailUri));
						contact.setStatus(0);
					}

				} while (managedCursor.moveToNext());
			}

		} catch (Exception e) {
			Logger.error(tag, e.getMessage(), e);
		} finally {
			if (managedCursor != null) managedCursor.close();
		}

		return contact;
	}

	/**
	 * Loads every contact that has at least one phone number, sorted by the provider's primary
	 * sort key, with the same name-source test and name splitting as queryContactById. Numbers and
	 * versions are not included; fillContactDetails adds them.
	 */
	public static List<ZangiContact> getPhoneContacts(ContentResolver cr) {
		List<ZangiContact> res = new ArrayList<ZangiContact>();
		String[] projection = null;
		// CONTACT_LAST_UPDATED_TIMESTAMP is requested only on API 18 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			projection = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
					ContactsContract.Contacts.HAS_PHONE_NUMBER,
					ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
					ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
		} else {
			projection = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
					ContactsContract.Contacts.HAS_PHONE_NUMBER,
					ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
		}

		// Get the base URI for the Contacts table in the Contacts content provider.
		Uri contacts = ContactsContract.Contacts.CONTENT_URI;

		// Make the query.

		Cursor managedCursor = null;
		try {
			managedCursor = cr.query(contacts, 
					projection, // Which columns to return
					ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0 AND "
							+ ContactsContract.Contacts._ID + "<>0", // Which rows to return
					null, // Selection arguments (none)
					ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC"); // Put the results in ascending order by name

			if (managedCursor == null) {
				if (managedCursor != null) managedCursor.close();
				return res;
			}

			if (managedCursor.moveToFirst()) {
				do {
					Long extId = managedCursor.getLong(managedCursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					String name = managedCursor.getString(managedCursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					int source = managedCursor
							.getInt(managedCursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
					String photoThumbUri = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
					// Without the timestamp column the modified date stays 0.
					long time = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						time = managedCursor
								.getLong(managedCursor
										.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
					}

					if (source > ContactsContract.DisplayNameSources.EMAIL) {
						ZangiContact contact = new ZangiContact();
						contact.setName(name);
						contact.setExtId(extId);

						contact.setModifiedDate(time);
						String[] userName = name.split(" ");
						if (userName.length == 2) {
							contact.setFirstName(userName[0]);
							contact.setLastName(userName[1]);
						} else {
							contact.setFirstName(name);
							contact.setLastName("");
						}
						contact.setStatus(0);
						if (photoThumbUri != null)
							contact.setImageUri(Uri.parse(photoThumbUri));
						res.add(contact);
					}

				} while (managedCursor.moveToNext());
			}

		} catch (Exception e) {
			Logger.error(tag, e.getMessage(), e);
			// Any failure empties the whole list, so callers get either every contact or none at
			// all.
			res.clear();
		}finally {
			if (managedCursor != null) managedCursor.close();
		}
		return res;
	}


	/**
	 * Finds the contact that owns a phone number, using the provider's PhoneLookup number matching
	 * instead of exact text. A null or empty number returns null at once. Unlike the id-based
	 * loaders, it applies no name-source test and sets no status or modified date.
	 */
	public static ZangiContact findContactByPhone(ContentResolver cr, String phoneNumber) {
		ZangiContact contact = null;
		Long contactId = Long.valueOf(0);
		if (phoneNumber == null || phoneNumber.equals(""))
			return contact;

		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));

		Cursor managedCursor = null;

		try {
			// Make the query.

			managedCursor = cr.query(
					lookupUri, new String[] {
							ContactsContract.PhoneLookup.DISPLAY_NAME,
							ContactsContract.PhoneLookup._ID,
							ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
					},
					ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "<>0", null, null);

			if (managedCursor == null) {
				if (managedCursor != null) managedCursor.close();
				return null;
			}
			if (managedCursor.moveToFirst()) {
				do {
					String name = managedCursor.getString(managedCursor
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					contactId = managedCursor.getLong(managedCursor
							.getColumnIndex(ContactsContract.PhoneLookup._ID));

					String thumbnailUri = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

					// A new contact is built on each row, so when several contacts share the
					// number the result is the last row the provider returns.
					contact = new ZangiContact();
					contact.setName(name);

					String[] userName = name.split(" ");
					if (userName.length == 2) {
						contact.setFirstName(userName[0]);
						contact.setLastName(userName[1]);
					} else {
						contact.setFirstName(name);
						contact.setLastName("");
					}
					contact.setExtId(contactId);
					if (thumbnailUri != null)
						contact.setImageUri(Uri.parse(thumbnailUri));
				} while (managedCursor.moveToNext());
			}

		} catch (Exception e) {
			Logger.error(tag, e.getMessage(), e);
		} finally {
			if (managedCursor != null) managedCursor.close();
		}

		return contact;
	}

	/**
	 * Numbers are queried only when queryContactById returned a contact, that is, when it exists
	 * and passed the name-source test.
	 */
	public static ZangiContact getContactById(Context context, Long id) {

		ContentResolver cr = context.getContentResolver();
		ZangiContact contact = null;
		contact = queryContactById(cr, id);
		if (contact != null)
			contact = fillNumbers(context, contact);
		return contact;
	}

    /**
     * Lists phone numbers across all contacts, sorted by display name. Each number carries its
     * contact's name and id. Duplicates are dropped across the whole result, not per contact. Any
     * exception ends the loop, and the numbers gathered up to that point are returned.
     */
    public static List<ZangiNumber> getNumbersByKey(Context context, String key) {

        ContentResolver cr = context.getContentResolver();
        List<ZangiNumber> res = new ArrayList<ZangiNumber>();
        String[] projection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.STARRED,
                ContactsContract.CommonDataKinds.Phone.TYPE } : new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.STARRED,
                ContactsContract.CommonDataKinds.Phone.TYPE };

        // Get the base URI for phone numbers in the Contacts content provider.
        Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor cursor = null;
        try {
            if(key != null && !key.isEmpty()){
                // With a key, the phone filter URI lets the provider do the matching. A null or
                // empty key keeps the plain phone URI, which lists every phone row.
                contactsUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(key));
            }
            cursor = cr.query(contactsUri,
                    projection, // Which columns to return
                    null,        // Which rows to return (all rows)
                    null,       // Selection arguments (none)
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC" // Put the results in ascending order by name
            );

            if (cursor!= null && cursor.moveToFirst()) {
                do {
                    String number = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String contactName = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String contactID = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    String fullNumber = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER))
                            : null;
                    boolean isFavorite = cursor
                            .getInt(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1;
                    String label = getPhoneLabel(cursor
                            .getInt(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                    if (number != null) {
                        number = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                        ZangiNumber zangiNumber = new ZangiNumber();
                        zangiNumber.setName(contactName);
                        zangiNumber.setNumber(number);
                        // A contact id that Long.parseLong cannot read throws here, and the catch
                        // below ends the scan.
                        zangiNumber.setContactExtId(Long.parseLong(contactID));
                        zangiNumber.setLabel(label);
                        zangiNumber.setZangi(false);
                        zangiNumber.setFavorite(isFavorite);
                        zangiNumber.setFullNumber(fullNumber);
                        boolean add = true;
                        for (ZangiNumber num : res) {
                            if (zangiNumber.compareTo(num) == 0) {
                                add = false;
                            }
                        }
                        if (add) {
                            res.add(zangiNumber);
                        }
                    }
                } while (cursor.moveToNext());
            }


        } catch (Exception ex) {
            Logger.error(tag, "!!!!!Fail getAllNumbersByKey from phone "
                    + ex.getMessage());

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return res;
    }


    /**
     * Loads all phone contacts and fills their versions and numbers only when hasDetails is false.
     * The elapsed time is logged in milliseconds.
     */
    public static List<ZangiContact> getPhoneDisplayContacts(Context context, boolean hasDetails) {
		long l = System.currentTimeMillis();
        final List<ZangiContact> phoneContacts;
        ContentResolver cr = context.getContentResolver();
        phoneContacts = getPhoneContacts(cr);
        if (!hasDetails) {
            fillContactDetails(cr, phoneContacts);
        }
		l = System.currentTimeMillis() - l;
		Logger.info(tag, "!!!!!getPhoneDisplayContacts duration= " + l);
		return phoneContacts;
	}

    /**
     * Uses two whole-table queries plus map lookups, so the cost is the same two queries however
     * many contacts are passed. A contact with no map entry keeps its previous version and
     * numbers. The list set on a contact is the same list object stored in the numbers map.
     */
    private static void fillContactDetails(ContentResolver cr, List<ZangiContact> phoneContacts) {
        Map<Long, Integer> versions = ContactsHelper.getDataVersions(cr);
        Map<Long, ArrayList<ZangiNumber>> numbers = ContactsHelper
                .getNumbersByContactId(cr);

        for (ZangiContact contact : phoneContacts) {
            Integer version = versions.get(contact.getExtId());
            if (version != null) {
                contact.setVersion(version.intValue());
            }
            ArrayList<ZangiNumber> number = numbers.get(contact.getExtId());
            if (number != null) {
                contact.setNumbers(number);
            }
        }
    }


    /**
     * Sends the contacts through HttpServiceClient. The server's contact set is returned only when
     * the status is SUCCESS. An IOException or any other status gives null, and other exceptions
     * are not caught here.
     */
    public static ZangiContactsSet importContacts(Collection<ZangiContact> phoneContacts){

		ServiceResult serviceResult = null;

		try {
			Logger.info(tag, "trying importContacts startttttt ");
			serviceResult = HttpServiceClient.getInstance().importContacts(
					phoneContacts);
			Logger.info(tag, "trying importContacts endd ");
		} catch (IOException e) {
			Logger.error(tag, e.getMessage());
		}
		ZangiContactsSet contactsFromServer = null;

		if (serviceResult != null
				&& serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
			Logger.info(tag, "Contacts from server!!!!!"
					+ ((ZangiContactsSet) serviceResult.getBody()).getContacts()
							.size());
			// The body is cast to a contact set, so a SUCCESS result is expected to carry that
			// type.
			contactsFromServer = (ZangiContactsSet) serviceResult.getBody();

		} else if (serviceResult != null) {
			Logger.info(tag, "!!!!!Contacts from server serviceResult.getStatus()="
					+ serviceResult.getStatus());
		}

		return contactsFromServer;
	}

    /**
     * Maps a provider phone TYPE constant to a lowercase label, for example TYPE_MOBILE to
     * "mobile". A value that is not one of the listed constants gives "default".
     */
    public static String getPhoneLabel(int type) {
        String label = "default";
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                label = "assistant";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                label = "callback";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                label = "car";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                label = "company_main";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                label = "custom";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                label = "fax_home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                label = "fax_work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                label = "home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                label = "isdn";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                label = "main";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                label = "mms";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                label = "mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                label = "other";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                label = "other_fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                label = "pager";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                label = "radio";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                label = "telex";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                label = "tty_tdd";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                label = "work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                label = "work_mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                label = "work_pager";
                break;
        }
        return label;
    }

    /**
     * Returns the number as converted by PhoneUtils.toPlainNumber for the given region code; no
     * label lookup is involved.
     */
    public static String resolveLabel(String number, String regCode) {

        return PhoneUtils.toPlainNumber(number, regCode);
    }

	/**
	 * Examples: "Ann" gives [false, true]. "+1 555 010" loses its spaces, parses as numeric and
	 * gives [false, false], as does a null or empty name. applyProfile reads both elements by
	 * position.
	 */
	public static boolean[] getNameFlags(ZangiContact contact ) {
		// The first flag is never set; the second is set for a non-empty, non-numeric name
		boolean isContactNameEmpty = false;
		boolean isContactAlphaNumeric = false;
		String cname = contact.getName();
		if (cname != null && !cname.isEmpty() && !isNumeric(cname.replaceAll(" ", ""))) {
			isContactAlphaNumeric = true;
		}
		return new boolean[]{isContactNameEmpty, isContactAlphaNumeric};
	}

	/**
	 * With flags from getNameFlags the first element is false, so the stored contact is looked up
	 * by ext id every time and its profile suffix is applied to the given contact.
	 */
	public static void updateProfilePicture(ZangiContact contact) {

		boolean[] nameFlags = getNameFlags(contact);
		if (!nameFlags[0] || !nameFlags[1]) {

			ZangiContact zangiContact = AppServices.getInstance().getContactService().getContact(contact.getExtId());
			if (zangiContact != null) {
				applyProfile(contact, nameFlags, zangiContact.getPpUriSuffix());
			}
		}
	}

	/**
	 * Looks up a stored profile by its URI suffix and does nothing when the suffix is empty or no
	 * profile is found. When the first flag is false and the profile has an image, the suffix is
	 * recorded on the contact. When the name is not alphanumeric, the name fields are replaced
	 * from the profile's display name.
	 */
	public static void applyProfile(ZangiContact contact, boolean[] flags, String uri) {
		if (uri != null && !uri.isEmpty()) {
			Profile p = AppServices.getInstance().getProfileManager()
					.getStoredProfile(uri);
			if (p != null) {
				boolean isContactNameEmpty = flags[0];
				boolean isContactAlphaNumeric = flags[1];

				if (!isContactNameEmpty) {
					String img = p.getImg();
					if (img != null && !img.isEmpty()) {
						contact.setPpUriSuffix(uri);
					}
				}
				if (!isContactAlphaNumeric) {
					String buildDisplayName = ProfileService.buildDisplayName(
							p, "");
					if (!buildDisplayName.isEmpty()) {
						// Example: "Ann Marie Lee" gives first name "Ann" and last name "Marie
						// Lee", and the group set below is "A".
						String firstName = buildDisplayName.split(" ")[0];
						String lastName = "";
						if (buildDisplayName.split(" ").length >= 2) {
							// Pattern.quote makes replaceFirst treat the first word literally even
							// if it holds regex characters.
							lastName = buildDisplayName.replaceFirst(
									Pattern.quote(buildDisplayName.split(" ")[0] + " "), "");
						}

						contact.setFirstName(firstName);
						contact.setLastName(lastName);
						contact.setName(buildDisplayName);

						try {
							String valueOf = buildDisplayName.substring(0, 1);
							contact.setGroup(valueOf);
						} catch (Exception e) {
							Logger.error(tag, "GROUPP");
						}
					}
				}
			}
		}
	}

    /**
     * Searches contact names through the provider's contact filter URI. Only contacts with a
     * non-empty name and at least one phone number are kept, and ids of zero or less are skipped.
     * Details are filled when needDetails is true, which is the opposite sense of the flag in
     * getPhoneDisplayContacts. A failure logs the error and returns the contacts gathered so far.
     */
    public static List<ZangiContact> searchContacts(String searchText, boolean needDetails) {
        ContentResolver cr = AppServices.getInstance().getContext().getContentResolver();

        List<ZangiContact> result = new ArrayList<ZangiContact>();
        Uri mainURI = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(searchText));

        String[] nameProjection = new String[] { ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME };

        Cursor personCur = null;
        try {
            personCur = cr.query(mainURI, nameProjection,
                    ContactsContract.Contacts.DISPLAY_NAME + "<>''"
                            + " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0",
                    null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC");
            if (personCur.moveToFirst()) {

                do {
                    String contactName = "";

                    Long id = personCur.getLong(personCur
                            .getColumnIndex(ContactsContract.Contacts._ID));

                    String name = personCur.getString(personCur
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    if (id > 0) {
                        ZangiContact contact = new ZangiContact();
                        contactName = name;


                        String[] userName = contactName.split(" ");
                        if (userName.length == 2) {
                            contact.setFirstName(userName[0]);
                            contact.setLastName(userName[1]);
                        } else {
                            contact.setFirstName(contactName);
                            contact.setLastName("");
                        }

                        contact.setExtId(id);

                        // Removing duplicates here depends on the contact class's equals.
                        if(!result.contains(contact)){
                            result.add(contact);
                        }
                    }
                } while (personCur.moveToNext());
            }
            if (needDetails) {
                fillContactDetails(cr, result);
            }

        } catch (Exception e) {
            Logger.error(tag, e.getMessage(), e);
        } finally {
            if (personCur!=null) personCur.close();
        }

        return result;
    }

    /**
     * With isLocal false, the service results are returned as they are. With isLocal true, a
     * contact with one number stays as one entry, while a contact with several numbers becomes one
     * copy per number. For a number search, only numbers that start with the text are copied.
     */
    public static List<ZangiContact> searchContactsWithNumbers(String text, int limit, boolean isLocal){

        boolean isNumberSearch = false;

        // Text counts as a number search only if isNumeric accepts it as written: "37455" and
        // "+37455" do, but "374 55" is treated as a name search.
        if (isNumeric(text)) {
            text = text.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
            isNumberSearch = true;
        }

        List<ZangiContact> intermediate = AppServices.getInstance().getContactService().searchContacts(text, limit, isLocal);

        if (isLocal) {
            List<ZangiContact> contacts = new ArrayList<ZangiContact>();
            for (ZangiContact zangiContact : intermediate) {
                // The flag is set on the original contact even when that contact is later split
                // into copies.
                zangiContact.setNumberSearch(isNumberSearch);
                if (zangiContact.getNumbers() == null || zangiContact.getNumbers().size() == 0) {
                    zangiContact = ContactsHelper.fillNumbers(ZangiApplication.getContext(),
                            zangiContact);
                }
                // When fillNumbers finds no rows it sets an empty list, so the contact passes to
                // the loop below and adds no entries. When its query fails, the numbers stay as
                // they were and can be null, in which case the contact is skipped.
                if (zangiContact.getNumbers() == null) {
                    continue;
                }
                // A contact with a single number is kept without the prefix test, even during a
                // number search.
                if (zangiContact.getNumbers().size() == 1) {
                    zangiContact.setDisplayNumber(zangiContact.getNumbers()
                            .get(0).getNumber());
                    contacts.add(zangiContact);
                    continue;
                }

                // One entry per number; for a number search only the matching numbers
                for (int i = 0; i < zangiContact.getNumbers().size(); i++) {
                    String number = zangiContact.getNumbers().get(i).getNumber()
                            .replace(" ", "").replace("-", "").replace("(", "")
                            .replace(")", "");
                    if (isNumberSearch) {
                        // The "+" form lets text "374" match a stored "+37455...". Example: with
                        // text "55", numbers "+5512" and "0912" produce one copy, for "+5512".
                        if (!number.startsWith(text)
                                && !number.startsWith("+" + text)) {
                            continue;
                        }
                    }
                    // Each copy carries only the name, the one number, the ext id and the display
                    // number. The profile is then applied using the original contact's suffix.
                    ZangiContact contn = new ZangiContact();
                    contn.setName(zangiContact.getName());
                    List<ZangiNumber> listn = new ArrayList<ZangiNumber>();
                    listn.add(zangiContact.getNumbers().get(i));
                    contn.setNumbers(listn);
                    contn.setExtId(zangiContact.getExtId());
                    contn.setDisplayNumber(zangiContact.getNumbers().get(i)
                            .getNumber());
                    boolean[] nameFlags = getNameFlags(contn);
                    applyProfile(contn, nameFlags,
                            zangiContact.getPpUriSuffix());

                    contacts.add(contn);
                }
            }
            intermediate = contacts;

        }
        return intermediate;
    }

    /**
     * Removes one leading '+' and then relies on Long.parseLong. "+123" is true, while "12 3", an
     * empty string and any value too large for a long are false. A null string throws at
     * startsWith.
     */
    public static boolean isNumeric(String str) {
        if (str.startsWith("+"))
            str = str.substring(1);
        try {
            Long.parseLong(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

}
