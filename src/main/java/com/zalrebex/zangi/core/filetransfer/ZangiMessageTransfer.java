/*
 * Supplies the message-specific half of the S3 transfer adapter. A message's id is its transfer
 * key, and fetchTransferInfo turns one message into at most one TransferItem holding bucket, key
 * and local file. For downloads it derives bucket and key from the sender or the group room, picks
 * a local file name by message type and prepares an empty file in wispFilesDir. For uploads it
 * picks the source file by type and may compress video-type files that lack a video track. It
 * records each status change through the storage service and returns null on every upload failure,
 * so the adapter aborts the listener.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.compression.CompressionManager;
import com.zalrebex.zangi.core.util.compression.CompressionRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds the adapter to ZangiMessage requests with String keys. The MessagingService provides
 * conversation lookup, message storage, failure marking and compression progress events.
 */
public class ZangiMessageTransfer extends AwsFileTransferAdapter<ZangiMessage, String> {

    private MessagingService messageService;

    public ZangiMessageTransfer(MessagingService messagingService) {
        setMessageService(messagingService);
    }

    private MessagingService getMessageService() {
        return messageService;
    }

    private void setMessageService(MessagingService messageService) {
        this.messageService = messageService;
    }

    /**
     * The message id serves as the transfer key, and the adapter uses it only in log lines.
     */
    @Override
    public String getTransferKey(ZangiMessage request) {
        return request.getMsgId();
    }

