/*
 * Holds app-wide values in one place: the built-in sticker package ids, on/off switches, activity
 * request codes, and the strings used as names and keys, such as the settings key read by
 * NetworkReachability. Every field except the three KEY_PART strings is public static and not
 * final, so any code can reassign it while the app runs, and every reader then sees the new value;
 * the initializers here are only starting values. The class has no methods and keeps no other
 * state, so no call order applies.
 */
package com.zalrebex.zangi.core.util;

/**
 * No constructor is declared, so Java adds a public no-argument one; all members are static and
 * are reached through the class name.
 */
public class AppConstants {

    /**
     * The ids of the three sticker packages that ship with the app.
     */
    public static int DEFAULT_STICKER_PACKAGE_ID = 1000;
    /**
     * The built-in package ids are consecutive, 1000, 1001 and 1002, and like nearly every field
     * here they are not final, so any code can change them while the app runs.
     */
    public static int DEFAULT_STICKER_PACKAGE_ID_1 = 1001;
    public static int DEFAULT_STICKER_PACKAGE_ID_2 = 1002;
    
    /**
     * These booleans, like every other non-final field here, are plain statics without volatile or
     * locking, so Java gives no guarantee that a value changed on one thread is seen at once on
     * another.
     */
    public static boolean SHOW_STICKER_DOWNLOAD_IN_MENU = false;
    /**
     * Each FLAG_ name records only its place in the numbered run, so what a switch turns on can be
     * learned only from the code that tests it; change a default with that code in view.
     */
    public static boolean FLAG_02 = false;
    public static boolean MINUTES_LINKS_OPEN_FREE_MINUTES = false;
    public static boolean FLAG_04 = true;
    public static boolean FLAG_05 = true;
    public static boolean FLAG_06 = false;
    public static boolean FLAG_07 = false;
    public static boolean FLAG_08 = true;
    public static boolean FLAG_09 = true;
    public static boolean FLAG_10 = true;
    public static boolean FLAG_11 = false;
    public static boolean PICKER_TAP_SELECTS_NUMBER = true;
    public static boolean FLAG_13 = true;
    public static boolean FLAG_14 = false;
    public static boolean FLAG_15 = false;
    public static boolean FLAG_16 = true;
    public static boolean FLAG_17 = true;
    public static boolean FLAG_18 = true;
    public static boolean FLAG_19 = true;
    public static boolean FLAG_20 = true;
    public static boolean FLAG_21 = true;
    public static boolean FLAG_22 = false;
    public static boolean FLAG_23 = true;
    public static boolean FLAG_24 = false;
    public static boolean FLAG_25 = false;
    public static boolean FLAG_26 = false;
    public static boolean FLAG_27 = true;
    public static boolean FLAG_28 = false;
    public static boolean FLAG_29 = false;
    public static boolean FLAG_30 = false;
    public static boolean FLAG_31 = true;
    public static boolean AUTO_READ_PIN = false;
    public static boolean FLAG_33 = false;
    public static boolean FLAG_34 = false;
    
    /**
     * These three are the only final fields in the class and are compile-time constant strings, so
     * Java copies their text into every class that uses them, and changing one means recompiling
     * those classes too.
     */
    public final static String KEY_PART_A = "YOUR_ACCESS_KEY_ID";
    public final static String KEY_PART_B = "YOUR_SECRET_ACCESS_KEY";
    public final static String KEY_PART_C = "YOUR_LICENSE_PUBLIC_KEY";
    
    public static String MISSED_CALLS_LABEL = "MISSED CALLS";
    
    /**
     * The four request codes are all different (4004, 4005, 4006 and 4114), which lets a result
     * handler tell from the code which request returned; a new code must avoid these values.
     */
    public static int REQUEST_CODE_CAPTURE = 4004;
    public static int REQUEST_CODE_IMAGE_EDITOR = 4005;
    public static int REQUEST_CODE_LOCATION = 4114;
    public static int REQUEST_CODE_DOCUMENT = 4006;

