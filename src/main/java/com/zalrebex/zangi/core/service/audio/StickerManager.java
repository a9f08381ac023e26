/*
 * Manages sticker packages: it seeds three built-in packages from app assets, keeps package
 * records in a DAO, and refreshes a featured list from an HTTP service on a background thread no
 * more than once every three days unless forced. It also downloads package archives and single
 * sticker files through one transfer queue, unzips and indexes the archives, and tracks recently
 * used stickers in shared preferences. The archive download listeners, notification progress and
 * id lookup all share the downloadingItems list, and activeDownloads records file names while
 * their download threads are starting. Caller callbacks are re-posted to the main thread, and
 * results are announced through broadcasts. start must run before anything reads the built-in
 * packages, and featured sync relies on the records already stored to decide what is installed.
 */
package com.zalrebex.zangi.core.service.audio;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrebex.ResourceIds;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.BaseService;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.database2.StickerBucketDao;
import com.zalrebex.zangi.core.filetransfer.AwsFileTransferAdapter;
import com.zalrebex.zangi.core.filetransfer.TransferItem;
import com.zalrebex.zangi.core.model.data.ConfigEntry;
import com.zalrebex.zangi.core.model.data.ConfigGroup;
import com.zalrebex.zangi.core.model.data.ConfigOption;
import com.zalrebex.zangi.core.model.data.FileDownloadState;
import com.zalrebex.zangi.core.model.data.FileTransferTask;
import com.zalrebex.zangi.core.model.data.ServerConfig;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance returns one shared instance built by the holder class, but the constructor is
 * public, so other instances can be created, each with its own DAO.
 */
public class StickerManager extends BaseService implements com.zalrebex.zangi.core.service.StickerManager {
    /**
     * Every package read and write in this class goes through this DAO, which the constructor
     * creates.
     */
    private StickerBucketDao stickerStore = null;
    private static final String TAG = com.zalrebex.zangi.core.service.StickerManager.class.getSimpleName();
    private NotificationManager notificationManager;
    /**
     * Fixed id, so each notify call replaces the same download notification instead of adding a
     * new one.
     */
    private int notificationId = 19833900;
    private int pendingCount = 0;
    /**
     * Assigned at the end of startStickerDownload and reused by the archive listener and
     * updateNotificationProgress.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Package archive downloads in flight. An item joins only when its listener's onCancelled
     * delivers its id, and leaves on completion or error.
     */
    private final ArrayList<FileTransferTask> downloadingItems = new ArrayList<>();
    /**
     * Last computed recent list, so getRecentStickers still returns the previous result when no
     * usage map is stored.
     */
    private ArrayList<FileDownloadState> topStickers = new ArrayList<FileDownloadState>(3);
    /**
     * Posts caller callbacks onto the main thread, because transfer callbacks may arrive on other
     * threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The JVM initialises InstanceHolder on the first call, so the shared instance is created
     * lazily and only once.
     */
    public static StickerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public boolean start() {
        // Each built-in package is seeded only when the DAO has no record with its id, so repeated
        // starts do not reinsert it; the method always returns true.
        if (getStickerPackage(AppConstants.DEFAULT_STICKER_PACKAGE_ID) == null) {
            addDefaultBox("Defailt","boxes", AppConstants.DEFAULT_STICKER_PACKAGE_ID);
        }
        if (getStickerPackage(AppConstants.DEFAULT_STICKER_PACKAGE_ID_1) == null) {
            addDefaultBox("Defailt1","boxes1", AppConstants.DEFAULT_STICKER_PACKAGE_ID_1);
        }
        if (getStickerPackage(AppConstants.DEFAULT_STICKER_PACKAGE_ID_2) == null) {
            addDefaultBox("Defailt2", "boxes2", AppConstants.DEFAULT_STICKER_PACKAGE_ID_2);
        }
        return true;
    }

    /**
     * The record must be inserted before loadStickersFromAssets runs, because that method reads it
     * back by id and writes the groups onto it. The version argument doubles as the package id.
     */
    private void addDefaultBox(String name, String file, int version) {
        ServerConfig bucket = new ServerConfig();
        bucket.setName(name);
        bucket.setVersion(version);
        bucket.setDebug(true);
        bucket.setEnabled(true);
        addStickerPackage(bucket);
        loadStickersFromAssets(file,version);
    }

