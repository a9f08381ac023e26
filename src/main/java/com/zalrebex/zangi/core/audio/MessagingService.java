/*
 * Runs the chat messaging layer. Events from the native messaging callback are parsed from JSON
 * with a lenient Jackson mapper, applied to stored messages and conversations through the storage
 * service, and reported to the UI as Android broadcasts. Outgoing text, sticker, location, media
 * and group-control messages are stored first and then sent. A background resender repeats pending
 * sends on a growing interval, and a second thread repeats a seen receipt until the server
 * confirms it. Media files move through a transfer manager whose callbacks step each message
 * through negative status values (-2 while uploading, -3 while downloading, -4 on failure). Group
 * operations leave pending flags on the stored group, which a check thread replays after each
 * engine connection and server results clear.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.zalrebex.ResourceIds;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupChat.GroupFlag;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.GroupMember.MemberRole;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageBaseType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.service.DatabaseManager;
import com.zalrebex.zangi.core.service.MessageManager;
import com.zalrebex.zangi.core.filetransfer.GroupTransferInfoProvider;
import com.zalrebex.zangi.core.filetransfer.ZangiMessageTransfer;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.transfer.api.TransferService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.wrapper.MessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Implements MessageManager on top of BaseService. One shared instance is built lazily through
 * InstanceHolder. Its constructor hands a new adapter to ZangiWrapper.setMsgCallBack, so incoming
 * native events are delivered to onMessageEvent of the instance that was constructed.
 */
public class MessagingService extends BaseService implements MessageManager {
    private static final String logTag = MessagingService.class.getCanonicalName();

    /**
     * Wait in milliseconds used by both resender threads while the app is in the background and
     * the thread has reached the last step of its interval list; 60000 ms is one minute.
     */
    private int resendIntervalMs = 60000;
    /**
     * Jid of the chat on screen. An incoming message for this chat is not treated as a
     * notification, and typing and status requests go to this jid. setCurrentConversation keeps it
     * in step with currentConversation.
     */
    private String currentJid;
    /**
     * Previous current jid, saved by setCurrentConversation before it switches to a new
     * conversation.
     */
    private String lastJid;
    /**
     * Set by start() and cleared by stop(). Both resender loops test it on every pass, and
     * startGroupCheck starts nothing while it is false.
     */
    private boolean serviceRunning = false;
    /**
     * The running message resender, or null. The thread clears this field when its loop ends, so
     * wakeResendThreads starts a fresh resender instead of notifying a finished one.
     */
    private Thread messageResenderThread = null;
    /**
     * Last seen resender started. It is kept after the thread ends, so notifying it afterwards has
     * no effect.
     */
    private Thread seenResenderThread = null;
    /**
     * True while a seen resender runs. Only one runs at a time, so startSeenResender calls made in
     * the meantime return at once.
     */
    private boolean seenResendActive = false;
    /**
     * Guard and loop condition of the message resender. The resender sets it false when its
     * storage query returns no messages, which ends the loop.
     */
    private volatile boolean messageResendActive = false;
    /**
     * Set from the chat screen. While it is true, incoming messages count as notifications and
     * visibility-checked seen receipts are not sent.
     */
    private boolean chatPaused = false;
    /**
     * Shared Jackson mapper, configured in the constructor to accept loosely formed JSON from the
     * server.
     */
    private ObjectMapper objectMapper = null;
    /**
     * Serialises GroupCheckThread runs, because every engine connection starts a new one.
     */
    private final Object groupCheckLock = new Object();
    /**
     * Serialises the image decode-and-save step in DownloadCallback, so several finished downloads
     * do not decode bitmaps at the same time.
     */
    private final Object fileBitmapLock = new Object();
    /**
     * Conversation on screen. createMessageForCurrentChat and sendStickerToCurrentChat return
     * without sending when it, or its jid, is null.
     */
    private ChatConversation currentConversation;
    /**
     * Whether the last typing state actually sent was "typing". It lets sendTypingState skip a
     * stop signal when no start signal went out.
     */
    private boolean typingActive = false;
    private Context appContext;
    /**
     * Uploads and downloads message files, and reports transfer state by the int transfer id
     * stored on each message.
     */
    private TransferService<ZangiMessage, String> fileTransferManager;
    /**
     * Uploads and downloads group avatar images for conversations.
     */
    private TransferService<ChatConversation, Long> avatarTransferManager;
    /**
     * Storage service fetched once in the constructor. Some methods use this field directly,
     * others call getStorageService().
     */
    private StorageFacade chatStorage;

    /**
     * Media progress states. sendCompressionProgress broadcasts only the three compression states
     * and ignores the rest.
     */
    public enum MediaFileState {
        COMPRESSING,
        COMPRESSED,
        UPLOADING,
        DOWNLOADING,
        UPLOADED,
        DOWNLOADED,
        COMPRESS_FAILED,
        DOWNLOAD_FAILED,
        UPLOAD_FAILED;
    }
    /**
     * Builds the state that most other methods rely on: the context, storage, the mapper and both
     * transfer managers. The callback registration routes native chat events to onMessageEvent of
     * this instance from then on.
     */
    public MessagingService() {
        super();

        appContext = ZangiApplication.getContext();
        chatStorage = AppServices.getInstance().getStorageService();

        objectMapper = new ObjectMapper();
        // Accepts backslash escapes of any character and raw control characters inside JSON
        // strings, and ignores properties the target class lacks, so extra server fields do not
        // make parsing fail.
        objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        ZangiWrapper.setMsgCallBack(new MessageEventAdapter(this));

        fileTransferManager = new ZangiMessageTransfer(this);
        avatarTransferManager = new GroupTransferInfoProvider();
    }

    /**
     * When the app goes inactive, both resender threads are woken so that their current wait ends
     * early and they retry at once.
     */
    @Override
    public void onAppActiveChanged(boolean isActive){
        if (!isActive) {
            wakeResendThreads();
        }
    }

    /**
     * After each engine connection, pending resends go out without waiting out the rest of their
     * interval. A new group check then replays pending group operations.
     */
    @Override
    public void onEngineConnected() {
        wakeResendThreads();
        // The group check runs only while serviceRunning is true; see startGroupCheck.
        startGroupCheck();
    }

    /**
     * Each resender waits on its own thread object, so notify on that object ends the current wait
     * early. A message resender that has finished has already cleared its field; in that case the
     * guard flag is reset and a new resender is started. The new resender still returns at once
     * when storage lists nothing to resend.
     */
    private void wakeResendThreads(){
        if (seenResenderThread != null){
            synchronized (seenResenderThread){
                seenResenderThread.notify();
            }
            Logger.info(logTag, "resend threads notified");
        }
        if (messageResenderThread != null) {
            synchronized (messageResenderThread) {
                messageResenderThread.notify();
            }
            Logger.info(logTag, "resend threads notified");
        } else {
            // Reset so that startMessageResender does not take a stale flag for a running
            // resender.
            messageResendActive = false;
            startMessageResender();
        }

    }


    /**
     * Forwards native callback events to the service reference it was built with.
     */
    static class MessageEventAdapter implements MessageCallback {
        private final MessagingService service;

        private MessageEventAdapter(MessagingService service) {
            this.service = service;
        }

        @Override
        public void onMessageEvent(MessageEvent e) {
            service.onMessageEvent(e);
        }
    }

