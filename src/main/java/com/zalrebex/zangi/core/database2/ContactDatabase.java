/*
 * Stores and reads phone contacts and their phone numbers in two SQLite tables, contacts and
 * numbers, linked by numbers.contact_id being equal to contacts.extId. Read methods get the main
 * read database through DatabaseProvider and map each cursor row to a ZangiContact, ZangiNumber or
 * ZangiFavoriteNumber. Whenever a contact is read, its numbers are loaded by a second query that
 * also ORs their Zangi flags into the contact. saveContacts inserts new contacts, or hands known
 * ones to updateContact, which replaces the contact's numbers through updateContactNumbers and
 * saveNumbers before it updates the contact row. saveNumbers also scores each number's Profile,
 * and the number of the best-scoring profile is stored as the contact's contact_pp_uri, while most
 * methods log exceptions and return an empty result or null instead of throwing.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.ContextCompat;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds no cached rows, so each call runs fresh queries against the database that DatabaseProvider
 * returns.
 */
public class ContactDatabase extends AbstractRecord<ZangiContact> {
    private static final String TAG = ContactDatabase.class.getSimpleName();
    /**
     * Passed to every DatabaseProvider lookup; getDeviceContacts checks the contacts permission
     * against the AppServices context instead.
     */
    private Context context;

    /**
     * Projection for queries on the contacts table. readContact looks up these exact names, so any
     * query that feeds readContact must return all of them, as contacts.* and c.* do.
     */
    private final String[] CONTACT_COLUMNS = {
            "extId",
            "id",
            "name",
            "name_prefix",
            "name_suffix",
            "name_middle",
            "firstName",
            "lastName",
            "modifyDate",
            "version",
            "status",
            "contact_pp_uri",
            "zangi"
    };

    /**
     * Projection for queries on the numbers table; each number-mapping loop reads these column
     * names back by name.
     */
    private final String[] NUMBER_COLUMNS = {
            "id",
            "display_number",
            "e164number",
            "label",
            "contact_id",
            "is_zangi",
            "is_favorite"
    };

    /**
     * Stores the context only; no database is touched until a method runs.
     */
    public ContactDatabase(Context context) {
        this.context = context;
    }