    /**
     * Each file in the asset folder is a JSON document and becomes one group of entries; the
     * options list stays empty, so built-in packages are saved with no options.
     */
    private void loadStickersFromAssets(String filePath, int version) {
        AssetManager assetManager = ZangiApplication.getInstance().getAssets();
        java.util.List<ConfigOption> list = new ArrayList<ConfigOption>();
        java.util.List<ConfigEntry> list1 = new ArrayList<ConfigEntry>();
        java.util.List<ConfigGroup> groups = new ArrayList<ConfigGroup>();
        try {
            java.util.List<String> files = Arrays.asList(assetManager.list(filePath));
            for (int i = 0; i < files.size(); i++) {
                InputStream inputStream = assetManager.open(filePath + "/" + files.get(i));
                // The whole asset is read with one read call into a buffer sized by available().
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();

                // The JSON key is the asset file name, so a file named "1" must hold an object
                // like {"1":[...]}.
                java.util.List<ConfigEntry> entries = parseStickerItems(new String(buffer), "" + files.get(i));
                for (int j = 0; j < entries.size(); j++) {
                    ConfigOption configOption = new ConfigOption();
                    // The option carries the entry's label and, as its code, the package id, which
                    // links each entry back to its package.
                    configOption.setValue(entries.get(j).getLabel());
                    configOption.setCode(version);
                    entries.get(j).setLabel(entries.get(j).getLabel());
                    entries.get(j).setOption(configOption);
                }

                ConfigGroup configGroup = new ConfigGroup();
                configGroup.setItems(entries);
                groups.add(configGroup);
            }
            // Marks the seeded record installed (enabled, autoUpdate false). autoUpdate false is
            // what makes syncFeaturedStickers drop this id from the market list and
            // isStickerPackageAvailable report it present.
            ServerConfig config = getStickerPackage(version);
            config.setEnabled(true);
            config.setAutoUpdate(false);
            config.setOptions(list);
            config.setGroups(groups);
            saveStickerPackage(config);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadFeaturedStickers() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean needLoad = false;
                synchronized (syncLock) {
                    if (!syncRunning) {
                        long lastSyncTime = AppServices.getInstance().getStorageService().getLongSetting(LAST_SYNC_TIME_FEATURED_STICKERS_KEY, -1L);
                        long interval = TimeUnit.DAYS.toMillis(3L);
                        if (lastSyncTime == -1L || System.currentTimeMillis() - lastSyncTime > interval) {
                            needLoad = true;
                        }
                        Logger.debug(TAG, " _loadFeaturedStickers_ isneedload = " + needLoad);
                        if (!needLoad) {
                            return;
                        }
                    }
                    // Cleared so that a forced sync happens only once; the next call checks the
                    // interval again.
                    syncRunning = false;
                    ServiceResult<List<String>> result = HttpServiceClient.getInstance().getStickersCountries(false);
                    if (result != null && result.isOk()) {
                        try {
                            // Errors from the sync are logged rather than thrown, so they end
                            // quietly on this background thread.
                            syncFeaturedCountry(result.getBody());
                        } catch (Exception e) {
                            Logger.error(TAG, "buildStickerCountries e = " + e.toString());
                        }
                    } else {
                        Logger.debug(TAG, " _loadFeaturedStickers_ getStickersCountry NOK ");
                    }
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Picks the country to request. The first loop keeps the first list entry that equals the
     * configured country name, ignoring case, and otherwise keeps "WORLD WIDE". For example,
     * ["US","DE"] with "de" configured gives "DE", while ["US"] gives "WORLD WIDE". A null list
     * sends no request.
     */
    private void syncFeaturedCountry(List<String> list) {
        if (list != null) {
            String countryCode = "WORLD WIDE";
            String country = AppServices.getInstance().getConfigurationService().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");

            for (String s : list) {
                String s1 = s;
                if (!s1.toLowerCase().equals(country.toLowerCase())) {
                    s1 = countryCode;
                }
                countryCode = s1;
            }
            for (String s1 : list) {
                if (s1.toLowerCase().equals(countryCode.toLowerCase())) {
                    break;
                }
            }
            syncFeaturedStickers(countryCode.toUpperCase());
        }
    }

    /**
     * Fetches the featured list for the language and country. Items for installed packages are
     * dropped, known records get their names refreshed, and new ones are inserted as featured,
     * that is disabled with autoUpdate on. Missing icon, avatar and preview images are then
     * fetched and completion is broadcast.
     */
    private void syncFeaturedStickers(String country) {
        // "default" means no language was chosen, so the device locale's language is used, mapped
        // to a supported one.
        String language = AppServices.getInstance().getConfigurationService().getString(AppConstants.LANGUAGE_CODE, "default");
        if (language.equals("default")) {
            language = Locale.getDefault().getLanguage();
            language = PhoneUtils.getSupportedLanguage(language);
        }
        if (country == null) {
            country = "";
        }
        ServiceResult<StickersServiceResultItem> result = fetchStickerPackage(language, country);
        if (result != null && result.getBody() != null && result.getBody().getStickers() != null) {
            // The sync time is stored only when a sticker list came back, so a failed fetch is
            // retried on the next call instead of waiting three days.
            AppServices.getInstance().getStorageService().setSetting(LAST_SYNC_TIME_FEATURED_STICKERS_KEY, String.valueOf(System.currentTimeMillis()));
            List<StickerListItem> items = new ArrayList<StickerListItem>(result.getBody().getStickers());
            List<ServerConfig> beansList = getStickerPackages();
            // Removes market items whose id matches an installed record (autoUpdate false). With
            // market ids [5,7] and package 5 installed, only 7 is processed. A featured record for
            // 7 (autoUpdate true) stays in the list so that it is refreshed.
            if (beansList != null && !beansList.isEmpty()) {
                for (ServerConfig config : beansList) {
                    Iterator<StickerListItem> iterator = items.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().getStickerPackageId() == config.getVersion() && !config.isAutoUpdate()) {
                            iterator.remove();
                        }
                    }
                }
            }
            // Density folder suffix; every image folder here is named as the package id followed
            // by this suffix.
            String versionSuffix = FileUtils.getDensityFolder(context);
            for (StickerListItem item : items) {
                ServerConfig sc = getStickerPackage(item.getStickerPackageId());
                if (sc != null) {
                    sc.setName(item.getName());
                    // For a known record, only the name is refreshed from the market item.
                    updateStickerPackage(sc);
                } else {
                    sc = new ServerConfig();
                    sc.setName(item.getName());
                    sc.setVersion(item.getStickerPackageId());
                    sc.setEnabled(false);
                    sc.setSecure(false);
                    sc.setDebug(true);
                    sc.setAutoUpdate(true);
                    // The endpoint is the id, the suffix and the id again; for id 12 and suffix S
                    // that is "12S12".
                    sc.setEndpoint(item.getStickerPackageId() + versionSuffix + item.getStickerPackageId());
                    addStickerPackage(sc);
                }
                // The icon and preview sit in stickersDir/<id><suffix>/. getAvatarPath resolves to
                // avatar.png in the same folder.
                File iconFile = new File(StorageFacade.stickersDir + sc.getVersion() + versionSuffix + "/icon.png");
                File avatarFile = new File(getAvatarPath("" + sc.getVersion()));
                File bannerFile = new File(StorageFacade.stickersDir + sc.getVersion() + versionSuffix + "/preview.jpg");
                if (!iconFile.exists()) {
                    // Each missing image starts its own low-priority download thread, with no
                    // callback and disableMessage false, so no per-file broadcast is sent.
                    downloadFileWithCallback(sc.getVersion() + versionSuffix, "icon.png", "", null, false);
                }

                if (!avatarFile.exists()) {
                    downloadFileWithCallback(sc.getVersion() + versionSuffix, "avatar.png", "", null, false);
                }
                if (!bannerFile.exists()) {
                    downloadFileWithCallback(sc.getVersion() + versionSuffix, "preview.jpg", "", null, false);
                }
            }
            Intent feturedIntent = new Intent(AppConstants.STICKER_FEATURED_BUCKET_COMPLETE);
            ZangiApplication.getContext().sendBroadcast(feturedIntent);
        } else {
            Logger.debug(TAG," _loadFeaturedStickers_ downloadMarketList NOK ");
        }
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Serialises featured-sync runs in loadFeaturedStickers.
     */
    private final Object syncLock = new Object();
    /**
     * Preference key under which the last successful featured sync time is stored, in
     * milliseconds.
     */
    private final String LAST_SYNC_TIME_FEATURED_STICKERS_KEY = "LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO";
    // when set, the next featured sticker sync skips the interval check
    public static boolean syncRunning = false;

    /**
     * Body of the last package-list response that did not fail, replaced in fetchStickerPackage.
     */
    private StickersServiceResultItem stickersResult = new StickersServiceResultItem();
    /**
     * File names whose download tasks are being started; only the keys matter, and every value is
     * an empty string.
     */
    private HashMap<String, String> activeDownloads = new HashMap<String, String>();
    /**
     * Serialises and parses the usage map stored in shared preferences.
     */
    private Gson gson = new Gson();

    public StickerManager() {
        // The DAO is built from the context field inherited from BaseService.
        stickerStore = new StickerBucketDao(context);
    }

    @Override
    public void addStickerPackage(final ServerConfig bucket) {
        stickerStore.insertBucket(bucket);
    }

    /**
     * Used here only to refresh a known record's name, while saveStickerPackage is called after
     * options and groups are filled.
     */
    public void updateStickerPackage(final ServerConfig bucket) {
        stickerStore.updateBucket(bucket);
    }

    @Override
    public void saveStickerPackage(final ServerConfig bucket) {
        stickerStore.saveBucketContents(bucket);
    }

    @Override
    public ServerConfig getStickerPackage(int bucketId) {
        return stickerStore.getBucketByKey(bucketId);
    }

    @Override
    public void setStickerPackageActive(int bucketId, boolean active) {
        // The active flag is passed to the DAO's setBucketSeen.
        stickerStore.setBucketSeen(bucketId, active);
    }

    @Override
    public List<ServerConfig> getStickerPackages() {
        return stickerStore.getBuckets();
    }

    /** Featured packages: listed by the market but not installed (disabled, autoUpdate on). */
    public List<ServerConfig> getFeaturedBuckets() {
        List<ServerConfig> featured = new ArrayList<>();
        for (ServerConfig config : getStickerPackages()) {
            // A record inserted by syncFeaturedStickers qualifies until
            // loadStickerPackageFromFolder sets enabled true and autoUpdate false on it.
            if (!config.isEnabled() && config.isAutoUpdate()) {
                featured.add(config);
            }
        }
        return featured;
    }

    @Override
    public void deleteStickerPackagesBefore(long timestamp) {
        stickerStore.deleteBucket(timestamp);
    }

    @Override
    public List<ConfigGroup> getStickerSections(int bucketId) {
        return stickerStore.getBoxesForBucket(bucketId);
    }

    /**
     * Indexes an unzipped package folder. Every .png becomes an option holding its absolute path,
     * each .txt under "boxes" becomes one group, and name.txt supplies the display name. The
     * record is then marked installed, saved and announced as ready. If the file list is null, a
     * non-.txt file is in boxes or name.txt cannot be read, it returns early without saving or
     * broadcasting. A record with this id must already exist.
     */
    public void loadStickerPackageFromFolder(int id, String path) {
        List<ConfigOption> options = new ArrayList<ConfigOption>();
        List<ConfigGroup> groups = new ArrayList<ConfigGroup>();
        String name = null;
        ServerConfig config = getStickerPackage(id);
        // Stores the negated current time, so packages installed later get smaller values and an
        // ascending order lists the newest first.
        config.setTimestamp(-System.currentTimeMillis());
        List<File> files = FileUtils.listFiles(path);
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getName().toLowerCase().endsWith(".png")) {
                ConfigOption option = new ConfigOption();
                option.setValue(files.get(i).getAbsolutePath());
                options.add(option);
            } else if (files.get(i).getName().equals("boxes")) {
                List<File> subfiles = FileUtils.listFiles(files.get(i).getAbsolutePath());
                // Sorting makes group codes follow file name order by path string, so "1.txt" and
                // "2.txt" get codes 0 and 1, and "10.txt" sorts before "2.txt".
                Collections.sort(subfiles);
                for (int j = 0; j < subfiles.size(); j++) {
                    // One non-.txt entry in boxes abandons the whole load before anything is
                    // saved.
                    if (!subfiles.get(j).getName().toLowerCase().endsWith(".txt")) {
                        return;
                    }
                    String content = FileUtils.readFile(subfiles.get(j).getPath());
                    // Here the JSON key includes the extension, so "1.txt" must hold
                    // {"1.txt":[...]}.
                    List<ConfigEntry> entries = parseStickerItems(content, subfiles.get(j).getName());
                    for (int k = 0; k < entries.size(); k++) {
                        ConfigOption configOption = new ConfigOption();
                        // Label and option become full image paths. path ends with "/", so path
                        // ".../12/" and name "12_3" give ".../12/12_3.png".
                        configOption.setValue(path + entries.get(k).getLabel() + ".png");
                        configOption.setCode(j);
                        entries.get(k).setLabel(path + entries.get(k).getLabel() + ".png");
                        entries.get(k).setOption(configOption);
                    }

                    ConfigGroup group = new ConfigGroup();
                    group.setItems(entries);
                    groups.add(group);
                }
                // The boxes folder is deleted once parsed, because its layouts now live in the
                // groups.
                FileUtils.deleteDirectory(files.get(i));
            } else if (files.get(i).getName().equals("name.txt")) {
                try {
                    FileInputStream fstream = new FileInputStream(files.get(i).getAbsolutePath());
                    // Lines of name.txt are joined with no separator, so a two-line file becomes
                    // one string.
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                    StringBuilder response = new StringBuilder();
                    String strLine;
                    while ((strLine = br.readLine()) != null) {
                        response.append(strLine);
                    }
                    br.close();
                    name = response.toString();
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                    return;
                }
            }
        }

        // Without a name.txt the record is saved with a null name.
        if (name != null) {
            config.setName(name);
        } else {
            config.setName(null);
        }
        config.setEnabled(true);
        config.setAutoUpdate(false);
        config.setSecure(false);
        config.setOptions(options);
        config.setGroups(groups);
        saveStickerPackage(config);
        Intent intent = new Intent(AppConstants.STICKER_BUCKET_IS_READY);
        // The ready broadcast sends the id as a String, while the failure broadcast in
        // startStickerDownload sends an int.
        intent.putExtra(AppConstants.DOWNLOADED_BUCKET_ID, String.valueOf(id));
        intent.putExtra(AppConstants.UPDATE_VIEW_AFTER_DOWNLOAD, true);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Reads the array under key and maps name, startX, startY, xCount and yCount onto the label,
     * timeout, maxSize, priority and retries fields. For example,
     * {"a":[{"name":"s1","startX":0,"startY":0,"xCount":4,"yCount":2}]} with key "a" gives one
     * entry labelled s1 with priority 4 and retries 2. Null input yields an empty list, and
     * malformed JSON or a missing field prints the error and returns the entries read so far.
     */
    public List<ConfigEntry> parseStickerItems(String json, String key) {
        List<ConfigEntry> items = new ArrayList<ConfigEntry>();
        if (json == null) {
            return items;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray ids = jsonObject.getJSONArray(key);
            for (int i = 0; i < ids.length(); i++) {
                JSONObject object = ids.getJSONObject(i);
                ConfigEntry entry = new ConfigEntry();
                entry.setLabel(object.getString("name"));
                entry.setTimeout(object.getInt("startX"));
                entry.setMaxSize(object.getInt("startY"));
                entry.setPriority(object.getInt("xCount"));
                entry.setRetries(object.getInt("yCount"));
                items.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    public void downloadStickerPackage(String host, String path, String msgId, int bucketId, Activity activity, TransferListener2 callback) {
        startStickerDownload(host, path, msgId, bucketId, activity, callback);
    }

    @Override
    public int getPackageIdByKey(String msgId) {
        if (msgId == null || msgId.isEmpty()) {
            return -1;
        }
        synchronized (downloadingItems) {
            for (FileTransferTask item : downloadingItems) {
                if (msgId.equalsIgnoreCase(item.getKey())) {
                    return item.getId();
                }
            }
        }
        return -1;
    }

    /**
     * Pairs a sticker's prefix (the text before the first "_") with its file name.
     */
    public class StickerFile {
        String name;
        String fileName;

        public StickerFile(String name, String fileName) {
            this.name = name;
            this.fileName = fileName;
        }

        public String getName() {
            return name;
        }


        /**
         * true guarantees an extension, adding ".png" when there is no dot; false cuts at the
         * first dot. "12_3.png" gives "12_3.png" or "12_3", "12_3" gives "12_3.png" or "12_3", and
         * "a.b.png" gives "a" with false.
         */
        public String getFileName(boolean fileExtension) {
            if (fileExtension) {
                if (fileName.contains(".")) {
                    return fileName;
                } else {
                    return fileName + ".png";
                }
            } else {
                if (fileName.contains(".")) {
                    String[] split = fileName.split("\\.");
                    return split[0];
                } else {
                    return fileName;
                }
            }
        }
    }

    /**
     * Downloads a package archive to stickersDir/<host>/<path> from the remote key
     * android/<host>/<path>, to be unzipped into stickersDir/<host>/. The listener relays every
     * event to the caller on the main thread, updates downloadingItems and refreshes the
     * notification. activity must be non-null, because its class becomes the notification target.
     */
    private void startStickerDownload(final String host, final String path, final String msgId, final int bucketId, Activity activity, final TransferListener2 callback) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String zipFilePath = StorageFacade.stickersDir + host + "/" + path;
        String outputUnzipFile =  StorageFacade.stickersDir + host + "/";
        final StickerDownloadItem item = new StickerDownloadItem();
        item.setBucket("example-stickers-bucket");
        item.setKey("android/" + host + "/" + path);
        item.setZipFilePath(zipFilePath);
        item.setOutputUnzipFile(outputUnzipFile);
        item.setGroupId(bucketId);
        item.setFileName(path);
        item.setFolderName(host);


        downloadQueue.download(item, new TransferListener2(){

            @Override
            public void onCancelled(int id) {
                item.setId(id);
                downloadingItems.add(item);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCancelled(id);
                        }
                    });
                }
            }

            @Override
            public void onProgress(final int id, final long bytesCurrent) {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(id, bytesCurrent);
                        }
                    });
                }
                // Stores bytesCurrent as the matching item's progress, which
                // updateNotificationProgress averages over all items.
                for (int i = 0; i < downloadingItems.size(); i++) {
                    FileTransferTask downloadingItem = downloadingItems.get(i);
                    if (downloadingItem.getId() == id) {
                        downloadingItem.setProgress((int) bytesCurrent);
                    }
                }
                updateNotificationProgress();
            }

            @Override
            public void onComplete(final int id, final String file) {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(id, file);
                        }
                    });
                }
                // For the finished item, a .zip is unzipped into its folder. On success, if the
                // archive is still at outputFolder plus its name (its own zip path), the folder is
                // indexed and then the archive deleted. A failed unzip deletes the downloaded file
                // instead. The item leaves downloadingItems either way.
                for (int i = 0; i < downloadingItems.size(); i++) {
                    FileTransferTask downloadingItem = downloadingItems.get(i);
                    if (id == downloadingItem.getId()) {
                        if (downloadingItem.getFileName().toLowerCase().endsWith(".zip")) {
                            String zipFilePath = downloadingItem.getZipFilePath();
                            String outputFolder = downloadingItem.getOutputUnzipFile();
                            boolean success = FileUtils.unzip(zipFilePath, outputFolder);
                            if (success) {
                                File local = new File(outputFolder + downloadingItem.getFileName());
                                if (local.exists()) {
                                    loadStickerPackageFromFolder(downloadingItem.getGroupId(), outputFolder);
                                    local.delete();
                                }
                            } else{
                                downloadingItem.getDownloadingFile().delete();
                            }
                        }
                        downloadingItems.remove(downloadingItem);
                    }
                }
                updateNotificationProgress();
            }

            @Override
            public void onError(final int requestId) {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(requestId);
                        }
                    });
                }
                // Shows the failure text, drops the item and broadcasts failure with its group id,
                // which is 0 when no item with this id is tracked.
                notificationBuilder.setContentText(context.getText(ResourceIds.StringIds.download_failed));
                notificationManager.notify(notificationId, notificationBuilder.build());
                int groupId = 0;
                for (int i = 0; i < downloadingItems.size(); i++) {
                    FileTransferTask downloadingItem = downloadingItems.get(i);
                    if (requestId == downloadingItem.getId()) {
                        groupId = downloadingItem.getGroupId();
                        downloadingItems.remove(downloadingItem);
                    }
                }
                Intent intent = new Intent(AppConstants.STICKER_BUCKET_IS_FAILED);
                intent.putExtra(AppConstants.DOWNLOADED_BUCKET_ID, groupId);
                intent.putExtra(AppConstants.UPDATE_VIEW_AFTER_DOWNLOAD, true);
                ZangiApplication.getContext().sendBroadcast(intent);
            }

            @Override
            public void onStart() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
            }

            @Override
            public void onResult(final int id, final Object url) {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(id, url);
                        }
                    });
                }
                // onResult also puts the failure text on the notification.
                notificationBuilder.setContentText(context.getText(ResourceIds.StringIds.download_failed));
                notificationManager.notify(notificationId, notificationBuilder.build());
            }

            @Override
            public void onDone(final int id) {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDone(id);
                        }
                    });
                }
            }
        });
        // Tapping the notification reopens the caller activity's class, reusing an instance on
        // top. FLAG_CANCEL_CURRENT replaces an earlier pending intent made with request code 0.
        Intent notificationIntent = new Intent(context, activity.getClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setColor(1668817);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(context.getText(ResourceIds.StringIds.downloading_sticker))
                .setSmallIcon(ResourceIds.DrawableIds.sticker_download_icn_notification);
    }

    @Override
    public void downloadFile(String bucketIdentfikator, String fileName, String msgId) {
        markDownloading(fileName);
        FileDownloadTask task = new FileDownloadTask(bucketIdentfikator, fileName, msgId);
        Thread t = new Thread(task, "FileDownloadThread");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Same as downloadFile, but the callback is registered with the queue once the transfer id
     * arrives, and disableMessage chooses whether broadcasts are sent.
     */
    public void downloadFileWithCallback(String bucketIdentfikator, String fileName, String msgId, TransferListener2 callback, boolean disableMessage) {
        markDownloading(fileName);
        FileDownloadTask task = new FileDownloadTask(bucketIdentfikator, fileName, msgId, callback, disableMessage);
        Thread t = new Thread(task, "FileDownloadThread");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    @Override
    public void addDownloadCallback(int requestId, TransferListener2 callback) {
        downloadQueue.registerCallback(requestId, callback);
    }

    /**
     * Adds the name only when absent, so a duplicate start leaves a single entry.
     */
    private void markDownloading(String fileName) {
        synchronized (activeDownloads) {
            if (!isDownloading(fileName)) {
                activeDownloads.put(fileName, "");
            }
        }
    }

    private void unmarkDownloading(String fileName) {
        synchronized (activeDownloads) {
            if (isDownloading(fileName)) {
                activeDownloads.remove(fileName);
            }
        }
    }

    @Override
    public boolean isDownloading(String fileName) {
        // True only while a download task is being set up; FileDownloadTask clears the mark as
        // soon as the queue has the item or setup fails.
        return activeDownloads.containsKey(fileName);
    }

    @Override
    public StickerFile parseStickerFileName(String fileName) {
        String[] split = fileName.split("/");
        fileName = split[split.length - 1];
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        StickerFile stickerFile = null;
        String str = fileName.substring(0, 1);
        int value = 0;
        try {
            value = Integer.valueOf(str);
        } catch (NumberFormatException e) {
        }
        if (value <= 0) {
            return null;
        }
        String[] ins = fileName.split("_");
        stickerFile = new StickerFile(ins[0], fileName);
        return stickerFile;
    }

    @Override
    public File getStickerFile(String fileName, Context context) {
        String[] split = fileName.split("/");
        fileName = split[split.length - 1];
        if (fileName == null) {
            return null;
        }
        File file = null;
        String str = fileName.substring(0, 1);
        int value = 0;
        try {
            value = Integer.valueOf(str);
        } catch (NumberFormatException e) {
        }
        if (value < 2) {
            return null;
        }
        String[] ins = fileName.split("_");
        file = new File(StorageFacade.stickersDir + ins[0] + FileUtils.getDensityFolder(context) + "/" + fileName);
        return file;
    }

    @Override
    public File getMissingStickerFile(String fileName, Context context) {
        String[] split = fileName.split("/");
        fileName = split[split.length - 1];
        if (fileName == null) {
            return null;
        }
        File file = null;
        fileName.split("_");
        file = new File(StorageFacade.stickersDir + "missdefaultstickers" + FileUtils.getDensityFolder(context) + "/" + fileName);
        return file;
    }

    @Override
    public boolean isStickerPackageAvailable(String key) {
        ServerConfig sticker = null;
        String id = key.split("_")[0];
        if (id != null) {
            sticker = getStickerPackage(Integer.valueOf(id));
        }
        if (sticker != null && !sticker.isAutoUpdate()) {
            return true;
        }
        return false;
    }

    /**
     * Queue adapter shared by archive and single-file downloads; a request's local zip path serves
     * as its transfer key.
     */
    private AwsFileTransferAdapter<StickerDownloadItem, String> downloadQueue = new AwsFileTransferAdapter<StickerDownloadItem, String>() {

        @Override
        public String getTransferKey(StickerDownloadItem request) {
            return request.getZipFilePath();
        }

        @Override
        public List<TransferItem> fetchTransferInfo(StickerDownloadItem request, boolean upload) {
            List<TransferItem> items = new ArrayList<TransferItem>();
            TransferItem item = new TransferItem();

            File tempFile = new File(request.getZipFilePath());
            File folder =  new File(StorageFacade.stickersDir + request.getFolderName());

            if(!folder.exists()){
                folder.mkdirs();
            }

            FileUtils.ensureAppDirectories();

            try {
                // createNewFile returns false when the file already exists; opening a
                // FileOutputStream without append then truncates it to zero length, so the
                // transfer writes into an empty file.
                if (!tempFile.createNewFile()) {
                    OutputStream os = null;
                    try {
                        os = new BufferedOutputStream(new FileOutputStream(tempFile));
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                }
            } catch (IOException e) {
                Logger.error(TAG, e.toString());
            }
            // The file is stored on the request so that a failed unzip can delete it through
            // getDownloadingFile.
            request.setDownloadingFile(tempFile);

            item.setBucket(request.getBucket());
            item.setKey(request.getKey());
            item.setFile(request.getDownloadingFile());
            items.add(item);
            return items;
        }
    };

    @Override
    public String getAvatarPath(String folder) {
        return StorageFacade.stickersDir + folder + FileUtils.getDensityFolder(context) + "/avatar.png";
    }

    @Override
    public String getIconPath(String filetaKey) {
        return StorageFacade.stickersDir + filetaKey + FileUtils.getDensityFolder(context) + "/other/icon.png";
    }

    @Override
    public String getOtherAvatarPath(String folder) {
        return StorageFacade.stickersDir + folder + FileUtils.getDensityFolder(context) + "/other/avatar.png";
    }

    @Override
    public String getBanerPath(String folder) {
        return StorageFacade.stickersDir + folder + "/baners" + FileUtils.getDensityFolder(context) + "/baner.png";
    }

    /**
     * Orders entries by last-use time (held in size), newest first, e.g. 300, 100, 200 becomes
     * 300, 200, 100. Each sorted value is then paired with the first remaining sorted key whose
     * value has the same toString, and matched entries are removed from the caller's map.
     */
    public LinkedHashMap sortByUsage(HashMap map) {
        List<String> mapKeys = new ArrayList(map.keySet());
        List<FileDownloadState> mapValues = new ArrayList(map.values());
        Collections.sort(mapValues, new Comparator() {
            @Override
            public int compare(Object o1, Object o2){
                return compareUsage((FileDownloadState) o1, (FileDownloadState)o2);
            }
            public int compareUsage(FileDownloadState first, FileDownloadState second){
                // Returns -1 when the first is larger, giving descending order.
                return (first).getSize() > (second).getSize() ? -1 : (  (first).getSize() < (second).getSize() ) ? 1 : 0;
            }
        });

        Collections.sort(mapKeys);

        LinkedHashMap sortedMap = new LinkedHashMap();

        Iterator<FileDownloadState> valueIt = mapValues.iterator();
        while (valueIt.hasNext()) {
            Object val = valueIt.next();
            Iterator keyIt = mapKeys.iterator();

            while (keyIt.hasNext()) {
                Object key = keyIt.next();
                String comp1 = map.get(key).toString();
                String comp2 = val.toString();

                if (comp1.equals(comp2)) {
                    map.remove(key);
                    mapKeys.remove(key);
                    sortedMap.put((String)key, (FileDownloadState)val);
                    break;
                }

            }

        }
        return sortedMap;
    }

    @Override
    public void recordStickerUsage(FileDownloadState fileDownloadState, boolean googleSticker) {
        HashMap<String, FileDownloadState> mHashMap = loadUsageMap();
        if (mHashMap == null) {
            mHashMap = new HashMap<String, FileDownloadState>();
        }
        if (mHashMap.get(fileDownloadState.getUrl()) != null) {
            FileDownloadState fdState = mHashMap.get(fileDownloadState.getUrl());
            fdState.setProgress( fdState.getProgress() + 1 );
            fdState.setSize(System.currentTimeMillis());
            mHashMap.put(fdState.getUrl(), fdState);
        } else {
            fileDownloadState.setProgress(1);
            fileDownloadState.setSize(System.currentTimeMillis());
            mHashMap.put(fileDownloadState.getUrl(), fileDownloadState);
        }
        sendUsageBroadcast( AppConstants.ADD_NEW_RECENT_STICKER );
        saveUsageMap(mHashMap);
    }

    private void sendUsageBroadcast(String type) {
        Intent intent = new Intent(AppConstants.UPDATE_RECENT_STICKER_LIST);
        intent.putExtra(type, true);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    private void saveUsageMap(HashMap<String, FileDownloadState> mHashMap) {
        // The whole map is serialised to JSON and written with apply, which saves asynchronously.
        String str_mHashMap = gson.toJson(mHashMap);
        context.getSharedPreferences(AppConstants.HASH_MAP_FROM_PREFERENCE, Context.MODE_PRIVATE).edit().putString(AppConstants.HASH_MAP_IN_PREFERENCE, str_mHashMap).apply();
    }

    @Override
    public ArrayList<FileDownloadState> getRecentStickers() {
        HashMap<String, FileDownloadState> mHashMap = loadUsageMap();
        if (mHashMap != null) {
            LinkedHashMap sortedUsageMap = sortByUsage(mHashMap);
            topStickers = new ArrayList<FileDownloadState>(sortedUsageMap.values());
        }
        ArrayList<FileDownloadState> recentItems = new ArrayList<>();
        if (topStickers.size() > 30) {
            for (int i = 0; i < 30; i++) {
                recentItems.add(topStickers.get(i));
            }
        } else {
            recentItems.addAll(topStickers);
        }
        return recentItems;
    }

    private HashMap<String, FileDownloadState> loadUsageMap() {
        HashMap<String, FileDownloadState> mHashMap = null;
        String dataStr = context.getSharedPreferences(AppConstants.HASH_MAP_FROM_PREFERENCE, Context.MODE_PRIVATE).getString(AppConstants.HASH_MAP_IN_PREFERENCE, "");
        // Strings of length 2 or less, such as a missing value or "{}", yield null rather than a
        // map.
        if (dataStr.length() > 2) {
            Type mapType = new TypeToken<HashMap<String, FileDownloadState>>() {
            }.getType();
            mHashMap = gson.fromJson(dataStr, mapType);
        }
        return mHashMap;
    }

    @Override
    public ServiceResult<StickersServiceResultItem> fetchStickerPackage(String lang, String country) {
        ServiceResult<StickersServiceResultItem> result = HttpServiceClient.getInstance().getPackageByCountryOs(lang, country, "android", false);
        if (result != null && result.getStatus() != ServiceResultEnum.FAILED && result.getBody() != null) {
            synchronized (stickersResult) {
                stickersResult = result.getBody();
            }
        }
        return result;
    }

    @Override
    public ArrayList<FileTransferTask> getDownloadingItems() {
        // Returns the live list itself, which the download listeners keep changing.
        return downloadingItems;
    }

    /**
     * Averages item progress. Items at 40 and 80 show 60, and integer division turns 99 and 100
     * into 99. With no items, or an average of exactly 100, the bar is removed and the complete
     * text shown.
     */
    public void updateNotificationProgress() {
        int downloadItemCount = downloadingItems.size();
        if (downloadItemCount <= 0) {
            notificationBuilder.setContentText(context.getText(ResourceIds.StringIds.download_complete)).setProgress(0, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else {
            int progress = 0;
            for (int i = 0; i < downloadingItems.size(); i++) {
                FileTransferTask downloadingItem = downloadingItems.get(i);
                progress += downloadingItem.getProgress();
            }
            int currentProgress = progress / downloadItemCount;
            if (currentProgress == 100) {
                notificationBuilder.setContentText(context.getText(ResourceIds.StringIds.download_complete)).setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                notificationBuilder.setProgress(100, currentProgress, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }

    }

    /**
     * Adds the folder name that fetchTransferInfo creates under stickersDir before the transfer
     * starts.
     */
    private class StickerDownloadItem extends FileTransferTask {

        private String folderName;

        public String getFolderName() {
            return folderName;
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }
    }

    /**
     * Downloads one file to stickersDir/<bucketIdentfikator>/<fileName> on its own thread; it has
     * no progress handling and does not unzip.
     */
    private class FileDownloadTask implements Runnable {
        private String bucketIdentfikator;
        private String fileName;
        private String msgId;
        private TransferListener2 callback;
        /**
         * When true, completion and failure are broadcast; the three-argument constructor sets it
         * true.
         */
        private boolean disableMessage = true;


        private FileDownloadTask(String bucketIdentfikator, String fileName, String msgId) {
            this.bucketIdentfikator = bucketIdentfikator;
            this.fileName = fileName;
            this.msgId = msgId;
            this.disableMessage = true;
        }

        private FileDownloadTask(String bucketIdentfikator, String fileName, String msgId, TransferListener2 callback, boolean disableMessage) {
            this.bucketIdentfikator = bucketIdentfikator;
            this.fileName = fileName;
            this.msgId = msgId;
            this.callback = callback;
            this.disableMessage = disableMessage;
        }

        @Override
        public void run() {
            // Both paths are checked by canonical form before anything is created; a bucket such
            // as "../x" resolves outside, so its mark is cleared and failure is reported.
            final File local = new File(StorageFacade.stickersDir + bucketIdentfikator + "/" + this.fileName);
            File localFile = new File(StorageFacade.stickersDir + bucketIdentfikator);
            if (!isInsideStickersDir(local) || !isInsideStickersDir(localFile)) {
                Logger.error(TAG, "sticker path outside stickers directory: " + bucketIdentfikator + "/" + this.fileName);
                unmarkDownloading(this.fileName);
                sendDownloadFailed();
                return;
            }
            if (!localFile.exists()) {
                localFile.mkdirs();
            }
            try {
                FileUtils.ensureAppDirectories();
                // An empty placeholder file is created first; fetchTransferInfo finds it existing
                // and truncates it.
                local.createNewFile();

                // The zip path equals local's path, so the queue writes straight into the
                // placeholder.
                String zipFilePath = StorageFacade.stickersDir + this.bucketIdentfikator + "/" + this.fileName;
                String outputUnzipFile =  StorageFacade.stickersDir + this.bucketIdentfikator + "/";
                StickerDownloadItem item = new StickerDownloadItem();
                item.setBucket("example-stickers-bucket");
                item.setKey("android/" + this.bucketIdentfikator + "/" + this.fileName);
                item.setZipFilePath(zipFilePath);
                item.setOutputUnzipFile(outputUnzipFile);
                item.setFileName(this.fileName);
                item.setFolderName(this.bucketIdentfikator);
                downloadQueue.download(item, new TransferListener2(){

                    @Override
                    public void onCancelled(int id) {
                        // The transfer id arrives here, and only then can the caller's callback be
                        // registered under it.
                        item.setId(id);
                        if (callback != null) {
                            addDownloadCallback(id, callback);
                        }
                    }

                    @Override
                    public void onProgress(int id, long bytesCurrent) {

                    }

                    @Override
                    public void onComplete(int id, String args) {
                        if (disableMessage) {
                            Intent intent2 = new Intent(AppConstants.STICKER_DOWNLOAD_BROADCAST);
                            intent2.putExtra("download_complite", true);
                            intent2.putExtra("msg_id", msgId);
                            intent2.putExtra("file_path", local.getAbsolutePath());
                            intent2.putExtra("fileName", local.getName());
                            // bucket_id is the part of the bucket before the first "/".
                            intent2.putExtra("bucket_id", bucketIdentfikator.split("/")[0]);
                            ZangiApplication.getContext().sendBroadcast(intent2);
                        }
                    }

                    @Override
                    public void onError(int requestId) {
                        // Removes the partly written file so that later existence checks do not
                        // treat it as present.
                        local.delete();
                        sendDownloadFailed();
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(int requestId, Object url) {

                    }

                    @Override
                    public void onDone(int requestId) {

                    }
                });
                // Cleared right after queuing, so isDownloading is true only during setup, not for
                // the whole transfer.
                unmarkDownloading(this.fileName);
            } catch (Exception e) {
                // Any setup exception clears the mark, deletes the placeholder and reports
                // failure.
                unmarkDownloading(this.fileName);
                e.printStackTrace();
                local.delete();
                sendDownloadFailed();
            }
        }

        /** When disableMessage is true, tells listeners that this download failed. */
        private void sendDownloadFailed() {
            if (disableMessage) {
                Intent intent2 = new Intent(AppConstants.STICKER_DOWNLOAD_BROADCAST);
                intent2.putExtra("download_complite", false);
                intent2.putExtra("msg_id", msgId);
                ZangiApplication.getContext().sendBroadcast(intent2);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The base gets a trailing
     * separator, so with base "/d/st" a path "/d/st2/a" is rejected, and the stickers folder
     * itself fails the test. An IOException also gives false.
     */
    private static boolean isInsideStickersDir(File file) {
        try {
            String base = new File(StorageFacade.stickersDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Holder class for the lazy, once-only creation of the shared instance.
     */
    private static class InstanceHolder {
        private static final StickerManager INSTANCE = new StickerManager();
    }


}