    /**
     * Dispatches one native event. Instant messages (seen, online status, typing, group create and
     * info) and instant results (seen results and group operation acknowledgements) are handled
     * first and return early. Every other event is parsed as a ZangiMessage and handled in the
     * switch on its event type, using the stored message with the same id when one exists.
     * Exceptions in the two instant branches are logged and swallowed.
     */
    public void onMessageEvent(MessageEvent e) {

        // Events without a type, and roster, presence and end events, are ignored.
        if (e == null || e.getEventType() == null || e.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_ROSTER)
                || e.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE)
                || e.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_END)) {
            return;
        }
        RtmpEventType msgType = e.getEventType();
        Logger.info(logTag, "!!!!!Message type = " + String.valueOf(msgType));
        Logger.info(logTag, "!!!!!MessageEvent from server " + e.getMessage());

        if (msgType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {
            try {
                // Group create and info answers are applied before the instant message is parsed.
                // If this step throws, the catch below skips the rest of the event.
                handleGroupInstMessage(e);
                InstantMessage instantMessage = objectMapper.readValue(e.getMessage(), new TypeReference<InstantMessage>() {
                });
                // A peer's seen notice updates stored seen state. An online status is forwarded
                // unchanged to the UI inside the broadcast.
                if (e.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                    handleSeenMessage(instantMessage);
                } else if (e.getInstMessageType().equals(InstMessageType.ZLUser_ONLINESTATUS)) {
                    Intent onlineIntent = new Intent("com.zalrebex.wispapp.INST_MESSAGES_RECEIVED");
                    onlineIntent.putExtra("com.zalrebex.wispapp.INST_MESSAGE_OBJECT", instantMessage);
                    appContext.sendBroadcast(onlineIntent);
                } else if (!StringUtils.isEmptyString(getCurrentJid()) && instantMessage != null && !StringUtils.isEmptyString(instantMessage.getFrom()) && (getCurrentJid().startsWith(instantMessage.getFrom()) || !StringUtils.isEmptyString(instantMessage.getAlias()) && getCurrentJid().startsWith(instantMessage.getAlias()))) {
                    Intent typingIntent = new Intent("com.zalrebex.wispapp.INST_MESSAGES_RECEIVED");
                    // Composing sends typing=1 and paused sends typing=0. Any other type still
                    // broadcasts the intent, with no typing extra.
                    if (e.getInstMessageType().equals(InstMessageType.ZLMessage_COMPOSING)) {
                        typingIntent.putExtra("com.zalrebex.wispapp.typing", 1);
                    } else if (e.getInstMessageType().equals(InstMessageType.ZLMessage_PAUSED)) {
                        typingIntent.putExtra("com.zalrebex.wispapp.typing", 0);
                    }
                    appContext.sendBroadcast(typingIntent);
                }
            } catch (Exception ex) {
                Logger.error(logTag, ex.getMessage(), ex);
            }
            return;
        }

        // Results of our own instant requests. A seen result records that our receipt arrived.
        // Every result, seen or not, is then checked for a group operation acknowledgement.
        if (msgType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {
            try {
                if (e.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                    InstantMessage instantMessage = objectMapper.readValue(e.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    handleSeenResult(instantMessage);
                }
                handleGroupEvent(e);
            } catch (Exception ex) {
                Logger.error(logTag, ex.getMessage(), ex);

            }
            return;
        }
        ZangiMessage zangiMessage;
        String from;
        try {

            // Remaining events are chat messages or status events about one message.
            zangiMessage = objectMapper.readValue(e.getMessage(), new TypeReference<ZangiMessage>() {
            });
            from = zangiMessage.getFrom();
            if (msgType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE)) {
                // An incoming chat message is addressed to the local user, and its chat jid is
                // derived from its base type.
                zangiMessage.setTo(getLocalUsername());
                switch (zangiMessage.getBaseType()) {
                    case SINGLE_CHAT:
                        // In a single chat the conversation is keyed by the sender.
                        zangiMessage.setChat(zangiMessage.getFrom());
                        break;
                    case GROUP_CHAT:
                        // A group sender arrives as 'sender/group' and is split so that from holds
                        // the sender and chat holds the group jid. For example, '111/room7' gives
                        // from '111' and chat 'room7'. The local variable from above still holds
                        // the unsplit value.
                        if (zangiMessage.getFrom() != null && zangiMessage.getFrom().contains("/")) {
                            String[] array = zangiMessage.getFrom().split("/");
                            String groupFrom = array[0];
                            zangiMessage.setChat(array[1]);
                            zangiMessage.setFrom(groupFrom);
                        }
                        break;
                    // A message of any other base type is dropped before any delivery confirmation
                    // is sent.
                    default:
                        return;
                }
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage(), ex);

            // If parsing fails, a message is built from the raw text by the string constructor, so
            // status events still reach the switch below.
            zangiMessage = new ZangiMessage(e.getMessage(), getLocalUsername());
            from = zangiMessage.getFrom();

        }

        // Stored message with the same id, if any. The delivery and status cases act only on this
        // message.
        ZangiMessage zmOrig = getStorageService().getMessage(zangiMessage.getMsgId());

        switch (msgType) {
            case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE:

                // The confirmation carries only the id and the sender as captured before any group
                // split, which for groups is the full 'sender/group' string.
                ZangiMessage zm = new ZangiMessage();
                zm.setMsgId(zangiMessage.getMsgId());
                zm.setFrom(from);

                // confirm receipt to the server
                sendDeliveryConfirmation(zm);

                if (zangiMessage.getMsgType().equals(MessageType.FAKE)) {
                    zm.setMsgType("FAKE");
                }

                // FAKE messages are confirmed above and go no further.
                if (!zangiMessage.getMsgType().equals(MessageType.FAKE)) {

                    // Sender without its domain. It becomes the first part of an incoming file
                    // message's extra, for example '111/msgId5'.
                    String number = PhoneUtils.stripDomain(zangiMessage.getFrom());

                    // A message already stored under this id is confirmed again, but it is not
                    // stored, shown or notified a second time.
                    boolean messageIdExists = getStorageService().getMessage(zangiMessage.getMsgId()) != null;

                    if (!messageIdExists) {

                        zangiMessage.setIncoming(true);

                        boolean isNotification = false;
                        // An incoming message counts as a notification when the screen is off or
                        // locked, the chat screen is paused, an AvSession is active, or its chat
                        // is not the one on screen. The flag also becomes the stored unread state.
                        if (!ZangiApplication.isDeviceScreenOn() || AppServices.getInstance().isScreenLocked() || chatPaused || AvSession.hasActiveSession()) {
                            isNotification = true;
                        }
                        if (!isNotification) {
                            if (!zangiMessage.getChat().equals(getCurrentJid())) {
                                isNotification = true;
                            }
                        }
                        if (zangiMessage.isFileMessage()) {
                            // For a file message, extra holds 'number/msgId' built from the sender
                            // and message id.
                            zangiMessage.setExtra(number + "/" + zangiMessage.getMsgId());
                        }
                        Logger.info(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);
                        zangiMessage.setUnread(isNotification);
                        boolean isMeInvite = false;
                        // A group message whose sender contains the local username is our own
                        // message coming back. Such messages stop at the second check below and
                        // are never stored or shown. An own message of ordinal 9 for a group with
                        // no stored conversation already stops at the first check.
                        boolean groupMsg = ZangiMessage.MessageBaseType.GROUP_CHAT.equals(zangiMessage.getBaseType());
                        if (groupMsg) {
                            String groupID = zangiMessage.getChat();
                            isMeInvite = zangiMessage.getFrom().contains(getLocalUsername());
                            ChatConversation c = chatStorage.getConversationByJid(groupID);
                            if (isMeInvite && zangiMessage.getMsgTypeOrdinal() == 9 && c == null) {
                                break;
                            }
                        }
                        zangiMessage.setGroup(groupMsg);

                        if (groupMsg && isMeInvite) {
                            break;
                        }

                        // A message with rel set refers to an earlier message. Edit and delete
                        // types act on that earlier message and are not stored themselves; every
                        // path through them ends in a break.
                        if (zangiMessage.getRel() != null) {
                            ZangiMessage origMessage = getStorageService().getMessage(zangiMessage.getRel());

                            if (zangiMessage.getMsgType().equals(MessageType.EDITE_MSG)) {

                                // An edit applies only when the original exists and has the same
                                // sender, compared without domains. The new text replaces the old,
                                // the original is flagged edited, and the UI is told with isDelete
                                // false.
                                if (origMessage != null && isFromSameSender(origMessage, zangiMessage)) {
                                    origMessage.setEdited(true);
                                    origMessage.setMsg(zangiMessage.getMsg());
                                    getStorageService().updateMessage(origMessage);

                                    sendEditOrDeleteBroadcast(zangiMessage.getRel(), false);
                                }
                                break;

                            } else if (zangiMessage.getMsgType().equals(MessageType.DELETE_MSG)) {

                                // A delete of an unknown message, or of a message from another
                                // sender, is ignored.
                                if (origMessage == null || !isFromSameSender(origMessage, zangiMessage)) {
                                    break;
                                }

                                sendEditOrDeleteBroadcast(zangiMessage.getRel(), true);

                                // When the delete arrived as a notification, the stored original
                                // is removed here. If it was the conversation's last message, the
                                // conversation is pointed at the new last message, or deleted with
                                // a second broadcast when none is left. Otherwise only the delete
                                // broadcast above is sent.
                                if (isNotification) {
                                    ZangiMessage zmOld = getStorageService().getMessage(zangiMessage.getRel());
                                    if (zmOld != null) {
                                        getStorageService().deleteMessage((zangiMessage.getRel()));
                                        ChatConversation convers = getStorageService().getConversationByJid(zmOld.getChat());
                                        // The conversation is compared by stored row id, not by
                                        // message id string.
                                        if ((convers != null) && (convers.getLastMessageId() == zmOld.getId())) {
                                            ZangiMessage lastMsg = getStorageService().getLastMessage(convers.getConversationJid());
                                            if (lastMsg != null) {
                                                convers.setLastMessageId(lastMsg.getId());
                                                convers.setLastMessage(lastMsg);
                                                convers.setLastUpdate(lastMsg.getTime());
                                                getStorageService().updateConversation(convers);
                                            } else {
                                                getStorageService().deleteConversation(convers);

                                                sendEditOrDeleteBroadcast(zangiMessage.getRel(), false);
                                            }
                                        }

                                    }
                                }
                                break;
                            }
                        }
                        // Stores the message with the server time offset applied. The returned
                        // conversation is null when the message has no id.
                        ChatConversation zc = saveIncomingMessage(zangiMessage);

                        if (zc == null) {
                            Logger.error(logTag, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
                        }
                        // A muted conversation keeps the message stored and unread, but the
                        // notification broadcast below is suppressed.
                        MuteItem mute = AppServices.getInstance().getMuteService().getMuteItem(zc);
                        if (mute != null) {
                            if (mute.isMuted()) {
                                isNotification = false;
                            }
                        }
                        // Applies group membership, title and avatar changes carried by the
                        // message and returns the same object. Single-chat messages pass through
                        // unchanged.
                        final ZangiMessage processed = processGroupMessage(zangiMessage);

                        MsgNotification notification = new MsgNotification();

                        // Number used for contact lookup and display: the sender with a plus
                        // prefix, except that a sender equal, ignoring case, to the literal
                        // checked here is shown under a fixed name.
                        final String num;
                        if (processed.getFrom().equalsIgnoreCase("wisp")) {
                            num = "Wisp";
                        } else {
                            num = PhoneUtils.addPlusPrefix(processed.getFrom());
                        }
                        ZangiContact contact = getContactService() == null ? null : getContactService().findContactByNumber(num);
                        // A group notification takes its sender, title and body from the stored
                        // conversation, or blanks when that conversation is missing. A single-chat
                        // notification shows the contact name when num parses as a number and a
                        // contact is found; otherwise it shows num itself.
                        if (processed.getBaseType() == MessageBaseType.GROUP_CHAT) {
                            ChatConversation conversation = getStorageService().getConversationByJid(processed.getChat());
                            notification.setGroup(true);
                            if (conversation != null) {
                                notification.setSender(conversation.getDisplayName());
                                notification.setTitle(conversation.getConversationJid());
                                notification.setBody(conversation.getDisplayNumber());
                            } else {
                                notification.setSender("");
                                notification.setTitle("");
                                notification.setBody("");
                            }
                        } else {
                            notification.setGroup(false);
                            notification.setTitle(processed.getFrom());
                            if (StringUtils.parseLongOr(num, -1L) == -1L) {
                                notification.setSender(num);
                            } else {
                                notification.setSender(contact == null ? num : contact.getName());
                            }
                            notification.setBody(num);
                        }

                        notification.setBody(num);
                        notification.setTarget(processed.getMsg());
                        // The notification text is the message text, except that media ordinals
                        // show a fixed label: 3 location, 1 and 19 image, 2 and 20 video, 4 audio,
                        // 5 sticker.
                        if (processed.getMsgTypeOrdinal() == 3) {
                            notification.setTarget(appContext.getString(ResourceIds.StringIds.send_location_message));
                        } else if (processed.getMsgTypeOrdinal() == 1) {
                            notification.setTarget(appContext.getString(ResourceIds.StringIds.send_image_message));
                        } else if (processed.getMsgTypeOrdinal() == 19) {
                            notification.setTarget(appContext.getString(ResourceIds.StringIds.send_image_message));
                        } else if (processed.getMsgTypeOrdinal() == 2) {
                            notification.setTarget(appContext.getString(ResourceIds.StringIds.send_video_message));
                        } else if (processed.getMsgTypeOrdinal() == 20) {
                            notification.setTarget(appContext.getString(ResourceIds.StringIds.send_video_message));
                        } else if (processed.getMsgTypeOrdinal() == 4) {
                            notification.setTarget(appContext.getString(ResourceIds.StringIds.send_audio_message));
                        } else if (processed.getMsgTypeOrdinal() == 5) {
                            notification.setTarget(appContext.getString(ResourceIds.StringIds.send_sticker));
                        } else {
                            notification.setTarget(processed.getMsg());
                        }

                        // A location message downloads its map image on the main executor before
                        // the UI is told, because both steps run in order inside one task.
                        if (processed.getMsgTypeOrdinal() == 3) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    getStorageService().downloadMapImage(processed);
                                    sendReceivedBroadcast(processed);
                                }
                            };
                            ZangiApplication.getMainExecutorService().execute(runnable);
                        } else if (processed.isThumbnailMessage()) {

                            ZangiMessage actualMessage = getStorageService().getMessage(processed.getRel());

                            if (actualMessage != null) {

                                getStorageService().deleteMessage(processed.getMsgId());
                                break;

                            } else {

                                processed.createThumbnailFromBase64(processed.getMsgInfo());
                                sendReceivedBroadcast(processed);

                            }
                        } else if (processed.isFileMessage()) {

                            // A file message is saved again as a rebuilt copy with status -3, the
                            // same value downloadFile sets before a download starts.
                            ZangiMessage fileMessage = new ZangiMessage();
                            fileMessage.setFrom(processed.getFrom());
                            fileMessage.setTo(processed.getTo());
                            fileMessage.setMsgId(processed.getMsgId());
                            fileMessage.setRel(processed.getRel());
                            fileMessage.setChat(processed.getChat());
                            fileMessage.setIncoming(processed.isIncoming());
                            fileMessage.setTime(processed.getTime());
                            fileMessage.setMsg(processed.getMsg());
                            fileMessage.setMsgTypeByInt(processed.getMsgTypeOrdinal());
                            fileMessage.setMsgInfo(processed.getMsgInfo());
                            fileMessage.setFileSize(processed.getFileSize());
                            fileMessage.setStatus(-3);
                            fileMessage.setUnread(processed.isUnread());
                            fileMessage.setExtra(processed.getExtra());
                            boolean deleted = false;
                            // A stored thumbnail named by rel is replaced by this file message.
                            // The thumbnail is deleted, no notification is raised for the file,
                            // and the UI gets a replace broadcast instead of a received one.
                            ZangiMessage thumbnail = findThumbnailMessage(fileMessage);

                            if (thumbnail != null) {
                                isNotification = false;
                                deleted = true;
                                getStorageService().deleteMessage(thumbnail.getMsgId());
                            }

                            // Without a thumbnail to replace, an image or video builds its own
                            // preview from the Base64 in msgInfo.
                            switch (fileMessage.getMsgType()) {
                                case IMAGE:
                                case VIDEO:
                                    if (!deleted) {
                                        fileMessage.createThumbnailFromBase64(processed.getMsgInfo());
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // updateMessage writes the rebuilt copy over the row that
                            // saveIncomingMessage created.
                            getStorageService().updateMessage(fileMessage);

                            if (!deleted) {
                                sendReceivedBroadcast(fileMessage);
                            } else {
                                replaceMessage(thumbnail, fileMessage);
                            }
                            Logger.info(logTag, "!!!!!Network type" + AppServices.getInstance().getNetworkService().getNetworkType());
                            // A video is not downloaded automatically when the network type is 0
                            // or its size is above 20,000,000 bytes; it is marked failed (-4)
                            // instead. For example, a 25,000,000-byte video is marked failed,
                            // while a 5,000,000-byte video on another network type is downloaded.
                            if (fileMessage.getMsgType().equals(MessageType.VIDEO) && (AppServices.getInstance().getNetworkService().getNetworkType() == 0 || fileMessage.getFileSize() > 20000000L)) {
                                markFileLoadFailed(fileMessage);
                                Logger.error(logTag, "!!!!!Fail to download file");
                            } else {
                                downloadFile(fileMessage);
                            }
                        } else {
                            sendReceivedBroadcast(processed);
                        }

                        // messageIdExists is false on this path, so the notification depends only
                        // on isNotification. A badge update broadcast follows the notification.
                        if (isNotification && !messageIdExists) {
                            Intent intent = new Intent("com.zalrebex.wispapp.XMPP_NOTIFICATION_UNREAD_MSG");
                            intent.putExtra(AppConstants.UNREAD_MSG_ACTION, notification);
                            intent.putExtra("com.zalrebex.wispapp.QUICK_SMS_VALUE_SERIALIZABLE", processed.getMsgId());
                            appContext.sendBroadcast(intent);
                            Intent i = new Intent("com.zalrebex.wispapp.ScreenTabSms.badge");
                            appContext.sendBroadcast(i);
                        }
                    }
                }

                break;

            // A delivery report. For group messages, the part of the sender before '/' names the
            // member who received the message, and reports from the local user are ignored.
            // Per-member status is raised to 2 unless it is already 2 or 3, so a member at 3 (set
            // by seen receipts) is not set back. For example, a stored 3 stays 3 and a stored 1
            // becomes 2.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:
                if (zmOrig != null) {
                    if (zmOrig.isGroup()) {
                        if (zangiMessage.getFrom() != null && zangiMessage.getFrom().contains("/")) {
                            String groupFrom = zangiMessage.getFrom().substring(0, zangiMessage.getFrom().indexOf("/"));
                            if (!groupFrom.equals(getLocalUsername())) {
                                MessageStatusInfo info = getStorageService().getMessageStatusInfo(zmOrig.getMsgId(), groupFrom);
                                if (info != null) {
                                    boolean needUpdate = !(info.getMsgStatus() == 2 || info.getMsgStatus() == 3);
                                    if (needUpdate) {
                                        MessageStatusInfo newInfo = new MessageStatusInfo(zmOrig.getMsgId(), zmOrig.getChat(), groupFrom, 2, System.currentTimeMillis());
                                        getStorageService().updateMessageStatusInfo(newInfo);
                                    }
                                } else {
                                    MessageStatusInfo newInfo = new MessageStatusInfo(zmOrig.getMsgId(), zmOrig.getChat(), groupFrom, 2, System.currentTimeMillis());
                                    getStorageService().saveMessageStatusInfo(newInfo);
                                }
                                // The message itself is marked delivered with status 2. A file
                                // message also drops its msgInfo once delivered.
                                zmOrig.setStatus(2);
                                zmOrig.setUnread(false);
                                zmOrig.setDelivered(true);
                                if (zmOrig.isFileMessage()) {
                                    zmOrig.setMsgInfo("");
                                }
                                getStorageService().updateMessage(zmOrig);
                            }
                        }
                    } else {
                        zmOrig.setStatus(2);
                        zmOrig.setUnread(false);
                        zmOrig.setDelivered(true);
                        if (zmOrig.isFileMessage()) {
                            zmOrig.setMsgInfo("");
                        }
                        getStorageService().updateMessage(zmOrig);
                    }
                    sendUpdateBroadcast(zmOrig);
                }
                // Tells the native layer that handling of this id is finished, whether or not a
                // stored message was found.
                ZangiWrapper.messageProcessEnd(zangiMessage.getMsgId());
                break;

            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE:
                // Delivery-check answers are applied to our own messages. An incoming stored
                // message leaves the switch before messageProcessEnd is called.
                if (zmOrig != null && zmOrig.isIncoming()) {
                    break;
                }
                ZangiWrapper.messageProcessEnd(zangiMessage.getMsgId());
                if (zmOrig != null) {
                    // Only single-chat messages change state here; a group message is only
                    // broadcast again.
                    if (!zmOrig.isGroup()) {
                        zmOrig.setUnread(false);
                        zmOrig.setDelivered(true);
                        zmOrig.setStatus(2);
                        getStorageService().updateMessage(zmOrig);
                    }
                    sendUpdateBroadcast(zmOrig);
                }
                break;

            // The server received our message. Stored edit and delete control messages are deleted
            // at this point instead of being kept. Other messages move to status 1 only when they
            // are not already past it, so a message at 2 or 3 is not set back.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                if (zmOrig != null) {
                    ZangiMessage zmSet = getStorageService().getMessage(zmOrig.getMsgId());
                    if (zmSet != null) {
                        if (zmSet.getMsgType().equals(MessageType.EDITE_MSG) ||
                                zmSet.getMsgType().equals(MessageType.DELETE_MSG)) {
                            getStorageService().deleteMessage(zmOrig.getMsgId());
                            break;
                        }
                    }
                    if (zmOrig.getMsgStatus() <= 1) {
                        zmOrig.setStatus(1);
                        zmOrig.setDelivered(true);
                        if (zmOrig.isFileMessage()) {
                            zmOrig.setMsgInfo("");
                        }
                        getStorageService().updateMessage(zmOrig);
                        sendUpdateBroadcast(zmOrig);
                    }
                }
                break;

            // Server answer to a status query. A value of 1 raises a lower local status to 1. A
            // value of 0 resends the message, unless it is a file whose local status is -2 or
            // lower. For example, a file at -2 is skipped, while a text message at 0 is sent
            // again. Other server values change nothing.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                if (zmOrig != null) {
                    int status = zangiMessage.getMsgStatus();
                    Logger.info(logTag, "!!!!!Status from server " + String.valueOf(status));
                    if (status == 1) {
                        if (zmOrig.getMsgStatus() < 1) {
                            zmOrig.setStatus(1);
                            zmOrig.setDelivered(true);
                            if (zmOrig.isFileMessage()) {
                                zmOrig.setMsgInfo("");
                            }
                            getStorageService().updateMessage(zmOrig);
                            sendUpdateBroadcast(zmOrig);
                        }
                    } else if (!(status == 0 && zmOrig.isFileMessage() && zmOrig.getMsgStatus() < -1)) {
                        if (status == 0) {
                            if (zmOrig.isFileMessage()) {
                                // The remote path is rebuilt as 'from/msgId', the same form the
                                // upload paths use.
                                zmOrig.setFileRemotePath((zmOrig.getFrom() + "/" + zmOrig.getMsgId()));
                            }
                            // Without a connection nothing is sent here; the message resender
                            // covers the next attempt.
                            if (getRegistrationService().isConnected()) {
                                sendMessageBytes(zmOrig);
                            }
                            Logger.info(logTag, "!!!!!Send again " + zmOrig.toJson());
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Compares senders without their domain parts. A null sender on either side counts as a
     * different sender.
     */
    private boolean isFromSameSender(ZangiMessage original, ZangiMessage update) {
        if (original.getFrom() == null || update.getFrom() == null) {
            return false;
        }
        return PhoneUtils.stripDomain(original.getFrom()).equals(PhoneUtils.stripDomain(update.getFrom()));
    }

    /**
     * Sends one message on a new thread, so callers do not wait for the storage lookup or the
     * native send. The base type and recipient are rebuilt from the stored conversation on every
     * call. If the message has no stored conversation, the exception is only logged and nothing is
     * sent.
     */
    private void sendMessageBytes(final ZangiMessage m) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Long msgConversationId = m.getConvId();
                    ChatConversation conv = chatStorage.findConversation(msgConversationId);
                    if (conv == null) {
                        throw new Exception("NO SUCH CONVERSATION id=" + msgConversationId);
                    }
                    if (conv.hasGroup()) {
                        m.setBaseType(MessageBaseType.GROUP_CHAT);
                    } else {
                        m.setBaseType(MessageBaseType.SINGLE_CHAT);
                    }
                    // The recipient is the conversation jid without its domain, replacing whatever
                    // 'to' the message carried.
                    m.setTo(PhoneUtils.stripDomain(conv.getConversationJid()));
                    // The JSON text is encoded as UTF-8 bytes for the native send.
                    ZangiWrapper.sendMessage(m.toJson().getBytes(Charset.forName("UTF-8")), null);
                    Logger.info(logTag, "!!!!!Send again " + m.toJson());

                } catch (Exception e) {
                    Logger.error(logTag, "CANT SENT MESSAGE" + e.getMessage() + "  " + e.toString());
                }
            }
        }, "sendMessageBytes Thread");
        t.start();

    }


    /**
     * Records a peer's seen receipt for our message, and only when the SHOW_SEEN setting (default
     * true) is on. In a group, the member before '/' in the sender gets per-member status 3 unless
     * it already has it, and receipts from the local user are skipped. The message itself is
     * marked seen, and the UI told, only the first time.
     */
    private void handleSeenMessage(InstantMessage instantMessage) {
        boolean showSeen = getStorageService().getBooleanSetting("SHOW_SEEN", true);
        if (showSeen) {
            ZangiMessage zm = getStorageService().getMessage(instantMessage.getMsgId());
            if (zm != null) {
                if (zm.isGroup()) {
                    if (instantMessage.getFrom() != null) {
                        String[] arrGr = instantMessage.getFrom().split("/");
                        String grFrom = arrGr[0];
                        if (!getLocalUsername().equals(grFrom)) {
                            MessageStatusInfo info = getStorageService().getMessageStatusInfo(zm.getMsgId(), grFrom);
                            if (info != null) {
                                boolean needUpdate = !(info.getMsgStatus() == 3);
                                if (needUpdate) {
                                    MessageStatusInfo newInfo = new MessageStatusInfo(zm.getMsgId(), zm.getChat(), grFrom, 3, System.currentTimeMillis());
                                    getStorageService().updateMessageStatusInfo(newInfo);
                                }
                            } else {
                                MessageStatusInfo newInfo = new MessageStatusInfo(zm.getMsgId(), zm.getChat(), grFrom, 3, System.currentTimeMillis());
                                getStorageService().saveMessageStatusInfo(newInfo);
                            }
                        }
                    }
                }
                if (!zm.isSeen()) {
                    getStorageService().markMessageSeen(zm.getFrom(), zm.getMsgId());
                    Intent seenIntent = new Intent("com.zalrebex.wispapp.INST_SEEN");
                    seenIntent.putExtra("com.zalrebex.wispapp.c_jid", zm.getChat());
                    seenIntent.putExtra("msgId", zm.getMsgId());
                    appContext.sendBroadcast(seenIntent);
                }
            }
        }
    }

    /**
     * Marks that our seen receipt reached the peer, when SHOW_SEEN is on and the message is
     * stored. The seen resender stops once the message reports isSeenDelivered.
     */
    private void handleSeenResult(InstantMessage instantMessage) {
        boolean showSeen = getStorageService().getBooleanSetting("SHOW_SEEN", true);
        if (showSeen) {
            ZangiMessage zm = getStorageService().getMessage(instantMessage.getMsgId());
            if (zm != null) {
                String from = instantMessage.getFrom();
                String msgId = instantMessage.getMsgId();
                if (from != null && msgId != null) {
                    getStorageService().markSeenDelivered(from, msgId);
                }
            }
        }
    }

    /**
     * Requires storage permission; without it the message is marked failed. Otherwise status -3 is
     * saved before the transfer starts, which lets reworkMessageFiles restart or resume the
     * download later.
     */
    @Override
    public void downloadFile(ZangiMessage message) {
        boolean storagePermissionGranted = ZangiApplication.haveStoragePermission(AppServices.getInstance().getActivity(), true);
        if (!storagePermissionGranted) {
            markFileLoadFailed(message);
        } else {
            Logger.info(logTag, "Start downloading " + message.getMsgId());
            message.setStatus(-3);
            getStorageService().updateMessage(message);
            startDownload(message);
        }
    }

    /**
     * Tells the UI that a new message arrived, with the chat jid, the sender without its domain,
     * and the time.
     */
    private void sendReceivedBroadcast(ZangiMessage zangiMessage) {

        Intent intent = new Intent("com.zalrebex.wispapp.XMPP_MESSAGES_RECEIVED");
        intent.putExtra("message", zangiMessage);
        intent.putExtra("com.zalrebex.wispapp.c_jid", zangiMessage.getChat());
        intent.putExtra("username", PhoneUtils.stripDomain(zangiMessage.getFrom()));
        intent.putExtra("time", zangiMessage.getTime());
        appContext.sendBroadcast(intent);
    }

    /**
     * Tells the UI that a stored message changed. The intent carries only the chat jid and the
     * message id.
     */
    private void sendUpdateBroadcast(ZangiMessage zangiMessage) {
        Intent update = new Intent("com.zalrebex.wispapp.XMPP_MESSAGES_UPDATE");
        update.putExtra("com.zalrebex.wispapp.c_jid", zangiMessage.getChat());
        update.putExtra("msgId", zangiMessage.getMsgId());
        appContext.sendBroadcast(update);
    }

    /**
     * Tells the UI to swap one message id for another within a chat. It is used when a thumbnail
     * is replaced by its full media message.
     */
    private void sendReplaceBroadcast(String oldMsgId, String newMsgId, String chatJid) {

        Intent update = new Intent("com.zalrebex.wispapp.XMPP_MESSAGES_REPLACE");
        update.putExtra("com.zalrebex.wispapp.c_jid", chatJid);
        update.putExtra("msgId1", oldMsgId);
        update.putExtra("msgId2", newMsgId);
        appContext.sendBroadcast(update);
    }

    private void replaceMessage(ZangiMessage oldMessage, ZangiMessage newMessage) {
        sendReplaceBroadcast(oldMessage.getMsgId(), newMessage.getMsgId(), oldMessage.getChat());
    }

    /**
     * Asks the UI cache to drop its entries for a message after that message's file was
     * downloaded.
     */
    private void sendCacheRemoveBroadcast(String msgId) {
        Logger.debug(logTag, "CACHE_onReceive msgId = " + msgId);
        Intent removeCache = new Intent("com.zalrebex.wispapp.REMOVE_FROM_CACHE_RECEIVER");
        removeCache.putExtra("msgId", msgId);
        appContext.sendBroadcast(removeCache);
    }

    /**
     * Tells the UI that an outgoing message was added or that its send started.
     */
    private void sendSendBroadcast(ZangiMessage zangiMessage) {
        Intent update = new Intent("com.zalrebex.wispapp.XMPP_MESSAGES_SEND");
        update.putExtra("com.zalrebex.wispapp.c_jid", zangiMessage.getChat());
        update.putExtra("msgId", zangiMessage.getMsgId());
        appContext.sendBroadcast(update);
    }

    /**
     * Status -4 marks a failed upload, download or preparation step. The new status is saved and
     * broadcast.
     */
    public void markFileLoadFailed(ZangiMessage message) {
        Logger.error(logTag, "File loading fail " + message.getMsgId());
        message.setStatus(-4);
        getStorageService().updateMessage(message);
        sendUpdateBroadcast(message);
    }

    /**
     * Builds a location message for the chat on screen. Returns null when no conversation, or no
     * conversation jid, is current.
     */
    @Override
    public ZangiMessage createMessageForCurrentChat(String json, boolean isGroup, String msg) {
        if (currentConversation == null || currentConversation.getConversationJid() == null)
            return null;
        ZangiMessage message = createLocationMessage(currentConversation.getConversationJid(), json, isGroup, msg);
        return message;
    }

    /**
     * Creates, stores and sends a location message (ordinal 3) with the location JSON in msgInfo.
     * The id is 'msgId' followed by the current millisecond, so a clock reading of 42 gives
     * 'msgId42'. The map image download (only while connected) and the send broadcast then run on
     * the main executor.
     */
    @Override
    public ZangiMessage createLocationMessage(String jid, String json, boolean isGroup, String msg) {
        final ZangiMessage message = new ZangiMessage();
        message.setTo(jid);
        message.setChat(jid);
        message.setFrom(getLocalUsername());
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsg(msg);
        message.setMsgInfo(json);
        message.setMsgTypeByInt(3);

        long time = System.currentTimeMillis();
        message.setTime(time);
        message.setMsgId("msgId" + String.valueOf(time));
        storeMessage(message);
        sendMessage(message);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (getRegistrationService().isConnected()) {
                    getStorageService().downloadMapImage(message);
                }
                sendSendBroadcast(message);
            }
        };
        ZangiApplication.getMainExecutorService().execute(runnable);
        return message;

    }

    /**
     * Runs on the main executor. A stop signal is skipped when no typing signal was sent. Sending
     * needs a connection, a current jid and the SHOW_TYPING setting (default true). typingActive
     * records the new state only when the signal is actually sent.
     */
    @Override
    public void sendTypingState(final boolean typing) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!typing && !typingActive) {
                    return;
                }
                if (!getRegistrationService().isConnected()) {
                    Logger.info(logTag, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    return;
                }

                Logger.info(logTag, "Send typing to " + getCurrentJid()+typing);
                if (getCurrentJid() == null) {
                    return;
                }
                boolean showTyping = getStorageService().getBooleanSetting("SHOW_TYPING", true);
                if (!showTyping) {
                    return;
                }
                typingActive = typing;
                String jsonString = null;
                try {
                    InstMessageRequestStatus mrs = new InstMessageRequestStatus(getCurrentJid());
                    jsonString = objectMapper.writeValueAsString(mrs);
                } catch (Exception e) {
                    Logger.error(logTag, e.getMessage(), e);
                }
                ZangiWrapper.sendTyping(jsonString, typing);
            }
        };
        ZangiApplication.getMainExecutorService().execute(runnable);

    }

    /**
     * Asks the server for the online status of the single-chat peer on screen. Group conversations
     * and a disconnected engine are skipped. The jid is read again inside the task, so the request
     * goes to whichever chat is on screen when the task runs.
     */
    @Override
    public void requestCurrentUserStatus() {
        if (getCurrentJid() == null || getCurrentJid().length() == 0) {
            return;
        }
        if (getCurrentConversation().hasGroup()) {
            return;
        }

        if (!getRegistrationService().isConnected()) {
            return;
        }

        Runnable runnnable = new Runnable() {
            @Override
            public void run() {
                String jid = getCurrentJid();
                if (jid == null || jid.length() == 0) {
                    return;
                }
                try {
                    InstMessageRequestStatus mrs = new InstMessageRequestStatus(jid);
                    String jsonString = objectMapper.writeValueAsString(mrs);
                    ZangiWrapper.requestUserStatus(jsonString);
                } catch (Exception e) {
                    Logger.error(logTag, e.getMessage(), e);
                }
            }
        };
        ZangiApplication.getMainExecutorService().execute(runnnable);
    }

    /**
     * Requests online status for any jid. Only a non-empty jid with the engine disconnected
     * returns early; an empty or null jid still goes on to send a request.
     */
    @Override
    public void requestUserStatus(final String jid){
        if (!TextUtils.isEmpty(jid)&& !getRegistrationService().isConnected()){
            return;
        }
        Runnable runnnable = new Runnable() {
            @Override
            public void run() {
                try {
                    InstMessageRequestStatus mrs = new InstMessageRequestStatus(jid);
                    String jsonString = objectMapper.writeValueAsString(mrs);
                    ZangiWrapper.requestUserStatus(jsonString);
                } catch (Exception e) {
                    Logger.error(logTag, e.getMessage(), e);
                }
            }
        };
        ZangiApplication.getMainExecutorService().execute(runnnable);
    }

    /**
     * Publishes whether our online status is shown. The value is the storage setting
     * SHOW_ONLINE_STATUS, falling back to the preference of the same name, and then to true.
     */
    @Override
    public void publishOnlineStatus() {
        if (!getRegistrationService().isConnected()) {
            return;
        }

        Runnable runnnable = new Runnable() {
            @Override
            public void run() {

                String jsonString = null;
                try {
                    OnlineStatus mrs = new OnlineStatus(getStorageService().getBooleanSetting("SHOW_ONLINE_STATUS", getPreferences().getBoolean("SHOW_ONLINE_STATUS", true)));
                    jsonString = objectMapper.writeValueAsString(mrs);
                } catch (Exception e) {
                    Logger.error(logTag, e.getMessage(), e);
                }
                ZangiWrapper.sendUserStatus(jsonString);

            }
        };
        ZangiApplication.getMainExecutorService().execute(runnnable);
    }

    /**
     * Sends seen receipts for the stored messages of a chat on the main executor, either for all
     * of them or only for the last one. Nothing is sent when seen receipts are disabled or jid is
     * null.
     */
    @Override
    public void sendSeenForChat(final String jid, final boolean checkVisible, final boolean onlyLast) {
        boolean isSeenDisabled = !getStorageService().getBooleanSetting("SHOW_SEEN", true);
        // when visibility matters, seen is sent only while the chat is shown and the app is in the foreground
        if (isSeenDisabled || (checkVisible && (chatPaused || ZangiApplication.isAppInBackground()))) {
            return;
        }
        if (jid == null) {
            return;
        }
        Runnable runnnable = new Runnable() {
            @Override
            public void run() {
                List<ZangiMessage> list = getStorageService().getMessagesForChat(jid);

                if (onlyLast) {
                    if (list.size() > 0) {
                        ZangiMessage message = list.get(list.size() - 1);
                        String from = message.getFrom();
                        // Group receipts need the 'sender/group' form, so a plain sender is
                        // extended. For example, '111' in chat 'room7' becomes '111/room7'.
                        if (message.isGroup() && !from.contains("/")) {
                            from += "/" + message.getChat();
                        }
                        sendMessageSeen(from, message.getMsgId());
                    }
                } else {
                    // Each message gets its own receipt. Each receipt call may try to start a seen
                    // resender, but only the first one made while none is running actually starts
                    // it.
                    for (ZangiMessage message : list) {
                        String from = message.getFrom();
                        if (message.isGroup() && !from.contains("/")) {
                            from += "/" + message.getChat();
                        }
                        sendMessageSeen(from, message.getMsgId());
                    }
                }
            }
        };
        ZangiApplication.getMainExecutorService().execute(runnnable);
    }


    /**
     * Sends one seen receipt and then tries to start the resender for it. Returns false when
     * disconnected or when serialisation fails; otherwise returns whether the native send reported
     * a count above zero.
     */
    public boolean sendMessageSeen(String to, String msgID) {
        String jsonString = null;

        if (!getRegistrationService().isConnected()) {
            Logger.info(logTag, "!!!!!send message seen skipping engine NOT CONNECTED");
            return false;
        }

        MessageSeen ms = new MessageSeen();
        ms.setFrom(to);
        ms.setMsgId(msgID);

        try {
            jsonString = objectMapper.writeValueAsString(ms);
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
            return false;
        }

        Logger.info(logTag, "!!!!!send message seen to=" + to);

        int count = ZangiWrapper.sendMessageSeen(jsonString);
        startSeenResender(to, msgID);
        return count > 0;
    }

    /**
     * Repeats one seen receipt until it is confirmed. It tracks a single message id: while a
     * resender is running, new calls return without effect, and none starts when the chat has no
     * stored messages. The loop ends when the message is no longer in the chat, when it is
     * seen-delivered, or when the service stops.
     */
    public void startSeenResender(final String jid, final String msgId) {
        List<ZangiMessage> messages = getStorageService().getMessagesForChat(jid);
        if (messages.isEmpty() || seenResendActive) {
            return;
        }

        seenResendActive = true;

        // growing wait intervals, the last one repeats
        final ArrayList<Integer> resendTimes = new ArrayList<Integer>();
        resendTimes.add(1000);
        resendTimes.add(3000);
        resendTimes.add(5000);
        resendTimes.add(10000);
        seenResenderThread = new Thread("Seen Resender Thread") {
            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);
                Logger.info(logTag, "!!!!!Seen resending " + seenResendActive);
                // The cursor advances after each wait and stops at 3. The waits therefore run
                // 1000, 3000, 5000, then 10000 ms on every later pass. At the last step, while the
                // app is in the background, the wait is resendIntervalMs instead.
                int timesCursor = 0;
                while (seenResendActive && serviceRunning) {
                    try {
                        // Waiting on the thread object lets wakeResendThreads end the wait early
                        // with notify.
                        synchronized (this) {
                            if (ZangiApplication.isAppInBackground() && timesCursor == 3) {
                                wait(resendIntervalMs);
                            } else {
                                wait(resendTimes.get(timesCursor));
                            }
                        }
                        if (seenResendActive && timesCursor < 3) {
                            timesCursor++;
                        }
                        // A pass made while offline sends nothing, but the cursor has already
                        // advanced.
                        if (!getRegistrationService().isConnected()) {
                            Logger.info(logTag, "!!!!!resending SEENS engine NOT CONNECTED skipping");
                            continue;
                        }

                        List<ZangiMessage> messages = getStorageService().getMessagesForChat(jid);
                        ZangiMessage zm = null;
                        for (ZangiMessage m : messages) {
                            if (m.getMsgId().equals(msgId)) {
                                zm = m;
                            }

                        }

                        // A message that is no longer in the chat ends the resending.
                        if (zm == null) {
                            seenResendActive = false;
                            continue;
                        }
                        if (zm.isSeenDelivered()) {
                            seenResendActive = false;
                            continue;
                        }

                        String jsonString = null;
                        MessageSeen ms = new MessageSeen();
                        // The receipt is addressed to jid as it was passed in, which for groups is
                        // the 'sender/group' form.
                        ms.setFrom(jid);
                        ms.setMsgId(zm.getMsgId());

                        try {
                            jsonString = objectMapper.writeValueAsString(ms);
                        } catch (Exception e) {
                            Logger.error(logTag, e.getMessage(), e);
                            return;
                        }
                        Logger.info(logTag, "!!!!!Seen resending time" + String.valueOf(resendTimes.get(timesCursor)));
                        ZangiWrapper.sendMessageSeen(jsonString);
                    } catch (Exception e) {
                        Logger.error(logTag, e.getMessage(), e);

                    }
                }
            }
        };
        seenResenderThread.start();
    }


    /**
     * Starts the single message resender, unless one is already running or storage lists nothing
     * under the local username. Being synchronized keeps two concurrent callers from both passing
     * the guard.
     */
    public synchronized void startMessageResender() {
        final String jid = getLocalUsername();
        List<ZangiMessage> list = getStorageService().getMessagesByChatId(jid);
        Logger.info(logTag, "!!!!!Is resending check count " + list.size());
        if (list.isEmpty() || messageResendActive) {
            return;
        }

        messageResendActive = true;

        final ArrayList<Integer> resendTimes = new ArrayList<Integer>();
        resendTimes.add(1000);
        resendTimes.add(3000);
        resendTimes.add(5000);
        resendTimes.add(10000);

        messageResenderThread = new Thread("Message Resender Thread") {
            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);

                Logger.info(logTag, "!!!!!Is resending " + messageResendActive);
                int timesCursor = 0;
                // Each pass waits, then resends each listed message older than 500 ms, spacing the
                // sends 50 ms apart. The loop ends when the list comes back empty or the service
                // stops. The waits follow the same 1000, 3000, 5000, 10000 ms pattern as the seen
                // resender.
                while (messageResendActive && serviceRunning) {
                    try {
                        Logger.info(logTag, "!!!!!resending time" + String.valueOf(resendTimes.get(timesCursor)));

                        synchronized (this) {
                            if (ZangiApplication.isAppInBackground() && timesCursor == 3) {
                                wait(resendIntervalMs);
                            } else {
                                wait(resendTimes.get(timesCursor));
                            }
                        }
                        if (messageResendActive && timesCursor < 3) {
                            timesCursor++;
                        }

                        if (!getRegistrationService().isConnected()) {
                            Logger.info(logTag, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                            continue;
                        }
                        // The list is queried again on every pass, so entries that storage no
                        // longer lists drop out of resending.
                        List<ZangiMessage> messages = getStorageService().getMessagesByChatId(jid);

                        for (final ZangiMessage m : messages) {
                            synchronized (this) {
                                wait(50);
                            }

                            Logger.info(logTag, "!!!!!Check status for message " + m.toJson());
                            // Messages stamped within 500 ms of now are skipped. Because the
                            // absolute difference is used, a timestamp ahead of the local clock is
                            // also covered; for example, a message stamped 300 ms in the future is
                            // skipped.
                            if (getRegistrationService().isConnected() && Math.abs(System.currentTimeMillis() - m.getTime()) > 500) {
                                sendMessageBytes(m);
                            }
                        }
                        // An empty query means nothing is left to resend, which ends the loop.
                        messageResendActive = !messages.isEmpty();
                        if (!messageResendActive) {
                            Logger.info(logTag, "!!!!!resending no undelivered items");
                        }
                    } catch (Exception e) {
                        Logger.error(logTag, e.getMessage(), e);
                    }
                }
                // Cleared on exit, so the next wakeResendThreads call starts a new resender
                // instead of notifying this one.
                messageResenderThread = null;
            }
        };
        messageResenderThread.start();
    }


    /**
     * About 2 seconds after start, scans all stored messages and reconciles file messages left
     * mid-transfer. Status -5 (logged as the compress status) becomes failed. For -3 and -2, the
     * transfer manager's state decides: failed or cancelled transfers are marked failed, completed
     * ones get status -1, unknown ones are restarted as a download (-3) or an upload (-2), and any
     * other state is resumed with a fresh callback.
     */
    private void reworkMessageFiles() {
        Thread reworkFilesThread = new Thread("message files Rework Thread") {
            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);
                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException e) {
                        Logger.error(logTag, getName() + "InterruptedException " + e.toString());
                    }
                }

                List<ZangiMessage> undeliveredFiles = getStorageService().getAllMessages();
                Logger.debug(logTag, " _TAG_AWS_TAG_  _startReworkMessageFiles_ undeliveredFiles.size() = " + undeliveredFiles.size());

                for (ZangiMessage zangiMessage : undeliveredFiles) {
                    if (zangiMessage.isFileMessage()) {
                        if (zangiMessage.getMsgStatus() == -5) {
                            markFileLoadFailed(zangiMessage);
                            Logger.debug(logTag, " _TAG_AWS_TAG_  _startReworkMessageFiles_ getMsgStatus =  STATUS_COMPRESS ");
                        } else if ((zangiMessage.getMsgStatus() == -3) || (zangiMessage.getMsgStatus() == -2)) {
                            // The state is the AWS S3 transfer utility's TransferState, looked up
                            // by the transfer id saved on the message.
                            TransferState transferState = fileTransferManager.getState(zangiMessage.getFileTransferId());
                            Logger.debug(logTag, " _TAG_AWS_TAG_  _startReworkMessageFiles_ transferState =  " + transferState.name());
                            switch (transferState) {
                                case FAILED:
                                case CANCELED:
                                case PENDING_CANCEL: {
                                    markFileLoadFailed(zangiMessage);
                                    break;
                                }
                                case COMPLETED: {
                                    zangiMessage.setStatus(-1);
                                    getStorageService().updateMessage(zangiMessage);
                                    break;
                                }
                                case UNKNOWN: {
                                    if (zangiMessage.getMsgStatus() == -3) {
                                        downloadFile(zangiMessage);

                                    } else if (zangiMessage.getMsgStatus() == -2) {
                                        uploadMessageFile(zangiMessage);
                                    }
                                    break;
                                }


                                default: {
                                    resumeTransfer(zangiMessage);


                                    break;
                                }
                            }

                        }
                    }
                }

            }
        };
        reworkFilesThread.start();

    }

    /**
     * Returns null without storing anything when the message has no id. A positive server
     * timestamp is shifted by the server time offset, and a missing or non-positive one is
     * replaced by the local clock. For example, time 1000 with an offset of 250 is stored as 1250.
     */
    private ChatConversation saveIncomingMessage(ZangiMessage zangiMessage) {
        ChatConversation zc;
        if (zangiMessage.getMsgId() == null) {
            zc = null;
        } else {
            zangiMessage.setTo(getLocalUsername());
            if (zangiMessage.getTime() != null && zangiMessage.getTime() > 0) {
                zangiMessage.setTime(zangiMessage.getTime() + AppServices.getServerTimeOffset());
            } else {
                zangiMessage.setTime(System.currentTimeMillis());
            }

            zc = getStorageService().saveMessage(zangiMessage);
        }
        return zc;
    }

    /**
     * Stores a message as unread whatever its direction. A message without a recipient is not
     * stored. A NullPointerException from storage is logged and swallowed.
     */
    @Override
    public void storeMessage(ZangiMessage message) {
        if (message.getTo() == null || message.getTo().length() == 0) {
            return;
        }
        try {
            message.setUnread(true);
            getStorageService().saveMessage(message);
        } catch (NullPointerException e) {
            Logger.error(logTag, e.getMessage(), e);
        }
    }

    /**
     * Factory for a file message of ordinal 6, with json in msgInfo. from is left unset here;
     * sendFileMessage fills it. Nothing is stored or sent by this method.
     */
    public static ZangiMessage createFileMessageWithInfo(String filePath, String msg, String jid, boolean isGroup, String json) {
        ZangiMessage message = new ZangiMessage();
        long timeStamp = System.currentTimeMillis();
        message.setTo(jid);
        message.setChat(jid);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setFilePath(filePath);
        message.setTime(timeStamp);
        message.setMsg(msg);
        message.setMsgInfo(json);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        message.setMsgTypeByInt(6);
        return message;
    }

    /**
     * Image message factory (ordinal 1). The caption goes into fileDescription, which
     * sendFileMessage later copies into msg.
     */
    public static ZangiMessage createImageMessage(String jid, String filePath, String msg, boolean isGroup) {
        ZangiMessage message = new ZangiMessage();
        long timeStamp = System.currentTimeMillis();
        message.setTo(jid);
        message.setChat(jid);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setFilePath(filePath);
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        message.setMsgTypeByInt(1);
        message.setFileDescription(msg);
        return message;
    }

    /**
     * Video counterpart of createImageMessage, with ordinal 2.
     */
    public static ZangiMessage createVideoMessage(String jid, String filePath, String msg, boolean isGroup) {
        ZangiMessage message = new ZangiMessage();
        long timeStamp = System.currentTimeMillis();
        message.setTo(jid);
        message.setChat(jid);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setFilePath(filePath);
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        message.setMsgTypeByInt(2);
        message.setFileDescription(msg);
        return message;
    }

    /**
     * Rejects a message that has no recipient. When connected, the message goes out at once on its
     * own thread; on both paths the resender is started so that a later pass can repeat the send.
     * The return value is -1 on every path.
     */
    @Override
    public int sendMessage(final ZangiMessage message) {
        if (message.getTo() == null || message.getTo().length() == 0) {
            Logger.error(logTag, "Jid not specified!!!!!" + message.toJson());
            return -1;
        }

        Logger.info(logTag, "!!!!!Sending message " + message.toJson());

        if (getRegistrationService().isConnected()) {
            sendMessageBytes(message);
        }

        startMessageResender();
        return -1;

    }


    /**
     * Creates, stores and sends a text message (ordinal 0), then tells the UI. Its id comes from
     * the current millisecond, like other outgoing messages.
     */
    @Override
    public ZangiMessage createTextMessage(final String jid, final String text, final boolean isGroup) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(jid);
        message.setChat(jid);
        message.setFrom(getLocalUsername());
        message.setMsg(text);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        message.setTime(time);
        message.setMsgId("msgId" + String.valueOf(time));
        storeMessage(message);
        sendMessage(message);
        sendSendBroadcast(message);
        return message;

    }

    /**
     * Sticker message (ordinal 5) carrying the sticker id in msgInfo. It is stored, sent and
     * broadcast the same way as a text message.
     */
    @Override
    public ZangiMessage createStickerMessage(final String jid, String stickerId, boolean isGroup) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(jid);
        message.setChat(jid);
        message.setFrom(getLocalUsername());
        message.setMsgInfo(stickerId);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsgTypeByInt(5);
        long time = System.currentTimeMillis();
        message.setTime(time);
        message.setMsgId("msgId" + String.valueOf(time));
        storeMessage(message);
        sendMessage(message);
        sendSendBroadcast(message);
        return message;
    }

    /**
     * Does nothing when no conversation with a jid is on screen.
     */
    @Override
    public void sendStickerToCurrentChat(String stickerId, boolean isGroup) {
        if (currentConversation == null || currentConversation.getConversationJid() == null)
            return;
        createStickerMessage(currentConversation.getConversationJid(), stickerId, isGroup);
    }

    /**
     * Prepares and sends a media or file message. An image is copied to a temp file named msgId
     * plus file name and gets thumbnails; a video gets thumbnails. The size is read from the temp
     * path, the original path is kept in extra, and the remote path is 'from/msgId'. Thumbnail
     * info JSON is required. Images and videos go out through a separate thumbnail message; other
     * types are stored or updated and uploaded directly. Any failure marks the message failed
     * (-4).
     */
    @Override
    public void sendFileMessage(final ZangiMessage message) {

        File file;
        message.setFrom(getLocalUsername());
        try {
            String initialPath = message.getFilePath();
            if (message.getMsgTypeOrdinal() == 1) {
                String fileName = message.getMsgId() + message.getFileName();
                FileUtils.copyFileToTemp(appContext, initialPath, fileName);
                message.createThumbnails(appContext);
            }
            if (message.getMsgTypeOrdinal() == 2) {
                message.createThumbnails(appContext);
            }

            file = new File(message.getTmpFilePath());
            message.setFileSize(file.length());
            message.setExtra(initialPath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            String json = FileUtils.createThumbnailInfo(message);
            // Without thumbnail info the send is abandoned through the catch below.
            if (json == null) {
                throw new FileNotFoundException("Couldnt find message file to make thumb");
            }
            message.setMsgInfo(json);
            message.setMsg(message.getFileDescription());
            message.setStatus(-2);

            switch (message.getMsgType()) {
                case IMAGE:
                case VIDEO:
                    sendMediaWithThumbnail(message);
                    break;
                default: {
                    // A message already stored under this id is updated in place; a new one is
                    // stamped with the current time and stored.
                    ZangiMessage zm = getStorageService().getMessage(message.getMsgId());
                    if (zm == null) {
                        message.setTime(System.currentTimeMillis());
                        storeMessage(message);
                    } else {
                        getStorageService().updateMessage(message);
                    }
                    sendSendBroadcast(message);
                    uploadMessageFile(message);
                    break;
                }
            }
        } catch (Exception e) {
            markFileLoadFailed(message);
            Logger.error(logTag, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * Creates the thumbnail message that stands in for an image or video until the upload
     * finishes. Both messages get the same time and point at each other through rel. The thumbnail
     * (ordinal 19 for an image, 20 for a video) is stored, sent and uploaded, and UploadCallback
     * later turns it into the full message. The full message itself is not stored here.
     */
    private void sendMediaWithThumbnail(ZangiMessage zangiMessage) {

        if (zangiMessage == null) {
            return;
        }

        ZangiMessage thumbnailZM = new ZangiMessage();
        boolean isSendBroadcast = false;

        thumbnailZM.setIncoming(false);
        long time = System.currentTimeMillis();
        thumbnailZM.setTime(time);
        zangiMessage.setTime(time);
        thumbnailZM.setMsgId("msgId" + String.valueOf(time));
        zangiMessage.setRel(thumbnailZM.getMsgId());

        thumbnailZM.setFrom(zangiMessage.getFrom());
        thumbnailZM.setTo(zangiMessage.getTo());
        thumbnailZM.setChat(zangiMessage.getChat());
        thumbnailZM.setMsgInfo(zangiMessage.getMsgInfo());
        thumbnailZM.setMsg(zangiMessage.getMsg());

        switch (zangiMessage.getMsgType()) {
            case IMAGE:
                thumbnailZM.setMsgTypeByInt(19);
                break;
            case VIDEO:
                thumbnailZM.setMsgTypeByInt(20);
                isSendBroadcast = true;
                break;
            default:
                break;
        }

        thumbnailZM.setRel(zangiMessage.getMsgId());
        thumbnailZM.setMsgInfo(zangiMessage.getMsgInfo());
        thumbnailZM.setFilePath(zangiMessage.getFilePath());
        thumbnailZM.setExtra(zangiMessage.getFilePath());
        thumbnailZM.setFileRemotePath(zangiMessage.getFileRemotePath());
        thumbnailZM.setFileSize(zangiMessage.getFileSize());
        thumbnailZM.setGroup(zangiMessage.isGroup());
        thumbnailZM.setBaseType(zangiMessage.getBaseType());
        storeMessage(thumbnailZM);
        sendMessage(thumbnailZM);
        uploadMessageFile(thumbnailZM);
        // Only video thumbnails raise a send broadcast here.
        if (isSendBroadcast) {
            sendSendBroadcast(thumbnailZM);
        }
    }

    /**
     * Returns the stored message named by rel only when it is a thumbnail. Returns null otherwise,
     * including for a null message.
     */
    private ZangiMessage findThumbnailMessage(ZangiMessage message) {
        ZangiMessage thumbnailZM = null;
        if (message != null) {
            ZangiMessage findedMessage = getStorageService().getMessage(message.getRel());
            if (findedMessage != null && findedMessage.isThumbnailMessage()) {
                thumbnailZM = findedMessage;
            }
        }
        return thumbnailZM;
    }

    /**
     * Sends an audio or other file message; ordinal 4 prepares the audio file first. The size
     * comes from the original path and the status is set to -2. The message is stored if new (with
     * a fresh time) or updated, then the UI is told and the upload starts. Failures mark it -4.
     */
    @Override
    public void sendAudioMessage(ZangiMessage message) {
        File file;

        message.setFrom(getLocalUsername());
        try {
            String initialPath = message.getFilePath();
            if (message.getMsgTypeOrdinal() == 4) {
                String fileName = message.getMsgId() + message.getFileName();
                FileUtils.prepareAudioFile(fileName, true);
            }
            file = new File(initialPath);
            message.setFileSize(file.length());
            message.setExtra(initialPath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            message.setStatus(-2);

            ZangiMessage zm = getStorageService().getMessage(message.getMsgId());
            if (zm == null) {
                message.setTime(System.currentTimeMillis());
                storeMessage(message);
            } else {
                getStorageService().updateMessage(message);
            }
            sendSendBroadcast(message);
            uploadMessageFile(message);
        } catch (Exception e) {
            markFileLoadFailed(message);
            Logger.error(logTag, "!!!!!Fail to send file" + e.getMessage());
        }

    }

    /**
     * Same flow as sendAudioMessage, for any file path and without the audio preparation step.
     */
    @Override
    public void sendGenericFile(final ZangiMessage message) {

        File file;
        message.setFrom(getLocalUsername());
        try {
            String initialPath = message.getFilePath();
            file = new File(message.getFilePath());
            message.setFileSize(file.length());
            message.setExtra(initialPath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            message.setStatus(-2);

            ZangiMessage zm = getStorageService().getMessage(message.getMsgId());
            if (zm == null) {
                message.setTime(System.currentTimeMillis());
                storeMessage(message);
            } else {
                getStorageService().updateMessage(message);
            }
            sendSendBroadcast(message);
            uploadMessageFile(message);
        } catch (Exception e) {
            markFileLoadFailed(message);
            Logger.error(logTag, "!!!!!Fail to send file" + e.getMessage());
        }

    }

    /**
     * Saves status -2 before handing the file to the transfer manager, so reworkMessageFiles can
     * find uploads left unfinished.
     */
    @Override
    public void uploadMessageFile(ZangiMessage message) {
        Logger.info(logTag, "Start uploading " + message.getMsgId());
        message.setStatus(-2);
        getStorageService().updateMessage(message);
        fileTransferManager.upload(message, new UploadCallback(message));
    }

    /**
     * Receives upload events for one message and moves that message to its next state.
     */
    private class UploadCallback implements TransferListener2 {

        ZangiMessage message;

        UploadCallback(ZangiMessage zangiMessage) {
            this.message = zangiMessage;
        }

        /**
         * Stores the transfer id so the upload can later be resumed or cancelled. A video
         * thumbnail goes back to -2 and the UI reloads it; other types get a send broadcast.
         */
        @Override
        public void onCancelled(int transferId) {
            chatStorage.setFileTransferId(message.getMsgId(), transferId);
            message.setFileTransferId(transferId);
            switch (message.getMsgType()) {
                case THUMB_VIDEO:
                    message.setStatus(-2);
                    chatStorage.updateMessage(message);
                    sendUpdateBroadcast(message);
                    break;
                default:
                    sendSendBroadcast(message);
                    break;
            }
        }

        @Override
        public void onProgress(int transferId, long progress) {
        }

        /**
         * On success, a full image or video deletes its temp copy and then falls through into
         * default. Default saves status -1 with remote path 'from/msgId', tells the UI and sends
         * the message. A finished thumbnail instead becomes the full media message: it is
         * reloaded, its id swapped with rel, its type mapped back, stored and sent under the full
         * id. The UI is then told to replace the thumbnail id, and the thumbnail row is deleted.
         */
        @Override
        public void onComplete(int fileTransferId, String result) {


            long startUpdateDate = System.currentTimeMillis();

            MessageType messageType = message.getMsgType();

            switch (messageType) {
                case IMAGE:
                case VIDEO: {
                    String path = message.getTmpFilePath();
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                default: {

                    Logger.info("UPDATE_MESSAGE_DUR", "START_UPDATE  =========  " + startUpdateDate);
                    message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
                    message.setStatus(-1);
                    getStorageService().updateMessage(message);
                    sendUpdateBroadcast(message);
                    sendMessage(message);

                    long updateDuration = System.currentTimeMillis() - startUpdateDate;
                    Logger.info("UPDATE_MESSAGE_DUR", "END_UPDATE  =========  " + updateDuration);
                    break;
                }

                case THUMB_IMAGE:
                case THUMB_VIDEO: {

                    String path = message.getTmpFilePath();
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }

                    String rel = message.getRel();
                    String msgId = message.getMsgId();

                    // Reloaded from storage, so the stored fields are used; from here on, message
                    // refers to this copy.
                    message = getStorageService().getMessage(msgId);

                    if (message.isGroup()) {
                        message.setBaseType(MessageBaseType.GROUP_CHAT);
                    } else {
                        message.setBaseType(MessageBaseType.SINGLE_CHAT);
                    }

                    // The swap gives rel the thumbnail id and msgId the full message id, so a
                    // receiver can find and remove the thumbnail through rel.
                    message.setRel(message.getMsgId());
                    message.setMsgId(rel);
                    message.setDelivered(false);
                    message.setStatus(-1);
                    // THUMB_IMAGE maps to IMAGE, and anything else maps to VIDEO.
                    message.setMsgTypeByInt(message.getMsgType().equals(MessageType.THUMB_IMAGE) ? MessageType.IMAGE.ordinal() : MessageType.VIDEO.ordinal());
                    storeMessage(message);
                    sendMessage(message);
                    sendReplaceBroadcast(msgId, rel, message.getChat());

                    getStorageService().deleteMessage(msgId);
                    break;
                }

            }
        }

        /**
         * Errors mark the message failed and broadcast the change.
         */
        @Override
        public void onError(int fileTransferId) {
            markFileLoadFailed(message);
        }

        /**
         * An abort saves status -4 without a broadcast.
         */
        @Override
        public void onAborted() {
            message.setStatus(-4);
            getStorageService().updateMessage(message);
        }

        /**
         * Any result delivered here is handled as a failure.
         */
        @Override
        public void onResult(int fileTransferId, Object data) {
            markFileLoadFailed(message);
        }

        /**
         * Tells the UI that storage is full.
         */
        @Override
        public void onStorageFull(int fileTransferId) {
            sendFullMemoryBroadcast();
        }
    }

    /**
     * Confirms receipt of an incoming message to the server. Any failure is only logged.
     */
    public void sendDeliveryConfirmation(ZangiMessage deliveryMessage) {
        try {
            Logger.info(logTag, "!!!!!DeliveredReply" + deliveryMessage.toConfirmJson());
            ZangiWrapper.sendDeliveryMessage(deliveryMessage.toConfirmJson());
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
        }
    }

    /**
     * Sets serviceRunning first, because the resender loop and the group checks test it. Then it
     * tells the app about the login, starts the transfer manager, the message resender and the
     * file rework scan, and returns true.
     */
    @Override
    public boolean start() {
        serviceRunning = true;
        appContext.sendBroadcast(new Intent("com.zalrebex.wispapp.Login"));
        fileTransferManager.start();
        startMessageResender();
        reworkMessageFiles();
        Logger.info(logTag, "Messaging Service started");
        return true;
    }

    /**
     * Clears serviceRunning. Resender threads end after their current wait, and no new group
     * checks are started. Returns true.
     */
    @Override
    public synchronized boolean stop() {
        if (serviceRunning) {
            Logger.info(logTag, "MessagingService stopping");
            serviceRunning = false;
        }
        return true;
    }


    @Override
    public void setCurrentJid(String jid) {
        Logger.info(logTag, "!!!!!Set Current JID=" + jid);
        this.currentJid = jid;
    }

    @Override
    public void setChatPaused(boolean paused) {
        this.chatPaused = paused;
    }

    @Override
    public String getCurrentJid() {
        return currentJid;
    }

    /**
     * Saves the previous jid as lastJid, then makes the new conversation current and its jid the
     * current jid, or clears both when given null.
     */
    @Override
    public void setCurrentConversation(final ChatConversation currentZangiConversation) {
        this.currentConversation = currentZangiConversation;
        setLastJid(getCurrentJid());
        if (currentZangiConversation == null) {
            setCurrentJid(null);
        } else {
            setCurrentJid(currentZangiConversation.getConversationJid());
        }
    }

    @Override
    public ChatConversation getCurrentConversation() {
        return currentConversation;
    }

    public void setLastJid(String lastJid) {
        this.lastJid = lastJid;
    }

    /**
     * The local user's username from preferences, or null when none was saved.
     */
    private String getLocalUsername() {
        return getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * Lazy holder: the instance is built on the first getInstance call, and JVM class
     * initialisation runs that construction once even when callers arrive concurrently.
     */
    private final static class InstanceHolder {
        private final static MessagingService INSTANCE = new MessagingService();
    }

    public static MessagingService getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Cancels the transfer of the message with this id. Unknown ids are ignored.
     */
    @Override
    public void cancelFileTransfer(final String data) {
        ZangiMessage message = chatStorage.getMessage(data);
        if (message != null) {
            fileTransferManager.cancel(message.getFileTransferId());
        }
    }

    /**
     * Reattaches a listener to a running transfer. Uploads subscribe directly, downloads through
     * the retrying subscribe with the group flag. Any other type does nothing.
     */
    public void startTransfer(int fileTransferId, TransferType transferType, boolean isGroup, TransferListener2 transferListener) {
        switch (transferType) {
            case UPLOAD: {
                fileTransferManager.subscribe(fileTransferId, transferListener);
                break;
            }
            case DOWNLOAD: {
                fileTransferManager.subscribeWithRetry(fileTransferId, isGroup, transferListener);
                break;
            }
            default:
                break;
        }


    }

    /**
     * Picks the callback from the stored status: -2 resumes an upload and -3 a download. Other
     * statuses leave TransferType.ANY and a null callback, which startTransfer ignores.
     */
    public void resumeTransfer(ZangiMessage zangiMessage) {
        if (zangiMessage != null) {

            TransferListener2 callBack = null;
            TransferType transferType = TransferType.ANY;
            if (zangiMessage.getMsgStatus() == -2) {
                callBack = new UploadCallback(zangiMessage);
                transferType = TransferType.UPLOAD;
            } else if (zangiMessage.getMsgStatus() == -3) {
                callBack = new DownloadCallback(zangiMessage);
                transferType = TransferType.DOWNLOAD;
            }
            startTransfer(zangiMessage.getFileTransferId(), transferType, !zangiMessage.isGroup(), callBack);
        } else {
            Logger.error(logTag, " _TAG_AWS_TAG_ _zangiMessage is NULL resume");
        }


    }



    /**
     * Receives download events for one message and finishes its local file.
     */
    private class DownloadCallback implements TransferListener2 {

        ZangiMessage message;

        DownloadCallback(ZangiMessage zangiMessage) {
            this.message = zangiMessage;
        }

        /**
         * Stores the transfer id for a later resume and tells the UI.
         */
        @Override
        public void onCancelled(int transferId) {
            chatStorage.setFileTransferId(message.getMsgId(), transferId);
            sendUpdateBroadcast(message);
        }

        @Override
        public void onProgress(int transferId, long progress) {
        }

        /**
         * Stores the downloaded path, then prepares previews. An image is decoded at a bounded
         * size and saved to the temp dir under its file name. A video gets a saved thumbnail and
         * its duration in milliseconds from MediaPlayer; other types get duration 0. The message
         * is then saved with status 2, the UI is told, and the media scanner runs. If the file
         * does not validate, the status becomes -4.
         */
        @Override
        public void onComplete(int fileTransferId, String path) {
            int duration = 0;
            message.setFilePath(path);
            MessageType messageType = message.getMsgType();

            if (messageType == MessageType.IMAGE) {
                try {
                    synchronized (fileBitmapLock) {
                        Bitmap bitmap = FileUtils.decodeScaledBitmap(message.getFilePath(), FileUtils.IMAGE_MAX_SIZE);
                        FileUtils.saveBitmap((StorageFacade.tempDir + message.getFileName()), bitmap);
                    }
                } catch (IOException e) {
                    Logger.error(logTag, "IOException = " + e.toString());
                }
                message.setFileDuration(0);
                sendCacheRemoveBroadcast(message.getMsgId());
            } else if (messageType == MessageType.VIDEO) {


                try {
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), 2);
                    bitmap = FileUtils.scaleBitmap(bitmap, FileUtils.IMAGE_MAX_SIZE, appContext);
                    FileUtils.saveBitmap(message.getThumbPath(), bitmap);
                } catch (Exception e) {
                    Logger.error(logTag, e.toString());
                }
                sendCacheRemoveBroadcast(message.getMsgId());
                // MediaPlayer.create returns null when the file cannot be opened; the duration
                // then stays 0.
                MediaPlayer mp = MediaPlayer.create(appContext, Uri.parse(message.getFilePath()));
                if (mp != null) {
                    duration = mp.getDuration();
                    mp.release();
                }
                message.setFileDuration(duration);
                sendCacheRemoveBroadcast(message.getMsgId());
            } else {
                message.setFileDuration(0);
            }

            message.setStatus(2);

            getStorageService().updateMessage(message);

            sendUpdateBroadcast(message);

            // Registers the file with the media scanner; the MediaScanner object connects as soon
            // as it is created.
            File file = new File(message.getFilePath());
            new MediaScanner(appContext, file);

            if (!message.isValidFile()) {
                Logger.error(logTag, "FILE NOT YET DOWNLOADED, CANT DELETE");
                message.setStatus(-4);
                getStorageService().updateMessage(message);
                sendUpdateBroadcast(message);
            }
        }

        @Override
        public void onError(int fileTransferId) {
            markFileLoadFailed(message);
        }

        @Override
        public void onAborted() {
            message.setStatus(-4);
            getStorageService().updateMessage(message);
        }

        @Override
        public void onResult(int fileTransferId, Object data) {
            markFileLoadFailed(message);
        }

        @Override
        public void onStorageFull(int fileTransferId) {
            sendFullMemoryBroadcast();
        }
    }

    private void startDownload(ZangiMessage zangiMessage) {
        fileTransferManager.download(zangiMessage, new DownloadCallback(zangiMessage));
    }

    /**
     * Connects to the system media scanner, scans one file once connected, and disconnects when
     * the scan completes.
     */
    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection msc;
        private File file;

        public MediaScanner(Context context, File file) {
            this.file = file;
            msc = new MediaScannerConnection(context, this);
            msc.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            msc.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            msc.disconnect();
        }

    }

    /**
     * Attaches a listener to the transfer whose id is stored on the message.
     */
    @Override
    public void setTransferCallback(ZangiMessage zangiMessage, TransferListener2 transferCallback) {
        fileTransferManager.registerCallback(zangiMessage.getFileTransferId(), transferCallback);
    }

    /**
     * Replays pending group operations after a connection. The flags on each group conversation
     * name requests that have not been acknowledged, and the matching request is sent again for
     * each flag, 200 ms apart. handleGroupEvent and handleGroupInstMessage clear the flags when
     * the server answers. Runs are serialised by groupCheckLock and skipped when unregistered or
     * offline.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {

            if (!getRegistrationService().isConnected() || !ZangiApplication.isNetworkConnected()) {
                Logger.info(logTag, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }
            Logger.debug(logTag, "GroupCheckThread check start");

            synchronized (groupCheckLock) {
                Logger.debug(logTag, "GroupCheckThread locked state");
                List<ChatConversation> chatConversations = chatStorage.getGroupConversations();
                if (chatConversations != null) {
                    for (ChatConversation chatZangiConversation : chatConversations) {
                        EnumSet<GroupFlag> groupFlags = chatZangiConversation.getGroup().getFlags();
                        for (GroupFlag f : groupFlags) {

                            // A 200 ms pause between requests, made by waiting on the thread
                            // object.
                            synchronized (this) {
                                try {
                                    this.wait(200);
                                } catch (InterruptedException e) {
                                    Logger.error(logTag, e.getMessage());
                                }
                            }
                            switch (f) {
                                case GROUP_CREATED: {
                                    Logger.debug(logTag, "GroupCheckThread group CREATE needed g_name=" + chatZangiConversation.getGroup().getTitle());
                                    sendCreateGroup(chatZangiConversation);
                                    break;
                                }
                                case MEMBER_ADDED: {
                                    Logger.debug(logTag, "GroupCheckThread group JOIN needed g_name=" + chatZangiConversation.getGroup().getTitle());
                                    sendInviteMembers(chatZangiConversation.getGroup());
                                    break;
                                }
                                case MEMBER_REMOVED: {
                                    Logger.debug(logTag, "GroupCheckThread group LEAVE needed g_name=" + chatZangiConversation.getGroup().getTitle());
                                    sendLeaveGroup(chatZangiConversation);
                                    break;
                                }
                                case NAME_CHANGED: {
                                    Logger.debug(logTag, "GroupCheckThread group NAME_CHANGED needed g_name=" + chatZangiConversation.getGroup().getTitle());
                                    sendChangeGroupName(chatZangiConversation);
                                    break;
                                }
                                case AVATAR_CHANGED: {
                                    Logger.debug(logTag, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + chatZangiConversation.getGroup().getTitle());
                                    uploadGroupAvatar(chatZangiConversation, false);
                                    break;
                                }
                                case INFO_NEEDED: {
                                    Logger.debug(logTag, "GroupCheckThread group INFO needed g_name=" + chatZangiConversation.getGroup().getTitle());
                                    sendChatGroupInfo(chatZangiConversation);
                                    break;
                                }
                                default: {
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Broadcasts compression progress for a message, with progress, state, id and type. Other
     * states are ignored.
     */
    public void sendCompressionProgress(int respinsProgress, MediaFileState state, String messageId, int msgType) {
        switch (state) {
            case COMPRESS_FAILED:
            case COMPRESSED:
            case COMPRESSING: {
                Intent fileConversion = new Intent("com.zalrebex.wispapp.MEDIA_FILE_CONVERT");
                fileConversion.putExtra("com.zalrebex.wispapp.MEDIA_FILE_PROGRESS", respinsProgress);
                fileConversion.putExtra("com.zalrebex.wispapp.MEDIA_FILE_STATE", state);
                fileConversion.putExtra("com.zalrebex.wispapp.MESSAGE_ID", messageId);
                fileConversion.putExtra("com.zalrebex.wispapp.MESSAGE_TYPE", msgType);
                appContext.sendBroadcast(fileConversion);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Tells the UI that storage is full.
     */
    private void sendFullMemoryBroadcast() {
        Intent fileConversion = new Intent("com.zalrebex.wispapp.FULL_MEMORY");
        appContext.sendBroadcast(fileConversion);
    }

    /**
     * Starts a new group check thread, but only while the service is running.
     */
    public void startGroupCheck() {
        if (serviceRunning) {
            GroupCheckThread thread = new GroupCheckThread();
            thread.start();
        }
    }

    /**
     * Requests group info from the server. Skipped when the group JSON cannot be turned into a
     * string.
     */
    private void sendChatGroupInfo(ChatConversation chatZangiConversation) {
        GroupChat chat = chatZangiConversation.getGroup();
        ZangiGroupChatJson json = GroupChat.toJson(chat);
        String data = ZangiGroupChatJson.toJsonString(json);
        if (data != null) {
            ZangiWrapper.sendChatGroupINFO(data);
        }
    }

    /**
     * Marks the group as awaiting creation, saves it, sends the create request and tells the UI.
     * The GROUP_CREATED flag stays until the server confirms, so a group check after a reconnect
     * sends the request again.
     */
    @Override
    public void createGroup(ChatConversation conv) {
        if (conv != null) {
            GroupChat chat = conv.getGroup();
            if (chat != null) {
                chat.addFlag(GroupFlag.GROUP_CREATED);
                chatStorage.updateGroupChat(chat);
                conv.setGroup(chat);
                sendCreateGroup(conv);
                Logger.info("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + conv.getConversationJid());
                chatStorage.updateConversation(conv);
                sendGroupRoomBroadcast(chat.getRoomUid(), "com.zalrebex.wispapp.GROUP_CHAT_CREATED");
            }
        }
    }

    /**
     * Sends the whole group as JSON to create it on the server.
     */
    private void sendCreateGroup(ChatConversation chatZangiConversation) {
        GroupChat chat = chatZangiConversation.getGroup();
        ZangiGroupChatJson json = GroupChat.toJson(chat);
        String data = ZangiGroupChatJson.toJsonString(json);
        ZangiWrapper.sendCreateGroup(data);
    }

    /**
     * Removes the local user from the group, saves it, tells the UI and sends a leave notice
     * (ordinal 9) into the group. With isDeleteHist set, the conversation is deleted afterwards;
     * the notice is stored before that deletion.
     */
    @Override
    public void leaveGroup(ChatConversation conv, boolean isDeleteHist) {
        if (conv != null) {
            GroupChat chat = conv.getGroup();
            if (chat != null) {
                if (isDeleteHist) {
                    chat.removeMember(new GroupMember(getLocalUsername(), MemberRole.GROUP_USER));
                    chatStorage.saveGroupChat(chat);
                    sendGroupBroadcast(conv, "com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST");
                    sendLeaveNotification(conv);
                    getStorageService().deleteConversation(conv);
                } else {
                    chat.removeMember(new GroupMember(getLocalUsername(), MemberRole.GROUP_USER));
                    chatStorage.saveGroupChat(chat);
                    sendGroupBroadcast(conv, "com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM");
                    sendLeaveNotification(conv);
                }
            }
        }
    }

    /**
     * Sends a leave request that carries only the room uid.
     */
    private void sendLeaveGroup(ChatConversation chatZangiConversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(chatZangiConversation.getGroup().getRoomUid());
        String data = ZangiGroupChatJson.toJsonString(json);
        ZangiWrapper.sendLeaveFromGroup(data);
    }

    /**
     * Removes a member, saves the group, tells the UI and sends a kick notice (ordinal 13).
     */
    @Override
    public void kickMember(ChatConversation conv, GroupMember member) {
        if (conv != null) {
            GroupChat chat = conv.getGroup();
            if (member != null && chat != null) {
                chat.removeMember(member);
                chatStorage.saveGroupChat(chat);
                sendGroupBroadcast(conv, "com.zalrebex.wispapp.GROUP_CHAT_KICK_USER");
                sendKickNotification(conv, member);
            }
        }
    }


    /**
     * Adds a member to the group as currently stored, which is re-read by conversation id, then
     * saves, broadcasts and sends a join notice (ordinal 8). Expects the conversation to exist in
     * storage.
     */
    @Override
    public void joinGroup(ChatConversation conv, GroupMember member) {
        if (conv != null) {
            ChatConversation c = chatStorage.findConversation(conv.getId());
            GroupChat chat = c.getGroup();
            chat.addMember(member);
            chatStorage.saveGroupChat(chat);
            sendGroupBroadcast(conv, "com.zalrebex.wispapp.GROUP_CHAT_JOIN_ROOM");
            sendJoinNotification(conv, member);
        }
    }

    /**
     * Sends the group JSON as the invite request; group checks replay it while MEMBER_ADDED is
     * set.
     */
    private void sendInviteMembers(GroupChat chat) {
        ZangiGroupChatJson json = GroupChat.toJson(chat);
        String data = ZangiGroupChatJson.toJsonString(json);
        ZangiWrapper.sendInviteMembersToJoinGroup(data);


    }

    /**
     * Sets and saves a new title, tells the UI and sends a change notice (ordinal 12) carrying the
     * title.
     */
    @Override
    public void changeGroupSubject(ChatConversation conv, String subject) {
        if (conv != null) {
            GroupChat chat = conv.getGroup();
            if (chat != null) {
                chat.setTitle(subject);
                Logger.info(logTag, "Group CHANGE_ROOM grid=" + chat.getRoomUid());
                chatStorage.saveGroupChat(chat);
                sendGroupBroadcast(conv, "com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM");
                sendChangeRoomNotification(conv, chat);
            }
        }
    }

    /**
     * Sends the room uid and title as the rename request.
     */
    private void sendChangeGroupName(ChatConversation chatZangiConversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(chatZangiConversation.getGroup().getRoomUid());
        json.setTitle(chatZangiConversation.getGroup().getTitle());
        String data = ZangiGroupChatJson.toJsonString(json);
        ZangiWrapper.sendChangeGroupName(data);
    }

    /**
     * Downloads a group's avatar. When the result path ends in 'avatar.png' or 'avatar', the UI is
     * told. Other events are ignored, except storage full.
     */
    public void downloadGroupAvatar(final ChatConversation conv) {
        avatarTransferManager.download(conv, new TransferListener2() {
            @Override
            public void onCancelled(int fileTransferId) {

            }

            @Override
            public void onProgress(int fileTransferId, long progress) {

            }


            @Override
            public void onComplete(int fileTransferId, String result) {
                if (result.endsWith("avatar.png") || result.endsWith("avatar")) {
                    sendGroupBroadcast(conv, "com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM_AVA");
                }
            }

            @Override
            public void onError(int fileTransferId) {

            }

            @Override
            public void onAborted() {

            }

            @Override
            public void onResult(int fileTransferId, Object data) {

            }

            @Override
            public void onStorageFull(int fileTransferId) {
                sendFullMemoryBroadcast();
            }
        });
    }

    /**
     * Flags the avatar as changed before uploading, so later group checks upload it again while
     * the flag remains. On success without retry, the flag is cleared and saved, and an avatar
     * notice (ordinal 11) is sent into the group. With retry set, the flag and the notice are both
     * left as they are.
     */
    @Override
    public void uploadGroupAvatar(final ChatConversation conv, final boolean retry) {
        GroupChat chat = conv.getGroup();
        chat.addFlag(GroupFlag.AVATAR_CHANGED);
        chatStorage.saveGroupChat(chat);
        Logger.info(logTag, "uploading group avatars");
        avatarTransferManager.upload(conv, new TransferListener2() {
            @Override
            public void onCancelled(int fileTransferId) {

            }

            @Override
            public void onProgress(int fileTransferId, long progress) {

            }


            @Override
            public void onComplete(int fileTransferId, String result) {
                if (result.endsWith("avatar.png") || result.endsWith("avatar")) {

                    if (retry) {
                        conv.getGroup().setGroupId(100L);
                        return;
                    }

                    Logger.info(logTag, "uploading group avatars SUCCESSFUL grid=" + conv.getGroup().getRoomUid());
                    conv.getGroup().removeFlag(GroupFlag.AVATAR_CHANGED);
                    chatStorage.updateGroupChat(conv.getGroup());
                    sendAvatarChangedNotification(conv, conv.getGroup());
                }
            }

            @Override
            public void onError(int fileTransferId) {

            }

            @Override
            public void onAborted() {

            }

            @Override
            public void onResult(int fileTransferId, Object data) {

            }

            @Override
            public void onStorageFull(int fileTransferId) {
                sendFullMemoryBroadcast();
            }
        });
    }

    /**
     * Tells the UI that a message was edited or deleted.
     */
    private void sendEditOrDeleteBroadcast(String msgId, boolean isDelete) {
        Intent fakeBroadCast = new Intent("com.zalrebex.wispapp.SEND_EDIT_OR_DELETE_BROADCAST");
        fakeBroadCast.putExtra("com.zalrebex.wispapp.SEND_EDIT_OR_DELETE_MSG_ID", msgId);
        fakeBroadCast.putExtra("com.zalrebex.wispapp.SEND_EDIT_OR_DELETE_MSG_ID_IS_DELETE", isDelete);
        appContext.sendBroadcast(fakeBroadCast);
    }

    /**
     * Group broadcast carrying the room uid and the conversation jid.
     */
    private void sendGroupBroadcast(ChatConversation conv, String action) {
        Intent update = new Intent(action);
        update.putExtra("com.zalrebex.wispapp.GROUP_CHAT_ROOMID", conv.getGroup().getRoomUid());
        update.putExtra("com.zalrebex.wispapp.c_jid", conv.getConversationJid());
        appContext.sendBroadcast(update);
    }

    /**
     * Group broadcast in which the room name fills both extras.
     */
    private void sendGroupRoomBroadcast(String roomName, String action) {
        Intent update = new Intent(action);
        update.putExtra("com.zalrebex.wispapp.GROUP_CHAT_ROOMID", roomName);
        update.putExtra("com.zalrebex.wispapp.c_jid", roomName);
        appContext.sendBroadcast(update);
    }

    /**
     * Applies a group control message to the stored group and expects a stored conversation for
     * the chat jid. A group with no title is flagged INFO_NEEDED and its info is requested. Our
     * own leave and own text messages return early. Otherwise the sender's display name is
     * resolved. Ordinals 9 (leave), 8 (join), 12 (title), 11 (avatar) and 13 (kick) then update
     * members, title or avatar, skipping the local change when the message is our own.
     */
    private ZangiMessage processGroupMessage(ZangiMessage zangiMessage) {
        if (!zangiMessage.getBaseType().equals(MessageBaseType.GROUP_CHAT)) {
            return zangiMessage;
        }

        String groupID = zangiMessage.getChat();
        boolean isMeInvite = zangiMessage.getFrom().contains(getLocalUsername());
        ChatConversation c = chatStorage.getConversationByJid(groupID);

        String groupName = c.getGroup().getTitle();
        if (groupName == null || groupName.equals("")) {
            GroupChat chat = c.getGroup();
            Logger.info(logTag, "Group INFO needed gr_name=" + chat.getRoomUid());
            chat.addFlag(GroupFlag.INFO_NEEDED);
            chatStorage.saveGroupChat(chat);
            sendChatGroupInfo(c);
        }

        // Our own leave message tells the UI, and processing stops here when one member or none
        // remains.
        if (isMeInvite && zangiMessage.getMsgTypeOrdinal() == 9) {
            sendGroupRoomBroadcast(groupID, "com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM");
            ChatConversation con = chatStorage.getConversationByJid(groupID);
            GroupChat chat = con.getGroup();
            List<GroupMember> membList = chat.getMemberList();
            if (membList.size() <= 1) {
                return zangiMessage;
            }
        } else if (isMeInvite && zangiMessage.getMsgTypeOrdinal() == 0) {
            return zangiMessage;
        }

        // Sender display name: the contact name; else the profile's first and last name; else its
        // first name alone; else '+' and the number. A profile with only a last name also falls
        // back to '+' and the number.
        ZangiContact fromZangiContact = AppServices.getInstance().getContactService().findContact(zangiMessage.getFrom());

        String fromName = "";

        if (fromZangiContact != null) {
            fromName = fromZangiContact.getName();
        } else {
            Profile fromProfile = AppServices.getInstance().getProfileManager().getProfile(zangiMessage.getFrom());
            if (fromProfile != null) {
                if ((StringUtils.isEmptyString(fromProfile.getFirstName())) || (StringUtils.isEmptyString(fromProfile.getLastName()))) {
                    if (!StringUtils.isEmptyString(fromProfile.getFirstName())) {
                        fromName = fromProfile.getFirstName();
                    } else {
                        fromName = "+" + zangiMessage.getFrom();
                    }
                } else {
                    fromName = fromProfile.getFirstName() + " " + fromProfile.getLastName();
                }
            } else {
                fromName = "+" + zangiMessage.getFrom();
            }
        }

        String receiverName = "";

        // For a join (ordinal 8), msgInfo holds the added member. isMeReceiver tests whether the
        // resolved name contains the local username, which holds for the '+number' fallback; for
        // example, '+111' contains '111'.
        if (zangiMessage.getMsgTypeOrdinal() == 8) {
            ZangiContact receivZangiContact = AppServices.getInstance().getContactService().findContact(zangiMessage.getMsgInfo());

            if (receivZangiContact != null) {
                receiverName = receivZangiContact.getName();
            } else {
                receiverName = "+" + zangiMessage.getMsgInfo();
            }
        }

        boolean isMeReceiver = false;

        if (receiverName.contains(getLocalUsername())) {
            isMeReceiver = true;
        }

        if (zangiMessage.getMsgTypeOrdinal() == 9) {
            if (!isMeInvite) {
                // The member named in msgInfo is removed with the plain user role.
                c.getGroup().removeMember(new GroupMember(zangiMessage.getMsgInfo(), MemberRole.GROUP_USER));
                chatStorage.saveGroupChat(c.getGroup());
            }
            Logger.info(logTag, "Group LEAVE room needed gr_name=" + c.getGroup().getTitle());
            sendGroupBroadcast(c, "com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM");

        } else if (zangiMessage.getMsgTypeOrdinal() == 8) {
            if (!isMeInvite) {
                c.getGroup().addMember(new GroupMember(zangiMessage.getMsgInfo(), MemberRole.GROUP_USER));
                chatStorage.saveGroupChat(c.getGroup());
                sendGroupBroadcast(c, "com.zalrebex.wispapp.GROUP_CHAT_JOIN_ROOM");
            }
            Logger.info(logTag, "Group JOIN room needed gr_name=" + c.getGroup().getTitle());
            // When someone else adds us, the group info is requested so that the new group fills
            // in.
            if (!isMeInvite && isMeReceiver) {
                sendChatGroupInfo(c);
            }

        } else if (zangiMessage.getMsgTypeOrdinal() == 12) {
            if (!isMeInvite) {
                c.getGroup().setTitle(zangiMessage.getMsgInfo());
                chatStorage.saveGroupChat(c.getGroup());
            }
            Logger.info(logTag, "Group CHANGE_ROOM grid=" + c.getGroup().getRoomUid());
            sendGroupBroadcast(c, "com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM");

        } else if (zangiMessage.getMsgTypeOrdinal() == 11) {
            if (!isMeInvite) {
                // Someone else's avatar change triggers a download of the new avatar.
                downloadGroupAvatar(c);
            }
            Logger.info(logTag, "Group CHANGE_ROOM_AVATAR gr_name=" + c.getGroup().getTitle());

        } else if (zangiMessage.getMsgTypeOrdinal() == 13) {
            if (!isMeInvite) {
                c.getGroup().removeMember(new GroupMember(zangiMessage.getMsgInfo(), MemberRole.GROUP_USER));
                chatStorage.saveGroupChat(c.getGroup());
                sendGroupBroadcast(c, "com.zalrebex.wispapp.GROUP_CHAT_KICK_USER");
            }
            Logger.info(logTag, "Group LEAVE room needed gr_name=" + c.getGroup().getTitle());
        }
        return zangiMessage;
    }

    /**
     * Applies server answers that arrive as instant messages. A create answer clears GROUP_CREATED
     * on the stored group. An info answer replaces the stored group with the received one, keeping
     * the local group id, and clears INFO_NEEDED; on a successful save the UI is told and the
     * avatar is fetched. Both expect a stored conversation for the room uid.
     */
    private void handleGroupInstMessage(MessageEvent messageEvent) throws IOException {

        ZangiGroupChatJson chatJson;

        if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CREATE)) {

            chatJson = objectMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            ChatConversation conversation = chatStorage.getConversationByJid(chatJson.getRoomUid());
            Logger.info("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_CREATE_INST_JID ==== " + conversation.getConversationJid());
            GroupChat chat = conversation.getGroup();
            chat.removeFlag(GroupFlag.GROUP_CREATED);
            Logger.info(logTag, "Group CREATE RECEIVED needed gr_name=" + chat.getTitle());
            conversation.setGroup(chat);
            chatStorage.updateConversation(conversation);

        } else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_INFO)) {

            chatJson = objectMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            ChatConversation conversation = chatStorage.getConversationByJid(chatJson.getRoomUid());
            Logger.info("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_INFO_INST_JID ==== " + conversation.getConversationJid());
            GroupChat chat = new GroupChat(chatJson);
            chat.removeFlag(GroupFlag.INFO_NEEDED);
            chat.setGroupId(conversation.getGroupId());

            Logger.info(logTag, "Group INFO RECEIVED needed gr_name=" + chat.getTitle());

            boolean res = chatStorage.saveGroupChat(chat);
            if (res) {
                sendGroupRoomBroadcast(chat.getRoomUid(), "com.zalrebex.wispapp.GROUP_CHAT_UPDATED");
                downloadGroupAvatar(conversation);
            }

        }
    }

    /**
     * Clears the pending flag that matches each group result, so the next group check stops
     * replaying that request: create clears GROUP_CREATED, leave MEMBER_REMOVED, invite and join
     * MEMBER_ADDED, rename NAME_CHANGED, avatar AVATAR_CHANGED. A kick result deletes the stored
     * members whose role is KICKED_USER.
     */
    private void handleGroupEvent(MessageEvent messageEvent) throws IOException {

        ZangiGroupChatJson chatJson;
        GroupChat chat;

        switch (messageEvent.getInstMessageType()) {

            case ZLChatGroup_CREATE: {
                chatJson = objectMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                ChatConversation conv = chatStorage.getConversationByJid(chatJson.getRoomUid());
                chat = conv.getGroup();
                if (chat != null) {
                    chat.removeFlag(GroupFlag.GROUP_CREATED);
                    chatStorage.updateGroupChat(chat);
                }
                break;
            }
            case ZLChatGroup_LEAVE: {
                chatJson = objectMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                ChatConversation conv = chatStorage.getConversationByJid(chatJson.getRoomUid());
                chat = conv.getGroup();
                if (chat != null) {
                    chat.removeFlag(GroupFlag.MEMBER_REMOVED);
                    chatStorage.updateGroupChat(chat);
                }
                break;
            }
            case ZLChatGroup_INVITE: {
                chatJson = objectMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                ChatConversation conv = chatStorage.getConversationByJid(chatJson.getRoomUid());
                chat = conv.getGroup();
                if (chat != null) {
                    chat.removeFlag(GroupFlag.MEMBER_ADDED);
                    chatStorage.updateGroupChat(chat);
                }
                break;
            }
            case ZLChatGroup_JOIN: {
                chatJson = objectMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                ChatConversation conv = chatStorage.getConversationByJid(chatJson.getRoomUid());
                chat = conv.getGroup();
                if (chat != null) {
                    chat.removeFlag(GroupFlag.MEMBER_ADDED);
                    chatStorage.updateGroupChat(chat);
                }
                break;
            }
            case ZLChatGroup_KICK: {
                chatJson = objectMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                ChatConversation conv = chatStorage.getConversationByJid(chatJson.getRoomUid());
                chat = conv.getGroup();

                List<GroupMember> mems = chat.getMemberList();
                for (GroupMember m : mems) {
                    // Roles are compared by ordinal, because the member stores its role as an int.
                    if (m.getRole() == MemberRole.KICKED_USER.ordinal()) {
                        chatStorage.deleteGroupMember(m);
                    }

                }


                break;
            }
            case ZLChatGroup_CHANGENAME: {
                chatJson = objectMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                ChatConversation conv = chatStorage.getConversationByJid(chatJson.getRoomUid());
                chat = conv.getGroup();

                if (chat != null) {
                    chat.removeFlag(GroupFlag.NAME_CHANGED);
                    chatStorage.updateGroupChat(chat);
                }
                break;
            }
            case ZLChatGroup_CHANGE_GROUP_AVATAR: {
                chatJson = objectMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                ChatConversation conv = chatStorage.getConversationByJid(chatJson.getRoomUid());
                chat = conv.getGroup();

                if (chat != null) {
                    chat.removeFlag(GroupFlag.AVATAR_CHANGED);
                    chatStorage.updateGroupChat(chat);
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Builds, stores and sends a kick notice (ordinal 13) into the group, with the kicked member's
     * jid, without its domain, in msgInfo.
     */
    private void sendKickNotification(ChatConversation chatGroupConversation, GroupMember m) {

        ZangiMessage message = new ZangiMessage();
        message.setTo(chatGroupConversation.getGroup().getRoomUid());
        message.setChat(chatGroupConversation.getGroup().getRoomUid());
        message.setFrom(getLocalUsername());
        message.setMsgInfo(PhoneUtils.stripDomain(m.getChatJid()));
        message.setIncoming(false);
        message.setGroup(true);
        message.setMsgTypeByInt(13);
        long timeStamp = System.currentTimeMillis();
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        storeMessage(message);
        sendMessage(message);
        sendSendBroadcast(message);

    }

    /**
     * Join notice (ordinal 8), with the added member's jid, without its domain, in msgInfo.
     */
    private void sendJoinNotification(ChatConversation chatGroupConversation, GroupMember m) {

        ZangiMessage message = new ZangiMessage();
        message.setTo(chatGroupConversation.getGroup().getRoomUid());
        message.setChat(chatGroupConversation.getGroup().getRoomUid());
        message.setFrom(getLocalUsername());
        message.setMsgInfo(PhoneUtils.stripDomain(m.getChatJid()));
        message.setIncoming(false);
        message.setGroup(true);
        message.setMsgTypeByInt(8);
        long timeStamp = System.currentTimeMillis();
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        storeMessage(message);
        sendMessage(message);
        sendSendBroadcast(message);

    }

    /**
     * Leave notice (ordinal 9), naming the local user in msgInfo.
     */
    private void sendLeaveNotification(ChatConversation chatGroupConversation) {

        ZangiMessage message = new ZangiMessage();
        message.setTo(chatGroupConversation.getGroup().getRoomUid());
        message.setChat(chatGroupConversation.getGroup().getRoomUid());
        message.setFrom(getLocalUsername());
        message.setMsgInfo(PhoneUtils.stripDomain(getLocalUsername()));
        message.setIncoming(false);
        message.setGroup(true);
        message.setMsgTypeByInt(9);
        long timeStamp = System.currentTimeMillis();
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        storeMessage(message);
        sendMessage(message);
        sendSendBroadcast(message);

    }

    /**
     * Title change notice (ordinal 12), carrying the new title in msgInfo.
     */
    private void sendChangeRoomNotification(ChatConversation chatGroupConversation, GroupChat chat) {

        ZangiMessage message = new ZangiMessage();
        message.setTo(chatGroupConversation.getGroup().getRoomUid());
        message.setChat(chatGroupConversation.getGroup().getRoomUid());
        message.setFrom(getLocalUsername());
        message.setMsgInfo(chat.getTitle());
        message.setIncoming(false);
        message.setGroup(true);
        message.setMsgTypeByInt(12);
        long timeStamp = System.currentTimeMillis();
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        storeMessage(message);
        sendMessage(message);
        sendSendBroadcast(message);

    }

    /**
     * Avatar change notice (ordinal 11), naming the local user in msgInfo.
     */
    private void sendAvatarChangedNotification(ChatConversation chatGroupConversation, GroupChat chat) {

        ZangiMessage message = new ZangiMessage();
        message.setTo(chatGroupConversation.getGroup().getRoomUid());
        message.setChat(chatGroupConversation.getGroup().getRoomUid());
        message.setFrom(getLocalUsername());
        message.setMsgInfo(PhoneUtils.stripDomain(getLocalUsername()));
        message.setIncoming(false);
        message.setGroup(true);
        message.setMsgTypeByInt(11);
        long timeStamp = System.currentTimeMillis();
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        storeMessage(message);
        sendMessage(message);
        sendSendBroadcast(message);
    }

}
