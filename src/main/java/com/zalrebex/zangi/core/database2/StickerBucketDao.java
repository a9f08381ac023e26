/*
 * Persists sticker buckets across four tables: bucket rows, bucket_images per bucket, bucket_box
 * layout boxes per bucket, and box_images linking a box to an image with counts, positions and a
 * file path. Rows travel in generic model objects whose fields are reused for columns: version
 * holds key, a group's priority holds its bucket id, and an entry's start and end hold box and
 * image ids. saveBucketContents writes a bucket's children in one transaction. getBoxesForBucket
 * rebuilds the nesting by querying images per box and the image for each entry. Each read method
 * must stay mirrored with its to-values method.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.AppDatabaseHelper;
import com.zalrebex.zangi.core.model.data.ConfigEntry;
import com.zalrebex.zangi.core.model.data.ConfigGroup;
import com.zalrebex.zangi.core.model.data.ConfigOption;
import com.zalrebex.zangi.core.model.data.ServerConfig;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class StickerBucketDao {

    private static final String TAG = StickerBucketDao.class.getSimpleName();

    /**
     * readBucket reads every one of these columns by name, so removing one makes getColumnIndex
     * return -1.
     */
    public static final String BUCKET_COLUMNS[] = new String[]{"id", "key",
            "title", "path", "downloaded",
            "fake", "show", "sort_id", "is_sticker_seen", "is_for_info"};
    public static final String BUCKET_IMAGE_COLUMNS[] = new String[]{"id", "bucket_id", "title", "path"};
    public static final String BUCKET_BOX_COLUMNS[] = new String[]{"id", "bucket_id", "row_count", "column_count"};
    public static final String BOX_IMAGE_COLUMNS[] = new String[]{"box_id", "image_id", "x_count", "y_count", "x_position", "y_position", "file_path"};


    private Context context;

    public StickerBucketDao(Context context) {
        this.context = context;
    }

    /**
     * Loads bucket rows only, without images or boxes. Rows are sorted by is_for_info ascending,
     * then sort_id ascending, so rows with flag 0 come before those with 1. Exceptions are not
     * caught here and reach the caller.
     */
    public List<ServerConfig> getBuckets() {
        List<ServerConfig> buckets = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
        Cursor c = null;
        try {
            c = db.query("bucket", BUCKET_COLUMNS, null, null, null, null, "is_for_info" + " ASC , " + "sort_id" + " ASC");
            return readBuckets(buckets, c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Matches on the key column, with the number written quoted into the clause. This method opens
     * its database through AppDatabaseHelper instead of DatabaseProvider.
     */
    public void deleteBucket(long key) {
        try {
            SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                db.delete("bucket", "key" + " = '" + key + "'", null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());

        }
    }

    /**
     * bucketToValues carries no id, so the database assigns one. The returned row id is not stored
     * back on the bucket object.
     */
    public void insertBucket(ServerConfig bucket) {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            db.insert("bucket", null, bucketToValues(bucket));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Options are inserted first, each tagged with the bucket id, and the new row id is stored on
     * the option. Boxes follow, and their entries then copy the new box id and the id of their
     * linked option. Each entry's option must therefore be one of the options saved in the loop
     * above, or already carry a row id. A failed insert returns -1, which becomes the stored id.
     * On any exception, setTransactionSuccessful is skipped, so endTransaction rolls back all
     * inserts.
     */
    public void saveBucketContents(ServerConfig bucket) {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            db.beginTransaction();
            try {
                int bucketId = bucket.getId();
                for (ConfigOption option : bucket.getOptions()) {
                    option.setCode(bucketId);
                    option.setId((int) db.insert("bucket_images", null, bucketImageToValues(option)));
                }
                for (ConfigGroup box : bucket.getGroups()) {
                    box.setPriority(bucketId);
                    box.setId((int) db.insert("bucket_box", null, boxToValues(box)));
                    for (ConfigEntry item : box.getItems()) {
                        item.setStart(box.getId());
                        item.setEnd(item.getOption().getId());
                        db.insert("box_images", null, boxImageToValues(item));
                    }
                }
                // updateBucket catches and logs its own exceptions, so a failure there does not
                // stop the transaction from being marked successful.
                updateBucket(bucket);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites every bucketToValues column of the row whose id matches. A bucket without a
     * matching id changes nothing.
     */
    public void updateBucket(ServerConfig bucket) {
        try {
            String whereClause = "id" + "=" + bucket.getId();
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            db.update("bucket", bucketToValues(bucket), whereClause, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns the first row whose key matches, or null when none does. Only the bucket row is
     * read, not its children.
     */
    public ServerConfig getBucketByKey(int key) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(").append("key").append(" = ").append(key).append(")");
        Cursor c = DatabaseProvider.getMainReadDatabase(context).query("bucket", BUCKET_COLUMNS, whereClause.toString(), null, null, null, null);
        ServerConfig bucket = null;
        if (c.moveToFirst()) {
            bucket = readBucket(c);
        }
        c.close();
        return bucket;
    }

    /**
     * Returns the image row with this id, or null. readBoxImages relies on this to attach each
     * entry's option.
     */
    public ConfigOption getBucketImageById(int imageId) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(").append("id").append(" = ").append(imageId).append(")");
        Cursor c = DatabaseProvider.getMainReadDatabase(context).query("bucket_images", BUCKET_IMAGE_COLUMNS, whereClause.toString(), null, null, null, null);
        ConfigOption option = null;
        if (c.moveToFirst()) {
            option = readBucketImage(c);
        }
        c.close();
        return option;
    }

    /**
     * Each box returned is filled with its entries, and each entry with its image, by nested
     * queries. That costs one query per box plus one per entry, run while the outer cursor is
     * still open.
     */
    public List<ConfigGroup> getBoxesForBucket(int bucketId) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(").append("bucket_id").append(" = ").append(bucketId).append(")");
        List<ConfigGroup> boxes = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
        Cursor c = null;
        try {
            c = db.query("bucket_box", BUCKET_BOX_COLUMNS, whereClause.toString(), null, null, null, null);
            return readBoxes(boxes, c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public List<ConfigEntry> getBoxImagesForBox(int boxId) {
        List<ConfigEntry> boxImages = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getMainReadDatabase(context);
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(").append("box_id").append(" = ").append(boxId).append(")");
        Cursor c = null;
        try {
            c = db.query("box_images", BOX_IMAGE_COLUMNS, whereClause.toString(), null, null, null, null);
            return readBoxImages(boxImages, c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Walks from the first row until isAfterLast, appending to the list passed in. An empty cursor
     * leaves that list unchanged.
     */
    private List<ServerConfig> readBuckets(List<ServerConfig> buckets, Cursor c) {
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                ServerConfig bucket = readBucket(c);
                buckets.add(bucket);
                c.moveToNext();
            }
        }
        return buckets;
    }

    private List<ConfigGroup> readBoxes(List<ConfigGroup> boxes, Cursor c) {
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                ConfigGroup box = readBox(c);
                // Nested query per box; box_images rows are found by the id just read from
                // bucket_box.
                box.setItems(getBoxImagesForBox(box.getId()));
                boxes.add(box);
                c.moveToNext();
            }
        }
        return boxes;
    }

    private List<ConfigEntry> readBoxImages(List<ConfigEntry> boxImages, Cursor c) {
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                ConfigEntry image = readBoxImage(c);
                // The image id was read into the end field. If no bucket_images row has that id,
                // the option is left null.
                image.setOption(getBucketImageById(image.getEnd()));
                boxImages.add(image);
                c.moveToNext();
            }
        }
        return boxImages;
    }

    private ConfigGroup readBox(Cursor c) {
        ConfigGroup box = new ConfigGroup();
        box.setId(c.getInt(c.getColumnIndex("id")));
        box.setPriority(c.getInt(c.getColumnIndex("bucket_id"))); // Bucket Id
        box.setWeight(c.getInt(c.getColumnIndex("row_count")));
        box.setLimit(c.getInt(c.getColumnIndex("column_count")));
        return box;
    }

    /**
     * Field reuse mirrors boxImageToValues: x_count goes to priority, y_count to retries,
     * x_position to timeout, y_position to maxSize, and file_path to label.
     */
    private ConfigEntry readBoxImage(Cursor c) {
        ConfigEntry image = new ConfigEntry();
        image.setStart(c.getInt(c.getColumnIndex("box_id")));
        image.setEnd(c.getInt(c.getColumnIndex("image_id")));
        image.setPriority(c.getInt(c.getColumnIndex("x_count")));
        image.setRetries(c.getInt(c.getColumnIndex("y_count")));
        image.setTimeout(c.getInt(c.getColumnIndex("x_position")));
        image.setMaxSize(c.getInt(c.getColumnIndex("y_position")));
        image.setLabel(c.getString(c.getColumnIndex("file_path")));
        return image;
    }

    /**
     * Flag columns are stored as 1 or 0; any value other than 1 reads back as false. Five flags
     * map to differently named fields, matching bucketToValues.
     */
    private ServerConfig readBucket(Cursor c) {
        ServerConfig bucket = new ServerConfig();
        bucket.setId(c.getInt(c.getColumnIndex("id")));
        bucket.setVersion(c.getInt(c.getColumnIndex("key")));
        bucket.setName(c.getString(c.getColumnIndex("title")));
        bucket.setEndpoint(c.getString(c.getColumnIndex("path")));
        bucket.setEnabled(c.getInt(c.getColumnIndex("downloaded")) == 1 ? true : false);
        bucket.setAutoUpdate(c.getInt(c.getColumnIndex("is_for_info")) == 1 ? true : false);
        bucket.setSendAnalytics(c.getInt(c.getColumnIndex("is_sticker_seen")) == 1 ? true : false);
        bucket.setSecure(c.getInt(c.getColumnIndex("fake")) == 1 ? true : false);
        bucket.setDebug(c.getInt(c.getColumnIndex("show")) == 1 ? true : false);
        // sort_id is read as an int and converted through its decimal text to a Long. For example,
        // 42 becomes "42" and then 42L.
        bucket.setTimestamp(Long.valueOf(Long.parseLong(String.valueOf(c.getInt(c.getColumnIndex("sort_id"))))));
        return bucket;
    }

    private ConfigOption readBucketImage(Cursor c) {
        ConfigOption option = new ConfigOption();
        option.setId(c.getInt(c.getColumnIndex("id")));
        option.setCode(c.getInt(c.getColumnIndex("bucket_id")));
        option.setName(c.getString(c.getColumnIndex("title")));
        option.setValue(c.getString(c.getColumnIndex("path")));
        return option;
    }

    /**
     * No id is put here, so inserts get a database-assigned id and updates leave the existing id
     * in place.
     */
    private ContentValues bucketToValues(ServerConfig bucket) {
        ContentValues values = new ContentValues();
        values.put("key", bucket.getVersion()); // key = version
        values.put("title", bucket.getName());
        values.put("path", bucket.getEndpoint());
        values.put("downloaded", bucket.isEnabled() ? 1 : 0);
        values.put("is_for_info", bucket.isAutoUpdate() ? 1 : 0);
        values.put("is_sticker_seen", bucket.isSendAnalytics() ? 1 : 0);
        values.put("fake", bucket.isSecure() ? 1 : 0);
        values.put("show", bucket.isDebug() ? 1 : 0);
        values.put("sort_id", bucket.getTimestamp()); // sort_id = timestamp
        return values;
    }

    /**
     * bucket_id comes from code, which saveBucketContents sets to the owning bucket's id before
     * this runs.
     */
    private ContentValues bucketImageToValues(ConfigOption option) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", option.getCode());
        values.put("title", option.getName());
        values.put("path", option.getValue());
        return values;
    }

    private ContentValues boxToValues(ConfigGroup box) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", box.getPriority()); // priority == bucket id
        values.put("row_count", box.getWeight());
        values.put("column_count", box.getLimit());
        return values;
    }

    /**
     * box_id and image_id come from start and end, which saveBucketContents sets from the new box
     * and option ids.
     */
    private ContentValues boxImageToValues(ConfigEntry image) {
        ContentValues values = new ContentValues();
        values.put("box_id", image.getStart());
        values.put("image_id", image.getEnd());
        values.put("x_count", image.getPriority());
        values.put("y_count", image.getRetries());
        values.put("x_position", image.getTimeout());
        values.put("y_position", image.getMaxSize());
        values.put("file_path", image.getLabel());
        return values;
    }

    /**
     * Changes only is_sticker_seen on the row with this id, leaving other columns as they are.
     * readBucket exposes this flag through sendAnalytics. A missing id updates nothing.
     */
    public void setBucketSeen(int bucketId, boolean seen) {
        try {
            SQLiteDatabase db = DatabaseProvider.getMainWriteDatabase(context);
            ContentValues values = new ContentValues();
            values.put("is_sticker_seen", seen ? 1 : 0);
            db.update("bucket", values, "id" + "=" + bucketId, null);
        } catch (Exception e) {
            Logger.error(TAG, "setBucketSeenByKey e = " + e.toString());
        }
    }
}
