/*
 * Builds, shows and cancels the app's system notifications for calls, messages, new contacts,
 * missed calls and low balance, and lazily creates helper services on top of the inherited service
 * container. A static block loads the native core library from the app's lib folder when the class
 * is first used. A holder class then creates the single instance, and its constructor hands the
 * data directory to the native wrapper. Public show methods go through showNotification, which
 * calls buildNotification to choose a layout by action code and posts the result under an id that
 * the cancel methods reuse. setBackgroundMode and setAlarmReceiver decide which of the foreground
 * or background alarms is scheduled.
 */
package com.zalrebex.wispapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zalrebex.wispapp.callactions.DisplayController;
import com.zalrebex.wispapp.alarm.AlarmReceiver;
import com.zalrebex.wispapp.services.LocalStorage;
import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.wispapp.voice.NavigationManager;
import com.zalrebex.wispapp.voice.VoiceMessageManager;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.thumbs.LetterTileDrawer;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.media.CameraManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.PreferenceHelper;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.ByteArrayInputStream;

public class WispEngine extends AppServices {
    private final static String TAG = WispEngine.class.getCanonicalName();

    /**
     * Parent of the files directory, so it is the app's data root. Key files are copied here, the
     * native wrapper is initialised with it, and libPath is built from it.
     */
    public final static String appDataPath = ZangiApplication.getContext().getFilesDir().getParent();
    /**
     * Example: a data root of "/data/data/pkg" gives "/data/data/pkg/lib".
     */
    private final static String libPath = String.format("%s/lib", appDataPath);

    private AlarmReceiver alarmReceiver;

    /**
     * Volatile because getLocalStorage reads it outside the lock in its double-checked creation.
     */
    private volatile LocalStorage localStorage;
    private ScreenService screenService;
    private DisplayController displayController;

