/*
 * Describes the two group profile pictures, avatar and full image, to move between the group's
 * local chat folder and the remote group file store. Both remote keys and local paths are built
 * from the group's room uid: for room uid R the avatar pairs key R/profile/avatar with
 * groupChatDir + R/avatar.png, and the image pairs R/profile/image with groupChatDir +
 * R/image.png. Downloads always list both items as targets, while uploads list only files that
 * already exist locally, so an upload list may hold zero, one or two items.
 */
package com.zalrebex.zangi.core.filetransfer;

import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupTransferInfoProvider extends AwsFileTransferAdapter<ChatConversation, Long> {
    private static final String logTag = GroupTransferInfoProvider.class.getCanonicalName();

    /**
     * Transfers of a conversation are tracked by its group id, not by the room uid used in keys
     * and paths.
     */
    @Override
    public Long getTransferKey(ChatConversation transferable) {
        return transferable.getGroupId();
    }

    @Override
    public List<TransferItem> fetchTransferInfo(ChatConversation transferable, boolean isDownload) {

        List<TransferItem> list = new ArrayList<>();

        // Download targets are listed whether or not the local files exist yet; here they are only
        // destinations.
        if (isDownload) {
            //  avatar
            String key = transferable.getGroup().getRoomUid() + "/profile/avatar";
            String path = StorageFacade.groupChatDir + transferable.getGroup().getRoomUid() + "/avatar.png";

            File file = new File(path);

            TransferItem transferItem = new TransferItem();
            transferItem.setBucket("whitel/wispapp/wispappgroupfiletransfer");
            transferItem.setKey(key);
            transferItem.setFile(file);
            transferItem.setSkipped(false);

            list.add(transferItem);

            //  profile pic
            String imageKey = transferable.getGroup().getRoomUid() + "/profile/image";
            String imagePath = StorageFacade.groupChatDir + transferable.getGroup().getRoomUid() + "/image.png";

            File imageFile = new File(imagePath);

            TransferItem imageItem = new TransferItem();
            imageItem.setBucket("whitel/wispapp/wispappgroupfiletransfer");
            imageItem.setKey(imageKey);
            imageItem.setFile(imageFile);
            imageItem.setSkipped(false);

            list.add(imageItem);

        } else {
            //  upload avatar and pic

            Logger.info(logTag, "uploading group avatars");

            String key = transferable.getGroup().getRoomUid() + "/profile/avatar";
            String imageKey = transferable.getGroup().getRoomUid() + "/profile/image";

            //  avatar
            String path = getGroupAvatarPath(transferable);
            // A missing avatar is logged and left out rather than failing the whole upload; the
            // image is handled the same way below.
            if (null != path) {
                File file = new File(path);

                TransferItem transferItem = new TransferItem();
                transferItem.setBucket("whitel/wispapp/wispappgroupfiletransfer");
                transferItem.setKey(key);
                transferItem.setFile(file);
                transferItem.setSkipped(false);

                list.add(transferItem);
            } else {
                Logger.error(logTag, "NO GROUP AVATAR FOUND TO UPLOAD");
            }

            //  profile pic
            String imagePath = getGroupImagePath(transferable);
            if (null != imagePath) {
                File imageFile = new File(imagePath);

                TransferItem imageItem = new TransferItem();
                imageItem.setBucket("whitel/wispapp/wispappgroupfiletransfer");
                imageItem.setKey(imageKey);
                imageItem.setFile(imageFile);
                imageItem.setSkipped(false);

                list.add(imageItem);
            } else {
                Logger.error(logTag, "NO GROUP IMAGE FOUND TO UPLOAD");
            }

        }

        return list;
    }

    /**
     * Returns the same path the download branch writes to, or null when no file is there yet.
     */
    private String getGroupAvatarPath(ChatConversation chatConversation) {
        String path = StorageFacade.groupChatDir + chatConversation.getGroup().getRoomUid() + "/avatar.png";

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        return path;
    }

    private String getGroupImagePath(ChatConversation chatConversation) {
        String path = StorageFacade.groupChatDir + chatConversation.getGroup().getRoomUid() + "/image.png";

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        return path;
    }

}
