/*
 * Builds and migrates the app's SQLite schema through SQLiteOpenHelper, with the file name
 * resolved by PhoneUtils.getDisplayNameOr and the schema version fixed at 29. getInstance first
 * moves a legacy database file to the resolved name, then constructs the helper; onCreate builds
 * the full current schema in one pass, while onUpgrade runs every versioned step above the stored
 * version, in ascending order. Several upgrade steps also change state outside the database,
 * through the configuration service, the storage service, the profile manager, shared preferences
 * and background image files. The last steps rewrite conversation jids with
 * migrateConversationJids and then merge the resulting duplicates with
 * deleteDuplicateConversations, which must run in that order on the same db handle. The static
 * instance is cleared in close, so the next getInstance call builds a new helper.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    private boolean isOpened = false;
    /**
     * Shared helper returned by getInstance; close sets it back to null.
     */
    static private AppDatabaseHelper instance;
    private static final String TAG = AppDatabaseHelper.class.getSimpleName();

    public AppDatabaseHelper(Context context) {
        // The 29 passed here is the schema version that SQLiteOpenHelper compares with the stored
        // one to choose between onCreate and onUpgrade; raising it needs a matching oldVersion
        // check at the end of onUpgrade and the same change in onCreate. The null factory selects
        // the default cursor.
        super(context, PhoneUtils.getDisplayNameOr("zangi") + ".db", null, 29);
    }

    /**
     * Builds the helper only while no instance is held; once one is stored, later calls return it
     * without touching the files again.
     */
    static public AppDatabaseHelper getInstance(Context rContext) {
        if (instance == null) {
            // newDbFile uses the resolved current name and dbFile the fixed legacy name; when both
            // names are the same they point at one path, so newDbFile exists and nothing is
            // renamed.
            File newDbFile = rContext.getDatabasePath(PhoneUtils.getDisplayNameOr("zangi") + ".db");
            File dbFile = rContext.getDatabasePath("zangi.db");
            // Move the legacy database file to the current name if it is not there yet
            if (dbFile.exists()) {
                Logger.info(TAG, "!!!!!App.db exist " + dbFile.exists());
                // The rename happens only when no file has the current name yet, so an existing
                // current database is never replaced by the legacy one.
                if (!newDbFile.exists()) {
                    Logger.error(TAG, "!!!!!newDbFile.getName " + newDbFile.getName());
                    Logger.info(TAG, "!!!!!App.db exist " + newDbFile.exists());
                    dbFile.renameTo(newDbFile);
                }
            }
            if (PhoneUtils.getDisplayNameOr("zangi").equals("zangi")) {
                new AppDatabaseHelper(rContext);
            } else {
                instance = new AppDatabaseHelper(rContext);
            }
        }
        return instance;
    }

    /**
     * Returns what Context.deleteDatabase reports; any exception it throws is swallowed and the
     * result stays false.
     */
    public static boolean deleteDatabase(Context rContext, String rDbName) {
        boolean databasedeleted = false;
        try {
            databasedeleted = rContext.deleteDatabase(rDbName);
        } catch (Exception ee) {
        }
        return databasedeleted;
    }

    /**
     * Creates the table under the name that onUpgrade's version 21 step gives the renamed old
     * conversations table, so new and upgraded installs share one set of table names.
     */
    private void createConversationsTable(SQLiteDatabase rWriteDb) {
        rWriteDb.execSQL("CREATE TABLE zibil_conversations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT," +
                "date INT," +
                "chatWith TEXT," +
                "msgFrom TEXT," +
                "msgTo TEXT," +
                "message TEXT," +
                "extra TEXT," +
                "info TEXT," +
                "type INT," +
                "file_size INT," +
                "file_duration INT," +
                "isUnread INT," +
                "status INT," +
                "isIncoming INT," +
                "isGroup INT," +
                "isDelivered INT," +
                "seen INT," +
                "seenDelivered INT, " +
                "UNIQUE (msgId) " +
                ");");
    }

    /**
     * Runs only when no database file exists yet and builds the version 29 schema directly, so the
     * create methods already carry the columns that later upgrade steps add with ALTER. For
     * example, recents is created with call_traffic and a unique call_id, and t_conversation with
     * both pin columns. The indexextId index repeats the version 6 step, and the relID check at
     * the end applies the version 24 column, which createMessageTable leaves out.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);");

        createConversationsTable(db);
        createRecentsTable(db);
        createNumbersTable(db);
        createContactsTable(db);
        db.execSQL("CREATE INDEX indexextId ON contacts(extId);");

        createBucketTables(db);

        createBlockedNumbersTable(db);

        createUserProfileTable(db);

        createMessageTable(db);
        createConversationTable(db);
        createGroupTable(db);
        createChatMembersTable(db);
        createMessageLinkTable(db);
        createMuteItemsTable(db);
        if (!columnExists(db, "message", "relID")) {
            db.execSQL("ALTER TABLE message ADD COLUMN relID TEXT");
        }
        createMessageStatusTable(db);


        Logger.info(TAG, "Tables created");
    }

    /**
     * Each check compares only with oldVersion and none returns early, so one call runs every step
     * above the stored version in ascending order. An install at version 20, for example, runs the
     * steps for 21 through 29 in turn. SQLiteOpenHelper runs this method inside a transaction,
     * which covers the db changes but not the configuration, file or preference writes made here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info(TAG, "Upgrade sqlite to newVersion=" + newVersion);

        // Adds the three contact name columns and clears the sync-done flag in the configuration
        // service.
        if (oldVersion < 4) {
            AppServices.getInstance().getConfigurationService().putBoolean(AppConstants.SYNC_DONE, false, true);
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_prefix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_suffix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_middle TEXT");
            Logger.info(TAG, "Upgrade sqlite to version 4");
        }
        if (oldVersion < 5) {
            AppServices.getInstance().getConfigurationService().putBoolean(AppConstants.SYNC_DONE, false, true);
            Logger.info(TAG, "Upgrade sqlite to version 5");
        }
        if (oldVersion < 6) {
            db.execSQL("CREATE INDEX indexextId ON contacts(extId);");
            Logger.info(TAG, "Upgrade sqlite to version 6");
        }
        if (oldVersion < 7) {
            // Renames the custom background image to a name built from getDisplayNameOr, but only
            // if the old file exists.
            File oldBgFile = new File(StorageFacade.backgroundsDir + "customBackground.jpg");
            if (oldBgFile.exists()) {
                String formatedFileName = PhoneUtils.getDisplayNameOr("customBackground") + ".jpg";
                File newBgFile = new File(StorageFacade.backgroundsDir + formatedFileName);
                oldBgFile.renameTo(newBgFile);
            }
            // Copies values from the configuration service into the settings table, partly through
            // the storage service and partly through insertSetting on the db being upgraded.
            String oldBgPath = AppServices.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "bg01.jpg");
            AppServices.getInstance().getStorageService().setSetting("DEFAULT_BACKGROUND_PATH", oldBgPath);
            AppServices.getInstance().getStorageService().setSetting("SHOW_ONLINE_STATUS", String.valueOf(AppServices.getInstance().getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true)));

            insertSetting(AppConstants.SWITCH_TO_LEFT, String.valueOf(AppServices.getInstance().getConfigurationService().getBoolean(AppConstants.SWITCH_TO_LEFT, false)), db);
            insertSetting(AppConstants.QUICK_CHAT_ENABLE, String.valueOf(AppServices.getInstance().getConfigurationService().getBoolean(AppConstants.QUICK_CHAT_ENABLE, true)), db);
            insertSetting("SHOW_TYPING", String.valueOf(AppServices.getInstance().getConfigurationService().getBoolean("SHOW_TYPING", true)), db);
            insertSetting("SHOW_ONLINE_STATUS", String.valueOf(AppServices.getInstance().getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true)), db);

            // The sync flag is stored as true if the configuration service already had it set or
            // if the storage service returns at least one contact.
            boolean synced = AppServices.getInstance().getConfigurationService().getBoolean(AppConstants.SYNC_DONE, false);
            if (!synced) {
                if (AppServices.getInstance().getStorageService().getContacts().size() > 0) {
                    synced = true;
                }
            }
            insertSetting(AppConstants.SYNC_DONE, String.valueOf(synced), db);
        }
        // Adds the two seen columns to the old conversations table, then fills them for rows that
        // already exist.
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN seen INT");
            db.execSQL("ALTER TABLE conversations ADD COLUMN seenDelivered INT");

            updateSeenFields(db);
        }

        // Creates the sticker bucket tables, rewrites old sticker names in message info, writes a
        // false sync-done setting and adds the zangi column to contacts.
        if (oldVersion < 12) {
            createBucketTables(db);
            updateOldStickerValues(db);
            insertSetting(AppConstants.SYNC_DONE, String.valueOf(false), db);
            db.execSQL("ALTER TABLE contacts ADD COLUMN zangi INT");
        }

        if (oldVersion < 13) {
            AppServices.getInstance().getConfigurationService().putBoolean(AppConstants.SYNC_DONE, false, true);
        }

        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN file_duration INT");
        }

        // Creates blocked_numbers for installs older than 15.
        if (oldVersion < 15) {
            createBlockedNumbersTable(db);
        }

        if (oldVersion < 16) {
            // Resets the stored default background path to a fixed file name.
            AppServices.getInstance().getStorageService().setSetting("DEFAULT_BACKGROUND_PATH", "a003.jpg");
            AppServices.getInstance().getConfigurationService().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }

        if (oldVersion < 17) {
            AppServices.getInstance().getConfigurationService().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }
        Logger.error(TAG, "PROF_ILE oldVersion = " + oldVersion);
        // Creates user_profile, adds the contact photo column, clears the sync flag and asks the
        // profile manager for the user's profile.
        if (oldVersion < 18) {
            Logger.error(TAG, "PROF_ILE createUserProfileTable()");
            createUserProfileTable(db);
            db.execSQL("ALTER TABLE contacts ADD COLUMN contact_pp_uri TEXT");
            AppServices.getInstance().getConfigurationService().putBoolean(AppConstants.SYNC_DONE, false, true);
            AppServices.getInstance().getProfileManager().fetchUserProfileFromServer(PhoneUtils.getDisplayName());
        }

        if (oldVersion < 19) {
            AppServices.getInstance().getProfileManager().fetchUserProfileFromServer(PhoneUtils.getDisplayName());
            Context context = ZangiApplication.getContext();
            // Removes one key from a private preferences file; commit writes it synchronously
            // before the upgrade goes on.
            final SharedPreferences preferences = context.getSharedPreferences(AppConstants.HASH_MAP_FROM_PREFERENCE, Context.MODE_PRIVATE);
            preferences.edit().remove(AppConstants.HASH_MAP_IN_PREFERENCE).commit();
        }

        // The DEFAULT -1 gives rows that already exist that value.
        if (oldVersion < 20) {
            db.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1");
        }

        if (oldVersion < 21) {
            // Renames the old message table rather than dropping it, so its rows can still be read
            // after the new message, conversation, group and member tables are created.
            db.execSQL("ALTER TABLE conversations RENAME TO zibil_conversations;");
            createConversationTable(db);
            createGroupTable(db);
            createChatMembersTable(db);
            createMessageTable(db);

            // Reads the old messages through the db passed in, and each one is written back into
            // the new tables by insertMessage on the same handle.
            List<ZangiMessage> list = AppServices.getInstance().getStorageService().getOldConversationMessages(db);
            for (ZangiMessage m : list) {
                AppServices.getInstance().getStorageService().insertMessage(m, db);
            }

            // Removes all rows but keeps the renamed table, which matches what onCreate builds.
            db.delete("zibil_conversations", null, null);

            createMessageLinkTable(db);
            createMuteItemsTable(db);

            db.execSQL("ALTER TABLE recents ADD COLUMN call_id TEXT");
            // call_id is filled from id, which is the primary key and so already unique; this lets
            // the unique index on the next line be created without conflicts.
            db.execSQL("UPDATE recents SET call_id=id");
            db.execSQL("CREATE UNIQUE INDEX call_id_idx ON recents(call_id)");
        }

        // The columnExists checks keep these steps from failing on an existing column. For
        // example, an install upgrading from 20 gets message from createMessageTable in step 21,
        // which already has msg_file_transfer_id and message_edit, so steps 22 and 28 skip their
        // ALTER statements.
        if (oldVersion < 22) {
            if (!columnExists(db, "message", "msg_file_transfer_id")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_file_transfer_id INT DEFAULT -1");
            }
        }

        // Existing bucket rows get is_for_info 0 and is_sticker_seen 1 from the column defaults.
        if (oldVersion < 23) {
            if (!columnExists(db, "bucket", "is_for_info")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_for_info INT DEFAULT 0");
            }
            if (!columnExists(db, "bucket", "is_sticker_seen")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_sticker_seen INT DEFAULT 1");
            }
        }

        // Sets the incomplete text to an empty string on every conversation row, since the update
        // has no where clause, and adds relID to message if it is missing.
        if (oldVersion < 24) {
            ContentValues values = new ContentValues();
            values.put("c_incomplete_text", "");
            db.update("t_conversation", values, null, null);
            if (!columnExists(db, "message", "relID")) {
                db.execSQL("ALTER TABLE message ADD COLUMN relID TEXT");
            }
        }

        // Creates t_msg_status for installs older than 25.
        if (oldVersion < 25) {
            createMessageStatusTable(db);
        }

        // createConversationTable already has both pin columns, so for installs that passed
        // through step 21 these checks find them and nothing is altered.
        if (oldVersion < 26) {
            if (!columnExists(db, "t_conversation", "c_conv_pinned")) {
                db.execSQL("ALTER TABLE t_conversation ADD COLUMN c_conv_pinned INT DEFAULT 0");
            }
            if (!columnExists(db, "t_conversation", "c_conv_pin_date")) {
                db.execSQL("ALTER TABLE t_conversation ADD COLUMN c_conv_pin_date BIGINT DEFAULT 0");
            }
        }

        if (oldVersion < 27) {
            // Duplicates are removed here with the returned list, since version 29 then finds no
            // jid left to migrate.
            deleteDuplicateConversations(db, migrateConversationJids(db));
            AppServices.getInstance().getConfigurationService().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }

        // Adds the edit flag to message if it is missing, with 0 for rows that already exist.
        if (oldVersion < 28) {
            if (!columnExists(db, "message", "message_edit")) {
                db.execSQL("ALTER TABLE message ADD COLUMN message_edit INT DEFAULT 0");
            }
        }

        if (oldVersion < 29) {
            // Repeats the jid migration for installs that were already at 27 or 28; when step 27
            // has just run, no conversation jid should still contain an @, and both calls do
            // nothing.
            List<ChatConversation> migratedConversations = migrateConversationJids(db);
            deleteDuplicateConversations(db, migratedConversations);
        }
    }

    /**
     * Returns true only if the column appears in the result of a one-row select from the table; a
     * missing table or any other error is logged and gives false.
     */
    public boolean columnExists(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = false;
        Cursor res = null;
        try {
            res = db.rawQuery("SELECT * from " + tableName + " limit 1", null);
            // Column names come from the statement itself, so the check works on an empty table
            // too; getColumnIndex returns -1 for a name that is not present.
            int colIndex = res.getColumnIndex(fieldName);
            if (colIndex != -1) {
                isExist = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "isFieldExist() e = " + e.toString());
        } finally {
            if (res != null) {
                res.close();
            }
        }

        Logger.info(TAG, "tableName = " + tableName + " fieldName = " + fieldName + " isFieldExist()  = " + isExist);
        return isExist;
    }

    /**
     * Adds one row to settings using the given db rather than a handle opened again, so it can run
     * during onUpgrade.
     */
    public void insertSetting(String key, String value, SQLiteDatabase db) {

        Logger.error(TAG, "!!!!!Insert setting key=" + key + " value" + value);

        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            // key is the primary key, and SQLiteDatabase.insert reports a conflict by returning
            // -1, not by throwing, so a key that already exists keeps its stored value.
            db.insert("settings", null, values);
        } catch (Exception e) {

            Logger.error(TAG, "!!!!!Can't insert settings");
            Logger.error(TAG, e.getMessage());

        }
    }

    /**
     * Sets seen and seenDelivered to 1 on every row of the old conversations table, since there is
     * no where clause; rows that existed before the columns were added would otherwise be left
     * with NULL.
     */
    public void updateSeenFields(SQLiteDatabase db) {

        Logger.error(TAG, "!!!!!Update conversation table for seen functionality");

        try {
            ContentValues cv = new ContentValues();
            cv.put("seen", 1);
            cv.put("seenDelivered", 1);
            db.update("conversations", cv, null, null);
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Can't update conversation");
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites the info column of the old conversations table from old sticker names to their
     * mapped values, one update per name.
     */
    public void updateOldStickerValues(SQLiteDatabase db) {
        Logger.error(TAG, "!!!!!Update old stickers to new numeric values");

        // Each key must match an info value exactly. For example, a row whose info is ok gets
        // 1000_1004, while a row whose info is only partly ok is not changed.
        TreeMap<String, String> stickerMap = new TreeMap<String, String>();
        stickerMap.put("yes", "1000_1000");
        stickerMap.put("zangi", "1000_1001");
        stickerMap.put("no", "1000_1002");
        stickerMap.put("sheep", "1000_1019");
        stickerMap.put("worm_apple", "1000_1008");
        stickerMap.put("scul", "1000_1024");
        stickerMap.put("cat", "1000_1023");
        stickerMap.put("cactoos", "1000_1003");
        stickerMap.put("iceman", "1000_1017");
        stickerMap.put("ok", "1000_1004");
        stickerMap.put("hahaha", "1000_1030");
        stickerMap.put("wtf", "1000_1015");
        stickerMap.put("wow", "1000_1005");
        stickerMap.put("great", "1000_1018");
        stickerMap.put("of", "1000_1010");
        stickerMap.put("crash", "1000_1033");
        stickerMap.put("hello", "1000_1012");
        stickerMap.put("bye", "1000_1014");
        stickerMap.put("thanku", "1000_1013");
        stickerMap.put("callme", "1000_1011");
        stickerMap.put("beer", "1000_1027");
        stickerMap.put("lips", "1000_1034");
        stickerMap.put("hearts", "1000_1009");
        stickerMap.put("box", "1000_1026");
        stickerMap.put("flower_stik", "1000_1016");
        stickerMap.put("clock", "1000_1029");
        stickerMap.put("cup", "1000_1028");

        // Keys are visited in the TreeMap's sorted order, and a failed update logs that key and
        // continues with the next one.
        for (String key : stickerMap.navigableKeySet()) {
            try {
                String info = stickerMap.get(key);
                String where = "info='" + key + "'";
                ContentValues cv = new ContentValues();
                cv.put("info", info);
                db.update("conversations", cv, where, null);
            } catch (Exception e) {
                Logger.error(TAG, "!!!!!Can't update conversation func_updateOldStickerValues");
                Logger.error(TAG, key);
            }
        }
    }

    /**
     * Creates the four sticker tables; is_for_info and is_sticker_seen match the columns that the
     * version 23 step adds to older bucket tables.
     */
    private void createBucketTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bucket ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key INT , "
                + "title TEXT, "
                + "path TEXT, "
                + "downloaded INT , "
                + "fake INT, "
                + "show INT, "
                + "sort_id INT, "
                + "is_sticker_seen INT DEFAULT 1, "
                + "is_for_info INT DEFAULT 0"
                + ");");

        db.execSQL("CREATE TABLE bucket_images ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "bucket_id INT, "
                + "title TEXT, "
                + "path TEXT "
                + ");");

        db.execSQL("CREATE TABLE bucket_box ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "bucket_id INT, "
                + "row_count INT, "
                + "column_count INT "
                + ");");

        db.execSQL("CREATE TABLE box_images ("
                + "box_id INT, "
                + "image_id INT, "
                + "x_count INT, "
                + "y_count INT, "
                + "x_position INT, "
                + "y_position INT, "
                + "file_path TEXT "
                + ");");
    }

    /**
     * Used by onCreate and by the version 15 upgrade step.
     */
    private void createBlockedNumbersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE blocked_numbers ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number TEXT, "
                + "ext_field TEXT "
                + ");");
    }

    /**
     * Used by onCreate and by the version 18 upgrade step; id is declared without AUTOINCREMENT.
     */
    private void createUserProfileTable(SQLiteDatabase db) {
        Logger.info(TAG, "PROF_ILE createUserProfileTable()");
        db.execSQL("CREATE TABLE user_profile ("
                + "id INTEGER PRIMARY KEY , "
                + "first_name TEXT, "
                + "last_name TEXT, "
                + "photo_hash TEXT, "
                + "profile_state INT, "
                + "cont_extid INT "
                + ");");
    }

    /**
     * Link data for messages, keyed by message id and conversation jid, with
     * table_links_uri_status starting at 0.
     */
    private void createMessageLinkTable(SQLiteDatabase db) {
        Logger.info(TAG, "createMessageLinkTable()");
        db.execSQL("CREATE TABLE table_links ("
                + "table_links_msg_id TEXT , "
                + "table_links_conv_jid TEXT , "
                + "table_links_uri TEXT, "
                + "table_links_uri_status INT DEFAULT 0 , "
                + "table_links_title TEXT, "
                + "table_links_description TEXT, "
                + "table_links_image_name TEXT "
                + ");");
    }

    /**
     * One row per status entry, keyed by conversation jid, message id and user id, with no
     * uniqueness constraint.
     */
    private void createMessageStatusTable(SQLiteDatabase db) {
        Logger.info(TAG, "createMessageStatusTable()");
        db.execSQL("CREATE TABLE t_msg_status ("
                + "t_msg_status_conv_jid TEXT,"
                + "t_msg_status_msg_id TEXT,"
                + "t_msg_status_msg_status INT,"
                + "t_msg_status_time INT,"
                + "t_msg_status_user_id TEXT "
                + ");"
        );
    }

    /**
     * Unlike the old conversations table, this one also has conv_id, message_edit and
     * msg_file_transfer_id; msgId stays unique.
     */
    private void createMessageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message ("
                + "message_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "msgId TEXT,"
                + "date INT,"
                + "chatWith TEXT,"
                + "msgFrom TEXT,"
                + "msgTo TEXT,"
                + "message_msg TEXT,"
                + "extra TEXT,"
                + "info TEXT,"
                + "type INT,"
                + "message_edit INT DEFAULT 0,"
                + "file_size INT,"
                + "file_duration INT,"
                + "isUnread INT,"
                + "status INT,"
                + "isIncoming INT,"
                + "isGroup INT,"
                + "isDelivered INT,"
                + "seen INT,"
                + "seenDelivered INT, "
                + "conv_id BIGINT, "
                + "msg_file_transfer_id INT DEFAULT -1, "
                + "UNIQUE (msgId) "
                + ");");
    }

    /**
     * The conversation jid column here is the one that migrateConversationJids rewrites and
     * deleteDuplicateConversations looks up.
     */
    private void createConversationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_conversation ("
                + "c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "c_background TEXT, "
                + "c_incomplete_text TEXT, "
                + "c_last_message_id BIGINT,"
                + "c_last_update_date BIGINT,"
                + "c_conversation_jid TEXT,"
                + "c_conv_pinned INT DEFAULT 0,"
                + "c_conv_pin_date BIGINT,"
                + "c_group_id BIGINT);");

    }

    private void createChatMembersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_chat_members ("
                + "m_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "m_chatjid TEXT, "
                + "m_member_group_id BIGINT, "
                + "m_member_chat_uid TEXT,"
                + "m_memberrole INT,"
                + "m_memberjid TEXT);");
    }

    private void createGroupTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_group ("
                + "g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "g_name TEXT, "
                + "g_uid TEXT, "
                + "g_state INT, "
                + "g_status TEXT, "
                + "g_members TEXT, "
                + "g_avatar TEXT, "
                + "g_type INT);");
    }

    /**
     * Has no primary key; extId is indexed separately by indexextId.
     */
    private void createContactsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts ("
                + "id INT, "
                + "extId INT, "
                + "name TEXT, "
                + "firstName TEXT, "
                + "lastName TEXT, "
                + "name_prefix TEXT, "
                + "name_suffix TEXT, "
                + "name_middle TEXT, "
                + "modifyDate INT ,"
                + "status INT, "
                + "contact_pp_uri TEXT, "
                + "zangi INT, "
                + "version INT);");
    }

    private void createNumbersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE numbers ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "display_number TEXT, "
                + "e164number TEXT, "
                + "label TEXT, "
                + "contact_id INT, "
                + "is_zangi INT, "
                + "is_favorite INT);");
    }

    /**
     * call_id is declared UNIQUE here, as the version 21 step does with a separate index.
     */
    private void createRecentsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recents ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "status INT, "
                + "startTime BIGINT, "
                + "endTime BIGINT, "
                + "e164number TEXT, "
                + "number TEXT, "
                + "call_traffic INT DEFAULT -1, "
                + "call_id TEXT UNIQUE);");
    }

    /**
     * mute_item_strid is unique, so a second row with the same value is rejected.
     */
    private void createMuteItemsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mute_items ("
                + "mute_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "mute_item_strid TEXT UNIQUE, "
                + "mute_item_convid INT, "
                + "mute_item_znumid INT, "
                + "mute_type INT, "
                + "mute_time INT, "
                + "mute_delta INT);");
    }

    /**
     * Clears the shared instance after the parent closes the database, so the next getInstance
     * call constructs a new helper.
     */
    @Override
    public synchronized void close() {
        super.close();
        instance = null;
    }

    /**
     * Returns the conversations whose jid was rewritten, each holding its new jid; if an exception
     * occurs, the list so far is returned and the remaining conversations are skipped.
     */
    private List<ChatConversation> migrateConversationJids(SQLiteDatabase db) {
        List<ChatConversation> list = new ArrayList<>();
        try {
            List<ChatConversation> chatCoversations = AppServices.getInstance().getStorageService().getConversations(db);
            for (ChatConversation cvC : chatCoversations) {
                String oldJid = cvC.getConversationJid();
                // Only jids that contain an @ are changed; the others are left as they are and are
                // not added to the result.
                if (oldJid.contains("@")) {
                    List<ZangiMessage> messageList = AppServices.getInstance().getStorageService().getMessagesByConversationId(cvC.getId(), db);
                    String newJid = PhoneUtils.stripDomain(oldJid);
                    // Incoming messages get the new jid as chat and sender, outgoing ones as chat
                    // and recipient; each message is saved before the conversation itself.
                    for (ZangiMessage m : messageList) {
                        if (m.isIncoming()) {
                            m.setChat(newJid);
                            m.setFrom(newJid);
                        } else {
                            m.setChat(newJid);
                            m.setTo(newJid);
                        }
                        AppServices.getInstance().getStorageService().updateMessage(m, db);
                    }

                    // The conversation object now holds the new jid, which is what
                    // deleteDuplicateConversations reads from it later.
                    cvC.setConversationJid(newJid);
                    AppServices.getInstance().getStorageService().updateConversation(cvC, db);
                    list.add(cvC);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            Logger.error(TAG, e.toString());
        }
        return list;
    }

    /**
     * For each migrated conversation, looks up every conversation row with its new jid; a second
     * row means a conversation with that plain jid already existed.
     */
    private void deleteDuplicateConversations(SQLiteDatabase db, List<ChatConversation> migratedConversations) {
        try {
            for (ChatConversation cvC : migratedConversations) {
                // Despite the variable name, this is the jid that migrateConversationJids has
                // already rewritten.
                String oldJid = cvC.getConversationJid();
                List<Long> idList = AppServices.getInstance().getStorageService().getConversationIdsByJid(oldJid, db);
                if (idList.size() > 1) {
                    // Moves the messages from the first id to the second and then deletes the
                    // first row. For example, with ids [5, 9], messages with conv_id 5 get 9 and
                    // conversation 5 is removed; only the first two ids are used.
                    db.execSQL("UPDATE message SET conv_id = ? WHERE conv_id = ?", new Object[]{idList.get(1), idList.get(0)});
                    db.delete("t_conversation", "c_conversation_id" + " = " + "'" + idList.get(0) + "'", null);
                }
            }
        } catch (Exception e) {
            // One failure logs and ends the loop, leaving the conversations after it untouched.
            Logger.error(TAG, e.getMessage());
        }
    }
}
