/*
 * Static access point for application-wide state. onCreate records the instance and application
 * context and registers a foreground listener that flips the background flag; the static helpers
 * read that state later. getContext falls back to the instance's application context when onCreate
 * has not stored one yet, and the audio, connectivity and power helpers all go through it. Every
 * permission helper funnels into havePermissions, which either asks for the missing permissions
 * or, when onPermissionActivityResult has recorded all of them as refused for good, opens the
 * app's settings page. There are two timed, unreferenced wake locks, plus one power lock that
 * stays held until released explicitly.
 */
package com.zalrebex.zangi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zalrebex.zangi.core.audio.HistoryStore;
import com.zalrebex.zangi.core.service.ItemManager;
import com.zalrebex.zangi.core.util.ForegroundTracker;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application base: holds the application context, the shared executor and main-thread handler,
 * wake locks, permission checks and device facts used across the app.
 */
public class ZangiApplication extends Application {
    private static final String TAG = ZangiApplication.class.getCanonicalName();

    /**
     * Each permission combination gets its own request code, which comes back with the result
     * handed to onPermissionActivityResult.
     */
    private static final int REQUEST_CALL_AND_SMS = 1001;
    private static final int REQUEST_CAMERA_AND_STORAGE = 1002;
    private static final int REQUEST_CAMERA_AND_RECORD = 1003;
    private static final int REQUEST_MIC = 1004;
    private static final int REQUEST_MIC_AND_STORAGE = 1005;
    private static final int REQUEST_CONTACTS = 1006;
    private static final int REQUEST_STORAGE = 1007;
    private static final int REQUEST_LOCATION = 1008;
    private static final int REQUEST_STORAGE_AND_CONTACTS = 1010;

    /**
     * Set in the constructor and again in onCreate, so getInstance works as soon as the
     * application object exists.
     */
    private static ZangiApplication instance;
    /**
     * Null until onCreate stores it, unless getContext has already filled it from instance.
     */
    private static Context context;

