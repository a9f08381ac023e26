/*
 * Downloads background, thumbnail and settings files through an AwsFileTransferAdapter. Each
 * download method builds a FileTransferTask with a bucket, a remote key, a local path and an unzip
 * directory, then hands it to the adapter. The adapter's fetchTransferInfo prepares the local file
 * and turns the task into a single TransferItem. Only onComplete is handled: onDownloadComplete
 * unzips zip files and deletes the archive, or reads a plain file and broadcasts its text. Errors
 * and cancellations do nothing.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.filetransfer.AwsFileTransferAdapter;
import com.zalrebex.zangi.core.filetransfer.TransferItem;
import com.zalrebex.zangi.core.model.data.FileTransferTask;
import com.zalrebex.zangi.core.service.SyncManager;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadService extends BaseService implements SyncManager {
    private final String className = FileDownloadService.class.getCanonicalName();
    /**
     * The adapter keys transfers by local zip path, so two tasks with the same path share a key.
     */
    private AwsFileTransferAdapter<FileTransferTask, String> transferAdapter = new AwsFileTransferAdapter<FileTransferTask, String>() {
        @Override
        public String getTransferKey(FileTransferTask data) {
            return data.getZipFilePath();
        }

        @Override
        public List<TransferItem> fetchTransferInfo(FileTransferTask backgroundsZipTransfer, boolean lazy) {
            List<TransferItem> items = new ArrayList<TransferItem>();

            OutputStream output = null;
            File file = new File(backgroundsZipTransfer.getZipFilePath());
            File fileunzip = new File(backgroundsZipTransfer.getOutputUnzipFile());
            if (fileunzip.exists() == false) {
                boolean isdirectorycreated = fileunzip.mkdirs();
                Logger.debug(className, "fetchTransferInfo isdirectorycreated = " + isdirectorycreated);
            }

            FileUtils.ensureAppDirectories();

            try {
                boolean isCreated = file.createNewFile();
                if (isCreated == false)
                {
                    try
                    {
                        output = new BufferedOutputStream(new FileOutputStream(file));

                        if (output == null){
                            return items;
                        }
                    }
                    catch (Exception e) {
                        Logger.error(className, "Exception = " + e.toString());
                    }
                    finally
                    {
                        if (output != null)
                            output.close();
                    }
                }
            } catch (IOException e) {
                Logger.error(className, "IOException = " + e.toString());
            }
            backgroundsZipTransfer.setDownloadingFile(file);
            TransferItem tranferItem = new TransferItem();
            tranferItem.setBucket(backgroundsZipTransfer.getBucket());
            tranferItem.setKey(backgroundsZipTransfer.getKey());
            tranferItem.setFile(backgroundsZipTransfer.getDownloadingFile());
            // Exactly one item for each task, never marked skipped, so it is always downloaded.
            tranferItem.setSkipped(false);
            items.add(tranferItem);
            return items;
        }
    };

    private static class SingletonHolder {
        private static final FileDownloadService INSTANCE = new FileDownloadService();
    }

    public static FileDownloadService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void downloadBackground(String backgroundName) {
        // For example, backgroundName "sea" gives backgroundsDir + "sea/sea.zip" locally and the
        // remote key "android/sea/sea.zip", and it unzips into backgroundsDir + "sea/".
        final String path = StorageFacade.backgroundsDir + backgroundName + "/" + backgroundName + ".zip";
        final String outputZipFile =  StorageFacade.backgroundsDir + backgroundName + "/";
        final FileTransferTask task = new FileTransferTask();
        task.setBucket("whitel/wispapp/wispappbackgrounds");
        task.setKey("android/" + backgroundName + "/" + backgroundName + ".zip");
        task.setZipFilePath(path);
        task.setOutputUnzipFile(outputZipFile);
        task.setFileName(backgroundName + ".zip");
        transferAdapter.download(task, new TransferListener2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCancelled(int id) {

            }

            @Override
            public void onProgress(int id, long current) {
            }

            @Override
            public void onResult(int id, Object result) {

            }

            @Override
            public void onComplete(int id, String key) {
                // Only successful completion triggers the unzip step; the task object is captured
                // so its paths are known.
                onDownloadComplete(task);
            }

            @Override
            public void onError(int id) {

            }

            @Override
            public void onDone(int id) {

            }
        });
    }

    /**
     * The choice is made on the file name suffix, compared case-insensitively.
     */
    private void onDownloadComplete(FileTransferTask task) {
        if (task.getFileName().toLowerCase().endsWith(".zip")) {
            boolean isUnzip = FileUtils.unzip(task.getZipFilePath(), task.getOutputUnzipFile());
            if (isUnzip) {
                // The unzip directory plus the file name gives the archive path again:
                // backgroundsDir + "sea/" + "sea.zip", or thumbsDir + "thumbnails.zip". So this
                // deletes the downloaded zip once its contents have been extracted.
                File file = new File(task.getOutputUnzipFile() + task.getFileName());
                if (file.exists()) {
                    boolean isdeleted = file.delete();
                    Logger.debug(className, "onDownloadComplete isdeleted = " + isdeleted);
                }
                // Only the thumbnails archive sends a completion broadcast; background archives
                // finish silently.
                if (task.getFileName().equals("thumbnails.zip")){
                    Intent intent = new Intent(AppConstants.THUMBNAIL_DOWNLOAD_COMPLETE);
                    ZangiApplication.getContext().sendBroadcast(intent);
                }
            } else {
                // On a failed unzip, the partly usable download is removed so a later attempt
                // starts fresh.
                boolean isdeleted = task.getDownloadingFile().delete();
                Logger.debug(className, "onDownloadComplete isdeleted = " + isdeleted);
            }
        }
        else {
            BufferedReader reader = null;
            try {
                FileInputStream fis = new FileInputStream(task.getDownloadingFile().getAbsolutePath());
                reader = new BufferedReader(new InputStreamReader(fis));

                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so lines are joined with no separator; for example,
                // "1\n2" becomes "12".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();

                String content = sb.toString();
                // The file's text is broadcast as the backgrounds version value.
                Intent intent = new Intent(AppConstants.BACKGROUNDS_VERSION);
                intent.putExtra(AppConstants.BACKGROUNDS_VERSION_VALUE, content);
                ZangiApplication.getContext().sendBroadcast(intent);
            } catch (Exception e) {
                Logger.error(className, e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.error(className, e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void downloadThumbnails() {
        // The thumbnails archive sits directly in thumbsDir and is unzipped there.
        final String path = StorageFacade.thumbsDir + "thumbnails.zip";
        final String outputZipFile =  StorageFacade.thumbsDir;
        final FileTransferTask task = new FileTransferTask();
        task.setBucket("whitel/wispapp/wispappbackgrounds");
        task.setKey("android/thumbnails/thumbnails.zip");
        task.setZipFilePath(path);
        task.setOutputUnzipFile(outputZipFile);
        task.setFileName("thumbnails.zip");
        transferAdapter.download(task, new TransferListener2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCancelled(int id) {

            }

            @Override
            public void onProgress(int id, long current) {
            }

            @Override
            public void onResult(int id, Object result) {

            }

            @Override
            public void onComplete(int id, String key) {
                onDownloadComplete(task);
            }

            @Override
            public void onError(int id) {

            }

            @Override
            public void onDone(int id) {

            }
        });
    }

    @Override
    public void downloadSettings() {
        // The settings file has no ".zip" suffix, so onDownloadComplete reads it as text instead
        // of unzipping it.
        final String path = StorageFacade.thumbsDir + "settings";
        final String outputZipFile =  StorageFacade.thumbsDir;
        final FileTransferTask task = new FileTransferTask();
        task.setBucket("whitel/wispapp/wispappbackgrounds");
        task.setKey("android/settings");
        task.setZipFilePath(path);
        task.setOutputUnzipFile(outputZipFile);
        task.setFileName("settings");
        transferAdapter.download(task, new TransferListener2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCancelled(int id) {

            }

            @Override
            public void onProgress(int id, long current) {
            }

            @Override
            public void onResult(int id, Object result) {

            }

            @Override
            public void onComplete(int id, String key) {
                onDownloadComplete(task);
            }

            @Override
            public void onError(int id) {

            }

            @Override
            public void onDone(int id) {

            }
        });
    }

    @Override
    public boolean start() {
        // Always reports false, unlike the other services here, which return true.
        return false;
    }

    @Override
    public boolean stop() {
        return false;
    }
}
