/*
 * Opens the "zangi_common" SQLite database, which holds a countries table filled from CountryData
 * and a users table. onCreate builds both tables for a fresh install. onUpgrade applies only the
 * steps that a schema older than version 3 lacks. getInstance hands out one shared helper that is
 * created lazily under a lock.
 */
package com.zalrebex.zangi.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.util.Logger;

public class CommonDatabaseHelper extends SQLiteOpenHelper {

    private static volatile CommonDatabaseHelper instance;

    private static final String DATABASE_NAME = "zangi_common";
    private static final int DATABASE_VERSION = 3;

    private static volatile Object lock = new Object();


    /**
     * Uses double-checked locking on a volatile field, so the lock is taken only until the first
     * instance exists. Only the context from the first call is used.
     */
    public static CommonDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CommonDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    public CommonDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createCountriesTable(db);
        insertCountries(db);
        createUsersTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Schemas older than version 2 lose all rows in countries and get a freshly seeded table.
        // An upgrade from 1 to 3 runs both blocks, while an upgrade from 2 to 3 only adds users.
        if (oldVersion < 2) {
            dropCountriesTable(db);
            createCountriesTable(db);
            insertCountries(db);
        }

        if (oldVersion < 3) {
            createUsersTable(db);
        }
    }

    private void dropCountriesTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS countries");
    }

    private void createCountriesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE countries (id INTEGER PRIMARY KEY AUTOINCREMENT, iso TEXT, title TEXT, code INT);");
    }

    private void insertCountries(SQLiteDatabase db) {
        // Runs one parameterised insert per country, binding iso, title and code in the same order
        // as the column list.
        for (Country country : CountryData.countries) {
            db.execSQL("Insert into countries (iso, title, code) Values (? , ?, ? );",
                    new Object[]{country.getIso(), country.getTitle(), country.getCode()});
        }
    }

    private void createUsersTable(SQLiteDatabase db) {
        Logger.debug("COMMON_DB", "createUsersDB");
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_password TEXT, user_country TEXT, is_generated_password INT);");
    }

}
