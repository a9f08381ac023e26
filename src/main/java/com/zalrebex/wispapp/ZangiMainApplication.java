/*
 * Extends the shared application class with startup work, analytics trackers, low-memory
 * signalling, icon badges, Facebook logout and a Play Services check. At startup it queues a load
 * of the default background bitmap on the shared executor, after which static getters hand out the
 * bitmap and its path. Until that load finishes, the getters return null and an empty path. The
 * bitmap and path are updated together under bgLocker, so readers always see a matching pair.
 */
package com.zalrebex.wispapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.b.a.v;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ZangiMainApplication extends ZangiApplication {
	public static enum TrackerType {
		APP_TRACKER, GLOBAL_TRACKER
	};

	private static final String TAG = ZangiMainApplication.class
			.getCanonicalName();

	private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
	private static final int MINT_LOG_LINES_COUNT = 1000;
	private static Bitmap defBg = null;
	private  static  String defBgPath="";
	private static final Object bgLocker=new Object();

	public ZangiMainApplication() {
		super();
        Logger.debug(TAG, "AppMainApplication");
	}

	@Override
	public void onCreate() {
		try {
			// Forces the AsyncTask class to load here during startup; any failure is swallowed so
			// startup goes on.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}

        /* Init mint logger */
        v.a(this, MINT_API_KEY);
        v.a(true);
        v.a(MINT_LOG_LINES_COUNT);

		// Returns at once; decoding happens on the executor, not on this thread.
		loadDefaultBackgroundRunnable();
		super.onCreate();
	}

    private Map<TrackerType, Tracker> mTrackers = new HashMap<TrackerType, Tracker>();

    /**
     * Synchronized so concurrent callers for one type share a single Tracker, built once and
     * cached for the life of the application. Any type other than APP_TRACKER uses the global
     * tracker configuration.
     */
    synchronized public Tracker getTracker(TrackerType trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if (trackerId == TrackerType.APP_TRACKER) {
                tracker = analytics.newTracker(R.xml.app_tracker);
            } else {
                tracker = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, tracker);

        }
        return mTrackers.get(trackerId);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lets any registered receiver react to the low-memory signal.
        Intent intent = new Intent("com.zalrebex.wispapp.APPLICATION_LOW_MEMORY");
        sendBroadcast(intent);
        Logger.error(TAG, "!!!!!!!!!!!!!!!!!!!!!!APPLICATION_LOW_MEMORY!!!!!!!!!!!!!!!!!!!!!!");
    }
    
    /**
     * Badge is unread messages plus the stored missed-call count (default 0), e.g. 3 unread and 2
     * missed give 5. A null context does nothing, and the try only covers submitting the task, not
     * errors inside it.
     */
    public static void setAppIconBadge(final Context context) {
    	try {
			if (context != null) {
	    		final Runnable r = new Runnable() {
					@Override
					public void run() {
						int badge = WispEngine.getInstance().getStorageService().getUnreadCount() + WispEngine.getInstance().getConfigurationService().getInt(AppConstants.MISSED_CALLS_LABEL, 0);
						ShortcutBadger.applyCount(context, badge);
						Logger.debug(TAG, "badge set to " + String.valueOf(badge));
					}
				};
				
				ZangiApplication.getMainExecutorService().execute(r);
	    	} 
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
    }
    public static void loadDefaultBackgroundRunnable(){
		try {
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					loadDefaultBackground();
				}
			};
			ZangiApplication.getMainExecutorService().execute(r);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}


	private  static void loadDefaultBackground(){
		// The stored setting is read first; the configuration value, defaulting to "a003.jpg", is
		// passed as its fallback.
		String defBgPath= WispEngine.getInstance().getStorageService().getStringSetting("DEFAULT_BACKGROUND_PATH",WispEngine.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a003.jpg") );
		Bitmap bmp=FileUtils.decodeBitmap( defBgPath,false);
		// Decoding happens before taking the lock, so readers are only blocked for the two
		// assignments.
		synchronized (bgLocker) {
			// The local variable shadows the field, hence the class-qualified name.
			ZangiMainApplication.defBgPath=defBgPath;
			ZangiMainApplication.defBg=bmp;
		}
	}
	public static Bitmap getDefaultBackground(){
		synchronized (bgLocker) {
			return ZangiMainApplication.defBg;
		}
	}
 	public static String getDefaultBackgroundPath(){
		synchronized (bgLocker) {
			return ZangiMainApplication.defBgPath;
		}
	}
	/**
	 * An already closed active session is left alone. With no active session, a new one is made
	 * active and then closed so its token data is cleared too.
	 */
	public static void callFacebookLogout(Context context) {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			session = new Session(context);
			Session.setActiveSession(session);

			session.closeAndClearTokenInformation();

		}

	}

	/**
	 * Any status other than SUCCESS, such as missing or outdated services, gives false.
	 */
	public static boolean checkPlayService() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(getContext());
		if (result != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}
}
