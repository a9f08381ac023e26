/*
 * Plain holder for one transfer entry, pairing a remote bucket and key with a local file and a
 * skipped flag.
 */
package com.zalrebex.zangi.core.filetransfer;

import java.io.File;

public class TransferItem {

    private String bucket;
    private String key;
    private File file;
    /**
     * Defaults to false; both providers also set it to false explicitly.
     */
    private boolean skipped = false;

    public boolean isSkipped() {
        return skipped;
    }

    @Deprecated
    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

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

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

}
