/*
 * Mutable description of one file transfer: ids, a file name, a zip path and an unzip output path,
 * the file being downloaded, progress, and a bucket and key. Values are stored as given with no
 * checks, and no field is derived from another.
 */
package com.zalrebex.zangi.core.model.data;

import java.io.File;

public class FileTransferTask {
    /**
     * Package-private apart from bucket and key, so same-package code can read and write these
     * without going through the setters.
     */
    int id;
    int groupId;
    String fileName;
    String zipFilePath;
    String outputUnzipFile;
    File downloadingFile;
    /**
     * Starts at 0; setProgress accepts any int, with no range enforced.
     */
    int progress;
    private String bucket;
    private String key;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public int getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public String getOutputUnzipFile() {
        return outputUnzipFile;
    }

    public File getDownloadingFile() {
        return downloadingFile;
    }
}