    /**
     * From here down the values are plain strings, and only their exact text counts when two parts
     * of the app match them, so a field can be renamed freely, but changing a value breaks
     * matching with anything that already holds the old text.
     */
    public static String UNREAD_MSG_ACTION = "com.zalrebex.wispapp.unreadMsg";
    public static String CALLING_ACTION = "com.zalrebex.wispapp.CALLING_ACTION";
    public static String STICKERS_GROUP_ID = "STICKERS_GROUP_ID";
    public static String HIDE_MSG_NOTIFICATION_FROM_MISSED = "com.zalrebex.wispapp.HIDE_MSG_NOTIFICATION_FROM_MISSED";
    public static String HIDE_MSG_NOTIFICATION = "com.zalrebex.wispapp.HIDE_MSG_NOTIFICATION";
    public static String HIDE_CALL_NOTIFICATION = "com.zalrebex.wispapp.HIDE_CALL_NOTIFICATION";
    public static String RATE_SHARE_INVITE_SCREEN_STATE = "com.zalrebex.wispapp.RATE_SHARE_INVITE_SCREEN_STATE";
    public static String RATE_SHARE_INVITE_LAST_TIME = "com.zalrebex.wispapp.RATE_SHARE_INVITE_LAST_TIME";
    public static String RATE_SHARE_INVITE_LATER_INCREMENT = "com.zalrebex.wispapp.RATE_SHARE_INVITE_LATER_INCREMENT";
    public static String CALL_SCREEN_ACTION = "com.zalrebex.wispapp.callScreen";
    public static String KEYBOARD_HEIGHT = "KEYBOARD_HEIGHT";
    public static String QUICK_CHAT_ENABLE = "QUICK_CHAT_ENABLE";
    public static String SWITCH_TO_LEFT = "SWITCH_TO_LEFT";
    public static String JOIN_PUSH = "JOIN_PUSH";
    /**
     * Value styles are mixed, with camel or mixed case here and in the next few, and uppercase or
     * dotted text elsewhere; Java string equality is case-sensitive, so copy the value itself
     * rather than rebuilding it from the field name.
     */
    public static String LAST_SYNC_TIME = "lastSyncTime";
    public static String SYNC_DONE = "SyncDone";
    public static String SYNCING = "Syncing";
    public static String FOR_SMS = "forSMS";
    public static String FOR_SMS_ADD_TO_CHAT = "forSMSaddtochat";
    /**
     * This holds a fully qualified class name as text, not a Class reference, so the compiler will
     * not notice if the named class is renamed or moved.
     */
    public static String RECENT_GROUP_CLASS_NAME = "com.zalrebex.zangi.core.model.recent.ZangiRecentGroup";
    public static String SHOW_STATUS_ICON = "showStatusIcon";
    public static String PIN_CODE_FROM_SMS = "com.zalrebex.wispapp.pin_code_from_sms";
    public static String CHAT_SETTINGS_SOUND = "CHAT_SETTINGS_SOUND";
    public static String CHAT_NOTIFICATION_SOUND = "CHAT_NOTIFICATION_SOUND";
    public static String CURRENT_TAB = "com.zalrebex.wispapp.CURRENT_TAB";
    public static String TURN_ON_LOCAL_VIDEO = "com.zalrebex.wispapp.TURN_ON_LOCAL_VIDEO";
    /**
     * This value spells CKICK rather than CLICK, and several other values also differ from their
     * field names, such as LONGTITUDE, SUCCSES, SANDED, PREFERANCE, RECIVER, COMLETE, PADGER and
     * COMPLET; in each case the value as written is what gets matched.
     */
    public static String AFTER_COUNTRY_ITEM_CLICK = "com.zalrebex.wispapp.AFTER_COUNTRY_ITEM_CKICK";
    public static String COUNTRY_ITEM_CLICK = "com.zalrebex.wispapp.COUNTRY_ITEM_CKICK";
    public static String LOCATION_LATITUDE = "LOCATION_LATITUDE";
    public static String LOCATION_LONGITUDE = "LOCATION_LONGTITUDE";
    public static String SHOW_CHAT_IN_VIDEO_CALL = "com.zalrebex.wispapp.SHOW_CHAT_IN_VIDEO_CALL";
    public static String TAB_CHANGED = "com.zalrebex.wispapp.TAB_CHANGED";
    public static String MISSED_PUSH_NOTIFY = "com.zalrebex.wispapp.MISSED_PUSH_NOTIFY";
    public static String MISSED_CALL_DISPLAY_NUMBER = "com.zalrebex.wispapp.MISSED_CALL_DISPLAY_NUMBER";
    public static String MISSED_CALL_ALIAS_NUMBER = "com.zalrebex.wispapp.MISSED_CALL_ALIAS_NUMBER";
    /**
     * The value starts with CAll, with a lowercase l, so under case-sensitive equals a string
     * spelled CALL_VIDEO would not match this key; the same holds for CALL_VIDEO_ACTION.
     */
    public static String CALL_VIDEO = "CAll_VIDEO";
    public static String CALL_VIDEO_ACTION = "CAll_VIDEO_ACTION";
    public static String CURRENT_COUNTRY = "CURRENT_COUNTRY";
    public static String ZANGI_ACTION = "com.zalrebex.wispapp.zangiAction";
    public static String FIRST_LOGIN_SUCCESS = "FIRST_LOGIN_SUCCSES";
    public static String SENT_GIFT_COUNT = "SANDED_GIFT_COUNT";
    public static String PHONE_NUMBER_FROM_EDIT_TEXT = "PHONE_NUMBER_FROM_EDIT_TEXT";
    public static String MISSED_CALL_MAP = "MISSED_CALL_MAP";
    public static String HASH_MAP_IN_PREFERENCE = "HASH_MAP_IN_PREFERANCE";
    public static String HASH_MAP_FROM_PREFERENCE = "HASH_MAP_FROM_PREFERANCE";
    public static String STICKER_FEATURED_BUCKET_COMPLETE = "com.zalrebex.wispapp.STICKER_FEATURED_BUCKET_COMPLETE";
    public static String STICKER_BUCKET_IS_READY = "com.zalrebex.wispapp.STICKER_BUCKET_IS_READY";
    public static String STICKER_BUCKET_IS_FAILED = "com.zalrebex.wispapp.STICKER_BUCKET_IS_FAILED";
    public static String UPDATE_VIEW_AFTER_DOWNLOAD = "com.zalrebex.wispapp.UPDATE_VIEW_AFTER_DOWNLOAD";
    public static String DOWNLOADED_BUCKET_ID = "com.zalrebex.wispapp.DOWNLOADED_BUCKET_ID";
    public static String STICKER_DOWNLOAD_BROADCAST = "com.zalrebex.wispapp.sticker_download_broadcast";
    public static String UPDATE_RECENT_STICKER_LIST = "com.zalrebex.wispapp.UPDATE_RECENT_STICKER_LIST";
    public static String ADD_NEW_RECENT_STICKER = "com.zalrebex.wispapp.ADD_NEW_RECENT_STICKER";
    public static String BUCKET_REDOWNLOAD_SHOWN = "BUCKET_REDOWNLOAD_SHOWN";
    public static String STICKER_BUCKET_PURCHASED = "com.zalrebex.wispapp.STICKER_BUCKET_PURCHASED";
    public static String PURCHASED_BUCKET_ID = "com.zalrebex.wispapp.PURCHASED_BUCKET_ID";
    public static String FORWARD_MESSAGE_OBJECT = "com.zalrebex.wispapp.FORWARD_MESSAGE_OBJECT";
    public static String FORWARD_MESSAGE_OBJECT_IDS_LIST = "com.zalrebex.wispapp.FORWARD_MESSAGE_OBJECT_IDS_LIST";
    public static String FORWARD_MESSAGE_TITLE = "com.zalrebex.wispapp.FORWARD_MESSAGE_TITLE";
    public static String CURRENT_JID_FROM_QUICK_CHAT = "com.zalrebex.wispapp.CURRENTJID_FROM_QUICK_CHAT";
    public static String LANGUAGE_CODE = "com.zalrebex.wispapp.LANGUAGE_CODE";
    public static String STICKER_COUNTRY_CODE = "com.zalrebex.wispapp.STICKER_COUNTRY_CODE";
    public static String IS_LANGUAGE_CHANGE = "com.zalrebex.wispapp.IS_LANGUAGE_CHANGE";
    public static String LOAD_ONLY_NOT_ZANGI_CONTACTS = "com.zalrebex.wispapp.LOAD_ONLY_NOT_ZANGI_CONTACTS";
    public static String MIN_INVITATION_COUNT = "com.zalrebex.wispapp.MIN_INVITATION_COUNT";
    public static String INVITATION_GIFT_CODE = "com.zalrebex.wispapp.INVITATION_GIFT_CODE";
    public static String SHARING_STICKER_ID = "com.zalrebex.wispapp.SHARING_STICKER_ID";
    public static String STICKER_SHARE_AVAILABLE = "com.zalrebex.wispapp.STICKER_SHARE_AVAILABLE";
    public static String STICKER_INVITE_AVAILABLE = "com.zalrebex.wispapp.STICKER_INVITE_AVAILABLE";
    public static String CALL_BACK_CALL_OUT_RECEIVER = "com.zalrebex.wispapp.CALL_BACK_CALL_OUT_RECIVER";
    public static String CALL_BACK_CALL_OUT_EVENT = "com.zalrebex.wispapp.CALL_BACK_CALL_OUT_EVENT";
    public static String GET_RATES_INFO_NUMBER = "com.zalrebex.wispapp.GET_RATES_INFO_NUMBER";
    public static String CURRENCY_CODE_VALUE = "com.zalrebex.wispapp.CURRENCY_CODE_VALUE";
    public static String REFERRAL_CODE = "com.zalrebex.wispapp.REFERRAL_CODE";
    public static String THUMBNAIL_DOWNLOAD_COMPLETE = "com.zalrebex.wispapp.THUMBNAIL_DOWNLOAD_COMLETE";
    public static String BACKGROUNDS_VERSION = "com.zalrebex.wispapp.BACKGROUNDS_VERSION";
    public static String BACKGROUNDS_VERSION_VALUE = "com.zalrebex.wispapp.BACKGROUNDS_VERSION_VALUE";
    public static String BACKGROUNDS_VERSION_LOCALE_VALUE = "com.zalrebex.wispapp.BACKGROUNDS_VERSION_LOCALE_VALUE";
    public static String USER_PHONE_NUMBER_FOR_MEDIA = "com.zalrebex.wispapp.USER_PHONE_NUMBER_FOR_MEDIA";
    public static String ZANGI_FILE_MESSAGES_ARRAY = "com.zalrebex.wispapp.ZANGI_FILE_MESSAGES_ARRAY";
    public static String IS_FROM_SHARED_MEDIA = "com.zalrebex.wispapp.IS_FROM_SHARED_MEDIA";
    public static String PAGER_ADAPTER_POSITION = "com.zalrebex.wispapp.PADGER_ADAPTER_POSITION";
    public static String NUMPAD = "com.zalrebex.wispapp.numpad";
    public static String USER_INDIVIDUAL_BACKGROUND = "com.zalrebex.wispapp.USER_INDIVIDUAL_BACKGROUND";
    /**
     * It is written as a resource-style URI but used as a plain settings key:
     * NetworkReachability.getReachability reads it as a boolean with default false, so a missing
     * entry means normal reporting.
     */
    public static String TURN_ON_LOW_BANDWIDTH_MODE = "android.resource://com.zalrebex.wispapp/TURN_ON_LOW_BANDWIDTH_MODE";
    public static String TURN_ON_VOIP_BLOCKING = "android.resource://com.zalrebex.wispapp/TURN_ON_VOIP_BLOCKING";
    public static String IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER = "com.zalrebex.wispapp.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER";

