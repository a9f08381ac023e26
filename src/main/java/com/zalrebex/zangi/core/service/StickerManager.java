/*
 * Contract for sticker packages: listing and saving package configs, resolving sticker, icon,
 * banner and avatar file paths, downloading package zips with progress listeners, fetching package
 * data, and tracking recently used stickers. Packages are addressed by int instance number, int id
 * or String package name. getPackageIdByKey maps a name to its id.
 */
package com.zalrebex.zangi.core.service;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.data.ConfigGroup;
import com.zalrebex.zangi.core.model.data.FileDownloadState;
import com.zalrebex.zangi.core.model.data.FileTransferTask;
import com.zalrebex.zangi.core.model.data.ServerConfig;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.service.audio.StickerManager.StickerFile;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface StickerManager extends ServiceStatus {
    List<ConfigGroup> getStickerSections(int packageId);
    File getStickerFile(String id, Context context);
    StickerFile parseStickerFileName(String fileName);
    ServerConfig getStickerPackage(int searchId);
    List<ServerConfig> getStickerPackages();
    void addStickerPackage(ServerConfig servConf);
    boolean isStickerPackageAvailable(String packageName);
    /**
     * Takes the zip's name, version and url plus an instance number. addDownloadCallback and
     * setStickerPackageActive use the same instance number, so more listeners can attach to the
     * same download later.
     */
    void downloadStickerPackage(final String zipFileName, final String zipVersion, final String zipUrl, final int instanceNumber, Activity stickersActivity, final TransferListener2 listener);
    void downloadFile(final String url, final String version, final String zipFileName);
    String getIconPath(String packageName);
    String getBanerPath(String packageName);
    String getAvatarPath(String packageName);
    String getOtherAvatarPath(String packageName);
    void setStickerPackageActive(int instanceNumber, boolean active);
    void saveStickerPackage(ServerConfig servConf);
    int getPackageIdByKey(String packageName);
    void addDownloadCallback(final int instanceNumber, TransferListener2 callback);
    ArrayList<FileTransferTask> getDownloadingItems();
    /**
     * Keyed by url, while getDownloadingItems returns the transfer tasks themselves.
     */
    boolean isDownloading(String url);
    /**
     * Returns the ServiceResult directly to the caller rather than through a
     * ServiceResultCallback.
     */
    ServiceResult<StickersServiceResultItem> fetchStickerPackage(String key, String version);
    void loadFeaturedStickers();
    File getMissingStickerFile(String id, Context context);
    /**
     * forSaving changes how the usage record of this sticker is handled.
     */
    void recordStickerUsage(FileDownloadState fds, boolean forSaving);
    ArrayList<FileDownloadState> getRecentStickers();
    void deleteStickerPackagesBefore(long time);
}
