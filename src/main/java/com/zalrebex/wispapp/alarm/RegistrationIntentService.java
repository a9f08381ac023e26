/*
 * Records a push registration token in the preference store, together with the app version code,
 * the SDK level and an expiry time six days ahead. It then reports the token to the HTTP service
 * client. An IOException from that report is only logged, so the stored values stay in place even
 * when the server was not reached. The app version comes from the package manager for this app's
 * own package.
 */
package com.zalrebex.wispapp.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.service.PreferenceStore;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PrefKeys;

import java.io.IOException;

public class RegistrationIntentService extends IntentService
{

	private static final String TAG = "RegistrationIntentService";

	private static final String[] TOPICS = { "global" };

	/**
	 * 1000 * 3600 * 24 * 6 = 518,400,000 ms, six days; this is computed in int arithmetic, which
	 * still fits below the int limit.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 6;

	public RegistrationIntentService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{}

	private void saveNewDeviceToken(String token)
	{
		PreferenceStore preferenceStore = WispEngine.getInstance().getConfigurationService();
		int currentAppVersion = getAppVersion(getApplicationContext());
		Logger.info(TAG, "GCM Saving regId= on app version " + currentAppVersion);
		preferenceStore.putString(PrefKeys.REGISTRATION_ID, token, true);
		preferenceStore.putInt(PrefKeys.APP_VERSION, currentAppVersion, true);

		preferenceStore.putInt(PrefKeys.SDK_VERSION, Build.VERSION.SDK_INT, true);

		// For example, saving at time t stores t + 518,400,000 as the server expiration time.
		long expiration = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

		Logger.info(TAG, "GCM Saved regId=" + preferenceStore.getString(PrefKeys.REGISTRATION_ID, null));
		preferenceStore.putLong(PrefKeys.SERVER_EXPIRATION_TIME_MS, expiration, true);
		try
		{
			Logger.info(TAG, "AppHTTPServices.getInstance().registerPushNotification(regId)");
			// Runs after every preference write, so a failed network call leaves the stored token,
			// versions and expiry unchanged.
			HttpServiceClient.getInstance().registerPushNotification(token, "4.3.5", ZangiApplication.getModelSDKString());
		}
		catch (IOException ioex)
		{
			Logger.info(TAG, "Unable register GCM ID to App");

		}
	}

	/**
	 * Get the current application version build code
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			// Flags 0 ask for no extra package details; only versionCode is read.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