    /**
     * Feature switches. They only choose which screens and paths are offered; payment and credit
     * are still checked by the server wherever they are used.
     */
    public static boolean CALL_OUT_ENABLED = true;
    /**
     * Of the switches in this group, only FORCE_SIGN_IN_WITH_PASSWORD, RESELLER_MODE,
     * SHOW_DISABLED_BUCKETS, REFERRAL_DELETE_ENABLED and STRIPE_PURCHASE_ENABLED start as false;
     * every other one starts as true.
     */
    public static boolean CALLBACK_ENABLED = true;
    public static boolean VIDEO_CALL_ENABLED = true;
    public static boolean GROUP_CHAT_ENABLED = true;
    public static boolean CALL_FORWARDING_ENABLED = true;
    public static boolean CHANGE_LANGUAGE_ENABLED = true;
    /**
     * getReachability consults only the stored TURN_ON_LOW_BANDWIDTH_MODE setting and not this
     * switch, so setting this false does not by itself stop connections from being reported as 2G.
     */
    public static boolean LOW_BANDWIDTH_MODE_AVAILABLE = true;
    public static boolean JOIN_NOTIFICATION_SUPPORTED = true;
    public static boolean NEW_CONTACT_NOTIFICATION_DEFAULT = true;
    public static boolean GETTING_STARTED_ENABLED = true;
    public static boolean FORCE_SIGN_IN_WITH_PASSWORD = false;
    public static boolean RESELLER_MODE = false;
    public static boolean FACEBOOK_PROFILE_ENABLED = true;
    public static boolean FAQ = true;
    public static boolean WHY_ZANGI_ENABLED = true;
    public static boolean RECENT_CALLS_ENABLED = true;
    public static boolean RECENT_STICKERS_ENABLED = true;
    public static boolean STICKER_MARKET_ENABLED = true;
    public static boolean SHOW_DISABLED_BUCKETS = false;
    public static boolean REFERRAL_DELETE_ENABLED = false;
    public static boolean SHOW_CALLBACK_ALERTS = true;
    public static boolean RATES_INFO_ENABLED = true;
    public static boolean SEE_RATES_ENABLED = true;
    public static boolean ABOUT_CREDIT_ENABLED = true;
    public static boolean BALANCE_ENABLED = true;
    public static boolean ADD_CREDIT_ENABLED = true;
    public static boolean CREDIT_PURCHASE_ENABLED = true;
    public static boolean GOOGLE_PURCHASE_ENABLED = true;
    public static boolean STRIPE_PURCHASE_ENABLED = false;
    public static boolean NO_CREDIT_DIALOG_ENABLED = true;
    public static boolean STICKER_BUY_BALANCE_ONLY = true;
    public static boolean FREE_MINUTES_ENABLED = true;
    public static boolean IS_SHARE_ENABLED = true;
    public static boolean PROMO_CODE_ENABLED = true;
    /**
     * Resending a message to someone off the service as a plain SMS.
     */
    public static boolean isGsmEnabled = false;

