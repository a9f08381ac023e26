/*
 * Models one chat message. A message is built from an incoming JSON string, from a database cursor
 * row, or empty, and Jackson writes it back to JSON; fields marked @JsonIgnore stay local. The
 * message kind is a MessageType enum whose ordinals are matched against the int MESSAGE_TYPE_*
 * constants and stored as integers, and getMsgStrictType turns kind plus direction into 100-series
 * view codes. Local, temporary and thumbnail file paths come from msgId, or from rel for thumbnail
 * messages, under StorageFacade directories, and the thumbnail methods read and write bitmaps at
 * those paths. The msgInfo string is parsed on demand into a cached ZangiFileInfo or
 * SystemMessageInfo, and messages sort by time, then msgId.
 */
package com.zalrebex.zangi.core.model.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.Spanned;
import android.util.Base64;

import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.sms.links.LinkInfo;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.model.sms.enums.SystemMsgInfoType;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ZangiMessage implements HasType, Serializable, Comparable<ZangiMessage> {
    /**
     * These int codes equal the ordinals of the MessageType constants with the same names; for
     * example KICK_ROOM is the fourteenth enum value and so index 13, and reordering the enum
     * would break comparisons against getMsgTypeOrdinal.
     */
    public static final int FAKE = 10;
    public static final int SECRET = 14;
    public static final int DELETE_MSG = 23;
    public static final int EDITE_MSG = 22;
    public static final int GROUP_CREATE = 7;
    public static final int JOIN_ROOM = 8;
    public static final int LEAVE_ROOM = 9;
    private static final String TAG = ZangiMessage.class.getSimpleName();
    public static final int GROUP_CHANGE_AVATAR = 11;
    public static final int GROUP_CHANGE = 12;
    public static final int KICK_ROOM = 13;
    /**
     * Row id read from the "message_id" column; kept out of JSON like convId below.
     */
    @JsonIgnore
    private long id;
    @JsonIgnore
    private long convId;

    /**
     * Chat or group-chat kind, written to JSON under "type" through getBaseType as the text "chat"
     * or "groupchat"; null when the incoming JSON had no known type.
     */
    private MessageBaseType type;
    /**
     * Boxed so it can be unset; compareTo unboxes it, so sorting needs it non-null.
     */
    private Long time;
    private String from;
    private String to;
    /**
     * Starts as an empty string, but the JSON constructor replaces it with whatever "msg" holds,
     * which may be null.
     */
    private String msg = "";
    @JsonIgnore
    private byte[] img;
    /**
     * Read back through isZangi.
     */
    private boolean internal;
    private String alias = "";
    /**
     * Defaults to TXT; setMsgType with an unknown name can make it null, and getMsgTypeOrdinal
     * later turns that back into TXT.
     */
    private MessageType msgType = MessageType.TXT;
    private long fileSize;
    private String msgId;
    private boolean blocked;
    @JsonIgnore
    private int fileDuration;
    /**
     * For group chat this is the part of the sender text after the first slash; for single chat,
     * or an unknown type, it equals from.
     */
    @JsonIgnore
    private String chat;
    /**
     * One string with two readings: getZangiFileInfo and getSystemMessageInfo parse it as JSON,
     * while createThumbnails first tries it as Base64 image data.
     */
    private String msgInfo;
    /**
     * Set from the "relID" column; thumbnail messages name their temp and thumb files after it
     * instead of after msgId.
     */
    private String rel;

    @JsonIgnore
    private boolean incoming;
    @JsonIgnore
    private boolean isGroup;
    @JsonIgnore
    private boolean isEdited;
    @JsonIgnore
    private String extra;
    @JsonIgnore
    private boolean unread;
    /**
     * Holds one of the STATUS_* codes; read through getMsgStatus.
     */
    private int status;
    @JsonIgnore
    private boolean delivered;
    @JsonIgnore
    private boolean isFirstInGroup;
    @JsonIgnore
    private boolean showDate;
    @JsonIgnore
    private boolean isNewInGroupMessage;
    @JsonIgnore
    private boolean seen;
    @JsonIgnore
    private boolean seenDelivered;
    /**
     * Read through getFileRemotePath, which falls back to extra when this is null or empty.
     */
    protected String fileRemotePath;
    @JsonIgnore
    private String fileDescription;
    /**
     * Empty until getFilePath fills in a default; outgoing database rows set it from the "extra"
     * column.
     */
    @JsonIgnore
    private String filePath;
    @JsonIgnore
    private int fileHeight;
    @JsonIgnore
    private int fileWeight;
    /**
     * Cached rendered text, null until setmSpannedHtml is called.
     */
    @JsonIgnore
    private Spanned mSpannedHtml = null;

    @JsonIgnore
    ArrayList<LinkInfo> messageLinks = new ArrayList<LinkInfo>();

    /**
     * Stays -1 until a transfer id arrives from the setter or the "msg_file_transfer_id" column.
     */
    @JsonIgnore
    private int mfileTransferId = -1;

    /**
     * Volatile so the unlocked first read in getZangiFileInfo sees a fully built object written by
     * another thread.
     */
    @JsonIgnore
    private volatile ZangiFileInfo mZangiFileInfo;

    /**
     * Filled lazily by getSystemMessageInfo; unlike mZangiFileInfo it is not volatile.
     */
    @JsonIgnore
    private SystemMessageInfo mSystemMessageInfo;

    /**
     * Parses the wire JSON into a raw map and copies the known keys. Every failure inside, such as
     * malformed JSON or a value of the wrong JSON type, is logged and swallowed, so the object
     * keeps whatever fields were set before the failing step.
     */
    public ZangiMessage(String message, String to) {

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Values come back as Jackson's plain types, so "time" and "fileSize" must be JSON
            // strings and "internal" and "blocked" JSON booleans; otherwise a cast below throws
            // ClassCastException and the remaining fields stay unset.
            HashMap<String, Object> jsonCollection = mapper.readValue(message, HashMap.class);

            if (jsonCollection.containsKey("type")) {
                type = MessageBaseType.fromString((String) jsonCollection.get("type"));
            }

            if (type != null) {
                if (type.ordinal() == MessageBaseType.GROUP_CHAT.ordinal()) {
                    // Example: "from":"x/y" gives from "x" and chat "y"; without a slash the [1]
                    // index throws, which is caught below, and any text after a second slash is
                    // dropped.
                    String tmp = (String) jsonCollection.get("from");
                    from = tmp.split("/")[0];
                    chat = tmp.split("/")[1];
                } else if (type.ordinal() == MessageBaseType.SINGLE_CHAT.ordinal()) {
                    from = chat = (String) jsonCollection.get("from");
                }
            } else {
                // With no recognisable type, sender and chat are the same id, as for single chat.
                from = chat = (String) jsonCollection.get("from");
            }

            if (jsonCollection.containsKey("time")) {
                // Example: "time":"1500" gives 1500; without the key the local clock is used
                // instead.
                time = Long.valueOf((String) jsonCollection.get("time"));
            } else {
                time = System.currentTimeMillis();
            }

            if (jsonCollection.containsKey("internal")) {
                internal = (Boolean) jsonCollection.get("internal");
            }

            if (jsonCollection.containsKey("blocked")) {
                blocked = (Boolean) jsonCollection.get("blocked");
            }

            // Uses get rather than containsKey, so an explicit JSON null for "fileSize" is skipped
            // too.
            if (jsonCollection.get("fileSize") != null) fileSize = Long.valueOf((String) jsonCollection.get("fileSize"));
            // fromString matches case-insensitively and returns null for an unknown or missing
            // name, which the next block handles.
            msgType = MessageType.fromString((String) jsonCollection.get("msgType"));
            msg = (String) jsonCollection.get("msg");
            // An unknown kind is shown as text, and the received msg is replaced with a fixed
            // notice.
            if (msgType == null) {
                msgType = MessageType.TXT;
                msg = "You have received unsupported message, please update app";
            }
            msgId = (String) jsonCollection.get("msgId");

            msgInfo = (String) jsonCollection.get("msgInfo");
            alias = (String) jsonCollection.get("alias");
            fileRemotePath = (String) jsonCollection.get("fileRemotePath");

            // Assigned last, so any exception earlier in the block leaves to null.
            this.to = to;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(),e);
        }
    }


    /**
     * Builds a message from the current row of the cursor. getColumnIndex returns -1 for a missing
     * column, and each optional field is copied only when its index is not -1.
     */
    public ZangiMessage(Cursor cursor) {

        int indexID = cursor.getColumnIndex("message_id");
        int indexDate = cursor.getColumnIndex("date");
        int indexChatWith = cursor.getColumnIndex("chatWith");
        int indexFrom = cursor.getColumnIndex("msgFrom");
        int indexTo = cursor.getColumnIndex("msgTo");
        int indexMsg = cursor.getColumnIndex("message_msg");
        int indexExtra = cursor.getColumnIndex("extra");
        int indexInfo = cursor.getColumnIndex("info");
        int indexType = cursor.getColumnIndex("type");
        int indexFileSize = cursor.getColumnIndex("file_size");
        int indexFileDuration = cursor.getColumnIndex("file_duration");
        int indexMessageId = cursor.getColumnIndex("msgId");
        int indexMessageRel = cursor.getColumnIndex("relID");

        int indexIsDelivered = cursor.getColumnIndex("isDelivered");
        int indexIsUnread = cursor.getColumnIndex("isUnread");
        int indexStatus = cursor.getColumnIndex("status");
        int indexIsInbox = cursor.getColumnIndex("isIncoming");
        int indexIsGroup = cursor.getColumnIndex("isGroup");
        int indexSeen = cursor.getColumnIndex("seen");
        int indexSeenDelivered = cursor.getColumnIndex("seenDelivered");
        int indexConvId = cursor.getColumnIndex("conv_id");
        int indexFileTrId = cursor.getColumnIndex("msg_file_transfer_id");
        int indexIsEdit = cursor.getColumnIndex("message_edit");


        // The "type" and "isIncoming" columns are read without that guard, so the cursor must
        // contain both.
        int mType = cursor.getInt(indexType);

        // Outgoing rows (isIncoming 0) keep their local file path in "extra"; incoming rows leave
        // filePath empty so getFilePath later builds the default.
        if (cursor.getInt(indexIsInbox) == 0) setFilePath(cursor.getString(indexExtra));

        // The stored integer is a MessageType ordinal; for example 19 gives THUMB_IMAGE.
        setMsgTypeByInt(mType);

        if (indexID > -1) setId(cursor.getLong(indexID));
        if (indexDate > -1) setTime(cursor.getLong(indexDate));
        if (indexChatWith > -1) setChat(cursor.getString(indexChatWith));
        if (indexFrom > -1) setFrom(cursor.getString(indexFrom));
        if (indexTo > -1) setTo(cursor.getString(indexTo));
        if (indexMsg > -1) setMsg(cursor.getString(indexMsg));
        if (indexExtra > -1) setExtra(cursor.getString(indexExtra));
        if (indexInfo > -1) setMsgInfo(cursor.getString(indexInfo));
        if (indexMessageId > -1) setMsgId(cursor.getString(indexMessageId));
        if (indexMessageRel > -1) setRel(cursor.getString(indexMessageRel));
        if (indexFileDuration > -1) setFileDuration(cursor.getInt(indexFileDuration));
        // Flags are stored as integers and only the value 1 counts as true; 0, 2 or any other
        // value reads as false.
        if (indexIsDelivered > -1) setDelivered((1 == cursor.getInt(indexIsDelivered)));
        if (indexIsUnread > -1) setUnread((1 == cursor.getInt(indexIsUnread)));
        if (indexStatus > -1) setStatus(cursor.getInt(indexStatus));
        // Reads the size as a long, so values above Integer.MAX_VALUE are kept whole.
        if (indexFileSize > -1) setFileSize(cursor.getLong(indexFileSize));
        if (indexIsInbox > -1) setIncoming((1 == cursor.getInt(indexIsInbox)));
        if (indexIsGroup > -1) setGroup((1 == cursor.getInt(indexIsGroup)));
        if (indexSeen > -1) setSeen((1 == cursor.getInt(indexSeen)));
        if (indexSeenDelivered > -1) setSeenDelivered((1 == cursor.getInt(indexSeenDelivered)));
        if (indexConvId > -1) setConvId(cursor.getLong(indexConvId));
        if (indexFileTrId > -1) setFileTransferId(cursor.getInt(indexFileTrId));
        if (indexIsEdit > -1) setEdited((1 == cursor.getInt(indexIsEdit)));

    }


    /**
     * Leaves every field at its declared default: msg and alias empty, msgType TXT, file transfer
     * id -1, and everything else zero, false or null.
     */
    public ZangiMessage() {

    }

    public void setStatus(int status) {
        this.status = status;
    }

    @JsonIgnore
    public int getMsgStatus() {
        return status;
    }

    @JsonIgnore
    public Spanned getSpanned() {
        return mSpannedHtml;
    }

    @JsonIgnore
    public void setmSpannedHtml(Spanned mSpannedHtml) {
        this.mSpannedHtml = mSpannedHtml;
    }

    /**
     * Orders by time and breaks ties with msgId; for example two messages at time 1000 with msgIds
     * "a1" and "b2" compare as negative. Both fields must be non-null on both sides, or the
     * unboxing or the call throws NullPointerException.
     */
    @Override
    public int compareTo(ZangiMessage another) {
        int val = getTime().compareTo(another.getTime());

        if (val == 0) {
            val = getMsgId().compareTo(another.getMsgId());
        }

        return val;
    }

    @JsonIgnore
    public void addLink(LinkInfo link) {
        // Appends without checking for duplicates.
        messageLinks.add(link);
    }

    @JsonIgnore
    public ArrayList<LinkInfo> getMessageLinks() {
        // Returns the list object held by this message, so changes made by the caller show up
        // here.
        return messageLinks;
    }

    @JsonIgnore
    public void setFileTransferId(int mfileTransferId) {
        this.mfileTransferId = mfileTransferId;
    }

    @JsonIgnore
    public int getFileTransferId() {
        return this.mfileTransferId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public byte[] getImg() {
        return img;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    @JsonIgnore
    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    @JsonIgnore
    public int getFileDuration() {
        return fileDuration;
    }


    public static final int STATUS_UNKNOWN = -6;
    public static final int STATUS_COMPRESS = -5;
    public static final int STATUS_FAILED = -4;
    public static final int STATUS_NOT_DOWNLOADED = -3;
    public static final int STATUS_NOT_UPLOADED = -2;
    public static final int STATUS_NOT_SENT = -1;
    public static final int STATUS_SENT = 0;
    /**
     * STATUS_USER_DELIVERED and STATUS_USER_RECEIVED share the value 2, so a stored status of 2
     * matches both names and the two cannot be told apart.
     */
    public static final int STATUS_USER_DELIVERED = 2;
    public static final int STATUS_VIEWED = 3;
    public static final int STATUS_USER_RECEIVED = 2;
    public static final int STATUS_SERVER_DELIVERED = 1;
    /**
     * Like the constants at the top, these equal MessageType ordinals and are compared with
     * getMsgTypeOrdinal; MESSAGE_TYPE_INFO (15) is the ordinal of INFO_TYPE.
     */
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_IMAGE = 1;
    public static final int MESSAGE_TYPE_VIDEO = 2;
    public static final int MESSAGE_TYPE_LOCATION = 3;
    public static final int MESSAGE_TYPE_VOICE = 4;
    public static final int MESSAGE_TYPE_STICKER = 5;
    public static final int MESSAGE_TYPE_FILE = 6;
    public static final int MESSAGE_TYPE_ENCRYPT_INFO = 16;
    public static final int MESSAGE_TYPE_CRYPT_STATUS = 17;
    public static final int MESSAGE_TYPE_UNREAD = 18;
    public static final int MESSAGE_TYPE_THUMB_IMAGE = 19;
    public static final int MESSAGE_TYPE_THUMB_VIDEO = 20;
    public static final int MESSAGE_TYPE_SYSTEM = 21;
    public static final int MESSAGE_TYPE_INFO = 15;


    @JsonIgnore
    public boolean isEdited() {
        return isEdited;
    }

    @JsonIgnore
    public void setEdited(boolean edited) {
        isEdited = edited;
    }


    /**
     * Serializes the Jackson-visible properties of this message; on an IOException the error is
     * logged and null is returned, so callers get null rather than an exception.
     */
    public String toJson() {
        String answer = null;

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);

        try {
            answer = mapper.writeValueAsString(this);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(),e);
        }
        return answer;
    }

    /**
     * Unlike toJson this lets IOException reach the caller. The receipt carries this message's
     * msgId and is addressed to its sender: a message with from "x" and msgId "m1" gives a
     * confirmation with to "x".
     */
    public String toConfirmJson() throws IOException {
        MsgConfirmation confimation = new MsgConfirmation(this);

        String answer = null;
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        answer = mapper.writeValueAsString(confimation);
        return answer;
    }

    /**
     * An inner, non-static class, so it keeps a reference to the enclosing message. Its
     * constructor takes msgId from the argument but to from the enclosing message; from
     * toConfirmJson these are the same object.
     */
    public class MsgConfirmation {
        private String msgId;
        private String to;

        public MsgConfirmation(ZangiMessage zangiMessage) {
            msgId = zangiMessage.getMsgId();
            to = ZangiMessage.this.getFrom();
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @JsonIgnore
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @JsonIgnore
    public String getExtra() {
        return extra;
    }

    @JsonIgnore
    public boolean isFirstInGroup() {
        return isFirstInGroup;
    }

    @JsonIgnore
    public void setFirstInGroup(boolean isFirstInGroup) {
        this.isFirstInGroup = isFirstInGroup;
    }

    /**
     * Can return null if setMsgType was given an unknown name.
     */
    public MessageType getMsgType() {
        return msgType;
    }

    /**
     * Unknown or null names give null; isThumbnailMessage, isInfoMessage and getMsgStrictType
     * dereference msgType, so they need it set.
     */
    public void setMsgType(String msgType) {
        this.msgType = MessageType.fromString(msgType);
    }

    /**
     * Side effect: a null msgType is replaced with TXT here, so this returns 0 rather than
     * throwing.
     */
    @JsonIgnore
    public int getMsgTypeOrdinal() {
        if (msgType == null) {
            msgType = MessageType.TXT;
        }
        return msgType.ordinal();
    }

    /**
     * Indexes MessageType.values() directly, so a value below 0 or above 23 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setMsgTypeByInt(int type) {
        msgType = MessageType.values()[type];
    }

    @JsonIgnore
    public boolean isGroup() {
        return isGroup;
    }

    @JsonIgnore
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    @JsonIgnore
    public String getAliasJid() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * STICKER, LOCATION and the thumbnail kinds are not counted; a null msgType gives false
     * because equals is called on the constants.
     */
    @JsonIgnore
    public boolean isFileMessage() {
        return MessageType.IMAGE.equals(msgType) ||
                MessageType.VIDEO.equals(msgType) ||
                MessageType.VOICE.equals(msgType) ||
                MessageType.FILE.equals(msgType);
    }

    @JsonIgnore
    public boolean isInfoMessage() {
        MessageType type = getMsgType();
        boolean result = false;

        switch (type) {
            case JOIN_ROOM:
            case LEAVE_ROOM:
            case CHANGE_ROOM_AVATAR:
            case CHANGE_ROOM:
            case KICK_ROOM:
            case UNREAD_INFO:
                result = true;
                break;
        }
        return result;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @JsonIgnore
    public boolean isZangi() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    @JsonIgnore
    public boolean isBlock() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setFileRemotePath(String path) {
        this.fileRemotePath = path;
    }

    public void setType(MessageBaseType type) {
        this.type = type;
    }

    @JsonIgnore
    public boolean isShowDate() {
        return showDate;
    }

    @JsonIgnore
    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    @JsonIgnore
    public boolean isSeen() {
        return seen;
    }

    @JsonIgnore
    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    @JsonIgnore
    public boolean isSeenDelivered() {
        return seenDelivered;
    }

    @JsonIgnore
    public void setSeenDelivered(boolean seenDelivered) {
        this.seenDelivered = seenDelivered;
    }

    /**
     * HasType's getType returns a ContactType and is ignored by Jackson, so the JSON "type"
     * property comes from getBaseType instead.
     */
    @Override
    @JsonIgnore
    public ContactType getType() {
        return ContactType.ZANGI_MESSAGE;
    }

    @JsonProperty("type")
    public MessageBaseType getBaseType() {
        return type;
    }

    @JsonProperty("type")
    public void setBaseType(MessageBaseType type) {
        this.type = type;
    }

    public static final int MESSAGE_TYPE_STRICT_COUNT = 32;
    public static final int MESSAGE_TYPE_STRICT_TEXT_INCOMING = 100; // text
    public static final int MESSAGE_TYPE_STRICT_TEXT_OUTGOING = 101; // text
    public static final int MESSAGE_TYPE_STRICT_IMAGE_INCOMING = 102; // image
    public static final int MESSAGE_TYPE_STRICT_IMAGE_OUTGOING = 103; // image
    public static final int MESSAGE_TYPE_STRICT_VIDEO_INCOMING = 104; // video
    public static final int MESSAGE_TYPE_STRICT_VIDEO_OUTGOING = 105; // video
    public static final int MESSAGE_TYPE_STRICT_LOCATION_INCOMING = 106; // location
    public static final int MESSAGE_TYPE_STRICT_LOCATION_OUTGOING = 107; // location
    public static final int MESSAGE_TYPE_STRICT_VOICE_INCOMING = 108; // voice
    public static final int MESSAGE_TYPE_STRICT_VOICE_OUTGOING = 109; // voice
    public static final int MESSAGE_TYPE_STRICT_STICKER_INCOMING = 110; // sticker
    public static final int MESSAGE_TYPE_STRICT_STICKER_OUTGOING = 111; // sticker
    public static final int MESSAGE_TYPE_STRICT_FILE_INCOMING = 112; // file
    public static final int MESSAGE_TYPE_STRICT_FILE_OUTGOING = 113; // file
    public static final int MESSAGE_TYPE_STRICT_GROUP_CREATE_INCOMING = 114; // group_create
    public static final int MESSAGE_TYPE_STRICT_GROUP_CREATE_OUTGOING = 115; // group_create
    public static final int MESSAGE_TYPE_STRICT_JOIN_ROOM_INCOMING = 116; // join_room
    public static final int MESSAGE_TYPE_STRICT_JOIN_ROOM_OUTGOING = 117; // join_room
    public static final int MESSAGE_TYPE_STRICT_LEAVE_ROOM_INCOMING = 118; // leave_room
    public static final int MESSAGE_TYPE_STRICT_LEAVE_ROOM_OUTGOING = 119; // leave_room
    public static final int MESSAGE_TYPE_STRICT_CHANGE_AVATAR_INCOMING = 120; // change_room_avatar
    public static final int MESSAGE_TYPE_STRICT_CHANGE_AVATAR_OUTGOING = 121; // change_room_avatar
    public static final int MESSAGE_TYPE_STRICT_GROUP_CHANGE_INCOMING = 122;// change_room
    public static final int MESSAGE_TYPE_STRICT_GROUP_CHANGE_OUTGOING = 123; // change_room
    public static final int MESSAGE_TYPE_STRICT_GROUP_KICK_INCOMING = 124;// kick_room
    public static final int MESSAGE_TYPE_STRICT_GROUP_KICK_OUTGOING = 125; // kick_room
    public static final int MESSAGE_TYPE_UNREAD_INFO = 126; // unread_info
    public static final int MESSAGE_TYPE_STRICT_THUMB_IMAGE_INCOMING = 127; // image_thumb
    public static final int MESSAGE_TYPE_STRICT_THUMB_IMAGE_OUTGOING = 128; // image_thumb
    public static final int MESSAGE_TYPE_STRICT_THUMB_VIDEO_INCOMING = 129; // video_thumb
    public static final int MESSAGE_TYPE_STRICT_THUMB_VIDEO_OUTGOING = 130; // video_thumb
    public static final int MESSAGE_TYPE_STRICT_SYSTEM_INVITE = 131; // system invite

    /**
     * Maps kind and direction to a view code from 100 to 131; for example an incoming IMAGE gives
     * 102 and an outgoing one 103. With isForMediaPlayer set, the code is lowered by
     * MESSAGE_TYPE_STRICT_INCREMENT, so 102 becomes 2 and the highest code, 131, becomes 31, which
     * fits the 32 slots of MESSAGE_TYPE_STRICT_COUNT. Kinds without a case return -1 and skip the
     * offset.
     */
    @JsonIgnore
    public int getMsgStrictType(boolean isForMediaPlayer) {
        int strictType = -1;
        switch (msgType) {
            case TXT: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_TEXT_INCOMING : MESSAGE_TYPE_STRICT_TEXT_OUTGOING;
                break;
            }
            case IMAGE: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_IMAGE_INCOMING : MESSAGE_TYPE_STRICT_IMAGE_OUTGOING;
                break;
            }
            case VIDEO: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_VIDEO_INCOMING : MESSAGE_TYPE_STRICT_VIDEO_OUTGOING;
                break;
            }
            case LOCATION: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_LOCATION_INCOMING : MESSAGE_TYPE_STRICT_LOCATION_OUTGOING;
                break;
            }
            case VOICE: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_VOICE_INCOMING : MESSAGE_TYPE_STRICT_VOICE_OUTGOING;
                break;
            }
            case STICKER: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_STICKER_INCOMING : MESSAGE_TYPE_STRICT_STICKER_OUTGOING;
                break;
            }
            case FILE: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_FILE_INCOMING : MESSAGE_TYPE_STRICT_FILE_OUTGOING;
                break;
            }
            case GROUP_CREATE: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_GROUP_CREATE_INCOMING : MESSAGE_TYPE_STRICT_GROUP_CREATE_OUTGOING;
                break;
            }
            case JOIN_ROOM: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_JOIN_ROOM_INCOMING : MESSAGE_TYPE_STRICT_JOIN_ROOM_OUTGOING;
                break;
            }
            case LEAVE_ROOM: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_LEAVE_ROOM_INCOMING : MESSAGE_TYPE_STRICT_LEAVE_ROOM_OUTGOING;
                break;
            }
            case CHANGE_ROOM_AVATAR: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_CHANGE_AVATAR_INCOMING : MESSAGE_TYPE_STRICT_CHANGE_AVATAR_OUTGOING;
                break;
            }
            case CHANGE_ROOM: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_GROUP_CHANGE_INCOMING : MESSAGE_TYPE_STRICT_GROUP_CHANGE_OUTGOING;
                break;
            }
            case KICK_ROOM: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_GROUP_KICK_INCOMING : MESSAGE_TYPE_STRICT_GROUP_KICK_OUTGOING;
                break;
            }
            // Unread markers have a single code whatever the direction: 126, or 26 after the
            // offset.
            case UNREAD_INFO: {
                strictType = MESSAGE_TYPE_UNREAD_INFO;
                break;
            }
            case THUMB_IMAGE: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_THUMB_IMAGE_INCOMING : MESSAGE_TYPE_STRICT_THUMB_IMAGE_OUTGOING;
                break;
            }
            case THUMB_VIDEO: {
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_THUMB_VIDEO_INCOMING : MESSAGE_TYPE_STRICT_THUMB_VIDEO_OUTGOING;
                break;
            }
            case SYSTEM:
                // getSystemMessageInfo parses msgInfo on first use and caches the result.
                SystemMessageInfo info = getSystemMessageInfo();
                if (info != null) {
                    SystemMsgInfoType type = info.getEnumType();
                    if (type != null) {
                        switch (type) {
                            case INVITE:
                                strictType = MESSAGE_TYPE_STRICT_SYSTEM_INVITE;
                                break;
                            default:
                                return strictType;
                        }
                        // This break leaves the outer switch, so among system messages only INVITE
                        // reaches the offset below.
                        break;
                    }
                }
                // unknown system messages are returned without the media player offset
                return strictType;
            default:
                return strictType;
        }
        if (isForMediaPlayer) {
            strictType = strictType - MESSAGE_TYPE_STRICT_INCREMENT;
        }
        return strictType;
    }


    public static final int MESSAGE_TYPE_STRICT_INCREMENT = 100;

    @JsonIgnore
    public long getConvId() {
        return convId;
    }

    @JsonIgnore
    public void setConvId(long convId) {
        this.convId = convId;
    }

    @JsonIgnore
    public String getFileDescription() {
        return fileDescription;
    }

    @JsonIgnore
    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    /**
     * Builds and stores a default when filePath is null or empty: StorageFacade.wispFilesDir plus
     * the last name segment of msgId plus an extension chosen by kind. For example msgId "abc" on
     * a VIDEO message gives wispFilesDir + "abc.mp4"; FILE and other kinds get no extension, and a
     * null msgId is concatenated as the text "null". Once stored, the path does not follow later
     * changes to msgType or msgId.
     */
    @JsonIgnore
    public String getFilePath() {
        String type = "";
        if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
            type = ".mp4";
        } else if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
            type = ".jpg";
        } else if (ZangiMessage.this.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VOICE) {
            type = ".m4a";
        }
        if (filePath == null || filePath.equals("")) {
            filePath = StorageFacade.wispFilesDir + fileNameComponent(getMsgId()) + type;
        }
        return filePath;
    }

    /**
     * Keeps only the text after the last separator, so "a/b/c" becomes "c"; null passes through as
     * null.
     */
    private static String fileNameComponent(String name) {
        return name == null ? null : new File(name).getName();
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @JsonIgnore
    public int getFileHeight() {
        return fileHeight;
    }

    public void setFileHeight(int fileHeight) {
        this.fileHeight = fileHeight;
    }

    @JsonIgnore
    public int getFileWeight() {
        return fileWeight;
    }

    public void setFileWeight(int fileWeight) {
        this.fileWeight = fileWeight;
    }

    /**
     * Returns the saved thumbnail when its file exists. Otherwise, if the media file exists, it
     * decodes a scaled image or grabs and scales a video frame, then saves the result to the thumb
     * path for later calls; other kinds leave the bitmap null. Any exception is swallowed and the
     * bitmap built so far, possibly null, is returned.
     */
    @JsonIgnore
    public Bitmap getThumbnail(Context context) {
        Bitmap bitm = null;
        try {
            String thumbParh = getThumbPath();
            File thumbFile = new File(thumbParh);
            if (thumbFile.exists()) {
                bitm = BitmapFactory.decodeFile(thumbFile.getPath());
            } else if (new File(getFilePath()).exists()) {
                if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
                    bitm = FileUtils.decodeScaledBitmap(getFilePath(), FileUtils.DEFAULT_THUMBNAIL_SIZE);
                } else if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
                    bitm = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    bitm = FileUtils.scaleBitmap(bitm, FileUtils.DEFAULT_THUMBNAIL_SIZE, context);
                }
                FileUtils.saveBitmap(getThumbPath(), bitm, false);
            }
        } catch (Exception e) {
        }
        return bitm;
    }

    @JsonIgnore
    public String getPictureBucket(boolean isGroup) {
        // Chooses between two fixed bucket paths by the flag alone; no field of the message is
        // read.
        return isGroup ? "whitel/wispapp/wispappgroupfiletransfer" : "whitel/wispapp/wispappfiletransfer";
    }

    /**
     * The prefix is the last segment of rel for thumbnail messages and of msgId otherwise,
     * followed by getFileName. With the default path the name repeats: msgId "abc" on a VIDEO
     * gives tempDir + "abc" + "abc.mp4", that is "abcabc.mp4".
     */
    @JsonIgnore
    public String getTmpFilePath() {
        if (isThumbnailMessage()) {
            return StorageFacade.tempDir + fileNameComponent(getRel()) + getFileName();
        } else {
            return StorageFacade.tempDir + fileNameComponent(getMsgId()) + getFileName();
        }

    }

    /**
     * Text after the last slash of getFilePath; a path with no slash gives lastIndexOf -1, start
     * index 0, and so the whole path.
     */
    @JsonIgnore
    public String getFileName() {
        return getFilePath().substring(getFilePath().lastIndexOf("/") + 1);
    }

    /**
     * Both branches give a ".jpg" in tempDir, so a thumbnail message whose rel equals another
     * message's msgId shares that message's thumb file.
     */
    @JsonIgnore
    public String getThumbPath() {
        if (isThumbnailMessage()) {
            return StorageFacade.tempDir + fileNameComponent(getRel()) + ".jpg";
        } else {
            return StorageFacade.tempDir + fileNameComponent(getMsgId()) + ".jpg";
        }
    }

    /**
     * Same path as getThumbPath, so a video's screen image and its thumbnail are one file.
     */
    @JsonIgnore
    public String getVideoScreenPath() {
        return getThumbPath();
    }

    /**
     * Returns true without writing when a non-empty thumb file already exists or when str is null
     * or empty. Only an IOException from saving turns into false; other exceptions, such as
     * IllegalArgumentException from Base64.decode on bad input, reach the caller.
     */
    public boolean createThumbnailFromBase64(String str) {
        boolean result = true;
        String thumbParh = getThumbPath();
        File thumbFile = new File(thumbParh);
        if (thumbFile.exists() && thumbFile.length() > 0) {
            return true;
        }
        if (str != null && str.length() > 0) {
            try {

                byte[] bb = Base64.decode(str, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(bb);
                Bitmap bm = BitmapFactory.decodeStream(bais);

                FileUtils.saveBitmap(thumbParh, bm);
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
                result = false;
            }
        }
        return result;
    }


    /**
     * Does nothing when a non-empty thumb file exists or the media file is missing. msgInfo is
     * tried first as Base64 thumbnail data; the media file itself is decoded only when msgInfo is
     * empty or that attempt returns false.
     */
    public void createThumbnails(Context context) {
        String thumbParh = getThumbPath();
        File thumbFile = new File(thumbParh);
        if (thumbFile.exists() && thumbFile.length() > 0) {
            return;
        }
        if (new File(getFilePath()).exists()) {
            if (getMsgInfo() == null || getMsgInfo().length() <= 0 || !createThumbnailFromBase64(getMsgInfo())) {
                try {
                    // Kinds other than IMAGE and VIDEO write nothing here.
                    if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
                        Bitmap bitmap = FileUtils.decodeScaledBitmap(getFilePath(), FileUtils.DEFAULT_THUMBNAIL_SIZE);
                        FileUtils.saveBitmap(thumbParh, bitmap);
                    } else if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
                        Bitmap bitm = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                        bitm = FileUtils.scaleBitmap(bitm, FileUtils.DEFAULT_THUMBNAIL_SIZE, context);
                        FileUtils.saveBitmap(thumbParh, bitm);

                        String path = getVideoScreenPath();
                        File file = new File(StorageFacade.tempDir, path);
                        if (!file.exists()) {
                            Bitmap screenBmp = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                            FileUtils.saveBitmap(path, screenBmp);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(),e);
                }
            }
        }
    }

    /**
     * Jackson output uses this getter, so a message without a remote path sends extra under
     * "fileRemotePath".
     */
    public String getFileRemotePath() {
        if (fileRemotePath != null && fileRemotePath.length() != 0)
            return fileRemotePath;
        return getExtra();
    }

    /**
     * Double-checked locking: the volatile field is read once without a lock, then again under a
     * lock on the class, which every message shares, so only one thread parses. A null msgInfo
     * returns null and caches nothing, so each later call takes the lock again.
     */
    @JsonIgnore
    public ZangiFileInfo getZangiFileInfo() {
        ZangiFileInfo temp = mZangiFileInfo;
        if (temp == null) {
            synchronized (ZangiMessage.class) {
                temp = mZangiFileInfo;
                if (temp == null) {
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();

                        if (getMsgInfo() != null) {
                            temp = objectMapper.readValue(getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                            });
                            mZangiFileInfo = temp;
                        }
                    } catch (IOException e) {
                        // Caches an empty info after a parse failure, and this call and later
                        // calls return the empty object.
                        temp = new ZangiFileInfo();
                        mZangiFileInfo = temp;
                        Logger.error("ZangiMessageFile", e.toString());
                    }

                }
            }
        }
        return temp;
    }

    /**
     * Locks on the class but does not check the field again inside the lock, so two threads that
     * both saw null each parse, and the later assignment stays. A parse failure is logged at debug
     * level and leaves the field null, so the next call tries again; a null msgInfo also gives
     * null.
     */
    @JsonIgnore
    public SystemMessageInfo getSystemMessageInfo() {
        if (mSystemMessageInfo == null) {
            synchronized (ZangiMessage.class) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();

                    if (getMsgInfo() != null) {
                        mSystemMessageInfo = objectMapper.readValue(getMsgInfo(), new TypeReference<SystemMessageInfo>() {
                        });
                    }
                } catch (IOException e) {
                    Logger.debug(TAG, "getSystemMessageInfo e = " + e.toString());
                }

            }
        }
        return mSystemMessageInfo;
    }

    @JsonIgnore
    public boolean isNewInGroupMessage() {
        return isNewInGroupMessage;
    }

    @JsonIgnore
    public void setNewInGroupMessage(boolean isNewInGroupMessage) {
        this.isNewInGroupMessage = isNewInGroupMessage;
    }

    /**
     * True when the local file exists and is at least fileSize bytes long: with fileSize 500 a
     * 400-byte file gives false, and with fileSize 0 any existing file passes.
     */
    @JsonIgnore
    public boolean isValidFile() {
        File file = new File(getFilePath());
        return file.exists() && file.length() >= getFileSize();
    }

    /**
     * Throws NullPointerException when msgType is null, since equals is called on it.
     */
    @JsonIgnore
    public boolean isThumbnailMessage() {
        return msgType.equals(MessageType.THUMB_IMAGE) ||
                msgType.equals(MessageType.THUMB_VIDEO);

    }

    public enum MessageBaseType implements Serializable {
        SINGLE_CHAT("chat"), GROUP_CHAT("groupchat");

        private String text;

        MessageBaseType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }

        /**
         * Case-insensitive, so "GroupChat" gives GROUP_CHAT; null or unknown text gives null.
         */
        public static MessageBaseType fromString(String text) {
            if (text != null) {
                for (final MessageBaseType b : MessageBaseType.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }

        @JsonValue
        public String getName() {
            return text;
        }
    }

    /**
     * Each text equals the constant name. Ordinal positions are stored in the database "type"
     * column and mirrored by the int constants on the class, so inserting or reordering values
     * changes what stored integers mean.
     */
    public enum MessageType implements Serializable {
        TXT("TXT"),
        IMAGE("IMAGE"),
        VIDEO("VIDEO"),
        LOCATION("LOCATION"),
        VOICE("VOICE"),
        STICKER("STICKER"),
        FILE("FILE"),
        GROUP_CREATE("GROUP_CREATE"),
        JOIN_ROOM("JOIN_ROOM"),
        LEAVE_ROOM("LEAVE_ROOM"),
        FAKE("FAKE"),
        CHANGE_ROOM_AVATAR("CHANGE_ROOM_AVATAR"),
        CHANGE_ROOM("CHANGE_ROOM"),
        KICK_ROOM("KICK_ROOM"),
        SECRET("SECRET"),
        INFO_TYPE("INFO_TYPE"),
        ENCRYPT_INFO("ENCRYPT_INFO"),
        CRYPT_STATUS("CRYPT_STATUS"),
        UNREAD_INFO("UNREAD_INFO"),
        THUMB_IMAGE("THUMB_IMAGE"),
        THUMB_VIDEO("THUMB_VIDEO"),
        SYSTEM("SYSTEM"),
        EDITE_MSG("EDITE_MSG"),
        DELETE_MSG("DELETE_MSG");

        private String text;

        MessageType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }

        /**
         * Case-insensitive name lookup; for example "image" gives IMAGE. Null or unknown text
         * gives null, which the JSON constructor replaces with TXT and setMsgType keeps as null.
         */
        public static MessageType fromString(String text) {
            if (text != null) {
                for (final MessageType b : MessageType.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }
}
