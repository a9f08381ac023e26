/*
 * Mutable record of one download, holding the target file, source URL, completion flag, progress
 * and size, each set and read independently.
 */
package com.zalrebex.zangi.core.model.data;

import java.io.File;

public class FileDownloadState {
    /**
     * Package-private apart from size, so classes in the same package can change these without the
     * setters.
     */
    File file;
    /**
     * Starts as an empty string, so getUrl returns non-null until setUrl is given null.
     */
    String url = "";
    boolean done;
    int progress;
    private long size;

    public void setFile(File file) {
        this.file = file;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public File getFile() {
        return file;
    }

    public boolean isDone() {
        return done;
    }

    public String getUrl() {
        return url;
    }

    public int getProgress() {
        return progress;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
