/*
 * Keeps one shared set of application services and starts and stops them as groups. Each getter
 * fetches its service's singleton through getInstance and caches it in a field, so callers always
 * get the current instance. start brings up a first group of five services and, if all succeed,
 * launches the native background service. startSecondary starts a second group on its own, and
 * stop shuts down both groups and clears both flags. It also copies key files from assets when
 * they are missing and keeps static clock offsets against the server and an NTP server.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Vibrator;

import com.zalrebex.zangi.core.audio.AuthService;
import com.zalrebex.zangi.core.audio.BlockNumberService;
import com.zalrebex.zangi.core.audio.CallAudioManager;
import com.zalrebex.zangi.core.audio.ConfigService;
import com.zalrebex.zangi.core.audio.ContactsSyncManager;
import com.zalrebex.zangi.core.audio.FileDownloadService;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.MuteManager;
import com.zalrebex.zangi.core.audio.NetworkMonitor;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.audio.RecentCallManager;
import com.zalrebex.zangi.core.audio.RtmpConnectionManager;
import com.zalrebex.zangi.core.audio.ToneSoundPlayer;
import com.zalrebex.zangi.core.audio.routing.AudioRouteManager;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.service.audio.PreferenceStore;
import com.zalrebex.zangi.core.service.audio.StickerManager;
import com.zalrebex.zangi.core.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class AppServices {
	private static final String TAG = AppServices.class.getCanonicalName();

	/**
	 * getInstance returns whatever this field holds; this class never assigns it.
	 */
	protected static AppServices instance;
	
	protected Activity activity;
	protected NetworkMonitor networkMonitor;
	protected volatile MuteManager muteManager;
	protected boolean started;
	protected final NotificationManager notificationManager;
	protected final Vibrator vibrator;
	protected RtmpConnectionManager connectionManager;
	protected CallAudioManager callAudioManager;
	protected MessagingService messagingService;
	protected ContactsSyncManager contactsSyncManager;
	protected RecentCallManager recentCallManager;
	protected StickerManager stickerManager;
	protected ConfigService configService;
	protected StorageFacade storageFacade;
	protected ToneSoundPlayer toneSoundPlayer;
	protected PreferenceStore preferenceStore;
	protected BlockNumberService blockNumberService;
	protected FileDownloadService fileDownloadService;
	private volatile ProfileService profileService;
    private volatile AuthService authService;
	/**
	 * Guards startSecondary as started guards start; only stop clears both.
	 */
	protected boolean secondaryStarted;
	
	/**
	 * Starts as true until setBackgroundMode changes it.
	 */
	protected boolean backgroundMode = true;

	private Activity backgroundActivity;

	/**
	 * Without an application context the notification manager stays null, and stop checks for
	 * that; vibrator is always null.
	 */
	protected AppServices() {
		Context context = ZangiApplication.getContext();
		if (context != null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		} else {
			notificationManager = null;
		}
		vibrator = null;
	}
	
	/**
	 * Copies both key files from assets into appPath.
	 */
	public static void copyKeyFiles(String appPath, AssetManager assetManager) {
		copyAsset(appPath, "public.pem", assetManager);
		copyAsset(appPath, "public-packet.pem", assetManager);
	}

	private static void copyAsset(String appPath, String keyFile, AssetManager assetManager) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(String.format("%s/%s", appPath, keyFile));
			// Existing files are never overwritten, so only the first call copies.
			if (!file.exists()) {
				in = assetManager.open(keyFile);
				out = new FileOutputStream(file);
				
				// Copies in 1024-byte chunks until read returns -1; an IOException is logged and
				// skipped, not rethrown.
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.flush();
				out.close();
			}
		} catch (IOException e) {
			Logger.error(TAG, e.getMessage(), e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Logger.error(TAG, e.getMessage(), e);
			}
		}
	}

	public static AppServices getInstance() {
		return instance;
	}

	/**
	 * Synchronized so concurrent callers cannot start the group twice.
	 */
	public synchronized boolean start() {
		Logger.info(TAG, "Engine start");
		
		boolean ok = true;
		if (started) {
			Logger.info(TAG, "Engine start mStarted");
			return ok;
		}
		// Non-short-circuit &= calls every start() even after one fails, and ok ends true only if
		// all returned true.
		ok &= getConfigurationService().start() ;
		ok &= getNetworkService().start() ;
		ok &= getConfigService().start() ;
		ok &= getConnectionManager().start() ;
		ok &= getMessagingService().start() ;
		
		Logger.info(TAG, "Engine start ");
		if(ok) {
			Logger.info(TAG, "Engine start success");
			// The native service is launched only after a fully successful start and only if it is
			// not already running.
			if (!ZangiNativeService.isRunning()) {
				ZangiApplication.getContext().startService(new Intent(ZangiApplication.getContext(), getNativeServiceClass()));
			}
		} else {
			Logger.error(TAG, "Failed to start services");
		}
		// started is set whether or not every service started, so a later call returns true at
		// once without starting them again.
		started = true;
		return ok;
	}
	
	/**
	 * Does not check started; its own flag makes repeat calls return true without starting
	 * anything.
	 */
	public synchronized boolean startSecondary() {
		boolean ok = true;
		Logger.info(TAG, "Engine start2 success");
		if (secondaryStarted) {
			Logger.info(TAG, "Engine start2 mStarted2");
			return ok;
		}
		Logger.info(TAG,"start2");
		ok &= getStorageService().start();
		ok &= getSoundService().start();
		ok &= getContactService().start();
		ok &= getRecentService().start();
		ok &= getAudioService().start();
		ok &= getStickerManager().start();
		ok &= getBlockListService().start();
		ok &= getProfileManager().start();
        ok &= getMuteService().start();
		secondaryStarted = true;

		Logger.info(TAG, "Engine start2 success");
		
		return ok;
	}

	/**
	 * Returns true at once if start never ran, even when startSecondary has; otherwise it stops
	 * both groups and then clears both flags.
	 */
	public synchronized boolean stop() {
		if (!started) {
			return true;
		}

		boolean ok = true;
		ok &= getMessagingService().stop();
		ok &= getContactService().stop();
		ok &= getConfigurationService().stop();
		ok &= getStorageService().stop();
		ok &= getConnectionManager().stop();
		ok &= getSoundService().stop();
		ok &= getNetworkService().stop();
		ok &= getRecentService().stop();
		ok &= getConfigService().stop();
		ok &= getAudioService().stop();
		ok &= getStickerManager().stop();
		ok &= getBlockListService().stop();
		ok &= getProfileManager().stop();
        ok &= getMuteService().stop();

		if (!ok) {
			Logger.error(TAG, "Failed to stop services");
		}
		
		// Only some cached fields are nulled here; every getter reassigns its field on its next
		// call anyway.
		preferenceStore = null;
		networkMonitor = null;
		connectionManager = null;
		toneSoundPlayer = null;
		storageFacade = null;
		contactsSyncManager = null;
		messagingService = null;
		recentCallManager = null;
		muteManager = null;
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		started = false;
		secondaryStarted = false;
		return ok;
	}
	
	public synchronized boolean isStarted() {
		return started;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * Falls back to the application context while no activity is set.
	 */
	public Context getContext() {
		return activity != null ? activity : ZangiApplication.getContext();
	}
	
	/**
	 * Every getter follows one pattern: fetch the singleton, store it in its field, return it.
	 */
	public ConfigService getConfigService() {
		configService = ConfigService.getInstance();
		return configService;
	}
	
	public PreferenceStore getConfigurationService() {
		preferenceStore = PreferenceStore.getInstance();
		return preferenceStore;
	}
	
	public MessagingService getMessagingService() {
		messagingService = MessagingService.getInstance();
		return messagingService;
	}

	public RecentCallManager getRecentService() {
		recentCallManager = RecentCallManager.getInstance();
		return recentCallManager;
	}
	
	public ContactsSyncManager getContactService() {
		contactsSyncManager = ContactsSyncManager.getInstance();
		return contactsSyncManager;
	}
	
	public StorageFacade getStorageService() {
		storageFacade = StorageFacade.getInstance();
		return storageFacade;
	}

	public NetworkMonitor getNetworkService() {	
		networkMonitor = NetworkMonitor.getInstance();
		return networkMonitor;
	}
		
	public RtmpConnectionManager getConnectionManager() {	
		connectionManager = RtmpConnectionManager.getInstance();
		return connectionManager;
	}
	
	public ToneSoundPlayer getSoundService() {
		toneSoundPlayer = ToneSoundPlayer.getInstance();
		return toneSoundPlayer;
	}
	public CallAudioManager getAudioService() {
		callAudioManager = CallAudioManager.getInstance();
		return callAudioManager;
	}
	
	public StickerManager getStickerManager() {
		stickerManager = StickerManager.getInstance();
		return stickerManager;
	}
	
	public  FileDownloadService getFileDownloadService() {
		fileDownloadService = FileDownloadService.getInstance();
		return fileDownloadService;
	}

	public  ProfileService getProfileManager() {
		profileService = ProfileService.getInstance();
		return profileService;
	}

    public  AuthService getAuthService() {
        authService = AuthService.getInstance();
        return authService;
    }

	public  BlockNumberService getBlockListService() {
		blockNumberService = BlockNumberService.getInstance();
		return blockNumberService;
	}

    public  MuteManager getMuteService() {
        muteManager = MuteManager.getInstance();
        return muteManager;
    }

	public AudioRouteManager getAudioRouter() {
		return AudioRouteManager.getInstance();
	}
	
	/**
	 * start launches the class returned here.
	 */
	public Class<? extends ZangiNativeService> getNativeServiceClass() {
		return ZangiNativeService.class;
	}
	
	public synchronized void setBackgroundMode(boolean isBackground) {
		Logger.info(TAG, "!!!!!Set Background mode=" + isBackground);
		this.backgroundMode = isBackground;
	}
	
	public boolean isBackgroundMode() {
		return backgroundMode;
	}

	public boolean isScreenLocked() {
		KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
	}
	
	public Activity getBackgroundActivity() {
		return backgroundActivity;
	}
	
	public void setBackgroundActivity(Activity backgroundActivity) {
		this.backgroundActivity = backgroundActivity;
	}

	/**
	 * serverTime and timeDelta come from setServerTime; networkTime and networkDelta come from
	 * syncNetworkTime.
	 */
	private static long serverTime = 0;
	private static long timeDelta = 0;

	private static long networkTime = 0;
	private static long networkDelta = 0;
	
	public static long getNetworkDelta() {
		return networkDelta;
	}

	public static long getServerTimeOffset() {
		return timeDelta;
	}

	/**
	 * Values of zero or less are ignored; timeDelta starts at 0, so the first valid call always
	 * recalculates.
	 */
	public static void setServerTime(long st) {
		if (st > 0) {
			serverTime = st;
			// keep an already calculated delta below 200 ms, otherwise recalculate it with a 900 ms correction
			if (Math.abs(timeDelta) > 0 && Math.abs(timeDelta) < 200) {
				Logger.info(TAG, "server time = " + serverTime + ", calculated delta = " + timeDelta);
			} else {
				// delta is only logged; timeDelta equals now minus serverTime plus 900, for
				// example now 10,000 and server 9,500 give a delta of 500 and a timeDelta of
				// 1,400.
				long delta = System.currentTimeMillis() - serverTime;
				timeDelta = System.currentTimeMillis() - (serverTime-900);
				Logger.info(TAG, "server time = " + serverTime + ", delta = " + delta + ", corrected delta = " + timeDelta);
			}
		}
	}

	/**
	 * Runs the NTP query on the shared executor, so the caller never blocks on the network.
	 */
	public static void syncNetworkTime() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				NTPUDPClient client = new NTPUDPClient();
				try {
					// The query gives up after 3,000 ms, which lands in the IOException handler.
					client.setDefaultTimeout(3000);
					InetAddress inetAddress = InetAddress.getByName("time-a.nist.gov");
					TimeInfo timeInfo = client.getTime(inetAddress);
					// The local name shadows the static field, hence the explicit
					// AppServices.networkTime on the next line.
					long networkTime = timeInfo.getMessage().getReceiveTimeStamp().getTime();
					AppServices.networkTime = networkTime;
					// Positive means the local clock is ahead, for example local 1,000,500 against
					// network 1,000,000 gives 500.
					networkDelta = System.currentTimeMillis() - networkTime;
					Logger.info(TAG, "network time = " + networkTime + ", delta = " + networkDelta);
				} catch (IOException e) {
					// On failure the previous networkDelta is kept.
					Logger.error(TAG, e.toString());
				} finally {
					client.close();
				}
			}
		};
		ZangiApplication.getMainExecutorService().submit(task);
	}
}
