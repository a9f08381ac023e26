/*
 * Base class for the app's activities that gives subclasses shortcut getters to services held by
 * the WispEngine singleton and applies shared lifecycle behaviour. Before any resources are read,
 * attachBaseContext swaps in a context whose locale comes from the stored language setting, or
 * from the system language when that setting is "default". The font scale of that context comes
 * from a stored value. Broadcast receivers registered through the activity are tracked in a set so
 * onDestroy can unregister any that are still left. Back from HomeActivity goes to the launcher,
 * each resume reports the activity to the engine, and permission results go to the application
 * class.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.service.ContactManager;
import com.zalrebex.zangi.core.service.ConnectionManager;
import com.zalrebex.zangi.core.service.CounterManager;
import com.zalrebex.zangi.core.service.DatabaseManager;
import com.zalrebex.zangi.core.service.MessageManager;
import com.zalrebex.zangi.core.service.PreferenceStore;
import com.zalrebex.zangi.core.service.RecentManager;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.HashSet;
import java.util.Locale;

public abstract class AbstractZangiActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by all activities. Each onCreate overwrites it with that activity's
     * local class name, so the tag reflects whichever activity was created last.
     */
    protected static String TAG = AbstractZangiActivity.class.getCanonicalName();
    /**
     * Request code passed with the insert-contact intent in startNativeContactActivity; the result
     * comes back to the calling activity under this code.
     */
    protected static final int PICK_CONTACT = 0x3D41;
    /**
     * A HashSet, so registering the same receiver twice keeps one entry and onDestroy unregisters
     * it once.
     */
    HashSet<BroadcastReceiver> receivers = new HashSet<BroadcastReceiver>();

    protected AbstractZangiActivity() {
    }

    /**
     * Each getter re-reads the engine singleton on every call instead of caching it.
     */
    protected WispEngine getEngine() {
        return WispEngine.getInstance();
    }

    protected ScreenService getScreenService() {
        return getEngine().getScreenService();
    }

    protected PreferenceStore getConfigurationService() {
        return WispEngine.getInstance().getConfigurationService();
    }

    protected DatabaseManager getStorageService() {
        return WispEngine.getInstance().getStorageService();
    }

    protected ConnectionManager getSignallingService() {
        return getEngine().getConnectionManager();
    }

    protected ContactManager getContactService() {
        return getEngine().getContactService();
    }

    protected RecentManager getRecentService() {
        return getEngine().getRecentService();
    }

    protected MessageManager getMessagingService() {
        return getEngine().getMessagingService();
    }

    protected CounterManager getSoundService() {
        return getEngine().getSoundService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getLocalClassName();
        ImageLoader.initImageCache(getSupportFragmentManager(), 0.05f);
        Logger.info(TAG, "!!!!!onCreate");
        // Enter animation pair for this activity; onPause sets the matching exit pair.
        overridePendingTransition(R.anim.right_in_short, R.anim.fade_out_short);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the engine and its configuration service must already be usable
        // here. The "default" fallback means no language has been stored.
        String language = getEngine().getConfigurationService().getString(AppConstants.LANGUAGE_CODE, "default");
        if (!language.equals("default")) {
            newBase = setLocale(newBase, language);
        } else {
            // Without a stored choice, use the device's system language rather than
            // Locale.getDefault(), because setLocale changes the process default and that may no
            // longer match the device.
            newBase = setLocale(newBase, Resources.getSystem().getConfiguration().locale.getLanguage());
        }
        // The wrapped context must reach super here, because this is where the activity's base
        // context is fixed.
        super.attachBaseContext(newBase);
    }

    /**
     * Returns a context localized to languageCode; for example, "en" gives new Locale("en"). It
     * also sets the JVM default locale for the whole process.
     */
    public static Context setLocale(Context context, String languageCode) {

        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);

        Configuration configuration = context.getApplicationContext().getResources().getConfiguration();
        configuration.locale = locale;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Layout direction follows the locale so right-to-left languages mirror layouts; this
            // call exists only from API 17.
            configuration.setLayoutDirection(locale);
        }

        // A stored FONT_SCALE_SIZE overrides the system font scale. The current fontScale is
        // passed as the fallback, so it is kept when nothing is stored.
        configuration.fontScale = WispEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", configuration.fontScale);

        // From API 25 a new context carrying the configuration is created and returned. Below
        // that, the application resources are updated in place and the original context is
        // returned.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            context = context.createConfigurationContext(configuration);
        } else {
            context.getApplicationContext().getResources().updateConfiguration(configuration, null);
        }

        return context;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Our key handling runs first; the framework's default handling runs only if
        // processKeyDown returns false.
        return processKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when the key is consumed. Back without repeat is consumed unless the current
     * screen is HOME_T1. Volume keys are never consumed and are only logged on AV_T. Menu without
     * repeat is consumed.
     */
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (TAG != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                    && BaseActionFragment.getCurrentScreen() != BaseActionFragment.ScreenType.HOME_T1) {
                // In HomeActivity, Back sends the app to the launcher instead of finishing it;
                // other activities get normal back handling.
                if (this instanceof HomeActivity) {
                    goToBackground();

                    return true;
                } else {
                        onBackPressed();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (BaseActionFragment.getCurrentScreen() == BaseActionFragment.ScreenType.AV_T) {
                    Logger.debug(TAG, "intercepting volume changed event");
                }
                // Returning false lets the system still change the volume.
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {

                // Consumed so the default menu key handling does not run.
                return true;

            }
        }
        return false;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The receiver is recorded before super registers it, so the set holds it even if
        // registration throws.
        receivers.add(receiver);
        return super.registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "!!!!!onDestroy");
        for (BroadcastReceiver br : receivers) {
            try {
                // Passing true keeps the set unchanged while it is iterated, because removing
                // inside the loop would throw ConcurrentModificationException. The set is cleared
                // after the loop instead.
                unregisterReceiver(br, true);
            } catch (Throwable e) {
                // Failures are logged per receiver so one failure does not stop the rest from
                // being unregistered.
                Logger.error(TAG, e.getMessage() + br);
            }
        }
        receivers.clear();
    }

    public boolean isReceiverRegistered(BroadcastReceiver br) {
        return receivers.contains(br);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        unregisterReceiver(receiver, false);
    }

    /**
     * Unregistering a receiver the system does not know throws IllegalArgumentException, which is
     * logged and ignored. The receiver is still removed from the set unless this call comes from
     * onDestroy.
     */
    public void unregisterReceiver(BroadcastReceiver receiver, boolean onDestroy) {
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "!!!!!Can't remove receiver " + receiver + e.getMessage() + " onDestroy=" + onDestroy);
        }
        if (!onDestroy) {
            receivers.remove(receiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "!!!!!onResume");
        // Each resume makes this the engine's current activity, so the most recently resumed
        // activity wins.
        getEngine().setActivity(this);
    }

    @Override
    protected void onPause() {
        // Exit animation pair, mirroring the enter pair set in onCreate.
        overridePendingTransition(R.anim.fade_in_short, R.anim.rigth_out_short);
        super.onPause();
        Logger.info(TAG, "!!!!!onPause");
    }

    /**
     * Opens the system insert-contact screen pre-filled with the number. A display name is added
     * only when the number, normalized without its plus sign, is non-null and matches a stored
     * profile.
     */
    public static void startNativeContactActivity(Activity act, String number) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        // The intent already holds the raw number, so this normalization affects only the profile
        // lookup.
        number = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), true);
        if (number != null) {
            Profile profile = WispEngine.getInstance().getProfileManager().getStoredProfile(number);
            if (profile != null) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, ProfileService.buildDisplayName(profile, ""));
            }
        }
        // Asks the contacts screen to close after saving and return to the caller.
        intent.putExtra("finishActivityOnSaveCompleted", true);

        act.startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.info(TAG, "!!!!!!!!LOW MEMORY!!!!!!!!");

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.info(TAG, "!!!!!!!!TRIM ON LOW MEMORY!!!!!!!! level = " + level);

    }

    /**
     * Starts the launcher from the engine's context, which need not be an activity;
     * FLAG_ACTIVITY_NEW_TASK is required for that.
     */
    public static void goToBackground() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startMain.putExtra("EXIT", true);
        WispEngine.getInstance().getContext().startActivity(startMain);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Does not call super; every permission result goes to the application class together with
        // this activity.
        ZangiApplication.onPermissionActivityResult(this, requestCode, permissions, grantResults);
    }
}
