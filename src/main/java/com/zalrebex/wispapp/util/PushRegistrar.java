/*
 * Registers the device's Firebase Cloud Messaging token with the app's server from a background
 * thread. A cached token in the PreferenceStore counts only while the stored app version code, SDK
 * level and expiry time still match. If the cached token is missing or differs from the current
 * FCM token, the thread retries the upload until the client is marked registered and the server
 * accepts it. A successful upload stores the token, the version code, the SDK level and a new
 * expiry time, which the next getStoredRegId call checks.
 */
package com.zalrebex.wispapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.PreferenceStore;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PrefKeys;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class PushRegistrar {
    private static final String logTag = PushRegistrar.class.getCanonicalName();

    public static void registerForPush(final Context context) {
    	// The thread starts on API level 23 (M) and above without checking Play Services. Below
    	// that, it starts only when Play Services reports SUCCESS.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
        Thread thread = new Thread("FCM Register Push") {
            long retryDelayMs = 10000L;
            int attemptCount =  0;
            public void run() {
                // Both the stored token and the FCM token are read on the worker thread, so the
                // caller does not block on them.
                String storedRegId = getStoredRegId(context);
                String fetchedRegId = fetchFcmToken(context);

                Logger.info(logTag, "FCM Register Push Thread start");
                // The server is contacted only when the stored token is missing, stale or
                // different from the fetched one. Otherwise the thread logs and ends.
                if (storedRegId == null || !storedRegId.equals(fetchedRegId)) {

                    // There are at most 10 attempts. Each failed or skipped attempt waits
                    // retryDelayMs × attemptCount, which is 10 s, then 20 s, and so on up to 100
                    // s. Together that adds up to about 550 s before giving up.
                    for (int i = 0; i < 10; i++) { // try some times, waiting longer after each attempt
                        // The isRegistred flag is read again on every attempt, so the upload waits
                        // until the client registration elsewhere sets it.
                        boolean isRegistred = AppServices.getInstance().getConfigurationService().getBoolean("isRegistred", false);
                        attemptCount++;
                        if (!isRegistred) {
                            Logger.info(logTag, "FCM device ID Client is not yet registered");
                        } else if (fetchedRegId != null && isRegistred) {
                            ServiceResult<String> result = sendRegIdToServer(context, fetchedRegId);

                            if (result != null && result.isOk()) {
                            	Logger.info(logTag, "FCM device ID Successfully registered");
                                break;
                            }
                            Logger.info(logTag, "FCM device ID NOT registered!!!!!");
                        } else {
                            // This is reached only when the client is registered but no token was
                            // obtained, so the token is fetched again for the next attempt.
                            fetchedRegId = fetchFcmToken(context);
                        }

                        synchronized (this) {
                            try {
                                // The wait is on the thread object with no notify shown here, so
                                // it is a timed sleep. An interrupt is logged and the loop goes on
                                // to the next attempt.
                                this.wait(retryDelayMs * attemptCount);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
                Logger.info(logTag, "FCM Register Push Thread stop");
            }
        };
        thread.start();
    }
    }

    /**
     * Returns null when no token is stored, or when the stored version code or SDK level differs
     * from the current ones, or when the registration has expired. Any of these makes
     * registerForPush upload again.
     */
    private static String getStoredRegId(Context context) {
        PreferenceStore storeService = WispEngine.getInstance().getConfigurationService();

        String regId = storeService.getString(PrefKeys.REGISTRATION_ID, null);

        if (regId == null) {
            
        	Logger.info(logTag, "Registration not found.");
        } else {
            // Integer.MIN_VALUE as a default means an entry with no stored version never matches
            // the current one.
            int registeredVersion = storeService.getInt(PrefKeys.APP_VERSION, Integer.MIN_VALUE);
            int registeredSdkVersion = storeService.getInt(PrefKeys.SDK_VERSION, Integer.MIN_VALUE);

            int currentVersion = getAppVersionCode(context);
            if (registeredVersion != currentVersion || registeredSdkVersion != Build.VERSION.SDK_INT || isRegistrationExpired()) {
            	Logger.info(logTag, "App version changed or registration expired.");
                regId = null;
            }
        }

        Logger.info(logTag, "FCM reg ID from config service=" + regId);
        return regId;
    }

    private static String fetchFcmToken(Context context) {
        String regId = null;
        try {
            // Any exception is logged and turns into a null token, so the caller goes on with
            // null.
            regId = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            Logger.error(logTag, "FCM.getToken failed\n" + e.getMessage());
        }
        Logger.info(logTag, "Device registered, reg ID from FCM=" + regId);
        return regId;
    }

    /**
     * The default of -1 means that when no expiry time is stored, the registration always counts
     * as expired.
     */
    private static boolean isRegistrationExpired() {
        long expirationTime = WispEngine.getInstance().getConfigurationService().getLong(PrefKeys.SERVER_EXPIRATION_TIME_MS, -1L);
        return System.currentTimeMillis() > expirationTime;
    }
    
    /**
     * The PreferenceStore is changed only when the server returns an ok result. An IOException or
     * a failed result leaves the stored values as they were and returns null or that failed
     * result.
     */
    private static ServiceResult<String> sendRegIdToServer(final Context context, final String regId) {
        ServiceResult<String> result = null;
        final PreferenceStore storeService = WispEngine.getInstance().getConfigurationService();
        int appVersion = getAppVersionCode(context);
        
        try {
        	Logger.info(logTag, "AppHTTPServices.getInstance().registerPushNotification(regId)");
        	result = HttpServiceClient.getInstance().registerPushNotification(regId, "4.3.5", ZangiApplication.getModelSDKString());
        } catch (IOException e) {
        	Logger.info(logTag, "Unable register GCM ID to App");
        }

        if (result != null && result.isOk()) {
        	Logger.info(logTag, "GCM Saving regId= on app version " + appVersion);
        	storeService.putString(PrefKeys.REGISTRATION_ID, regId, true);
        	storeService.putInt(PrefKeys.APP_VERSION, appVersion, true);
        	storeService.putInt(PrefKeys.SDK_VERSION, Build.VERSION.SDK_INT, true);
        	// registration expires after six days
        	long expirationTime = System.currentTimeMillis() + 518400000L;
        	Logger.info(logTag, "GCM Saved regId=" + storeService.getString(PrefKeys.REGISTRATION_ID, null));
        	storeService.putLong(PrefKeys.SERVER_EXPIRATION_TIME_MS, expirationTime, true);
        }
        
        return result;
    }

    /**
     * A missing package name becomes an unchecked RuntimeException, which would end the
     * registration thread.
     */
    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
