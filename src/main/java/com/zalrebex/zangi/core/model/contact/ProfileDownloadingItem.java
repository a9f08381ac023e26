/*
 * Extends the file-transfer task with the data for moving a profile image: a download flag, an
 * avatar flag, the user's number and the Profile the transfer belongs to.
 */
package com.zalrebex.zangi.core.model.contact;

import com.zalrebex.zangi.core.model.data.FileTransferTask;

public class ProfileDownloadingItem extends FileTransferTask {

    /**
     * download and avatar default to false until setIsDownload or setIsAvatar is called.
     */
    boolean download;
    boolean avatar;
    String userNumber;
    Profile profile;

    public boolean isDownload() {
        return this.download;
    }

    public void setIsDownload(boolean download) {
        this.download = download;
    }

    public boolean isAvatar() {
        return this.avatar;
    }

    public void setIsAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
