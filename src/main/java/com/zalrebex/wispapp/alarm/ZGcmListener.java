/*
 * Handles Firebase data messages by moving them onto the main thread and checking that a
 * registration id is stored, that the sender is present, and that the "isRegistred" preference is
 * true. It then dispatches on the "status_zangi" value. Call, Message, Missed and NewUser all take
 * a short wake lock and, one second later, ensure NativeService runs and start the connection
 * manager. Call also opens WakeUpActivity on Xiaomi devices with API 21 or 22. NewUser also marks
 * the joined number on the matching contact and shows a join notification.
 */
package com.zalrebex.wispapp.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.wispapp.NativeService;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WakeUpActivity;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PrefKeys;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class ZGcmListener extends FirebaseMessagingService {
	static final String TAG = ZGcmListener.class.getCanonicalName();
	Context ctx;
	/**
	 * Bound to the main looper at construction, so both the message handling and the delayed
	 * connection start run on the main thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		final String from = remoteMessage.getFrom();
		final Map data = remoteMessage.getData();

		// onMessageReceived runs off the main thread, so the sender and data are captured in final
		// locals and handled by onReceive on the main looper.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onReceive(getApplicationContext(), data, from);
			}
		});
	}

	/**
	 * sender is the message sender from getFrom(); messages are ignored when no registration id
	 * is stored or the sender is null.
	 */
	public void onReceive(Context context, Map data, String sender) {
		Logger.info(TAG, "FCM/firebase DATA onReceive  intent = " + data);

		ctx = context;
		String regId = WispEngine.getInstance().getConfigurationService().getString(PrefKeys.REGISTRATION_ID, null);

		if (regId == null) {
			Logger.error(TAG, "!!!!!Device ID is NULL logged out" + regId);
			return;
		}
		if (sender == null) {
			Logger.error(TAG, "!!!!!Invalid Device Token old " + WispEngine.getInstance().getConfigurationService().getString(PrefKeys.REGISTRATION_ID, null));
			Logger.error(TAG, "!!!!!Invalid Device Token new " + sender);
			return;
		}

		// A missing or unknown "status_zangi" matches none of the branches, because
		// equalsIgnoreCase(null) is false, and no wake lock is taken.
		if (WispEngine.getInstance().getConfigurationService().getBoolean("isRegistred", false)) {
			Logger.info(TAG, "!!!!!GCM message status= " + (String) data.get("status_zangi"));
			if ("Call".equalsIgnoreCase((String) data.get("status_zangi"))) {
				// Xiaomi devices on API 21 or 22 (LOLLIPOP up to, but not including, M) also get
				// WakeUpActivity for calls; every other case only takes the partial lock.
				if (ZangiApplication.isXiaomi() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
					acquireLockForDevice(context, true, false);
				} else {
					acquireLockForDevice(context, false, false);
				}

			} else if ("Message".equalsIgnoreCase((String) data.get("status_zangi"))) {
				acquireLockForDevice(context, false, false);

			} else if ("NewUser".equalsIgnoreCase((String) data.get("status_zangi"))) {
				acquireLockForDevice(context, false, false);
				WispEngine appEngine = WispEngine.getInstance();
				String joinedNumber = (String) data.get("from_zangi");
				Logger.info(TAG, "!!!!!Joined number=" + joinedNumber);

				ZangiContact joinedContact = WispEngine.getInstance().getContactService().findContactByNumber(joinedNumber);

				// Each stored number whose E.164 form equals the pushed number is flagged, and the
				// contact is saved once per matching number.
				if (joinedContact != null && joinedNumber != null) {
					List<ZangiNumber> numbers = joinedContact.getNumbers();
					for (ZangiNumber num : numbers) {
						if (joinedNumber.equals(num.getE164Number())) {
							num.setZangi(true);
							WispEngine.getInstance().getContactService().saveContactFlagged(joinedContact, true);
						}
					}
				}

				// The notification depends only on the contact being found, so it is shown even
				// when no stored number matched.
				if(joinedContact != null) {
					ContactsHelper.applyProfile(joinedContact, ContactsHelper.getNameFlags(joinedContact), joinedContact.getPpUriSuffix());
                    String notificationMessage = joinedContact.getName() + " " + context.getString(R.string.just_joined_to);
					appEngine.showContactNotification(R.drawable.join_icon_notification, notificationMessage, joinedContact);
				}

			} else if ("Missed".equalsIgnoreCase((String) data.get("status_zangi"))) {
				acquireLockForDevice(context, false, false);
			}
		}
		Logger.info(TAG, "PING-PONG onReceive END  intent = " + data);
	}

	/**
	 * Holds a 5-second wake lock, then after 1 second makes sure NativeService is running and
	 * starts the signalling connection.
	 */
	private void acquireLockForDevice(Context context, boolean createWakeUpActivity, boolean fullWake) {
		if (createWakeUpActivity) {
			Intent wakeUpIntent = new Intent(this, WakeUpActivity.class);
			wakeUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(wakeUpIntent);
			Logger.info(TAG, "WAKE ACTIVITY IS ON");
		}
		if (fullWake) {
			ZangiApplication.acquireFullWakeLock(5000L);
			Logger.info(TAG, "FULL WAKE UP REQUESTED");
		} else {
			ZangiApplication.acquirePartialWakeLock(5000L);
		}

		// Deferred by 1000 ms while the 5000 ms wake lock still holds, so the service start and
		// connection start happen inside the lock window.
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if(!NativeService.isRunning())
					ZangiApplication.getContext().startService(new Intent(ZangiApplication.getContext(), NativeService.class));
				WispEngine.getInstance().getConnectionManager().start();
			}
		};

		mainHandler.postDelayed(run, 1000);

		// Logged before the posted runnable has run, so it shows the engine and connection state
		// from before this start request.
		Logger.info(TAG, String.format("Engine started = %b,  Signaling registered =%b", WispEngine.getInstance().isStarted(), WispEngine.getInstance().getConnectionManager().isConnected()));
	}
}