    @Override
    public List<TransferItem> fetchTransferInfo(ZangiMessage zangiMessage, boolean isDownload) {

        File file = null;
        List<TransferItem> transferItems = new ArrayList<TransferItem>();

        Logger.debug(TAG,"_fetchTransferInfo_ _isDownload = " + isDownload);

        if (isDownload) {
            boolean hasGroup = false;
            String bucket = null;
            String key = null;

            ChatConversation conversation = getMessageService().getStorageService().getConversationById(zangiMessage.getChat());

            if (conversation != null)
                hasGroup = conversation.hasGroup();

            // Example: with picture bucket P, sender u1 and message m7, the bucket is P/u1 and the
            // key is m7. In a group with room r9 and group bucket G, they become G/r9 and u1/m7,
            // or u1/ followed by rel for a thumbnail.
            bucket = zangiMessage.getPictureBucket(false) + "/" + zangiMessage.getFrom();
            key = zangiMessage.getMsgId();

            if (hasGroup) {
                // hasGroup can only be true when a conversation was found, so getGroup is never
                // called on null here.
                bucket = zangiMessage.getPictureBucket(true) + "/" + conversation.getGroup().getRoomUid();
                if (zangiMessage.isThumbnailMessage())
                    key = zangiMessage.getFrom() + "/" + zangiMessage.getRel();
                else
                    key = zangiMessage.getFrom() + "/" + zangiMessage.getMsgId();
            }

            final String remotePath = zangiMessage.getFileRemotePath();

            Logger.info(TAG, "!!!!! start download key=" + remotePath);
            String fileName = null;

            try {
                fileName = zangiMessage.getMsgId();

                // The local name is the message id plus an extension chosen by type, for example
                // m7.jpg for an image. FILE messages use the name read from the JSON msgInfo
                // instead, and unlisted types keep the bare id.
                switch (zangiMessage.getMsgType()) {
                    case VOICE:
                        fileName += ".m4a";
                        break;
                    case FILE:
                        ObjectMapper mapper = new ObjectMapper();
                        ZangiFileInfo zangiFileInfo = mapper.readValue(zangiMessage.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                        });
                        // Only the last path segment of the stored name is kept, and a numbered
                        // suffix avoids overwriting an existing file in wispFilesDir.
                        fileName = toLocalFileName(zangiFileInfo.getFullFileName(), zangiMessage.getMsgId());
                        fileName = makeUniqueFileName(fileName);
                        break;
                    case IMAGE:
                    case THUMB_IMAGE:
                        fileName += ".jpg";
                        break;
                    case VIDEO:
                    case THUMB_VIDEO:
                        fileName += ".mp4";
                        break;
                    default:
                        break;
                }

                // Without storage permission the list becomes null, which makes the adapter abort
                // the listener.
                if (ZangiApplication.haveStoragePermission(ZangiApplication.getContext(), false)) {
                    file = new File(StorageFacade.wispFilesDir, fileName);
                    // The stored path joins the directory string directly to the file name, with
                    // no separator added here.
                    zangiMessage.setFilePath(StorageFacade.wispFilesDir + fileName);

                    // Deleting any old copy first makes the download write into a fresh empty
                    // file.
                    if (file.exists()) {
                        boolean isdelete = file.delete();
                        Logger.debug(TAG, "isdelete = " + isdelete);
                    }

                    // the file could not be created anew, so open it once to truncate it
                    if (!file.createNewFile()) {
                        OutputStream outputStream = null;
                        try {
                            outputStream = new BufferedOutputStream(new FileOutputStream(file));
                        } catch (Exception e) {
                            Logger.error(TAG, "ufferedOutputStream e = " + e.getMessage());
                        } finally {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }
                    }

                    TransferItem item = new TransferItem();
                    item.setBucket(bucket);
                    item.setKey(key);
                    item.setFile(file);
                    item.setSkipped(false);

                    transferItems.add(item);
                } else {
                    Logger.error(TAG, "CANT CREATE FILE NO PERMISSION");
                    transferItems = null;
                }
            } catch (Exception e) {
                // The message is marked failed and the partial file is deleted, but transferItems
                // stays an empty list rather than null. The adapter then loops over nothing, and
                // the listener gets no onAborted.
                getMessageService().markFileLoadFailed(zangiMessage);

                Logger.error(TAG, e.getMessage());
                Logger.error(TAG, "!!!!!Fail to download file down" + remotePath);

                if (file != null) {
                    if (!file.delete()) {
                        Logger.error(TAG, "!!!!!Fail file can not be deleted" + StorageFacade.wispFilesDir + fileName);
                    }
                }
            }
        } else {
            boolean hasGroup = false;
            String bucket;
            String key;
            File uploadFile = null;

            final ChatConversation conversation = getMessageService().getStorageService().getConversationById(zangiMessage.getChat());

            if (conversation != null)
                hasGroup = conversation.hasGroup();
            else
                Logger.debug(TAG, "zangiConversation is null");

            // Images, videos and their thumbnails upload from the temp path. Voice and file
            // messages upload from the final path. For any other type uploadFile stays null.
            switch (zangiMessage.getMsgTypeOrdinal()) {
                case ZangiMessage.MESSAGE_TYPE_IMAGE:
                case ZangiMessage.MESSAGE_TYPE_THUMB_IMAGE:
                case ZangiMessage.MESSAGE_TYPE_VIDEO:
                case ZangiMessage.MESSAGE_TYPE_THUMB_VIDEO: {
                    uploadFile = new File(zangiMessage.getTmpFilePath());
                    break;
                }
                case ZangiMessage.MESSAGE_TYPE_FILE:
                case ZangiMessage.MESSAGE_TYPE_VOICE: {
                    uploadFile = new File(zangiMessage.getFilePath());
                    break;
                }
            }

            try {
                // Upload keys follow the download scheme, except that a one-to-one thumbnail is
                // keyed by rel instead of the message id.
                bucket = zangiMessage.getPictureBucket(false) + "/" + zangiMessage.getFrom();
                key = zangiMessage.isThumbnailMessage() ? zangiMessage.getRel() : zangiMessage.getMsgId();

                if (hasGroup) {
                    bucket = zangiMessage.getPictureBucket(true) + "/" + conversation.getGroup().getRoomUid();

                    if (zangiMessage.isThumbnailMessage())
                        key = zangiMessage.getFrom() + "/" + zangiMessage.getRel();
                    else
                        key = zangiMessage.getFrom() + "/" + zangiMessage.getMsgId();
                }


                // Videos and video thumbnails are checked for a video track. Only files with no
                // video track go through compression.
                if (zangiMessage.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO || zangiMessage.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_THUMB_VIDEO) {
                    boolean isVideo = false;
                    // A null or missing file leaves isVideo false, so it takes the compression
                    // path.
                    if (uploadFile != null && uploadFile.exists()) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(ZangiApplication.getContext(), Uri.fromFile(uploadFile));
                            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                            isVideo = (hasVideo != null);
                        } finally {
                            retriever.release();
                        }
                    }
                    if (!isVideo) {
                        if (!CompressionManager.getInstance().isCancelled()) {
                            // STATUS_COMPRESS is set while compression runs. STATUS_FAILED marks a
                            // compression failure or a cancellation, and then null is returned so
                            // nothing is uploaded.
                            zangiMessage.setStatus(ZangiMessage.STATUS_COMPRESS);
                            getMessageService().getStorageService().updateMessage(zangiMessage);
                            CompressionRequest request = new CompressionRequest();
                            request.tmpFilePath = zangiMessage.getTmpFilePath();
                            request.filePath = zangiMessage.getFilePath();
                            request.message = zangiMessage;
                            CompressionManager.getInstance().prepare(request, zangiMessage.getFilePath());
                            int resp = 0;
                            // Compression runs only when the prepared input and output formats
                            // differ and the device is on API 18 or later. Otherwise uploadFile
                            // switches to the file at getFilePath.
                            if (request.inputFormat != request.outputFormat && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                request.output = CompressionManager.getInstance().compress(request);
                                // waitForCompression runs on the adapter's single transfer thread;
                                // a false result sets resp to -1 and fails the message below.
                                if (!CompressionManager.getInstance().waitForCompression(request)) {
                                    resp = -1;
                                }
                            } else {
                                uploadFile = new File(zangiMessage.getFilePath());
                            }
                            if (resp != 0) {
                                zangiMessage.setStatus(ZangiMessage.STATUS_FAILED);
                                getMessageService().getStorageService().updateMessage(zangiMessage);
                                getMessageService().sendCompressionProgress(0, MessagingService.MediaFileState.COMPRESS_FAILED, zangiMessage.getMsgId(), zangiMessage.getMsgTypeOrdinal());
                                return null;
                            } else {
                                // The stored size comes from uploadFile as it now stands. After
                                // compression that is still the temp-path file chosen before the
                                // try.
                                if (uploadFile != null) {
                                    zangiMessage.setFileSize(uploadFile.length());
                                }
                                getMessageService().getStorageService().updateMessage(zangiMessage);
                                getMessageService().sendCompressionProgress(0, MessagingService.MediaFileState.COMPRESSED, zangiMessage.getMsgId(), zangiMessage.getMsgTypeOrdinal());
                            }
                        } else {
                            // A cancelled CompressionManager fails the message without sending any
                            // compression progress event.
                            zangiMessage.setStatus(ZangiMessage.STATUS_FAILED);
                            getMessageService().getStorageService().updateMessage(zangiMessage);
                            return null;
                        }
                    }
                }
                // STATUS_NOT_UPLOADED is written before the existence check, so a missing file
                // still leaves it in place until markFileLoadFailed runs.
                zangiMessage.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
                getMessageService().getStorageService().updateMessage(zangiMessage);

