package com.zalrebex.wispapp.alarm;

import com.zalrebex.wispapp.util.PushRegistrar;
import com.zalrebex.zangi.ZangiApplication;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Registers for push again whenever the Firebase instance ID token changes.
 */
public class ZInstanceIDListenerService extends FirebaseInstanceIdService {

	private static final String TAG = "ZInstanceIDListenerService";

	/**
	 * Called if InstanceID token is updated; registers for push again.
	 */
	@Override
	public void onTokenRefresh() {
		PushRegistrar.registerForPush(ZangiApplication.getContext());
	}
}
