/*
 * Looks up countries, read only, in the secondary database opened through CommonDatabaseHelper,
 * turning rows of the countries table into Country objects. Single-row lookups go through
 * findByColumn with a bound parameter, list lookups through readList, and each path closes its
 * cursor in finally. fromCursor maps by position, so the queries must return id, iso, title and
 * code in that order; search relies on the table's own order through c.*.
 */
package com.zalrebex.zangi.core.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.country.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryStore {

    private Context context;
    private static final String TAG = CountryStore.class.getSimpleName();

    public CountryStore(Context context) {
        this.context = context;
    }

    /**
     * Column order that fromCursor reads by position: 0 id, 1 iso, 2 title, 3 code.
     */
    public static final String[] COLUMNS = {"id", "iso", "title", "code"};

    /**
     * Synchronized on this instance, unlike the other lookups; returns the first row with the
     * given iso, or null.
     */
    public synchronized Country getByIso(String iso) {
        return findByColumn("iso", iso);
    }

    @Deprecated
    public Country getByTitle(String title) {
        title.replaceAll("'", "''");
        return findByColumn("title", title);
    }

    public List<Country> getByCode(int code) {
        List<Country> countries = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getSecondaryReadDatabase(context);
        Cursor cur = null;
        try {
            // The int is concatenated directly, so code 374 gives the selection code=374; more
            // than one row can match, hence a list.
            cur = db.query("countries", COLUMNS, "code=" + code, null, null, null, null);
            countries = readList(countries, cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return countries;
    }

    public List<Country> getAll() {
        List<Country> result = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getSecondaryReadDatabase(context);
        Cursor cur = null;
        try {
            cur = db.query("countries", COLUMNS, null, null, null, null, "title ASC");
            result = readList(result, cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    public List<Country> search(String searchText) {
        List<Country> result = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getSecondaryReadDatabase(context);
        String like = " like ? ";
        // escape LIKE wildcards with '!'
        if (searchText.contains("%") || searchText.contains("_")) {
            like = like + " escape '!' ";
            // The '!' is doubled first so an existing '!' is not read as an escape; for "a_b" the
            // value becomes "a!_b" and then "a!_b%".
            searchText = searchText.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
        }
        // The trailing % makes this a prefix match against both title and code; input without a
        // wildcard gets no escape clause.
        searchText = searchText + "%";
        String sql = "select c.* from countries c  where (c.title" + like + " OR c.code" + like + ") ORDER BY c.title ASC ;";

        Cursor cur = null;
        try {
            cur = db.rawQuery(sql, new String[]{searchText, searchText});
            result = readList(result, cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    private List<Country> readList(List<Country> result, Cursor cur) {
        // Assumes a non-null cursor; appends each row in query order and returns the same list.
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                Country country = fromCursor(cur);
                result.add(country);
                cur.moveToNext();
            }
        }
        return result;
    }

    private Country findByColumn(String column, String val) {
        Country result = null;
        SQLiteDatabase db = DatabaseProvider.getSecondaryReadDatabase(context);
        Cursor cur = null;
        try {
            // String.valueOf turns a null val into the text "null", so a null argument searches
            // for that string rather than for SQL NULL.
            cur = db.query("countries", COLUMNS, column + "=?", new String[]{String.valueOf(val)}, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                result = fromCursor(cur);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    private Country fromCursor(Cursor cur) {
        Country result = new Country();
        result.setId(cur.getInt(0));
        result.setIso(cur.getString(1));
        result.setTitle(cur.getString(2));
        result.setCode(cur.getInt(3));
        return result;
    }

}
