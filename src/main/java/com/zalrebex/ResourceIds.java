/*
 * Holds int identifiers grouped into nested constant classes, one for string entries and one for
 * drawable entries; nothing here computes anything, and other code only reads these fields. The
 * constants come in two forms. Fields with inline initializers are compile-time constants, which
 * the Java compiler copies into every class that uses them. Blank final fields get their values in
 * a static initializer, so their users read them at run time, and the nested class is initialized
 * on the first such read.
 */
package com.zalrebex;

public final class ResourceIds {
    /**
     * No two fields in this class share a value, so each value maps back to exactly one name.
     */
    public static final class StringIds {

        /**
         * Compile-time constant: callers compile this value into their own bytecode, so a change
         * here reaches already-compiled users only when they are recompiled. Unlike the blank
         * fields further down, it can also serve as a switch case label.
         */
        public static final int app_name = 0x7f0e003b;

        public static final int day_today = 0x7f0e00cf;

        public static final int day_yesterday = 0x7f0e00d2;

        public static final int deleting_all = 0x7f0e00e9;

        public static final int member_added = 0x7f0e0179;

        public static final int member_added_you = 0x7f0e017a;

        public static final int member_changed_avatar = 0x7f0e017b;

        public static final int member_changed_name = 0x7f0e017c;

        public static final int member_kicked = 0x7f0e017d;

        public static final int member_kicked_you = 0x7f0e017e;

        public static final int member_left = 0x7f0e017f;

        public static final int member_you_added = 0x7f0e0180;

        public static final int member_you_kicked = 0x7f0e0181;

        public static final int member_you_left = 0x7f0e0182;

        public static final int no_contact = 0x7f0e01a5;

        public static final int permission_contacts = 0x7f0e01df;

        public static final int permission_contacts_button_text = 0x7f0e01e0;

        public static final int permission_storage_delete_account = 0x7f0e01ee;

        public static final int you_changed_avatar = 0x7f0e02df;

        public static final int you_changed_name = 0x7f0e02e0;

        public static final int zangi_support_team = 0x7f0e02e7;


        /**
         * Blank final: this is not a compile-time constant. It cannot be used as a switch case
         * label, and every read goes through the field after the static block below has run.
         */
        public static final int day_friday;

        public static final int day_monday;

        public static final int day_saturday;

        public static final int day_sunday;

        public static final int day_thursday;

        public static final int day_tuesday;

        public static final int day_wednesday;

        public static final int download_complete;

        public static final int download_failed;

        public static final int downloading_sticker;

        public static final int permission_call_sms_ask;

        public static final int permission_call_sms_ask_title;

        public static final int permission_camera;

        public static final int permission_camera_microphone;

        public static final int permission_camera_microphone_title;

        public static final int permission_camera_title;

        public static final int permission_contacts_message;

        public static final int permission_continue_button;

        public static final int permission_location;

        public static final int permission_location_title;

        public static final int permission_microphone;

        public static final int permission_microphone_title;

        public static final int permission_not_now_button;

        public static final int permission_settings_button;

        public static final int permission_storage;

        public static final int permission_storage_camera;

        public static final int permission_storage_camera_title;

        public static final int permission_storage_contacts;

        public static final int permission_storage_contacts_title;

        public static final int permission_storage_microphone;

        public static final int permission_storage_microphone_title;

        public static final int permission_storage_title;

        public static final int send_audio_message;

        public static final int send_image_message;

        public static final int send_location_message;

        public static final int send_sticker;

        public static final int send_video_message;

        static {
            // Every blank final field declared above must be assigned exactly once in this block,
            // but the order does not matter. The compiler rejects the class if a field is missed
            // or assigned twice, so adding a blank field means adding its assignment here.
            day_friday = 0x7f0e00ca;
            day_monday = 0x7f0e00cb;
            day_saturday = 0x7f0e00cc;
            day_sunday = 0x7f0e00cd;
            day_thursday = 0x7f0e00ce;
            day_wednesday = 0x7f0e00d1;
            day_tuesday = 0x7f0e00d0;
            download_failed = 0x7f0e00f0;
            download_complete = 0x7f0e00ef;
            downloading_sticker = 0x7f0e00f3;
            permission_storage_contacts = 0x7f0e01ec;
            permission_storage = 0x7f0e01e9;
            permission_not_now_button = 0x7f0e01e7;
            permission_microphone_title = 0x7f0e01e6;
            permission_storage_title = 0x7f0e01f1;
            permission_microphone = 0x7f0e01e5;
            send_image_message = 0x7f0e023c;
            permission_camera_microphone = 0x7f0e01dc;
            send_video_message = 0x7f0e0246;
            permission_storage_contacts_title = 0x7f0e01ed;
            send_audio_message = 0x7f0e0239;
            permission_storage_microphone_title = 0x7f0e01f0;
            permission_camera_title = 0x7f0e01de;
            send_location_message = 0x7f0e0240;
            permission_storage_microphone = 0x7f0e01ef;
            permission_camera = 0x7f0e01db;
            permission_call_sms_ask_title = 0x7f0e01da;
            permission_continue_button = 0x7f0e01e2;
            permission_settings_button = 0x7f0e01e8;
            send_sticker = 0x7f0e0245;
            permission_location_title = 0x7f0e01e4;
            permission_contacts_message = 0x7f0e01e1;
            permission_call_sms_ask = 0x7f0e01d9;
            permission_storage_camera = 0x7f0e01ea;
            permission_storage_camera_title = 0x7f0e01eb;
            permission_camera_microphone_title = 0x7f0e01dd;
            permission_location = 0x7f0e01e3;
        }
    }




    /**
     * Same pattern for drawable identifiers: its single field is assigned in a static block, so it
     * is read at run time rather than inlined into callers.
     */
    public static final class DrawableIds {
        public static final int sticker_download_icn_notification;


        static {
            sticker_download_icn_notification = 0x7f0802a3;
        }
    }
}
