/*
 * Caches four process-wide SQLiteDatabase handles: readable and writable ones for the main
 * database from AppDatabaseHelper and for the secondary one from CommonDatabaseHelper. Each getter
 * opens its handle lazily with double-checked locking on its own lock object. The reset methods
 * clear the cached references under the same locks so the next call opens them again; they do not
 * close the handles.
 */
package com.zalrebex.zangi.core.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.AppDatabaseHelper;
import com.zalrebex.zangi.core.database.CommonDatabaseHelper;

public class DatabaseProvider {

    /*----------- Reading databases--------------*/

    private static volatile SQLiteDatabase mainReadDb;
    private static final Object mainReadLock = new Object();

    /**
     * The volatile field plus the second null check inside the lock mean only the first caller
     * opens the handle and later callers see it fully set; the context is used only on that first
     * call.
     */
    public static SQLiteDatabase getMainReadDatabase(Context context) {
        if (mainReadDb == null) {
            synchronized (mainReadLock) {
                if (mainReadDb == null) {
                    mainReadDb = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                }
            }
        }
        return mainReadDb;
    }

    private static volatile SQLiteDatabase secondaryReadDb;
    private static final Object secondaryReadLock = new Object();

    public static SQLiteDatabase getSecondaryReadDatabase(Context context) {
        if (secondaryReadDb == null) {
            synchronized (secondaryReadLock) {
                if (secondaryReadDb == null) {
                    secondaryReadDb = CommonDatabaseHelper.getInstance(context).getReadableDatabase();
                }
            }
        }
        return secondaryReadDb;
    }

    /*----------- Writing databases--------------*/

    private static volatile SQLiteDatabase mainWriteDb;
    private static final Object mainWriteLock = new Object();

    public static SQLiteDatabase getMainWriteDatabase(Context context) {
        if (mainWriteDb == null) {
            synchronized (mainWriteLock) {
                if (mainWriteDb == null) {
                    mainWriteDb = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                }
            }
        }
        return mainWriteDb;
    }

    private static volatile SQLiteDatabase secondaryWriteDb;
    private static final Object secondaryWriteLock = new Object();

    public static SQLiteDatabase getSecondaryWriteDatabase(Context context) {
        if (secondaryWriteDb == null) {
            synchronized (secondaryWriteLock) {
                if (secondaryWriteDb == null) {
                    secondaryWriteDb = CommonDatabaseHelper.getInstance(context).getWritableDatabase();
                }
            }
        }
        return secondaryWriteDb;
    }

    /*----------- Resetting cached databases--------------*/

    public static void resetMain() {
        // Each field is cleared under its own getter's lock, so a concurrent getter either returns
        // the old handle or opens a fresh one after the reset.
        synchronized (mainReadLock) {
            mainReadDb = null;
        }
        synchronized (mainWriteLock) {
            mainWriteDb = null;
        }
    }

    public static void resetSecondary() {
        synchronized (secondaryReadLock) {
            secondaryReadDb = null;
        }
        synchronized (secondaryWriteLock) {
            secondaryWriteDb = null;
        }
    }
}