    static {
        try {
            // Runs once, during class initialisation. That is before the private constructor calls
            // into the native wrapper.
            System.load(String.format("%s/%s", libPath, "libzangicore.so"));
        } catch (UnsatisfiedLinkError e) {
            // A missing or incompatible library only shows a long toast. The error is swallowed,
            // so class loading still finishes.
            Toast.makeText(ZangiApplication.getContext(), R.string.not_supported, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Init engine assets
     *
     * @param assetManager asset manager
     */
    public void initAssets(AssetManager assetManager) {
        // Copies the key files from the bundled assets into the data root that the native side was
        // initialised with.
        copyKeyFiles(appDataPath, assetManager);
    }

    /**
     * Starts all managers
     *
     * @return operation status
     */
    @Override
    public synchronized boolean start() {
        // A second call returns true at once. It skips both the inherited start and the stale call
        // notification cleanup.
        if (started) return true;
        boolean result = super.start();
        // Runs only after the inherited start, so calling or ongoing call notifications left
        // behind by a finished session are cleared as the engine comes up.
        cancelStaleCallNotifications();
        return result;
    }

    @Override
    public boolean stop() {
        Logger.debug(TAG, "!!!!!Engine stop");
        return super.stop();
    }

    /**
     * Builds notification depending on given action and returns it
     *
     * @param action     given notification action
     * @param icon       given icon to show
     * @param tickerText given ticker text
     * @param arg        given argument
     * @return built notification
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification buildNotification(int action, int icon, String tickerText, Object arg) {
        // Fallback result. Most branches replace it with a builder-made notification. The default
        // branch and a missed call with a null arg return it as created here.
        Notification notification = new Notification(icon, "", System.currentTimeMillis());
        Context context = ZangiApplication.getContext();
        // Default target is the main activity in a new task. Only the plain low-balance branch
        // keeps this intent. The other branches build their own intent.
        Intent notificationIntent = new Intent(context, MainZangiActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent;
        switch (action) {
            // calling and ongoing call
            case 19833892:
            // The calling and ongoing call codes share one layout. The code is also the
            // PendingIntent request code, so each keeps its own pending intent.
            case 19833898: {
                Context currentContext = getContext();
                notificationIntent = new Intent(currentContext, CallingFragmentActivity.class);
                // Appends a single trailing space to the ticker and content text, for example
                // "Alice" becomes "Alice ".
                tickerText = String.format("%s ", tickerText);
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notificationIntent.putExtra("action", 2);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // When no home screen instance exists, the call screen opened from the
                // notification is left out of the recent tasks list.
                if (HomeActivity.getInstance() == null) {
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }
                // FLAG_UPDATE_CURRENT makes a later build with the same code replace the extras of
                // the existing pending intent rather than create a second one.
                contentIntent = PendingIntent.getActivity(currentContext, action, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new NotificationCompat.Builder(currentContext)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(icon)
                        .setAutoCancel(true)
                        .setColor(currentContext.getResources().getColor(R.color.app_main_color))
                        .setContentTitle("Wisp")
                        .setTicker(tickerText)
                        .setContentText(tickerText).build();
                break;
            }
            // new message
            case 19833893: {
                // The arg must be a MsgNotification. Any other type fails the cast, and null fails
                // at the getTitle call below.
                MsgNotification msgNotification = (MsgNotification) arg;
                Intent notificationIntentToStart = new Intent(context, NavigationManagerActivity.class);
                Intent notificationMessageIntentToStart = new Intent(context, CallingFragmentActivity.class);
                PendingIntent contentIntentToStart;
                // The conversation title's hash is the request code for both pending intents.
                // showNotification also uses it as the notification id, so a newer message in the
                // same conversation replaces the older notification.
                int tag = msgNotification.getTitle().hashCode();
                Logger.debug(TAG,"!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + context);
                String message;
                notificationIntentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationMessageIntentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The call button's intent carries the message body, the peer's number or id, as
                // the number to call.
                notificationMessageIntentToStart.putExtra(AppConstants.CALLING_ACTION, msgNotification.getBody());
                notificationMessageIntentToStart.putExtra(AppConstants.HIDE_MSG_NOTIFICATION, true);
                notificationIntentToStart.putExtra(AppConstants.ZANGI_ACTION, 4);
                notificationIntentToStart.putExtra(AppConstants.UNREAD_MSG_ACTION, msgNotification);
                // The target holds either the text or a marker for a media type. Each marker maps
                // to a localized summary rather than being shown literally.
                if (msgNotification.getTarget().equals("location message")) {
                    message = context.getString(R.string.send_location_message);
                } else if (msgNotification.getTarget().equals("photo message")) {
                    message = context.getString(R.string.send_image_message);
                } else if (msgNotification.getTarget().equals("video message")) {
                    message = context.getString(R.string.send_video_message);
                } else if (msgNotification.getTarget().equals("voice message")) {
                    message = context.getString(R.string.send_video_message);
                } else if (msgNotification.getTarget().equals("sticker")) {
                    message = context.getString(R.string.send_sticker);
                } else {
                    // With previews turned off, every text message shows the same generic line
                    // instead of its content.
                    if (!PreferenceHelper.getBoolean("com.zalrebex.wispapp.SHOW_PREVIEW", true)) {
                        message = context.getString(R.string.send_you_message_text);
                    } else {
                        message = msgNotification.getTarget();
                        // The regex matches the literal text "#[freeminutes]*". For example "Tap
                        // #[freeminutes]* now" becomes "Tap get free minutes now".
                        message = message.replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                    }
                }
                int count;
                // The unread count for this conversation is shown as the notification number. It
                // falls back to zero when no storage service is available.
                if (getStorageService() != null) {
                    count = getStorageService().getUnreadCount(msgNotification.getTitle());
                } else {
                    count = 0;
                }
                contentIntent = PendingIntent.getActivity(context, tag, notificationIntentToStart, PendingIntent.FLAG_UPDATE_CURRENT);
                contentIntentToStart = PendingIntent.getActivity(context, tag, notificationMessageIntentToStart, PendingIntent.FLAG_UPDATE_CURRENT);
                // The sender label falls back to the body, the peer's number, when the sender is
                // empty.
                String sender = StringUtils.isEmptyString(msgNotification.getSender()) ? msgNotification.getBody() : msgNotification.getSender();
                Bitmap avatarBitmap = null;
                ZangiContact zangiContact = null;
                if (getContactService() != null) {
                    zangiContact = getContactService().findContactByNumber(msgNotification.getBody());
                }
                // For a known contact the avatar is tried in this order: the device contact photo,
                // then the profile picture file under the contact's suffix, then a letter tile.
                // Each result ends up 40dp square.
                if (zangiContact != null && zangiContact.getExtId() != null) {
                    Bitmap photo = loadContactPhoto(context, zangiContact.getExtId());
                    if (photo == null && zangiContact.getPpUriSuffix() != null) {
                        String filename = StorageFacade.profilePictureDir + zangiContact.getPpUriSuffix() + "/avatar.png";
                        photo = BitmapFactory.decodeFile(filename, new BitmapFactory.Options());
                    }
                    if (photo != null) {
                        avatarBitmap = makeCircleBitmap(photo);
                    } else {
                        int width = DisplayUtils.dpToPx(40);
                        int height = DisplayUtils.dpToPx(40);
                        avatarBitmap = loadAvatar(zangiContact.getFirstName(), zangiContact.getLastName(), zangiContact.getExtId());
                        avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, width, height, true);
                    }
                } else {
                    // A body equal to the app's own name, ignoring case, gets the app icon as its
                    // avatar and, further down, a layout without action buttons.
                    if (msgNotification.getBody().equalsIgnoreCase("wisp")) {
                        avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon);
                        int zwidth = DisplayUtils.dpToPx(40);
                        int zheight = DisplayUtils.dpToPx(40);
                        avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, zwidth, zheight, true);
                    } else {
                        // For an unknown sender the number is normalised without the plus. A
                        // stored profile for it may supply a nicer display name and a saved avatar
                        // file.
                        String number = PhoneUtils.getNumberWithoutPlus(msgNotification.getBody(), PhoneUtils.getZipCode(), true);
                        if (number != null) {
                            Profile profile = getProfileManager().getStoredProfile(number);
                            if (profile != null) {
                                sender = ProfileService.getDisplayName(profile, sender);
                                // A profile without an image leaves the avatar null, so the
                                // default chat avatar is used below.
                                if (profile.getImg() == null || profile.getImg().isEmpty()) {
                                } else {
                                    String filename = StorageFacade.profilePictureDir + number + "/avatar.png";
                                    Bitmap bmp = BitmapFactory.decodeFile(filename, new BitmapFactory.Options());
                                    // makeCircleBitmap returns null when the file was missing or
                                    // could not be decoded. That also falls through to the default
                                    // avatar.
                                    avatarBitmap = makeCircleBitmap(bmp);
                                }
                            }
                        }
                        if (avatarBitmap == null) {
                            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_default_avatar);
                        }
                        int zwidth = DisplayUtils.dpToPx(40);
                        int zheight = DisplayUtils.dpToPx(40);
                        // Both the default and profile avatars are scaled to 40dp. A circle avatar
                        // is already that size, so this leaves it unchanged in size.
                        avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, zwidth, zheight, true);
                    }
                }
                NotificationCompat.Builder mBuilder;
                // There are three layouts. The app's own account gets no actions. A group gets
                // only a message action. A one-to-one chat gets both call and message actions.
                if (msgNotification.getBody().equalsIgnoreCase("wisp")) {
                    mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(icon)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setColor(context.getResources().getColor(R.color.app_main_color))
                            .setTicker("Wisp: " + message)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setContentTitle("Wisp")
                            .setContentText(message).setLights(Color.BLUE, 100, 3000).setNumber(count).setLargeIcon(avatarBitmap);
                } else if (msgNotification.isGroup()) {
                    mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(icon)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setTicker(sender + ": " + message).setAutoCancel(true).setColor(context.getResources().getColor(R.color.app_main_color))
                            .setContentIntent(contentIntent)
                            .setContentTitle(sender)
                            .setContentText(message).setLights(Color.BLUE, 100, 3000)
                            .addAction(R.drawable.notifications_message_button, context.getString(R.string.text_message), contentIntent)
                            .setNumber(count)
                            .setLargeIcon(avatarBitmap);

                } else {
                    mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(icon)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setTicker(sender + ": " + message)
                            .setAutoCancel(true)
                            .setColor(context.getResources().getColor(R.color.app_main_color))
                            .setContentIntent(contentIntent)
                            .setContentTitle(sender)
                            .setContentText(message)
                            .setLights(Color.BLUE, 100, 3000)
                            .addAction(R.drawable.notifications_call_button, context.getString(R.string.titel_call), contentIntentToStart)
                            .addAction(R.drawable.notifications_message_button, context.getString(R.string.text_message), contentIntent)
                            .setNumber(count)
                            .setLargeIcon(avatarBitmap);
                }
                // While an audio or video session is active, no sound is set, so a message does
                // not play over the call.
                if (!AvSession.hasActiveSession()) {
                    mBuilder.setSound(getMessageSoundUri(msgNotification));
                }
                if (msgNotification.isGroup()) {
                    // setDefaults replaces the earlier vibrate-and-lights defaults. Turning
                    // vibration off therefore leaves lights only, with group and personal messages
                    // read from separate preferences.
                    boolean groupVibrate = PreferenceHelper.getBoolean("com.zalrebex.wispapp.GROUP_VIBRATE", true);
                    if (!groupVibrate) {
                        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                } else {
                    boolean messageVibrate = PreferenceHelper.getBoolean("com.zalrebex.wispapp.MESSAGE_VIBRATE", true);
                    if (!messageVibrate) {
                        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                }
                // The build must come first, because the sound preferences below overwrite the
                // sound field of the built notification.
                notification = mBuilder.build();
                if (msgNotification.isGroup()) {
                    boolean groupSound = PreferenceHelper.getBoolean("com.zalrebex.wispapp.GROUP_SOUND", true);
                    if (!groupSound) {
                        // With the group sound preference off, the built notification's sound is
                        // replaced by an empty URI instead of the chosen tone.
                        notification.sound = Uri.parse("");
                    }
                } else {
                    boolean messageSound = PreferenceHelper.getBoolean("com.zalrebex.wispapp.MESSAGE_SOUND", true);
                    if (!messageSound) {
                        notification.sound = Uri.parse("");
                    }
                }
                // When quick chat heads are disabled, the notification is raised to high priority
                // so it still gets attention.
                boolean chatheadOn = PreferenceHelper.getBoolean(AppConstants.QUICK_CHAT_ENABLE, true);
                if (!chatheadOn) {
                    notification.priority = Notification.PRIORITY_HIGH;
                }
            }
            break;
            // plain notification opening the main screen
            case 19833895: {
                // Opens the main activity with action extra 3. There is no content text, so only
                // the ticker and title carry the message.
                notificationIntent.putExtra("action", 3);
                notification.defaults |= Notification.DEFAULT_SOUND;
                contentIntent = PendingIntent.getActivity(context, action, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new NotificationCompat.Builder(context)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(icon)
                        .setColor(context.getResources().getColor(R.color.app_main_color))
                        .setAutoCancel(true)
                        .setContentTitle("Wisp")
                        .setTicker(tickerText).build();
                break;
            }
            // contact notification
            case 19833897: {
                // When new-contact notifications are turned off, the result is null and
                // showNotification posts nothing. This path expects a storage service to exist.
                if (!getStorageService().getBooleanSetting(AppConstants.NEW_CONTACT_NOTIFICATION, AppConstants.NEW_CONTACT_NOTIFICATION_DEFAULT)) {
                    notification = null;
                    break;
                }
                notificationIntent = new Intent(context, NavigationManagerActivity.class);
                // The arg may be null. Then the contacts screen opens without a preselected
                // contact id.
                ZangiContact zangiContact = (ZangiContact) arg;
                notificationIntent.putExtra(AppConstants.ZANGI_ACTION, 3);
                if (zangiContact != null) {
                    notificationIntent.putExtra("com.zalrebex.wispapp.selectedcontactextid", zangiContact.getExtId());
                }
                contentIntent = PendingIntent.getActivity(context, action, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setTicker(tickerText)
                        .setColor(context.getResources().getColor(R.color.app_main_color))
                        .setContentTitle("Wisp")
                        .setAutoCancel(true)
                        .setSmallIcon(icon)
                        .setContentIntent(contentIntent)
                        .setContentText(tickerText)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setLights(Color.BLUE, 100, 3000);
                if (!AvSession.hasActiveSession()) {
                    builder.setSound(getDefaultSoundUri());
                }
                notification = builder.build();
                break;
            }
            // missed call
            case 19833899: {
                notificationIntent = new Intent(context, NavigationManagerActivity.class);
                // A null arg skips the whole block, and the initial plain notification from the
                // top of the method is returned.
                RecentCall recentCall = (RecentCall) arg;
                if (recentCall != null) {
                    PendingIntent callPendingIntent;
                    if (getStorageService().getBooleanSetting(AppConstants.CHAT_NOTIFICATION_SOUND, true)) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                    String missedTitle = "";
                    String missedBody = "";
                    ZangiContact zangiContact = getContactService().findContactByNumber(recentCall.getNumber());
                    // Three title shapes are handled. Exactly "Missed call" means one call. A
                    // prefix "Missed calls " before "(" means a count. Any other title also has
                    // its count read from the parentheses, with an empty title line.
                    if (recentCall.getTitle().equals("Missed call")) {
                        missedTitle = null;
                        if (zangiContact != null) {
                            missedTitle = zangiContact.getName();
                        } else {
                            if (recentCall.getNumber() != null) {
                                // An unknown number that appears in recents or has at least one
                                // message is shown as "+number". Otherwise the name stored with
                                // the call is shown.
                                if (getStorageService().getRecent(recentCall.getNumber()) != null || getStorageService().getMessages(recentCall.getNumber(), 1, 0).size() > 0) {
                                    missedTitle = "+" + recentCall.getNumber();
                                } else {
                                    missedTitle = recentCall.getName();
                                }
                            } else {
                                missedTitle = recentCall.getName();
                            }
                        }
                        missedBody = context.getString(R.string.missed_call_title);
                    } else if (recentCall.getTitle().substring(0, recentCall.getTitle().indexOf("(")).equals("Missed calls ")) {
                        missedTitle = null;
                        if (zangiContact != null) {
                            missedTitle = zangiContact.getName();
                        } else {
                            if (recentCall.getNumber() != null) {
                                if (getStorageService().getRecent(recentCall.getNumber()) != null || getStorageService().getMessages(recentCall.getNumber(), 1, 0).size() > 0) {
                                    missedTitle = "+" + recentCall.getNumber();
                                } else {
                                    missedTitle = recentCall.getName();
                                }
                            } else {
                                missedTitle = recentCall.getName();
                            }
                        }
                        if (missedTitle != null) {
                            missedBody = recentCall.getTitle().substring(recentCall.getTitle().indexOf("(") + 1, recentCall.getTitle().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                        } else {
                            missedBody = recentCall.getTitle().substring(recentCall.getTitle().indexOf("(") + 1, recentCall.getTitle().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                        }
                    } else {
                        // Any other title format gets an empty title line, which sends it to the
                        // action-less layout below.
                        missedBody = recentCall.getTitle().substring(recentCall.getTitle().indexOf("(") + 1, recentCall.getTitle().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                        missedTitle = "";
                    }
                    notificationIntent.putExtra(AppConstants.ZANGI_ACTION, 7);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent missedCallIntent = PendingIntent.getActivity(context, action, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder builder;
                    // Only a title longer than one character gets call and message buttons. An
                    // empty or one-character title uses the plain layout.
                    if (missedTitle.length() > 1) {
                        // Builds a message record so the chat button opens the conversation the
                        // same way a message notification would.
                        MsgNotification msg = new MsgNotification();
                        String messageTitle = null;
                        if (recentCall.getName().length() == 0) {
                            msg.setSender(recentCall.getJid());
                        } else {
                            msg.setSender(recentCall.getName());
                        }
                        msg.setBody(recentCall.getJid());
                        if (zangiContact != null) {
                            messageTitle = recentCall.getNumber() + "@im.example";
                            msg.setSender(zangiContact.getName());
                            msg.setBody("+" + recentCall.getNumber());
                        } else {
                            if (recentCall.getNumber() != null) {
                                if (getStorageService().getRecent(recentCall.getNumber()) != null || getStorageService().getMessages(recentCall.getNumber(), 1, 0).size() > 0) {
                                    messageTitle = recentCall.getNumber() + "@im.example";
                                    msg.setBody("+" + recentCall.getNumber());
                                    msg.setSender("+" + recentCall.getNumber());
                                } else {
                                    if (recentCall.getName().length() == 0) {
                                        if (recentCall.getJid().substring(0, 1).equals("+")) {
                                            messageTitle = recentCall.getJid().substring(1, recentCall.getJid().length()) + "@im.example";
                                        } else {
                                            messageTitle = recentCall.getJid() + "@im.example";
                                        }
                                    } else {
                                        if (recentCall.getName().substring(0, 1).equals("+")) {
                                            messageTitle = recentCall.getName().substring(1, recentCall.getName().length()) + "@im.example";
                                        } else {
                                            messageTitle = recentCall.getJid() + "@im.example";
                                        }
                                    }
                                }
                            } else {
                                if (recentCall.getName().length() == 0) {
                                    if (recentCall.getJid().substring(0, 1).equals("+")) {
                                        messageTitle = recentCall.getJid().substring(1, recentCall.getJid().length()) + "@im.example";
                                    } else {
                                        messageTitle = recentCall.getJid() + "@im.example";
                                    }
                                } else {
                                    if (recentCall.getName().substring(0, 1).equals("+")) {
                                        messageTitle = recentCall.getJid().substring(1, recentCall.getJid().length()) + "@im.example";
                                    } else {
                                        messageTitle = recentCall.getJid() + "@im.example";
                                    }
                                }
                            }
                        }
                        msg.setTitle(messageTitle);
                        Intent chatIntent = new Intent(context, NavigationManagerActivity.class);
                        Intent callIntent = new Intent(context, CallingFragmentActivity.class);
                        PendingIntent chatPendingIntent;
                        // Same request code and target activity as a message notification for this
                        // conversation. The two therefore share one PendingIntent, and whichever
                        // is built later replaces its extras.
                        int chatRequestCode = messageTitle.hashCode();
                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callIntent.putExtra(AppConstants.CALLING_ACTION, msg.getBody());
                        chatIntent.putExtra(AppConstants.ZANGI_ACTION, 4);
                        chatIntent.putExtra(AppConstants.UNREAD_MSG_ACTION, msg);
                        chatIntent.putExtra(AppConstants.HIDE_CALL_NOTIFICATION, true);
                        // Each side carries its own hide flag, one on the chat intent and one on
                        // the call intent, so the screen opened can tell which notification
                        // started it.
                        callIntent.putExtra(AppConstants.HIDE_MSG_NOTIFICATION_FROM_MISSED, true);
                        chatPendingIntent = PendingIntent.getActivity(context, chatRequestCode, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The call button's pending intent uses the missed call code as its
                        // request code. Its extras are replaced by every later missed call
                        // notification.
                        callPendingIntent = PendingIntent.getActivity(context, action, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder = new NotificationCompat.Builder(context)
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setTicker(missedBody).setSmallIcon(icon)
                                .setAutoCancel(true)
                                .setColor(context.getResources().getColor(R.color.app_main_color))
                                .setContentTitle(missedBody)
                                .setContentIntent(missedCallIntent)
                                .setContentText(missedTitle)
                                .setLights(Color.BLUE, 100, 3000)
                                .addAction(R.drawable.notifications_call_button, context.getString(R.string.titel_call), callPendingIntent)
                                .addAction(R.drawable.notifications_message_button, context.getString(R.string.text_message), chatPendingIntent);
                    } else {
                        // Layout without actions and with empty content text, used when there is
                        // no usable caller title.
                        builder = new NotificationCompat.Builder(context)
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setTicker(missedBody)
                                .setSmallIcon(icon)
                                .setAutoCancel(true)
                                .setContentTitle(missedBody)
                                .setColor(context.getResources().getColor(R.color.app_main_color))
                                .setContentIntent(missedCallIntent)
                                .setContentText("")
                                .setLights(Color.BLUE, 100, 3000);
                    }
                    // As with messages, no sound is set while an audio or video session is active.
                    if (!AvSession.hasActiveSession()) {
                        builder.setSound(getDefaultSoundUri());
                    }
                    notification = builder.build();
                }
            }
            break;
            default:
                break;
        }
        // Null only when new-contact notifications are disabled.
        return notification;
    }

    /**
     * Uses the system default notification tone only when the message sound type preference is on
     * and the system has a default. Otherwise it uses the bundled resource tone.
     */
    private Uri getDefaultSoundUri() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        boolean setting = PreferenceHelper.getBoolean("com.zalrebex.wispapp.MESSAGE_SOUND_TYPE", false);
        if (!setting || uri == null) {
            uri = Uri.parse("android.resource://com.zalrebex.wispapp/2131558414");
        }
        return uri;
    }

    /**
     * Same choice as getDefaultSoundUri, but a group message reads the group sound type preference
     * and a personal message reads the message preference.
     */
    private Uri getMessageSoundUri(MsgNotification message) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        boolean isPersonSetting = PreferenceHelper.getBoolean("com.zalrebex.wispapp.MESSAGE_SOUND_TYPE", false);
        boolean isGroupSetting = PreferenceHelper.getBoolean("com.zalrebex.wispapp.GROUP_SOUND_TYPE", false);
        if (message.isGroup()) {
            if (!isGroupSetting || uri == null) {
                uri = Uri.parse("android.resource://com.zalrebex.wispapp/2131558414");
            }
        } else {
            if (!isPersonSetting || uri == null) {
                uri = Uri.parse("android.resource://com.zalrebex.wispapp/2131558414");
            }
        }
        return uri;
    }

    /**
     * Scales to a 40dp square, so a non-square source is stretched. Pixels outside the inscribed
     * circle are then cut away. A null input returns null.
     */
    private Bitmap makeCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = DisplayUtils.dpToPx(40);
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so only the circle drawn next has alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the source bitmap only where the opaque circle was drawn. The circle's grey
        // colour never shows; only its alpha matters.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Builds and shows notification
     *
     * @param resId      given notification type
     * @param icon       given icon to show
     * @param tickerText given ticker text
     * @param arg        given argument
     */
    private void showNotification(int resId, int icon, String tickerText, Object arg) {
        // A null result, such as disabled contact notifications, posts nothing and takes no wake
        // lock.
        Notification notification = buildNotification(resId, icon, tickerText, arg);
        if (notification == null) return;
        // message notifications are keyed by their conversation title
        int notificationId = resId == 19833893 ? ((MsgNotification) arg).getTitle().hashCode() : resId;
        notificationManager.notify(notificationId, notification);
        // Briefly holds a partial wake lock after posting, with a value of 100.
        ZangiApplication.acquirePartialWakeLock(100L);
    }

    /**
     * Timestamp of the last accepted message notification, shared by every caller. The initial -1
     * makes the first call always pass the throttle.
     */
    private static long lastMessageNotifyTime = -1;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private final static WispEngine instance = new WispEngine();
    }