    /**
     * Its text equals the field name, and it is a separate field from the
     * NEW_CONTACT_NOTIFICATION_DEFAULT boolean above; nothing in this class links the two.
     */
    public static String NEW_CONTACT_NOTIFICATION = "NEW_CONTACT_NOTIFICATION";
    public static String IS_SIGNED_IN = "IS_SIGNED_IN";
    public static String IS_DUMMY_USER_NOT_ENTERED_NUMBER = "IS_DUMMY_USER.com.beint.zangi.core.c.b";
    public static String CALL_ACTIVITY_TYPE = "com.zalrebex.wispapp.CALL_ACTIVITY_TYPE";
    public static String CHAT_BACKGROUND_NUMBER = "com.zalrebex.wispapp.CHAT_BACKGROUND_NUMBER";
    public static String CONTACT_ACTION_TYPE = "com.zalrebex.wispapp.CONTACT_ACTION_TYPE";
    public static String INT_ARGUMENT_KEY = "com.zalrebex.wispapp.INT_ARGUMENT_KEY";
    public static String RECENT_EXTRA = "com.zalrebex.wispapp.RECENT_EXTRA";
    public static String SHARED_MEDIA_NUMBERS = "com.zalrebex.wispapp.SHARED_MEDIA_NUMBERS";
}
