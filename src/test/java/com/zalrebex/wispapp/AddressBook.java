/*
 * Serves contact reads from an in-memory SQLite database kept by the provider instance that
 * install registers. Tests call install first, because onCreate stores that instance in the static
 * book that add writes through. add puts one contacts row, one name row and one phone row per
 * number into data, then announces the change on the contacts URI. Queries pick a table, view or
 * subquery from the URI's path segments and pass projection, selection and sort to SQLite
 * unchanged, so callers get the platform's column names because the tables use them.
 */
package com.zalrebex.wispapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The phone's address book (the contacts provider, which Robolectric doesn't bring): contacts with
 * names and phone numbers in an in-memory database, answering the provider's URIs the app reads
 * (contacts, data, phones, their filter URIs and phone lookup) with the provider's column names.
 */
public class AddressBook extends ContentProvider {
    /**
     * Set by onCreate to the newest provider instance; add goes through it, so add before install
     * fails with a NullPointerException.
     */
    private static AddressBook book;
    private SQLiteDatabase db;

    /** Registers the address book under the contacts authority, empty. */
    public static void install() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with its numbers (E.164, e.g. "+37499000222"); returns its id. */
    public static long add(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("display_name_source", ContactsContract.DisplayNameSources.STRUCTURED_NAME);
        contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
        contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
        contact.put("sort_key", name);
        // The lookup key needs the row id, so the row is inserted first and then updated: a first
        // contact gets id 1 and lookup "lookup1".
        long id = book.db.insert("contacts", null, contact);
        contact.put("lookup", "lookup" + id);
        book.db.update("contacts", contact, "_id = " + id, null);
        // Only the first space splits: "Anna Friend" gives given name Anna and family name Friend,
        // "Jean Paul Durand" gives Jean and "Paul Durand", and a one-word name leaves data3 null.
        String[] parts = name.split(" ", 2);
        book.insertData(id, StructuredName.CONTENT_ITEM_TYPE, name, parts[0], parts.length > 1 ? parts[1] : null, null);
        for (String number : numbers) {
            // Each number fills both data1 and data4, the two columns phone_lookup compares, and
            // data2 marks it mobile.
            book.insertData(id, Phone.CONTENT_ITEM_TYPE, number, String.valueOf(Phone.TYPE_MOBILE), null, number);
        }
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return id;
    }

    private void insertData(long contact, String mimetype, String data1, String data2, String data3, String data4) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contact);
        row.put("mimetype", mimetype);
        row.put("data1", data1);
        row.put("data2", data2);
        row.put("data3", data3);
        row.put("data4", data4);
        db.insert("data", null, row);
    }

    @Override
    public boolean onCreate() {
        book = this;
        // A null path gives a database that lives only in memory, so each provider instance starts
        // empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_source INTEGER,"
                + " has_phone_number INTEGER, contact_last_updated_timestamp INTEGER, photo_thumb_uri TEXT,"
                + " lookup TEXT, sort_key TEXT, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data_version INTEGER DEFAULT 0)");
        // Joins each data row with its contact's columns, so rows read from the data URIs carry
        // them.
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, display_name, display_name_source, has_phone_number,"
                + " contact_last_updated_timestamp, photo_thumb_uri, lookup, sort_key, starred"
                + " FROM data JOIN contacts ON contacts._id = contact_id");
        // Phone rows only; the phone, phone filter and lookup queries all read this view.
        db.execSQL("CREATE VIEW phones AS SELECT * FROM data_view WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        String table;
        // phone_lookup/<number>: contacts owning a phone row whose data1 or data4 equals the
        // number exactly.
        if (path.get(0).equals("phone_lookup")) {
            String number = DatabaseUtils.sqlEscapeString(path.get(1));
            table = "(SELECT * FROM contacts WHERE _id IN (SELECT contact_id FROM phones WHERE data1 = "
                    + number + " OR data4 = " + number + "))";
        } else if (path.get(0).equals("contacts")) {
            // contacts alone lists every contact; contacts/filter/<text> filters by name or
            // number; any other contacts path, such as a contact's photo, gets an empty result
            // that still has a data15 column.
            table = path.size() == 1 ? "contacts" : path.get(1).equals("filter")
                    ? "(SELECT * FROM contacts WHERE " + nameOrNumber(path.get(2), "_id") + ")"
                    : "(SELECT *, NULL AS data15 FROM contacts WHERE 0)"; // a contact's photo: none
        } else if (path.size() > 3) {
            // Four or more segments, as in data/phones/filter/<text>: phone rows whose contact
            // matches the text in segment 3.
            table = "(SELECT * FROM phones WHERE " + nameOrNumber(path.get(3), "contact_id") + ")";
        } else {
            // Two or three segments give every phone row; a single segment gives every data row
            // with its contact's columns.
            table = path.size() > 1 ? "phones" : "data_view";
        }
        Cursor cursor = db.query(table, projection, selection, args, null, null, sort);
        // Ties the cursor to the requested URI so a change notified for it reaches the cursor's
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** The filter: a word of the name starting with the text, or a number containing it. */
    private static String nameOrNumber(String text, String idColumn) {
        // sqlEscapeString quotes each pattern and doubles inner quotes. "An" matches "Anna Friend"
        // at the name's start and "Paul Andersen" after a space, case aside, since SQLite's LIKE
        // ignores ASCII case; "9900" matches a contact with phone "+37499000402" through the
        // number pattern.
        String word = DatabaseUtils.sqlEscapeString(text + "%");
        String inWord = DatabaseUtils.sqlEscapeString("% " + text + "%");
        String number = DatabaseUtils.sqlEscapeString("%" + text + "%");
        return "(display_name LIKE " + word + " OR display_name LIKE " + inWord + " OR " + idColumn
                + " IN (SELECT contact_id FROM phones WHERE data1 LIKE " + number + "))";
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Contacts change only through add; inserts, deletes and updates through the resolver
        // throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