    public static WispEngine getInstance() {
        // Also stores the singleton in the inherited instance field, so code going through the
        // base class sees the same object.
        instance = InstanceHolder.instance;
        return InstanceHolder.instance;
    }

    private WispEngine() {
        super();
        // Initialises the native wrapper with the data root. The static block has already
        // attempted to load the native library by this point.
        ZangiWrapper.init(appDataPath, null);
    }

    public void initialize() {
        startSecondary();
    }

    /**
     * Recomputes the sizes derived from the stored screen width, such as the sticker row width.
     */
    public void updateScreenMetrics(Activity activity) {
        int[] size = DisplayUtils.getScreenSize(activity);
        // Stores a quarter of the screen width as the sticker row width. For example 1080 px gives
        // 270.
        getConfigurationService().putInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", size[0] / 4);
    }

    /**
     * Draws a letter tile from the names and contact id, then crops it to a circle. The
     * notification builder later scales it to 40dp.
     */
    public Bitmap loadAvatar(String firstname, String lastname, long contactId) {
        LetterTileDrawer letterTileDrawer = new LetterTileDrawer(getContext(), true);
        return FileUtils.createCircleBitmap(letterTileDrawer.createTile(firstname, lastname, contactId), 0);
    }

    /**
     * Cancels the three call-related ids, then every notification the app posted, per-conversation
     * message ones included.
     */
    public void cancelAllNotifications() {
        notificationManager.cancel(19833892);
        notificationManager.cancel(19833898);
        notificationManager.cancel(19833899);
        notificationManager.cancelAll();
        cancelMessageNotification();
    }

