package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * File message info kept in the message's msgInfo: the name without extension, its type
 * (extension), local path and size in bytes.
 */
public class ZangiFileInfo implements Serializable {
    private String fileName;
    private String filePath;
    private long fileSize;
    private String fileType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * The name with its extension; a file without a type keeps its bare name.
     */
    @JsonIgnore
    public String getFullFileName() {
        if (fileType == null || fileType.length() == 0) {
            return fileName;
        }
        return fileName + "." + fileType;
    }
}