                // A null uploadFile skips this check, so unlisted types reach the item with no
                // file set.
                if (uploadFile != null && !uploadFile.exists()) {
                    throw new Exception("FILE TO SEND DOES NOT EXIST");
                }

                TransferItem item = new TransferItem();
                item.setBucket(bucket);
                item.setKey(key);
                item.setFile(uploadFile);
                item.setSkipped(false);

                transferItems.add(item);

            } catch (Exception e) {
                Logger.error(TAG, "!!!!!Fail file upload");

                // Any upload exception marks the message failed and nulls the list, so the adapter
                // aborts the listener.
                getMessageService().markFileLoadFailed(zangiMessage);

                Logger.error(TAG, e.getMessage(), e);
                transferItems = null;
            }
        }

        return transferItems;
    }

    /**
     * Strips any directory part, so docs/a/report.pdf becomes report.pdf. An empty name, . or ..
     * falls back to the message id. A null name makes File throw, and the download catch handles
     * that.
     */
    private String toLocalFileName(String fullFileName, String fallback) {
        String name = new File(fullFileName).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return fallback;
        }
        return name;
    }

    /**
     * Counts up until no file of that name exists in wispFilesDir: report.pdf becomes report
     * (1).pdf, then report (2).pdf. A name without a dot gets the suffix at its end, as in notes
     * (1).
     */
    private String makeUniqueFileName(String s) {
        int i = 0;

        int dot = s.lastIndexOf(".");
        String name = dot >= 0 ? s.substring(0, dot) : s;
        String ext = dot >= 0 ? s.substring(dot) : "";

        while (new File(StorageFacade.wispFilesDir + s).exists()) {
            i = i + 1;
            s = name + " (" + i + ")" + ext;
        }
        return s;
    }

}