    // Created with the class, so work can be queued before onCreate runs.
    private static final ExecutorService mainExecutor = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors() * 2));
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts true and is changed only by the listener registered in onCreate. It is volatile
     * because any thread reads it without a lock.
     */
    private static volatile boolean appInBackground = true;
    /**
     * Created lazily by acquirePowerLock and reused afterwards. Both lock methods synchronize on
     * the class.
     */
    private static PowerManager.WakeLock powerLock;
    /**
     * -1 means not yet measured. getComputingPower fills it on the first call and returns the
     * cached value after that.
     */
    private static int computingPower = -1;
    // Permissions the user refused with "don't ask again"; asking for them opens the app settings.
    private static final Set<String> blockedPermissions = new HashSet<String>();

    /**
     * Created and started on first use by getZangiCommonStorageService, under the instance lock.
     */
    private ItemManager commonStorageService;
    /**
     * Guarded by the instance monitor: setAudioTrack is synchronized, and isAudioRecreateRequired
     * locks on instance, so both use the same lock.
     */
    private AudioTrack audioTrack;

    /**
     * Storing the instance here lets getInstance and getContext work even for code that runs
     * before onCreate.
     */
    public ZangiApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // From here on, getContext returns this stored value without touching instance.
        context = getApplicationContext();
        // Keeps appInBackground in step with activities entering and leaving the foreground.
        ForegroundTracker.getInstance(this).addListener(new ForegroundTracker.ForegroundListener() {
            @Override
            public void onForeground(Activity activity) {
                appInBackground = false;
            }

            @Override
            public void onBackground(Activity activity) {
                appInBackground = true;
            }
        });
    }

    public static ZangiApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        if (context == null && instance != null) {
            context = instance.getApplicationContext();
        }
        return context;
    }

    /**
     * Synchronized, so two threads asking at once cannot create and start two stores. start runs
     * once, before the store is handed out.
     */
    public synchronized ItemManager getZangiCommonStorageService() {
        if (commonStorageService == null) {
            commonStorageService = new HistoryStore();
            commonStorageService.start();
        }
        return commonStorageService;
    }

    /**
     * Keeps the audio track currently playing, so a route change can tell whether it must be
     * rebuilt.
     */
    public synchronized void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    /**
     * A playing track keeps its old output after a route change, so it must be recreated.
     */
    public static boolean isAudioRecreateRequired() {
        // Before the application object exists there is no track to recreate.
        if (instance == null) {
            return false;
        }
        synchronized (instance) {
            AudioTrack track = instance.audioTrack;
            // Only a track that is both initialized and currently playing counts. A paused or
            // stopped track gives false.
            return track != null && track.getState() == AudioTrack.STATE_INITIALIZED
                    && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }
    }

    /**
     * The one background executor of the app.
     */
    public static ExecutorService getMainExecutorService() {
        return mainExecutor;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean isAppInBackground() {
        return appInBackground;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both lead to null here, and so to
        // false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Device description sent with the push registration and the log report.
     */
    public static String getModelSDKString() {
        // Manufacturer, model, release name and API level joined by spaces, for example "Maker
        // Model Android 9 SDK 28".
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT;
    }

    @SuppressWarnings("deprecation")
    public static boolean isDeviceScreenOn() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return false;
        }
        // isInteractive is used from API 20 (KITKAT_WATCH) onwards; older devices fall back to the
        // deprecated isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
    }

    /**
     * Sum of the cores' top clock rates in kHz (4 cores at 1.5 GHz give 6000000); 1 GHz is assumed
     * for a core whose rate cannot be read.
     */
    public static synchronized int getComputingPower() {
        // Measured only once per process; later calls return the cached sum.
        if (computingPower < 0) {
            int cores = Runtime.getRuntime().availableProcessors();
            long power = 0;
            for (int i = 0; i < cores; i++) {
                // The 1000000 kHz default stays when the file is missing, empty or not a number.
                // An empty file makes readLine return null, and the resulting exception lands in
                // the same catch.
                long freq = 1000000;
                try {
                    BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"));
                    try {
                        freq = Long.parseLong(reader.readLine().trim());
                    } finally {
                        // Closed in finally, so a parse failure does not leave the file open.
                        reader.close();
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "cpu" + i + " max freq not readable");
                }
                power += freq;
            }
            // The long sum is clamped before the cast. For example, 8 cores at 3 GHz sum to
            // 24000000, far below Integer.MAX_VALUE.
            computingPower = (int) Math.min(Integer.MAX_VALUE, power);
        }
        return computingPower;
    }

    /**
     * Keeps the CPU awake for the given time.
     */
    public static void acquirePartialWakeLock(long timeout) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A new lock on every call, not kept anywhere. With reference counting off and a timeout,
        // it lets go by itself when the time runs out.
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zangi:partial");
        lock.setReferenceCounted(false);
        lock.acquire(timeout);
    }

    /**
     * Turns the screen on and keeps it on for the given time.
     */
    @SuppressWarnings("deprecation")
    public static void acquireFullWakeLock(long timeout) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
        // keeps it on a little longer after the timeout ends.
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "zangi:full");
        lock.setReferenceCounted(false);
        lock.acquire(timeout);
    }

    /**
     * Keeps the CPU awake until releasePowerLock(), e.g. for the length of a call.
     */
    public static synchronized void acquirePowerLock() {
        // One lock object serves the whole process. Because it is not reference-counted, a single
        // releasePowerLock undoes any number of acquirePowerLock calls.
        if (powerLock == null) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            powerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zangi:power");
            powerLock.setReferenceCounted(false);
        }
        if (!powerLock.isHeld()) {
            // Acquired with no timeout, so it stays held until releasePowerLock.
            powerLock.acquire();
        }
    }

    public static synchronized void releasePowerLock() {
        // Does nothing when the lock was never created or is not currently held.
        if (powerLock != null && powerLock.isHeld()) {
            powerLock.release();
        }
    }

    /*********** Permissions: true when granted; with request set, missing ones are asked for ***********/

    public static boolean haveStoragePermission(Context context, boolean request) {
        return havePermissions(context, request, REQUEST_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean haveContactsPermission(Context context, boolean request) {
        return havePermissions(context, request, REQUEST_CONTACTS, Manifest.permission.READ_CONTACTS);
    }

    public static boolean haveMicPermission(Context context, boolean request) {
        return havePermissions(context, request, REQUEST_MIC, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean haveLocationPermission(Context context, boolean request) {
        return havePermissions(context, request, REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean haveCallAndSmsPermission(Context context, boolean request) {
        // Returns true only when all three are granted; only the missing ones are asked for.
        return havePermissions(context, request, REQUEST_CALL_AND_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
    }

    public static boolean haveCameraAndStoragePermission(Context context, boolean request) {
        return havePermissions(context, request, REQUEST_CAMERA_AND_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean haveCameraAndRecordPermission(Context context, boolean request) {
        return havePermissions(context, request, REQUEST_CAMERA_AND_RECORD, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean haveMicAndStoragePermission(Context context, boolean request) {
        return havePermissions(context, request, REQUEST_MIC_AND_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * When nothing can be asked (no activity to ask from), cancelListener is told so the caller
     * can go on.
     */
    public static boolean haveStorageAndContactsPermission(Context context, boolean request, DialogInterface.OnCancelListener cancelListener) {
        boolean granted = havePermissions(context, request, REQUEST_STORAGE_AND_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // Fires only when a request was wanted but the context is not an Activity, so no dialog
        // could be shown. The listener receives a null dialog.
        if (!granted && request && !(context instanceof Activity) && cancelListener != null) {
            cancelListener.onCancel(null);
        }
        return granted;
    }

    private static boolean havePermissions(Context context, boolean request, int requestCode, String... permissions) {
        // A null context falls back to the application context, which is not an Activity, so in
        // that case nothing is requested.
        if (context == null) {
            context = getContext();
        }
        // Collects just the permissions not yet granted, so the request asks only for those.
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request && context instanceof Activity) {
            Activity activity = (Activity) context;
            boolean blocked;
            synchronized (blockedPermissions) {
                // Settings open only when every missing permission is blocked. If even one can
                // still be asked, the system dialog is shown for all of them; for example, camera
                // blocked and storage never asked still produces a dialog.
                blocked = blockedPermissions.containsAll(missing);
            }
            if (blocked) {
                // The app details settings page, addressed by this app's package name, where the
                // user can grant permissions by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            } else {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
            }
        }
        // Returns false whenever anything is missing, even if a request was just started. The
        // outcome arrives later through the permission result.
        return false;
    }

    /**
     * Shared handler for permission results: permissions refused for good are remembered, so the
     * next request opens the app settings instead.
     */
    public static void onPermissionActivityResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        synchronized (blockedPermissions) {
            // Walks both arrays in step and stops at the shorter one, so mismatched lengths never
            // index past either array.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // A grant clears any earlier block on that permission.
                    blockedPermissions.remove(permissions[i]);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    // A denial with the rationale flag off means the system will no longer show
                    // the dialog, so the permission is remembered as blocked. A plain denial
                    // leaves it askable.
                    blockedPermissions.add(permissions[i]);
                }
            }
        }
        Logger.debug(TAG, "permission result " + requestCode);
    }
}