    /**
     * Loads every numbers row whose contact_id equals the contact's extId. When updateZangi is
     * true, the contact's flag becomes true if it already was true or if any loaded number has
     * is_zangi = 1; this method never clears the flag. On an error, the rows read so far are
     * returned.
     */
    public List<ZangiNumber> loadNumbers(ZangiContact contact, boolean updateZangi) {
        final List<ZangiNumber> result = new ArrayList<>();

        Cursor numbersCursor = null;

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            // The extId is concatenated into the SQL text, so a null extId produces "contact_id =
            // null", which SQL never treats as true, and the result is empty.
            String whereClause = "(contact_id = " + contact.getExtId() + ")";

            if (db != null) {
                numbersCursor = db.query("numbers", NUMBER_COLUMNS, whereClause, null, null, null, null);

                if (numbersCursor != null && numbersCursor.moveToFirst()) {
                    do {
                        final ZangiNumber number = new ZangiNumber();

                        number.setId(numbersCursor.getLong(numbersCursor.getColumnIndex("id")));
                        number.setNumber(numbersCursor.getString(numbersCursor.getColumnIndex("display_number")));
                        number.setFullNumber(numbersCursor.getString(numbersCursor.getColumnIndex("e164number")));
                        number.setLabel(numbersCursor.getString(numbersCursor.getColumnIndex("label")));
                        number.setContactExtId(numbersCursor.getLong(numbersCursor.getColumnIndex("contact_id")));
                        // Flags are stored as integers and only the value 1 counts as true; 0 and
                        // any other value read as false.
                        number.setZangi(numbersCursor.getInt(numbersCursor.getColumnIndex("is_zangi")) == 1);
                        number.setFavorite(numbersCursor.getInt(numbersCursor.getColumnIndex("is_favorite")) == 1);

                        result.add(number);

                        // Uses OR rather than assignment, so one Zangi number is enough and a
                        // later non-Zangi number cannot reset the flag.
                        if (updateZangi) {
                            contact.setZangi(contact.isZangi() || number.isZangi());
                        }
                    } while (numbersCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            // Closing in finally releases the cursor both on a normal return and after an
            // exception.
            if (numbersCursor != null && !numbersCursor.isClosed()) {
                numbersCursor.close();
            }
        }

        return result;
    }

    /**
     * Reads numbers across all contacts, limited by the filter's Zangi flag. A null filter makes
     * the switch throw inside the try, so the method logs the error and returns an empty list.
     */
    public List<ZangiNumber> getNumbersByFilter(ContactFilter filter) {
        final List<ZangiNumber> result = new ArrayList<>();

        Cursor numbersCursor = null;

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            if (db != null) {
                // A null selection makes the query return every row, which is how ALL is served.
                String whereClause = null;

                switch (filter) {
                    case ALL:
                        // all numbers
                        break;
                    case ZANGI:
                        whereClause = "(is_zangi = 1)";
                        break;
                    case NON_ZANGI:
                        whereClause = "(is_zangi = 0)";
                        break;
                }

                numbersCursor = db.query("numbers", NUMBER_COLUMNS, whereClause, null, null, null, null);

                if (numbersCursor != null && numbersCursor.moveToFirst()) {
                    do {
                        final ZangiNumber number = new ZangiNumber();

                        number.setId(numbersCursor.getLong(numbersCursor.getColumnIndex("id")));
                        number.setNumber(numbersCursor.getString(numbersCursor.getColumnIndex("display_number")));
                        number.setFullNumber(numbersCursor.getString(numbersCursor.getColumnIndex("e164number")));
                        number.setLabel(numbersCursor.getString(numbersCursor.getColumnIndex("label")));
                        number.setContactExtId(numbersCursor.getLong(numbersCursor.getColumnIndex("contact_id")));
                        number.setZangi(numbersCursor.getInt(numbersCursor.getColumnIndex("is_zangi")) == 1);
                        number.setFavorite(numbersCursor.getInt(numbersCursor.getColumnIndex("is_favorite")) == 1);

                        result.add(number);

                    } while (numbersCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (numbersCursor != null && !numbersCursor.isClosed()) {
                numbersCursor.close();
            }
        }

        return result;
    }

    /**
     * Finds the contact that owns a number whose e164number equals the given text, and returns it
     * with its numbers loaded. Returns null for a null input, when nothing matches, or on an
     * error.
     */
    public ZangiContact getContactByNumber(String number) {
        ZangiContact resContact = null;

        if (number == null) {
            return resContact;
        }

        // replace removes every '+', not only the leading one, so "+37411" is looked up as "37411"
        // and only rows stored without '+' can match.
        if (number.startsWith("+")) {
            number = number.replace("+", "");
        }
        
        Cursor contactCursor = null;

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            if (db != null) {
                contactCursor = db.rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.e164number = ?", new String[]{number});

                // Only the first joined row is used; if several contacts share the number, the one
                // returned depends on the row order SQLite produces.
                if (contactCursor != null && contactCursor.moveToFirst()) {
                    resContact = readContactWithNumbers(contactCursor);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }
        return resContact;
    }

    /**
     * Prefix search: a contact-number pair matches when any of eight name or number columns starts
     * with the text. searchType 1 keeps only Zangi numbers, 2 keeps only contacts with no Zangi
     * number, and any other value adds no Zangi condition. A null text throws inside the try, and
     * the method returns an empty list.
     */
    public List<ZangiContact> searchContacts(String text, int searchType, boolean isNeedNumbers) {
        // Each joined row is one contact-number pair, so a contact can come back once per matching
        // number. The sorted set orders the results and drops entries that ZangiContact's
        // compareTo treats as equal.
        final SortedSet<ZangiContact> searchResults = Collections.synchronizedSortedSet(new TreeSet<ZangiContact>());
        Cursor c = null;

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            if (db != null) {

                String maskClause = " like ? ";

                // '%' and '_' are LIKE wildcards, so they are escaped with '!'
                if (text.contains("%") || text.contains("_")) {
                    // maskClause is reused for all eight comparisons, so the escape clause applies
                    // to each of them.
                    maskClause += " escape '!' ";
                    // '!' is doubled first so that the escapes added next are not doubled
                    // themselves. For example, "a_!" becomes "a_!!" and then "a!_!!", which LIKE
                    // reads as the literal text "a_!". Text that contains '!' but no wildcard gets
                    // no escape clause, and there '!' is already literal.
                    text = text.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
                }

                // The trailing '%' makes this a prefix match: "jo" becomes "jo%", which matches
                // both "John" and "Jo".
                final String param = text + "%";

                // n.id is aliased to number_id because c.* already brings in the contact's own id
                // column, and readContact reads that one as "id".
                String query = "select c.*, n.display_number, n.e164number, n.label, n.contact_id, n.is_zangi, n.is_favorite, n.id AS number_id from contacts c INNER JOIN numbers n ON c.extId=n.contact_id"
                        + " where (c.firstName" + maskClause
                        + " or c.lastName" + maskClause +
                        " or c.name" + maskClause +
                        " or c.name_middle" + maskClause +
                        " or c.name_prefix" + maskClause +
                        " or c.name_suffix" + maskClause +
                        " or n.display_number" + maskClause +
                        " or n.e164number" + maskClause +
                        " )";

                // The condition is appended after the closing parenthesis of the OR group, so it
                // restricts every match, not just the last comparison.
                if (searchType == 1) {
                    query += " and n.is_zangi=1 ";
                }
                else if (searchType == 2) {
                    // The inner query sums is_zangi over each contact's numbers and keeps contacts
                    // whose sum is 0, meaning none of their numbers is Zangi. Numbers flagged 0
                    // and 0 give a sum of 0, so the contact stays; 0 and 1 give 1, so it is
                    // excluded. Contacts without numbers drop out through the inner join.
                    query = "select c.*, n.display_number, n.e164number, n.label, n.contact_id, n.is_zangi, n.is_favorite, n.id AS number_id from (SELECT * " +
                            " from (SELECT c.*, sum(n.is_zangi) as iszangi FROM contacts as c,numbers as n where c.extId=n.contact_id GROUP BY extId) WHERE iszangi=0)" +
                            " as c INNER JOIN numbers n ON c.extId=n.contact_id"
                            + " where (c.firstName" + maskClause
                            + " or c.lastName" + maskClause +
                            " or c.name" + maskClause +
                            " or c.name_middle" + maskClause +
                            " or c.name_prefix" + maskClause +
                            " or c.name_suffix" + maskClause +
                            " or n.display_number" + maskClause +
                            " or n.e164number" + maskClause +
                            " )";
                }

                // Passes eight copies of the same parameter, one for each "like ?" placeholder;
                // both query forms have exactly eight.
                c = db.rawQuery(query, new String[]{param, param, param, param, param, param, param, param});

                if (c != null && c.moveToFirst()) {
                    do {
                        // readContact loads all of the contact's numbers with a separate query.
                        // When isNeedNumbers is true, that list is replaced below by the single
                        // number from this row.
                        final ZangiContact contact = readContact(c, true);
                        if (isNeedNumbers) {
                            // Built from this row's joined number columns, so the contact carries
                            // only the number that produced the match.
                            ZangiNumber number = new ZangiNumber();

                            number.setId(c.getLong(c.getColumnIndex("number_id")));
                            number.setNumber(c.getString(c.getColumnIndex("display_number")));
                            number.setFullNumber(c.getString(c.getColumnIndex("e164number")));
                            number.setLabel(c.getString(c.getColumnIndex("label")));
                            number.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
                            number.setZangi(c.getInt(c.getColumnIndex("is_zangi")) == 1);

                            List<ZangiNumber> numbers = new ArrayList<>();
                            numbers.add(number);
                            contact.setNumbers(numbers);
                        }
                        searchResults.add(contact);
                    }
                    while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return new ArrayList<>(searchResults);
    }


    /**
     * Returns contacts with at least one Zangi number when isZangi is 1, and contacts with no
     * Zangi number when it is 0. Any other value runs no query and gives an empty set. Without the
     * READ_CONTACTS permission, the method returns an empty set before touching the database.
     */
    public TreeSet<ZangiContact> getDeviceContacts(int isZangi) {
        Cursor numbersCursor = null;

        TreeSet<ZangiContact> resContacts = new TreeSet<>();
        int res = ContextCompat.checkSelfPermission(AppServices.getInstance().getContext(), android.Manifest.permission.READ_CONTACTS);

        if (res != PackageManager.PERMISSION_GRANTED) {
            Logger.error(TAG, "CANT READ CONTACTS< NO PERMISSION!!!");
            return resContacts;
        }

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            if (db != null) {
                if (isZangi == 1) {
                    // The join yields one row per Zangi number, so a contact with two Zangi
                    // numbers is read twice; the TreeSet drops the repeat when compareTo treats
                    // the two as equal.
                    numbersCursor = db.rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ", null);
                } else if (isZangi == 0) {
                    // Uses the same per-contact sum filter as searchType 2 in searchContacts: only
                    // contacts whose numbers all have is_zangi = 0.
                    numbersCursor = db.rawQuery("select * from (SELECT c.*, sum(n.is_zangi) as iszangi FROM contacts as c,numbers as n where c.extId=n.contact_id GROUP BY extId) WHERE iszangi=0", null);
                }

                if (numbersCursor != null && numbersCursor.moveToFirst()) {
                    do {
                        // Loads numbers for each contact, which costs one extra query per row.
                        final ZangiContact contact = readContact(numbersCursor, true);
                        resContacts.add(contact);
                    }
                    while (numbersCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        finally {
            if (numbersCursor != null && !numbersCursor.isClosed()) {
                numbersCursor.close();
            }
        }

        return resContacts;
    }

    /**
     * Lists contacts that have a Zangi number, with their numbers loaded. This returns a list, so
     * a contact with several Zangi numbers appears once per such number.
     */
    public List<ZangiContact> getZangiContacts() {
        Cursor contactCursor = null;

        final List<ZangiContact> resContacts = new ArrayList<>();

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            if (db != null) {
                contactCursor = db.rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ", null);

                if (contactCursor != null && contactCursor.moveToFirst()) {
                    do {
                        final ZangiContact contact = readContactWithNumbers(contactCursor);
                        resContacts.add(contact);
                    }
                    while (contactCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }

        return resContacts;
    }


    /**
     * Returns numbers marked as favorite, together with their contact's name, optionally limited
     * by the Zangi flag. A null filter throws inside the try, and the method returns an empty set.
     */
    public TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter) {
        Cursor c = null;

        TreeSet<ZangiFavoriteNumber> favoriteContacts = new TreeSet<>();

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            if (db != null) {
                String filterCondition = "";

                switch (filter) {
                    case ALL:
                        // do nothing
                        break;
                    case ZANGI:
                        filterCondition = " AND numbers.is_zangi = 1 ";
                        break;
                    case NON_ZANGI:
                        filterCondition = " AND numbers.is_zangi = 0 ";
                        break;
                }

                // Only contacts.name is taken from contacts, so unqualified names such as id and
                // label all come from numbers.*, and id is the number's row id.
                String rawQuery = "SELECT contacts.name,numbers.* FROM contacts, numbers" +
                        " WHERE contacts.extId = numbers.contact_id AND numbers.is_favorite = 1 " + filterCondition;

                c = db.rawQuery(rawQuery, null);

                if (c != null && c.moveToFirst()) {
                    do {
                        ZangiFavoriteNumber number = new ZangiFavoriteNumber();
                        number.setId(c.getLong(c.getColumnIndex("id")));
                        number.setNumber(c.getString(c.getColumnIndex("display_number")));
                        number.setFullNumber(c.getString(c.getColumnIndex("e164number")));
                        number.setLabel(c.getString(c.getColumnIndex("label")));
                        number.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
                        number.setContactName(c.getString(c.getColumnIndex("name")));
                        number.setFavorite(1 == c.getInt(c.getColumnIndex("is_favorite")));
                        number.setZangi(1 == c.getInt(c.getColumnIndex("is_zangi")));
                        favoriteContacts.add(number);
                    }
                    while (c.moveToNext());

                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "!!!!! Fail load favorites", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return favoriteContacts;
    }

    /**
     * Always loads numbers by passing true, which also lets loadNumbers raise the contact's Zangi
     * flag.
     */
    private ZangiContact readContactWithNumbers(Cursor contactCursor) {
        return readContact(contactCursor, true);
    }

    /**
     * Maps the cursor's current row without moving the cursor. The zangi column sets the initial
     * flag; when isNeedNumbers is true, loadNumbers can then raise it to true if any stored number
     * is Zangi.
     */
    private ZangiContact readContact(Cursor contactCursor, boolean isNeedNumbers) {
        final ZangiContact contact = new ZangiContact();
        contact.setExtId(contactCursor.getLong(contactCursor.getColumnIndex("extId")));
        contact.setId(contactCursor.getLong(contactCursor.getColumnIndex("id")));
        contact.setName(contactCursor.getString(contactCursor.getColumnIndex("name")));
        contact.setFirstName(contactCursor.getString(contactCursor.getColumnIndex("firstName")));
        contact.setSuffix(contactCursor.getString(contactCursor.getColumnIndex("name_suffix")));
        contact.setPrefix(contactCursor.getString(contactCursor.getColumnIndex("name_prefix")));
        contact.setMiddleName(contactCursor.getString(contactCursor.getColumnIndex("name_middle")));
        contact.setLastName(contactCursor.getString(contactCursor.getColumnIndex("lastName")));
        contact.setModifiedDate(contactCursor.getLong(contactCursor.getColumnIndex("modifyDate")));
        contact.setVersion(contactCursor.getInt(contactCursor.getColumnIndex("version")));
        contact.setStatus(contactCursor.getInt(contactCursor.getColumnIndex("status")));
        contact.setPpUriSuffix(contactCursor.getString(contactCursor.getColumnIndex("contact_pp_uri")));
        contact.setZangi(contactCursor.getInt(contactCursor.getColumnIndex("zangi")) == 1);
        if (isNeedNumbers) {
            List<ZangiNumber> contactNumbers = loadNumbers(contact, true);
            contact.setNumbers(contactNumbers);
        }
        return contact;
    }

    /**
     * Looks up the contact whose id column matches and returns it with its numbers. Returns null
     * when no row matches or on an error; if several rows match, the first one wins.
     */
    public ZangiContact getContactById(final long id) {
        Cursor contactCursor = null;
        ZangiContact contact = null;

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            String whereClause = "(id = '" + id + "')";

            if (db != null) {
                contactCursor = db.query("contacts", CONTACT_COLUMNS, whereClause, null, null, null, null);

                if (contactCursor != null && contactCursor.moveToFirst()) {
                    contact = readContactWithNumbers(contactCursor);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }

        return contact;
    }

    /**
     * Works like getContactById but matches on extId, the key that the numbers table links to.
     */
    public ZangiContact getContactByExtId(long externalId) {
        Cursor contactCursor = null;
        ZangiContact contact = null;

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            final String whereClause = "(extId = '" + externalId + "')";

            if (db != null) {
                contactCursor = db.query("contacts", CONTACT_COLUMNS, whereClause, null, null, null, null);

                if (contactCursor != null && contactCursor.moveToFirst()) {
                    contact = readContactWithNumbers(contactCursor);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }
        return contact;
    }

    /**
     * Returns every contact sorted by name without regard to case, each with its numbers; N
     * contacts cost N+1 queries.
     */
    public List<ZangiContact> getAllContacts() {
        final List<ZangiContact> result = new ArrayList<>();

        Cursor contactCursor = null;

        try {
            final SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);

            if (db != null) {
                contactCursor = db.query("contacts", CONTACT_COLUMNS, null, null, null, null, "name COLLATE NOCASE");

                if (contactCursor != null && contactCursor.moveToFirst()) {
                    do {
                        final ZangiContact contact = readContactWithNumbers(contactCursor);
                        result.add(contact);
                    }
                    while (contactCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }

        return result;
    }

    /**
     * Inserts each number of the contact as a new numbers row under the contact's extId and writes
     * the new row id back onto its ZangiNumber; existing rows are not deleted here. Returns the
     * profile with the highest countFilledFields score. Returns null when numbers is null, when no
     * number has a profile, or when the best score is 0.
     */
    public Profile saveNumbers(ZangiContact contact) {
        Collection<ZangiNumber> numbers = contact.getNumbers();

        Profile updatedProfile = null;

        if (numbers != null) {
            SQLiteStatement insertNumberStatement = null;

            try {
                // Keyed by score, so a profile with the same score as an earlier one replaces it,
                // and the last one in iteration order is kept. For example, scores 1, 4, 1 leave
                // keys 1 and 4, and the profile under key 4 is chosen.
                TreeMap<Integer, Profile> primaryProfiles = new TreeMap<>();

                final SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                insertNumberStatement = db.compileStatement(
                        "INSERT INTO numbers (" +
                                "display_number"
                                + "," + "e164number"
                                + "," + "label"
                                + "," + "contact_id"
                                + "," + "is_zangi"
                                + "," + "is_favorite"
                                + ") VALUES (?,?,?,?,?,?)"
                );

                // The transaction batches all inserts. When saveContacts calls this method, it
                // runs inside that method's outer transaction, and Android commits nested work
                // only when the outer transaction ends successfully.
                if (db.isOpen()) {
                    db.beginTransaction();
                    try {
                    for (ZangiNumber zangiNumber : numbers) {
                        Profile profile = zangiNumber.getProfile();

                        if (profile != null) {
                            // Tags the profile with this number's full number; saveContacts and
                            // updateContact store that value as contact_pp_uri.
                            profile.setNumber(zangiNumber.getFullNumber());
                            int key = countFilledFields(profile);
                            primaryProfiles.put(key, profile);
                        }

                        // Clears the bindings so that values from the previous number never carry
                        // over into this insert.
                        insertNumberStatement.clearBindings();
                        insertNumberStatement.bindString(1, zangiNumber.getNumber());

                        // SQLiteStatement.bindString rejects null, so nullable fields go through
                        // bindNull. display_number is bound directly and must therefore be
                        // non-null.
                        if (zangiNumber.getE164Number() == null) {
                            insertNumberStatement.bindNull(2);
                        } else {
                            insertNumberStatement.bindString(2, zangiNumber.getE164Number());
                        }

                        if (zangiNumber.getLabel() == null) {
                            insertNumberStatement.bindNull(3);
                        } else {
                            insertNumberStatement.bindString(3, zangiNumber.getLabel());
                        }

                        // contact_id takes the contact's extId, which is the column that readers
                        // join on.
                        insertNumberStatement.bindLong(4, contact.getExtId());
                        insertNumberStatement.bindLong(5, zangiNumber.isZangi() ? 1L : 0L);
                        insertNumberStatement.bindLong(6, zangiNumber.isFavorite() ? 1L : 0L);

                        long id = insertNumberStatement.executeInsert();
                        zangiNumber.setId(id);

                    }
                    // Marks success only after every number is inserted. An exception skips this
                    // call, and endTransaction then rolls all of the inserts back.
                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

                if (!primaryProfiles.isEmpty()) {
                    try {
                        Integer maxEntryNumber = primaryProfiles.lastKey();
                        // A best score of 0 means no profile had an image or either name, so null
                        // is returned.
                        if (maxEntryNumber > 0) {
                            updatedProfile = primaryProfiles.get(primaryProfiles.lastKey());
                        }
                    } catch (NoSuchElementException nse) {
                        Logger.error(TAG, nse.toString());
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (insertNumberStatement != null) {
                    insertNumberStatement.close();
                }
            }
        }
        return updatedProfile;
    }

    /**
     * Scores a profile: 3 for an image, 1 for a first name and 1 for a last name, giving 0 to 5.
     * An image plus a last name scores 4 and beats both names without an image, which scores 2.
     */
    public int countFilledFields(Profile curProfile) {
        int result = 0;

        String img = curProfile.getImg();
        String fName = curProfile.getFirstName();
        String lName = curProfile.getLastName();

        if (isNotEmpty(img)) {
            result += 3; // foto is the most important value
        }

        if (isNotEmpty(fName)) {
            result += 1;
        }

        if (isNotEmpty(lName)) {
            result += 1;
        }
        return result;
    }

    /**
     * null and "" count as empty; whitespace-only text counts as filled.
     */
    private boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * Inserts or updates contacts by extId inside one write transaction, and skips contacts whose
     * extId is null. Known contacts go to updateContact, with isNewDevice passed as its
     * isNeedWritePropertyOnly flag. New contacts have their numbers saved first, then get a
     * contacts row.
     */
    public void saveContacts(Collection<ZangiContact> contacts, boolean isNewDevice) {
        if (contacts != null) {
            SQLiteStatement insertContactStatement = null;

            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);

            try {
                insertContactStatement = db.compileStatement(
                        "INSERT INTO contacts (" +
                                "id"
                                + "," + "extId"
                                + "," + "name"
                                + "," + "firstName"
                                + "," + "lastName"
                                + "," + "modifyDate"
                                + "," + "version"
                                + "," + "status"
                                + "," + "name_prefix"
                                + "," + "name_suffix"
                                + "," + "name_middle"
                                + "," + "contact_pp_uri"
                                + "," + "zangi"
                                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
                );

                Profile udatedProfile;
                if (db.isOpen()) {
                    db.beginTransaction();
                    try {
                    for (ZangiContact currentContact : contacts) {
                        if (currentContact.getExtId() != null) {
                            // Existence is checked with a read query while the write transaction
                            // is open; the stored contact is loaded with its numbers only to test
                            // it for null.
                            ZangiContact existingContact = getContactByExtId(currentContact.getExtId());

                            if (existingContact != null) {
                                updateContact(currentContact, isNewDevice);
                            } else {
                                // Numbers are inserted before the contact row so that the returned
                                // best profile can supply contact_pp_uri for the same insert.
                                udatedProfile = saveNumbers(currentContact);

                                insertContactStatement.clearBindings();

                                if (currentContact.getId() != null) {
                                    insertContactStatement.bindLong(1, currentContact.getId());
                                } else {
                                    insertContactStatement.bindNull(1);
                                }

                                if (currentContact.getExtId() != null) {
                                    insertContactStatement.bindLong(2, currentContact.getExtId());
                                } else {
                                    insertContactStatement.bindNull(2);
                                }

                                String ppuri = null;

                                if (udatedProfile != null) {
                                    Logger.debug(TAG, "PROF_ILE update() profile!=null");
                                    // ppuri holds the full number of the number whose profile
                                    // scored highest, or stays null.
                                    ppuri = udatedProfile.getNumber();
                                }

                                if (currentContact.getName() != null) {
                                    insertContactStatement.bindString(3, currentContact.getName());
                                } else {
                                    insertContactStatement.bindNull(3);
                                }

                                if (currentContact.getFirstName() != null) {
                                    insertContactStatement.bindString(4, currentContact.getFirstName());
                                } else {
                                    insertContactStatement.bindNull(4);
                                }

                                if (currentContact.getLastName() != null) {
                                    insertContactStatement.bindString(5, currentContact.getLastName());
                                } else {
                                    insertContactStatement.bindNull(5);
                                }
                                insertContactStatement.bindLong(6, currentContact.getModifiedDate());
                                insertContactStatement.bindLong(7, currentContact.getVersion());
                                insertContactStatement.bindLong(8, currentContact.getStatus());

                                if (currentContact.getPrefix() != null) {
                                    insertContactStatement.bindString(9, currentContact.getPrefix());
                                } else {
                                    insertContactStatement.bindNull(9);
                                }

                                if (currentContact.getSuffix() != null) {
                                    insertContactStatement.bindString(10, currentContact.getSuffix());
                                } else {
                                    insertContactStatement.bindNull(10);
                                }

                                if (currentContact.getMiddleName() != null) {
                                    insertContactStatement.bindString(11, currentContact.getMiddleName());
                                } else {
                                    insertContactStatement.bindNull(11);
                                }

                                if (ppuri == null) {
                                    insertContactStatement.bindNull(12);
                                } else {
                                    insertContactStatement.bindString(12, ppuri);
                                }

                                // Stores the contact's flag as 1 or 0, the values that readers
                                // compare against.
                                insertContactStatement.bindLong(13, currentContact.isZangi() ? 1L : 0L);
                                insertContactStatement.executeInsert();
                            }
                        }
                    }
                    // One commit covers all contacts and their nested number inserts. An exception
                    // anywhere skips it, and the outer endTransaction rolls back the whole batch.
                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (insertContactStatement != null) {
                    insertContactStatement.close();
                }
            }
        }
    }

    /**
     * Removes the contact by its extId, which also selects the numbers to delete.
     */
    public void deleteContact(ZangiContact contact) {
        deleteContactById(contact.getExtId());
    }

    /**
     * Deletes the contacts row, then the numbers rows linked to it through contact_id; errors are
     * logged and not rethrown.
     */
    public void deleteContactById(Long extId) {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);

            String whereClause = "extId = " + extId;
            String numbersWhereClause = "contact_id = " + extId;

            if (db != null) {
                db.delete("contacts", whereClause, null);
                db.delete("numbers", numbersWhereClause, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Empties both tables. Unlike most methods it has no try block, so database exceptions reach
     * the caller.
     */
    public void deleteAllContacts() {
        final SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
        if (db != null) {
            db.delete("contacts", null, null);
            db.delete("numbers", null, null);
        }
    }

    /**
     * Replaces the contact's stored numbers with contact.getNumbers() and returns saveNumbers'
     * best profile. The old rows are read first, without touching the contact's Zangi flag, so
     * that their favorite flags can be copied onto matching new numbers.
     */
    public Profile updateContactNumbers(ZangiContact contact, boolean keepFavoriteSettings) {
        final SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);

        List<ZangiNumber> currentNumbers = loadNumbers(contact, false);

        db.beginTransaction();

        try {
            // Removes every row whose contact_id is the contact's extId before the new rows are
            // inserted, so the numbers are not duplicated.
            db.delete("numbers", "contact_id = " + contact.getExtId(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.info(TAG, "!!!!! can't delete contact numbers " + contact.getExtId());
            Logger.error(TAG, e.getMessage());
        }

        db.endTransaction();

        if (keepFavoriteSettings) {
            for (ZangiNumber currentNumber : currentNumbers) {
                for (ZangiNumber newNumber : contact.getNumbers()) {
                    // Numbers are matched by display number. An old "555 1234" marked as favorite
                    // makes a new "555 1234" a favorite too; a new number with no old match keeps
                    // its own flag.
                    if (currentNumber.getNumber().equals(newNumber.getNumber())) {
                        newNumber.setFavorite(currentNumber.isFavorite());
                    }
                }
            }
        }

        // saveNumbers runs its own transaction, separate from the delete above.
        return saveNumbers(contact);
    }

    /**
     * Rewrites the contact's numbers, then its contacts row. When isNeedWritePropertyOnly is true,
     * the prefix, suffix and middle-name columns keep their stored values; all other listed
     * columns, including id, are overwritten.
     */
    public void updateContact(ZangiContact contact, boolean isNeedWritePropertyOnly) {
        if (contact != null) {
            try {
                String whereClause;

                // A missing or non-positive extId means the row is located by id. The stored extId
                // is then copied onto the contact, so updateContactNumbers deletes and inserts
                // numbers under the right contact_id.
                if (contact.getExtId() == null || contact.getExtId() < 1) {
                    whereClause = "(id = " + contact.getId() + ")";
                    ZangiContact existingContact = getContactById(contact.getId());

                    if (existingContact != null) {
                        contact.setExtId(existingContact.getExtId());
                    }
                } else {
                    whereClause = "(extId = " + contact.getExtId() + ")";
                }

                SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);

                Profile updatedProfile = updateContactNumbers(contact, true);

                String ppuri = null;

                if (updatedProfile != null) {
                    Logger.debug(TAG, "PROF_ILE update() profile!=null");
                    ppuri = updatedProfile.getNumber();
                }

                ContentValues values = new ContentValues();

                values.put("id", contact.getId());

                if (!isNeedWritePropertyOnly) {
                    values.put("name_prefix", contact.getPrefix());
                    values.put("name_suffix", contact.getSuffix());
                    values.put("name_middle", contact.getMiddleName());
                }
                values.put("name", contact.getName());
                values.put("firstName", contact.getFirstName());
                values.put("lastName", contact.getLastName());
                values.put("modifyDate", contact.getModifiedDate());
                values.put("version", contact.getVersion());
                values.put("status", contact.getStatus());
                // Always written, so contact_pp_uri becomes null when no number has a profile
                // scoring above 0.
                values.put("contact_pp_uri", ppuri);
                values.put("zangi", contact.isZangi() ? 1 : 0);

                db.update("contacts", values, whereClause, null);

                values.clear();
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Inserts one number as a new row under its own contactExtId and sets the generated row id on
     * it; it does not check for an existing row with the same display number.
     */
    public void saveNumber(ZangiNumber number) {
        if (number != null) {
            SQLiteStatement insertNumberStatement = null;

            try {
                final SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                insertNumberStatement = db.compileStatement(
                        "INSERT INTO numbers (" +
                                "display_number"
                                + "," + "e164number"
                                + "," + "label"
                                + "," + "contact_id"
                                + "," + "is_zangi"
                                + "," + "is_favorite"
                                + ") VALUES (?,?,?,?,?,?)"
                );

                if (db.isOpen()) {
                    db.beginTransaction();
                    try {

                    insertNumberStatement.clearBindings();
                    // bindString rejects null, so the number's display number must be set before
                    // this is called.
                    insertNumberStatement.bindString(1, number.getNumber());

                    if (number.getE164Number() == null) {
                        insertNumberStatement.bindNull(2);
                    } else {
                        insertNumberStatement.bindString(2, number.getE164Number());
                    }

                    if (number.getLabel() == null) {
                        insertNumberStatement.bindNull(3);
                    } else {
                        insertNumberStatement.bindString(3, number.getLabel());
                    }

                    insertNumberStatement.bindLong(4, number.getContactExtId());
                    insertNumberStatement.bindLong(5, number.isZangi() ? 1L : 0L);
                    insertNumberStatement.bindLong(6, number.isFavorite() ? 1L : 0L);

                    long id = insertNumberStatement.executeInsert();
                    number.setId(id);

                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (insertNumberStatement != null) {
                    insertNumberStatement.close();
                }
            }
        }
    }

    /**
     * Rewrites every numbers row whose display_number equals this number's display number, across
     * all contacts. It does nothing when the E.164 number is null.
     */
    public void updateNumber(ZangiNumber number) {
        if (number != null) {
            if (number.getE164Number() == null) {
                return;
            }

            try {
                final SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                if (db != null) {

                    final ContentValues values = new ContentValues();
                    values.put("display_number", number.getNumber());
                    values.put("e164number", number.getE164Number());
                    values.put("label", number.getLabel());
                    values.put("contact_id", number.getContactExtId());
                    // Android binds Boolean values as 1 or 0, which matches the "== 1" checks in
                    // the readers.
                    values.put("is_zangi", number.isZangi());
                    values.put("is_favorite", number.isFavorite());

                    final String whereClause = "display_number = ?";
                    final String[] whereArgs = {number.getNumber()};

                    db.update("numbers", values, whereClause, whereArgs);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes every row with this display number, across contacts; null or empty input is ignored.
     */
    public void deleteNumber(String displayNumber) {
        if (displayNumber != null && !displayNumber.isEmpty()) {
            try {
                final SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
                if (db != null) {

                    final String whereClause = "display_number = ?";
                    final String[] whereArgs = {displayNumber};

                    db.delete("numbers", whereClause, whereArgs);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the first row with this display number. Returns null for null or empty input, when
     * nothing matches, or on an error; the "1" limit stops the query after one row.
     */
    public ZangiNumber getNumberByDisplayNumber(String displayNumber) {
        Cursor c = null;

        ZangiNumber zangiNumber = null;

        if (displayNumber == null || displayNumber.isEmpty()) {
            return zangiNumber;
        }

        try {
            SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
            if (db != null) {

                String selection = "(display_number = ?)";
                String[] selectionArgs = {displayNumber};
                c = db.query("numbers", NUMBER_COLUMNS, selection, selectionArgs, null, null, null, "1");

                if (c != null && c.moveToFirst()) {
                    zangiNumber = new ZangiNumber();
                    zangiNumber.setId(c.getLong(c.getColumnIndex("id")));
                    zangiNumber.setNumber(c.getString(c.getColumnIndex("display_number")));
                    zangiNumber.setFullNumber(c.getString(c.getColumnIndex("e164number")));
                    zangiNumber.setLabel(c.getString(c.getColumnIndex("label")));
                    zangiNumber.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
                    zangiNumber.setZangi(c.getInt(c.getColumnIndex("is_zangi")) == 1);
                    zangiNumber.setFavorite(c.getInt(c.getColumnIndex("is_favorite")) == 1);

                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

        }

        return zangiNumber;
    }
}
