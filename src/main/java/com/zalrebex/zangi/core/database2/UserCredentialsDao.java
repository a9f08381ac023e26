/*
 * Stores and loads UserCredentials rows in the users table of the secondary database from
 * DatabaseProvider, finding rows by user_id. insert and update share toContentValues, while
 * findByUserId maps the first matching row back through cursorToCredentials. Every method is
 * synchronized on the DAO instance, so calls through one instance run one at a time, but separate
 * instances do not share that lock. Failures are caught and logged, and reads report them as null.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.user.UserCredentials;
import com.zalrebex.zangi.core.util.Logger;

public class UserCredentialsDao {
    private static final String tag = UserCredentialsDao.class.getSimpleName();

    public static final String[] columns = {
            "id",
            "user_id",
            "user_password",
            "is_generated_password",
            "user_country"};

    private Context context;

    public UserCredentialsDao(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the database is unavailable, when no row has this user_id or when the
     * query throws. If several rows share the user_id, only the first is used.
     */
    public synchronized UserCredentials findByUserId(String userId) {
        UserCredentials credentials = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getSecondaryReadDatabase(context);
            if(database == null) {
                return null;
            }
            cursor = database.query("users", columns, "user_id=?", new String[]{userId}, null, null, null);
            if(cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                credentials = cursorToCredentials(cursor);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return credentials;
    }

    /**
     * Sets only user_id, user_password and is_generated_password. The id and user_country columns
     * are queried but not copied into the object.
     */
    private synchronized UserCredentials cursorToCredentials(Cursor cursor) {
        UserCredentials credentials = new UserCredentials();

        int userIdIndex = cursor.getColumnIndex("user_id");
        int userPasswordIndex = cursor.getColumnIndex("user_password");
        int isGeneratedPasswordIndex = cursor.getColumnIndex("is_generated_password");

        credentials.setUserId(cursor.getString(userIdIndex));
        credentials.setUserPassword(cursor.getString(userPasswordIndex));
        credentials.setIsGeneratedPassword(cursor.getInt(isGeneratedPasswordIndex));
        return credentials;
    }

    public synchronized void insert(UserCredentials userCredentials) {
        try {
            SQLiteDatabase database = DatabaseProvider.getSecondaryWriteDatabase(context);
            database.insert("users", null, toContentValues(userCredentials));
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * Overwrites every column that toContentValues fills, including user_id with its own value, in
     * rows whose user_id matches. When none match, nothing changes and no row is inserted.
     */
    public synchronized void update(UserCredentials userCredentials) {
        try {
            SQLiteDatabase database = DatabaseProvider.getSecondaryWriteDatabase(context);
            database.update("users", toContentValues(userCredentials), "user_id=?", new String[]{userCredentials.getUserId()});
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    private synchronized ContentValues toContentValues(UserCredentials userCredentials) {
        ContentValues values = new ContentValues();
        values.put("user_id", userCredentials.getUserId());
        values.put("user_password", userCredentials.getUserPassword());
        values.put("is_generated_password", userCredentials.getIsGeneratedPassword());
        values.put("user_country", "");
        return values;
    }

}
