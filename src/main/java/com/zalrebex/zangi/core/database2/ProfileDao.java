/*
 * Reads and writes rows of the user_profile table in the main database from DatabaseProvider,
 * turning each row into a Profile and back. Writes build ContentValues from the Profile's getters.
 * Reads query the same six columns and pass each cursor row through cursorToProfile, either
 * directly or through the list and map helpers. Each public read or write method catches
 * exceptions and logs them under the class tag instead of throwing, so callers see failure only as
 * a null result, a zero count or an unchanged table. Queries that match nothing also return null
 * rather than an empty collection.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProfileDao {
    private Context context;

    public ProfileDao(Context context) {
        this.context = context;
    }

    /**
     * This is the projection for every query. cursorToProfile looks columns up by name, so
     * dropping a name here makes getColumnIndex return -1 and the matching getter throw, which the
     * calling method then catches and logs.
     */
    public final String[] columns = {
            "id",
            "first_name",
            "last_name",
            "photo_hash",
            "profile_state",
            "cont_extid"};

    private final String sortOrder = "id ASC";

    /**
     * Builds a Profile from the cursor's current row without moving the cursor, so the caller must
     * position it first. The id is read as a string, although toContentValues stores it as a long.
     */
    private Profile cursorToProfile(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("id");
        int firstNameIndex = cursor.getColumnIndex("first_name");
        int lastNameIndex = cursor.getColumnIndex("last_name");
        int photoHashIndex = cursor.getColumnIndex("photo_hash");
        int profileStateIndex = cursor.getColumnIndex("profile_state");
        int contExtIdIndex = cursor.getColumnIndex("cont_extid");

        Profile profile =  new Profile(cursor.getString(idIndex));
        profile.setFirstName(cursor.getString(firstNameIndex));
        profile.setLastName(cursor.getString(lastNameIndex));
        profile.setImg(cursor.getString(photoHashIndex));
        profile.setState(cursor.getInt(profileStateIndex));
        profile.setContExtId(cursor.getLong(contExtIdIndex));
        return profile;
    }

    /**
     * The row key comes from _id, not from the Profile. A non-numeric _id makes Long.valueOf throw
     * NumberFormatException, which is caught and logged, so no row is written.
     */
    public void insertProfile(Profile profile, String _id) {
        try {
            SQLiteDatabase database = DatabaseProvider.getMainWriteDatabase(context);
            database.insert("user_profile", null, toContentValues(profile, _id));
        } catch (Exception ex) {
            Logger.error(tag, "PROF_ILE " + ex.getMessage());
        }
    }

    /**
     * Maps all six columns, with id converted to a number: for example, _id "1234" is stored as
     * the integer 1234.
     */
    private ContentValues toContentValues(Profile profile, String _id) {
        ContentValues values = new ContentValues();
        values.put("id", Long.valueOf(_id));
        values.put("first_name", profile.getFirstName());
        values.put("last_name", profile.getLastName());
        values.put("photo_hash", profile.getImg());
        values.put("profile_state", profile.getState());
        values.put("cont_extid", profile.getContExtId());
        return values;
    }

    /**
     * Writes every column except id to the row whose id equals _id. If no row matches, update
     * changes nothing and raises no error, so this never creates a profile.
     */
    public void updateProfile(Profile profile, String _id) {
        try {
            SQLiteDatabase database = DatabaseProvider.getMainWriteDatabase(context);
            ContentValues values = new ContentValues();
            values.put("first_name", profile.getFirstName());
            values.put("last_name", profile.getLastName());
            values.put("photo_hash", profile.getImg());
            values.put("profile_state", profile.getState());
            values.put("cont_extid", profile.getContExtId());

            database.update("user_profile", values, "id=?", new String[]{_id});
        } catch (Exception ex) {
            Logger.error(tag, "PROF_ILE " + ex.getMessage());
        }
    }

    /**
     * The id is passed through PhoneUtils.stripPrefixSymbols before matching, unlike
     * findProfilesByNumber and deleteProfile, which use their argument as given. Returns null when
     * the database is unavailable, no row matches or the query throws. Only the first matching row
     * is used.
     */
    public Profile getProfileById(String _id) {
        Profile profile = null;
        Cursor cursor = null;
        String[] _args = new String[]{PhoneUtils.stripPrefixSymbols(_id)};
        String _rawStmt = "(id = ?)";

        try {
            SQLiteDatabase database = DatabaseProvider.getMainReadDatabase(context);
            if (database == null) {
                return null;
            }
            cursor = database.query("user_profile", columns, _rawStmt, _args, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                profile = cursorToProfile(cursor);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            // This also runs on the early returns above, so the cursor opened by query is closed
            // however the try block exits.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return profile;
    }

    /**
     * Returns the number of rows deleted. It returns 0 when the database is null, when nothing
     * matches or when an exception is caught.
     */
    public int deleteProfile(String id) {
        int res = 0;
        try {
            SQLiteDatabase database = DatabaseProvider.getMainWriteDatabase(context);
            if(database != null) {
                res = database.delete("user_profile", "(id = ?)", new String[]{id});
            }
        } catch (Exception ex) {
            Logger.error(tag, "PROF_ILE " + ex.getMessage());
        }

        return  res;
    }

    private final String tag = ProfileDao.class.getSimpleName();

    /**
     * Passes no selection, so every row is read, in whatever order SQLite returns them. The result
     * is null both for an empty table and on failure.
     */
    public List<Profile> getAllProfiles() {
        List<Profile> list = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getMainReadDatabase(context);
            if (database == null) {
                return null;
            }

            cursor = database.query("user_profile", columns, null, null, null, null, null);
            list = cursorToProfileList(cursor);
        } catch (Exception e) {
            Logger.error(tag, "filed to get all profiles" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    // Prefix search on the full name, first and last name; with isContainsNumbers also on the id.
    public Map<Long, Profile> searchProfiles(String _text, boolean isContainsNumbers) {
        Map<Long, Profile> list = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getMainReadDatabase(context);
            if (database == null) {
                return null;
            }
            // Only a trailing % is added, so matching is by prefix. For example, _text "an" gives
            // "an%", which matches first name "Anna", last name "Andrews" or full name "An Lee",
            // since SQLite LIKE ignores ASCII case.
            String pattern = _text + "%";
            String query = "";
            String[] args;
            // The id column is compared only in this branch. LIKE compares the text form of the
            // integer id, so "37%" matches id 3712. Each args array must have exactly as many
            // entries as its query has ? marks.
            if (isContainsNumbers) {
                query = "(first_name|| ' ' ||last_name like ?  or id like ?  or first_name like ?  or last_name like ? )";
                args = new String[]{pattern, pattern, pattern, pattern};
            } else {
                query = "(first_name|| ' ' ||last_name like ?  or first_name like ?  or last_name like ? )";
                args = new String[]{pattern, pattern, pattern};
            }

            cursor = database.query("user_profile", columns, query, args, null, null, null);
            // The map is keyed by cont_extid, not id, and a TreeMap keeps it sorted in ascending
            // order. When rows share a cont_extid, only the last one read remains.
            list = cursorToProfileMap(cursor);
        } catch (Exception e) {
            Logger.error(tag, "filed to get all profiles by extId" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Matches id exactly, with no prefix stripping and no wildcard. Returns null when nothing
     * matches or on failure.
     */
    public List<Profile> findProfilesByNumber(String userName) {
        List<Profile> profileList = null;
        Cursor cursor = null;
        String _rawStmt = "(id = ? )";
        try {
            SQLiteDatabase database = DatabaseProvider.getMainReadDatabase(context);
            if (database == null) {
                return null;
            }

            cursor = database.query("user_profile", columns, _rawStmt, new String[]{userName}, null, null, null);
            profileList = cursorToProfileList(cursor);
        } catch (Exception e) {
            Logger.error(tag, "searchProfileByNumber _number = " + userName + " Exception = " + e.toString());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return profileList;
    }

    /**
     * Returns null for a null or empty cursor. Otherwise it walks from the first row until
     * isAfterLast, so every row is converted in cursor order.
     */
    private List<Profile> cursorToProfileList(Cursor cursor) {
        List<Profile> list = null;
        if (cursor != null && cursor.moveToFirst()) {
            list = new ArrayList<Profile>();
            while (!cursor.isAfterLast()) {
                Profile profile = cursorToProfile(cursor);
                list.add(profile);
                cursor.moveToNext();
            }
        }

        return list;
    }

    private Map<Long, Profile> cursorToProfileMap(Cursor cursor) {
        Map<Long, Profile> list = null;
        if (cursor != null && cursor.moveToFirst()) {
            list =  new TreeMap<Long, Profile>();
            while (!cursor.isAfterLast()) {
                Profile profile = cursorToProfile(cursor);
                list.put(profile.getContExtId(), profile);
                cursor.moveToNext();
            }
        }

        return list;
    }
}
