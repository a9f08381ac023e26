/*
 * Lists the small and original profile pictures of a contact to move between local storage and the
 * remote profile store, keying each item by its remote path. For a download each listed item gets
 * a local file under profilePictureDir, created empty or truncated by downloadProfileImage after
 * checking it stays inside that folder; for an upload the item points at the paths the profile
 * reports for its stored pictures. Either picture is listed only when its remote path is set, and
 * transfers are tracked by the profile's number.
 */
package com.zalrebex.zangi.core.filetransfer;

import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileTransferInfoProvider extends AwsFileTransferAdapter<Profile, String> {
    private static final String logTag = ProfileTransferInfoProvider.class.getCanonicalName();

    @Override
    public String getTransferKey(Profile transferable) {
        return transferable.getNumber();
    }

    @Override
    public List<TransferItem> fetchTransferInfo(Profile transferable, boolean isDownload) {

        List<TransferItem> list = new ArrayList<>();

        if (isDownload) {

            // Any failure, including a path rejected by requireInsideDir, is logged and ends the
            // download list there, so it may already hold the small item but not the original.
            try {
                if (transferable.getSmallImageAwsRemotePath() != null) {

                    File f = downloadProfileImage(transferable.getSmallImageAwsRemotePath(), transferable.getNumber());

                    TransferItem transferItem = new TransferItem();
                    transferItem.setBucket("whitel/wispapp/wispappprofile");
                    transferItem.setKey(transferable.getSmallImageAwsRemotePath());
                    transferItem.setFile(f);
                    transferItem.setSkipped(false);

                    list.add(transferItem);
                }

                if (transferable.getOriginalImageAwsRemotePath() != null) {

                    File f = downloadProfileImage(transferable.getOriginalImageAwsRemotePath(), transferable.getNumber());

                    TransferItem transferItem = new TransferItem();
                    transferItem.setBucket("whitel/wispapp/wispappprofile");
                    transferItem.setKey(transferable.getOriginalImageAwsRemotePath());
                    transferItem.setFile(f);
                    transferItem.setSkipped(false);

                    list.add(transferItem);

                }
            } catch (Exception e) {
                Logger.error(logTag, "fetchTransferInfo Exception = " + e.toString()
                        + " getNumber = " + transferable.getNumber()
                        + " getSmallImageAwsRemotePath = " + transferable.getSmallImageAwsRemotePath()
                        + " getOriginalImageAwsRemotePath = " + transferable.getOriginalImageAwsRemotePath());
            }


        } else {
            // Upload files are listed as the profile reports them; unlike downloads, nothing is
            // created or checked on disk here.
            if (transferable.getSmallImageAwsRemotePath() != null) {

                File f = new File(transferable.getSmallFilePathInStorage());

                TransferItem transferItem = new TransferItem();
                transferItem.setBucket("whitel/wispapp/wispappprofile");
                transferItem.setKey(transferable.getSmallImageAwsRemotePath());
                transferItem.setFile(f);
                transferItem.setSkipped(false);

                list.add(transferItem);
            }
            if (transferable.getOriginalImageAwsRemotePath() != null) {

                File f = new File(transferable.getOriginalFilePathInStorage());

                TransferItem transferItem = new TransferItem();
                transferItem.setBucket("whitel/wispapp/wispappprofile");
                transferItem.setKey(transferable.getOriginalImageAwsRemotePath());
                transferItem.setFile(f);
                transferItem.setSkipped(false);

                list.add(transferItem);
            }
        }

        return list;
    }

    private File downloadProfileImage(String key, String number) throws IOException {
        FileUtils.ensureAppDirectories();
        // The remote key becomes the file name under profilePictureDir, so for key k the file is
        // profilePictureDir + k + .png, and a key with slashes lands in subfolders.
        String imagePath = StorageFacade.profilePictureDir + key + ".png";
        String path = StorageFacade.profilePictureDir + number + "/";
        File file = new File(imagePath);
        File numberDir = new File(path);
        File baseDir = new File(StorageFacade.profilePictureDir);
        // Both the target file and the number folder are checked before anything is created on
        // disk.
        requireInsideDir(baseDir, file);
        requireInsideDir(baseDir, numberDir);
        // The folder named after the number is created if absent; the mkdirs result is only
        // logged, not acted on.
        if (!numberDir.exists()) {
            boolean isCreated = numberDir.mkdirs();
            Logger.debug(logTag, "createAndGetFileAndDirs isdirectorycreated = " + isCreated);
        }

        // an already existing file is truncated by opening and closing a stream on it
        if (!file.createNewFile()) {
            OutputStream os = null;

            try {
                os = new BufferedOutputStream(new FileOutputStream(file));
            } catch (Exception e) {
                Logger.error(logTag, "downloadProfileImageFromAmazon Exception = " + e.toString());
            }
            if (os != null)
                os.close();
        }
        return file;
    }

    /**
     * Resolves both paths canonically, which removes .. parts and follows links, then requires the
     * file path to begin with the base path plus a separator. Example: base /p and key ../x
     * resolve to /x, which does not start with /p/ and throws; the added separator also keeps
     * /p2/a from passing as inside /p. The base folder itself fails the check as well.
     */
    private static void requireInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath)) {
            throw new IOException("Profile image path outside profile directory: " + file.getPath());
        }
    }

}