    /**
     * Removes only the notification posted under the message code itself. Per-conversation message
     * notifications carry their title hash as id and are removed through hideNotification.
     */
    public void cancelMessageNotification() {
        notificationManager.cancel(19833893);
    }

    /**
     * Queries the contact's photo subdirectory for the thumbnail blob. It returns null when the
     * cursor is null, has no row or holds a null blob. The cursor is closed in every case.
     */
    public Bitmap loadContactPhoto(Context context, long id) {
        Bitmap photo = null;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        try {
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    photo = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photo;
    }

    public void hideNotification(String jid) {
        // A null or empty jid is ignored. Otherwise the jid's hash matches the id of a message
        // notification whose conversation title equals this jid.
        if (jid == null || "".equals(jid)) return;
        Logger.debug(TAG, "!!!!!hide notification jid=" + jid);
        Logger.debug(TAG, "!!!!!hide notification Id=" + jid.hashCode());
        notificationManager.cancel(jid.hashCode());
    }

    public void cancelMissedCalls() {
        notificationManager.cancel(19833899);
    }

    /**
     * Posts the plain notification that opens the main screen with the no-balance text as its
     * ticker.
     */
    public void handleNoCredit() {
        showNotification(19833895, R.drawable.call_notification_icon, getContext().getString(R.string.not_balnce_in_call), null);
    }

    /**
     * Returns the calling notification without posting it. The caller decides where it is shown.
     */
    public Notification createCallingNotification(int icon, String contactName) {
        return buildNotification(19833892, icon, contactName, null);
    }

    /**
     * Same as createCallingNotification but with the ongoing call code, so it gets its own pending
     * intent.
     */
    public Notification createOngoingCallNotification(int icon, String contactName) {
        return buildNotification(19833898, icon, contactName, null);
    }

    public void cancelStaleCallNotifications() {
        // Leaves both call notifications alone while a session is still active, so a live call
        // keeps its notification.
        if (!AvSession.hasActiveSession()) {
            notificationManager.cancel(19833892);
            notificationManager.cancel(19833898);
        }
    }

    public void showContactNotification(int icon, String text, ZangiContact contact) {
        // Contact notifications all share one id, so a newer one replaces the previous one.
        showNotification(19833897, icon, text, contact);
    }

    public void showMissedCallNotification(int icon, Object obj) {
        // Removes the notification posted with tag "1" and id 0 before showing the missed call
        // one.
        notificationManager.cancel("1", 0);
        showNotification(19833899, icon, null, obj);
    }

    public void showMessageNotification(int icon, Object obj) {
        // Throttle: a call within 1000 ms of the last accepted one is dropped. For example, last
        // at 10000 and now at 10600 gives 600, which returns early. The timestamp moves only when
        // a call passes.
        long timer = System.currentTimeMillis() - lastMessageNotifyTime;
        if (timer < 1000) {
            return;
        }
        // Removes the notification posted with tag "0" and id 0 before the new message
        // notification is shown.
        notificationManager.cancel("0", 0);
        lastMessageNotifyTime = System.currentTimeMillis();
        showNotification(19833893, icon, null, obj);
    }

    /**
     * Returns the service that opens the app's screens
     *
     * @return screen service
     */
    public ScreenService getScreenService() {
        // Created lazily on first use. This getter is not synchronized, unlike the local storage
        // and display controller getters.
        if (screenService == null) {
            screenService = new NavigationManager();
        }
        return screenService;
    }

    /**
     * Returns local storage
     *
     * @return local storage
     */
    public LocalStorage getLocalStorage() {
        // Double-checked locking. The volatile field is read once into a local, and the class lock
        // is taken only while the storage is still missing, so exactly one instance is built.
        LocalStorage localStorage = this.localStorage;
        if (localStorage == null) {
            synchronized (WispEngine.class) {
                localStorage = this.localStorage;
                if (localStorage == null) {
                    localStorage = new VoiceMessageManager(ZangiApplication.getContext());
                    this.localStorage = localStorage;
                }
            }
        }
        return localStorage;
    }

    /**
     * Returns the in-call proximity screen control
     */
    public synchronized DisplayController getDisplayController() {
        // Synchronized on the engine, so concurrent callers get the same controller.
        if (displayController == null) {
            displayController = new DisplayController();
        }
        return displayController;
    }

    @Override
    public Class<? extends ZangiNativeService> getNativeServiceClass() {
        return NativeService.class;
    }

    @Override
    public synchronized void setBackgroundMode(boolean value) {
        // The session may be null when no call is active. The video and mixer steps are then
        // skipped.
        AvSession session = AvSession.getActiveSession();
        // The work runs only on an actual change: pause video, swap alarms, mute the mixer, pause
        // the camera. The inherited setter is still called every time.
        if (backgroundMode != value) {
            if (session != null) {
                session.setVideoPaused(value);
            }
            if (getAlarmReceiver() != null) {
                if (value) {
                    // Going to background cancels the foreground alarm before scheduling the
                    // background one, so only one keep-alive alarm is active.
                    getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
                    getAlarmReceiver().setAlarmIntentBackground(ZangiApplication.getContext());
                } else {
                    getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
                    getAlarmReceiver().setAlarmIntentForeground(ZangiApplication.getContext());
                }
            }
            if (session != null) {
                session.setMixerMuted(value);
            }
            CameraManager.setPaused(value);
        }
        super.setBackgroundMode(value);
    }

    public void cancelCallNotifications() {
        notificationManager.cancel(19833892);
        notificationManager.cancel(19833898);
    }

    public void cancelContactNotifications() {
        notificationManager.cancel(19833897);
    }

    public void setAlarmReceiver(AlarmReceiver alarmReceiver) {
        this.alarmReceiver = alarmReceiver;
        // Schedules the alarm matching the current mode right away, so a receiver set after a mode
        // change still runs the right alarm.
        if (backgroundMode) {
            getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
            getAlarmReceiver().setAlarmIntentBackground(ZangiApplication.getContext());
        } else {
            getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
            getAlarmReceiver().setAlarmIntentForeground(ZangiApplication.getContext());
        }
    }

    public AlarmReceiver getAlarmReceiver() {
        return alarmReceiver;
    }

    /**
     * Stops the keep-alive alarms and drops the notifications, so nothing reconnects for the old
     * account.
     */
    public void reset() {
        // Cancels both alarms and drops the receiver. Later setBackgroundMode calls skip the alarm
        // swap until a new receiver is set.
        if (alarmReceiver != null) {
            alarmReceiver.cancelAlarmForeground(ZangiApplication.getContext());
            alarmReceiver.cancelAlarmBackground(ZangiApplication.getContext());
            alarmReceiver = null;
        }
        cancelAllNotifications();
    }

}
