/*
 * Routes the user from launch to either the home screen or registration, and reacts to later
 * registration events. onCreate finishes at once if a home or background activity already exists.
 * Otherwise it refreshes stored screen metrics, registers broadcast receivers and picks a route
 * from the intent's "action" extra, the engine state and the "continue" flag. Registration
 * broadcasts then drive connectFailed, loginSuccess, loginFailed or a full configuration reset,
 * and registration results come back through onActivityResult. The static flags and the static
 * arguments Bundle are shared across instances and read again in onResume, onNewIntent and
 * handleAction. onDestroy unregisters the receivers.
 */
package com.zalrebex.wispapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.b.a.v;
import com.b.a.x;
import com.zalrebex.wispapp.actions.NavigationAction;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.register.RegistrationActivity;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.thumbs.ImageMemoryCache;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.PrefKeys;
import com.zalrebex.zangi.core.util.Logger;

public class MainZangiActivity extends AbstractZangiActivity {

	/**
	 * Codes read from the "action" extra by handleAction. Codes without their own case fall to its
	 * default branch: ACTION_NONE (used when the extra is absent), ACTION_SHOW_CHAT_SCREEN,
	 * ACTION_SHOW_HOME1_SCREEN and any unknown value.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	public static final int ACTION_SHOW_AVSCREEN = 2;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_CHAT_SCREEN = 5;
	public static final int ACTION_SHOW_HOME1_SCREEN = 6;
	public static final int ACTION_SHOW_MISSED_CALL = 7;

	/**
	 * Request code for a splash result; onActivityResult only logs it.
	 */
	private final static int RC_SPLASH = 0;
	private BroadcastReceiver mRingToneStateReceiver;
	private BroadcastReceiver mLoginSuccessReceiver;

	/**
	 * Static, so it survives recreation. While false, loginSuccess writes "isRegistred" and the
	 * fromLogin argument; after that it skips them. The SMS and call-screen actions also set it,
	 * and a failed registration or sign-out sets it back to false.
	 */
	public static boolean actionHandled = false;
	/**
	 * Becomes true once this activity sends the user to registration. While true, REGISTRATION_NOK
	 * goes to loginFailed instead of wiping configuration, and onResume no longer forces the home
	 * screen.
	 */
	public static boolean firstLogin = false;
	private static String TAG = MainZangiActivity.class.getCanonicalName();
	private BroadcastReceiver mSignallingBroadcastReceiver;

	/**
	 * Static, so values put here outlive this activity and any caller of getArguments reads and
	 * changes the same Bundle; setArguments replaces it outright.
	 */
	private static Bundle arguments = new Bundle();
	/**
	 * Set when a missed-call action brings up the call screen; onResume uses it once to return
	 * home after the call activity is gone.
	 */
	private static boolean fromPush = false;

	public MainZangiActivity() {
		Logger.info(TAG, "MainAppActivity Constructor!!!!!");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
		Logger.info(TAG, "MAIN onCreate!!!!!");
		// Clears the language-change flag on every creation, before the base onCreate runs.
		if (WispEngine.getInstance().getConfigurationService().getBoolean(AppConstants.IS_LANGUAGE_CHANGE, false)) {
			WispEngine.getInstance().getConfigurationService().putBoolean(AppConstants.IS_LANGUAGE_CHANGE, false, true);
		}
		super.onCreate(savedInstanceState);
		// Runs the setup only when neither the home activity nor a background activity exists.
		// Otherwise this instance finishes without registering any receivers, which is why
		// onDestroy null-checks each one.
		if (HomeActivity.getInstance() == null && getEngine().getBackgroundActivity() == null) {
			int[] realScreenSize = DisplayUtils.getRealScreenSize(this);
			// A stored height of 0 (first run) or any change in real height stores all four sizes
			// again and refreshes the engine. Example: stored 0, real height 1920, so the values
			// are written; on the next launch 1920 equals 1920 and nothing is written.
			int realHeight = getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
			// Store the screen metrics again only when the real height has changed
			if (realHeight != realScreenSize[1] ) {
				int[] screenSize = DisplayUtils.getScreenSize(this);
				getConfigurationService().putInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", screenSize[0]);
				getConfigurationService().putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", screenSize[1]);
				getConfigurationService().putInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", realScreenSize[0]);
				getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", realScreenSize[1]);
				getEngine().updateScreenMetrics(this);
			}
			// Drops the bitmap keyed by the broadcast's msgId from the shared image cache; if no
			// cache exists yet, the broadcast is ignored.
			mRemoveFromCacheReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
	                 
					String msgId = intent.getStringExtra("msgId");
					Logger.debug(TAG, "CACHE_onReceive msgId = " + msgId);
					ImageMemoryCache cache = ImageLoader.getImageCache();
					if (cache != null) {
						cache.removeBitmap(msgId);
						Logger.debug(TAG, "CACHE_onReceive removeFromCache msgId = " + msgId);
					}
				}
			};
			registerReceiver(mRemoveFromCacheReceiver, new IntentFilter("com.zalrebex.wispapp.REMOVE_FROM_CACHE_RECEIVER"));
			Bundle bundle = this.getIntent().getExtras();
			// Makes the hardware volume keys adjust the ring stream while this activity is in
			// front.
			setVolumeControlStream(AudioManager.STREAM_RING);
			mRingToneStateReceiver = new BroadcastReceiver() {
	            @Override
				public void onReceive(Context context, Intent intent) {
					// Re-reads the vibration setting each time the ringer mode changes.
					getSoundService().updateVibration();
				}
			};
			mLoginSuccessReceiver = new BroadcastReceiver() {
	            @Override
				public void onReceive(Context context, Intent intent) {
					// Reinitializes the engine whenever the login broadcast arrives.
					getEngine().initialize();
				}
			};

			registerReceiver(mRingToneStateReceiver, new IntentFilter("android.media.RINGER_MODE_CHANGED"));
			registerReceiver (mLoginSuccessReceiver, new IntentFilter("com.zalrebex.wispapp.Login"));
			// Order of precedence: an explicit action extra wins, then a started engine shows
			// home. Only when the engine is not started are assets loaded and the "continue" flag
			// used to choose between home and registration.
			if (bundle != null && bundle.get("action") != null) {
				handleAction(bundle);
			} else if (getEngine().isStarted()) {
				Logger.verbose(TAG, "!!!!!!!!!!!!ENGINE STARTED");
				showHomeScreen();
			} else {
				boolean isContinueSate = getConfigurationService().getBoolean("continue", false);
				getEngine().initAssets(getApplicationContext().getAssets());
				if (isContinueSate) {
					Logger.verbose(TAG, "!!!!!!!!!!!!AUTOLOGIN STATE");
					showHomeScreen();
				} else {
					Logger.verbose(TAG, "!!!!!!!!!!!!CONTINUE STATE");
					startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
                    // Marks this as a first login, so a later REGISTRATION_NOK takes the
                    // loginFailed path.
                    firstLogin = true;
				}
			}
			// A new instance starts with this field null, so the receiver is created and
			// registered once per instance.
			if (mSignallingBroadcastReceiver == null) {
				initSignallingReceiver();
			}
		} else {
			this.finish();
		}
	}

    /**
     * The enum extra picks the registration step to open. The result returns to onActivityResult
     * under HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE.
     */
    private void startRegistrationScreen(RegistrationActivity.RegistrationScreen screen) {
        Intent loginIntent = new Intent(this, RegistrationActivity.class);
		loginIntent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", screen);
		this.startActivityForResult(loginIntent, RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE);
    }

	/**
	 * Returns the shared static Bundle itself, not a copy, so callers change it in place.
	 */
	public static Bundle getArguments() {
		return arguments;
	}

	public static void setArguments(Bundle args) {
		arguments = args;
	}

	/**
	 * Acts only in the foreground and when home is not already shown. A user already marked
	 * registered still gets the home screen despite the failure; anyone else goes to registration.
	 */
	private void connectFailed() {
		Logger.warn(TAG, "Connection failed!!!!!" + HomeActivity.getInstance());
		if (!ZangiApplication.isAppInBackground() && HomeActivity.getInstance() == null) {
			if (getConfigurationService().getBoolean("isRegistred", false)) {
				showHomeScreen();
				Logger.verbose(TAG, "SHOW HOME CONNECTION FAILED!!!!!");
            } else {
                startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
            }
		}
	}

	/**
	 * Does nothing in the background. In the foreground it always sends the LOGIN_SUCCESS
	 * broadcast, but records registration only on the first success after a reset.
	 */
	private void loginSuccess() {
		Logger.info(TAG, "!!!!!loginSuccess");
		if (!ZangiApplication.isAppInBackground()) {
			if (!actionHandled) {
				getConfigurationService().putBoolean("isRegistred", true, true);
				getArguments().putBoolean("com.zalrebex.wispapp.fromLogin", true);
				actionHandled = true;
			}
			Intent intent = new Intent("com.zalrebex.wispapp.LOGIN_SUCCESS");
			sendBroadcast(intent);
		}
	}

	/**
	 * Stops the engine and marks the user signed out. The Handler binds to the calling thread's
	 * looper, so the toast and registration screen run after the current callback returns.
	 */
	private void loginFailed() {
		getEngine().stop();
		getConfigurationService().putBoolean(AppConstants.IS_SIGNED_IN, false, true);
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
				Logger.warn(TAG, "Login failed!!!!!");
				startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
			}
		});
	}

	/**
	 * Only ACTION_REGISTRATION_CHANGED is handled, and event types without a case in the switch
	 * are ignored.
	 */
	private void initSignallingReceiver() {
		mSignallingBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
					final ZangiRegistrationEventArgs eventArgs = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
					// Broadcasts without parcelable event args are logged and dropped.
					if (eventArgs == null) {
						Logger.error(TAG, "Invalid event args");
						return;
					}
					Logger.info(TAG, "Main Signal Receive " + eventArgs.getEventType() + "!!!!!!!!!!");
					switch (eventArgs.getEventType()) {
					case CONNECTION_NOK:
						connectFailed();
						break;
					case REGISTRATION_NOK:
						// A rejection after a normal session wipes configuration, stops the engine
						// and HTTP client, resets the flags and reopens registration. During a
						// first login it only calls loginFailed.
						if (!firstLogin) {
							final String number = PhoneUtils.getDisplayNameOr("");
							getConfigurationService().getString(PrefKeys.REGISTRATION_ID, "");
							// Clear comes before the put, so the last username is the only value
							// carried into the new configuration.
							getConfigurationService().clear();
							getConfigurationService().putString(
									"LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true);
							WispEngine.getInstance().stop();
                            // The HTTP client is stopped on the shared executor, off the
                            // receiver's thread; any exception is only logged.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    try {
                                        HttpServiceClient.getInstance().stop();
                                    } catch (Exception e) {
                                        Logger.error(TAG, "Error" + e.getMessage());
                                    }
                                    return null;
                                }
                            }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
							// Written after the clear, so these flags exist in the freshly emptied
							// configuration.
							getConfigurationService().putBoolean("isRegistred", false, true);
							getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
							// From here on, a further REGISTRATION_NOK goes to loginFailed instead
							// of wiping again.
							firstLogin = true;
							actionHandled = false;
							Logger.verbose("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK");
							Toast.makeText(getApplicationContext(), R.string.number_or_password_invalid, Toast.LENGTH_LONG).show();
							startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
                            getConfigurationService().putBoolean(AppConstants.IS_SIGNED_IN, false, true);
						} else {
							loginFailed();
						}
						break;
					case REGISTRATION_OK:
							// loginSuccess may skip saving "isRegistred" because the app is in the
							// background or actionHandled is set, so it is written here every
							// time.
							loginSuccess();
							getConfigurationService()
								.putBoolean("isRegistred", true, true);
						break;
					}
				}
			}
		};
		this.registerReceiver(mSignallingBroadcastReceiver, new IntentFilter(
				"com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED"));
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		// Index 0 of the screen service gives the top screen. If that is home or a conversation
		// and this is not a first login, resuming returns to home with tab position 0.
		String topScreen = getScreenService().getScreenName(0);
		Logger.info(TAG, "!!!!!MAIN ON RESUME" + topScreen);
		String homeScreen = HomeActivity.class.getCanonicalName();
		String conversation = ConversationFragment.class.getCanonicalName();
		if (((homeScreen.equals(topScreen) || (conversation.equals(topScreen))) && !firstLogin) ) {
			getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 0);
			showHomeScreen();
			Logger.info(TAG, "!!!!!Show home screen ");
		}
		// Once the call activity opened by a missed-call action is gone, shows home and clears the
		// flag, so this happens once per push.
		if (fromPush && CallingFragmentActivity.getInstance() == null) {
			showHomeScreen();
			fromPush = false;
			Logger.info(TAG, "!!!!!Main resumed after push" + CallingFragmentActivity.getInstance() );
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.info(TAG, "MAIN NEW INTENT!!!!!" + intent);
		// Only logs; routing below goes ahead whether the engine is started or not.
		if (!WispEngine.getInstance().isStarted()) {
			Logger.info(TAG, "Engine was stopped!!!!!");
		}

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// A FragmentName extra naming HomeActivity goes straight home. Any other extras go
			// through handleAction, which treats a missing "action" as ACTION_NONE and so takes
			// its default branch.
			Class<?> screenClass = (Class<?>) intent
					.getSerializableExtra("com.zalrebex.wispapp.FragmentName");
			if (screenClass != null && screenClass.equals(HomeActivity.class)) {
				showHomeScreen();
				Logger.verbose(TAG, "FROM BUNDLE !!!!!");
			} else {
				handleAction(bundle);
			}
		} else {
			// With no extras, a launcher intent restores the top screen unless it is missing or is
			// home; every other case shows home.
			if (intent != null && intent.getCategories() != null
					&& intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
				String topScreen = getScreenService().getScreenName(0);
				if (topScreen != null
						&& !HomeActivity.class.getCanonicalName().equals(
								topScreen)) {
					getScreenService().showFragmentByName(topScreen);
				} else {
					showHomeScreen();
					Logger.verbose(TAG, "FROM BUNDLE 2222222!!!!!");
				}
			} else {
				showHomeScreen();
				Logger.verbose(TAG, "FROM BUNDLE 3333333333!!!!!");
			}
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");

		// Only RESULT_OK results are acted on, so a cancelled registration changes nothing here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RC_SPLASH: {
					Logger.debug(TAG, "Result from splash screen");
					break;
				}
				case RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE: {

					// Registration reports where to go next as a NavigationAction; only
					// SHOW_HOME_SCREEN is handled, and it calls the screen service directly rather
					// than showHomeScreen.
					if (data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        NavigationAction navigation = (NavigationAction) data
							.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
						Logger.debug(TAG, "onActivityResult() ActivityNavigation = " + navigation.name());
						switch (navigation) {
							case SHOW_HOME_SCREEN:
								WispEngine.getInstance()
									.getScreenService().showFragment(HomeActivity.class);
								break;
						}
					}
					break;
				}
			}
		}
	}

	private void handleAction(Bundle bundle) {
		Logger.info(TAG, "!!!!!Bundle" + bundle);
		int action = bundle.getInt("action", ACTION_NONE);
		switch (action) {
		// Tries in this order: an active call, then the top screen, then the saved screen type and
		// screen-id. If showing the screen-id fails, home is shown. When the type is
		// SETUPSPLASH_T, registration starts as well as the screen-id or home step.
		case ACTION_RESTORE_LAST_STATE:
			String screenId = bundle.getString("screen-id");
			String topScreen = getScreenService().getScreenName(0);
			Logger.debug(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + topScreen);
			if (CallingFragmentActivity.getInstance() != null) {
				getScreenService().showCallScreen();
			} else if (topScreen != null) {
				getScreenService().showFragmentByName(topScreen);
			} else {
				BaseActionFragment.ScreenType type = BaseActionFragment.getCurrentScreen();
				switch (type) {
				case SETUPSPLASH_T:
					startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
					firstLogin = true;
					break;

				default:
					break;
				}
				Logger.info(TAG, "!!!!!Screen id=" + screenId);
				if (!getScreenService().showFragmentByName(screenId)) {
					Logger.verbose(TAG, "SHOW HOME DEFAULT STATE!!!!!");
					showHomeScreen();
				}
			}
			break;
		case ACTION_SHOW_AVSCREEN:
			Logger.debug(TAG, "Main.ACTION_SHOW_AVSCREEN");
			getScreenService().showCallScreen();
			actionHandled = true;
			break;
		case ACTION_SHOW_CONTSHARE_SCREEN:
			// Stores tab position 2 in the shared arguments before showing home.
			getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 2);
			showHomeScreen();
			break;
		case ACTION_SHOW_SMS:
			// The notification title is used as the conversation id. Without a notification the
			// current conversation is left as it was, but the conversation screen is still shown.
			MsgNotification msgNotification = bundle.getParcelable(AppConstants.UNREAD_MSG_ACTION);
			if (msgNotification != null) {
				ChatConversation conversation = getStorageService()
						.getConversationById(msgNotification.getTitle());
				getEngine().getMessagingService().setCurrentConversation(conversation);
			}
			Logger.info(TAG, "Run from notification!!!!!");
			getScreenService().showFragment(ConversationFragment.class);
			actionHandled = true;
			break;
		// With a live call activity, shows the call screen and sets fromPush so onResume goes home
		// later. Otherwise it sends the badge broadcast, stores tab position 1 and shows home.
		case ACTION_SHOW_MISSED_CALL:
			Logger.info(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance());
			if (CallingFragmentActivity.getInstance() != null) {
				getScreenService().showCallScreen();
				fromPush = true;
			} else {
				ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenRecent.badge"));
				getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 1);
				showHomeScreen();
			}
			
		break;
		// Same steps as ACTION_SHOW_MISSED_CALL, applied to every code without its own case.
		default:
			Logger.info(TAG, "MainZangiActivity handleAction default: case");
			Logger.info(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance());
			if (CallingFragmentActivity.getInstance() != null) {
				getScreenService().showCallScreen();
				fromPush = true;
			} else {
				ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenRecent.badge"));
				getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 1);
				showHomeScreen();
			}
		}
	}
	/**
	 * Most routes to home pass through here, which diverts a dummy user to the forced verify
	 * dialog.
	 */
	private void showHomeScreen() {
		// A dummy user has to verify a number before reaching the home screen
		if (getConfigurationService().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)) {
			showAlertWithMessage(R.string.dummy_force_verify);
		} else {
			getScreenService().showFragment(HomeActivity.class);
		}
	}

	private BroadcastReceiver mRemoveFromCacheReceiver;

    /**
     * The dialog cannot be cancelled, and the key listener returns true for every key, back
     * included. So the only way out is the positive button, which signs out.
     */
    protected void showAlertWithMessage(int messageResId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
        alertDialogBuilder.setTitle(R.string.titel_zangi);
        alertDialogBuilder.setMessage(messageResId);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.verify_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signOutClickHandler();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Logger.debug(TAG, "DUMMY AlertDialog onKey keyCode = " + keyCode);
                return true;
            }
        });
        alertDialog.show();
    }

	private void signOutClickHandler() {
		
		// These values are read before the configuration is cleared at the clear call below, so
		// they can be written back or used after it.
		String recipientNumber = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", null);
		ZangiMainApplication.callFacebookLogout(this);
		v.a("Sign Out", x.Info);
		getConfigurationService().putBoolean(AppConstants.IS_DUMMY_USER_NOT_ENTERED_NUMBER, false);
		final String number = PhoneUtils.getDisplayNameOr("");

		final String appLanguage = getConfigurationService().getString(AppConstants.LANGUAGE_CODE, "default");
		final String registrationId = getConfigurationService().getString(PrefKeys.REGISTRATION_ID, "");
		final String gcmRegId = getConfigurationService().getString(PrefKeys.REGISTRATION_ID, null);
		int missedCount = getConfigurationService().getInt(
				AppConstants.MISSED_CALLS_LABEL, 0);
		// Empties the shared arguments too; fromLogin and the dummy number are put back after the
		// reset.
		getArguments().clear();
		getConfigurationService().clear();
		getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true);
		getConfigurationService().putInt(AppConstants.MISSED_CALLS_LABEL, missedCount);
		getConfigurationService().putString(AppConstants.LANGUAGE_CODE, appLanguage);
		// The "LOCALIZATION_LANGUAGE" value is written only when a registration id was stored
		// before the clear.
		if (gcmRegId != null) {
			getConfigurationService().putString("LOCALIZATION_LANGUAGE", "en");
		}
		Logger.error(TAG, "AsyncTaskAsyncTask start");
		// Unregisters push and stops the HTTP client on the shared executor; failures are only
		// logged.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					Logger.error(TAG, "AppHTTPServicesAppHTTPServices");
					HttpServiceClient.getInstance().unregisterPushNotification(registrationId, false);
					HttpServiceClient.getInstance().stop();
				} catch (Exception e) {
					Logger.error(TAG, "Error" + e.getMessage());
				}
				return null;
			}
		}.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
		getConfigurationService().putBoolean("isRegistred", false, true);
		getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
		getConfigurationService().putBoolean("continue", false, true);
		firstLogin = true;
		actionHandled = false;
		getArguments().putBoolean("com.zalrebex.wispapp.fromLogin", false);
		// Finishes a live home activity so the user does not stay on it after sign-out.
		if (HomeActivity.getInstance() != null) {
			HomeActivity.getInstance().finish();
		}
		WispEngine.getInstance().cancelAllNotifications();
		// On a separate thread, unregisters push, then stops the engine and the HTTP client.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpServiceClient.getInstance().unregisterPushNotification(registrationId, false);
				WispEngine.getInstance().stop();
				HttpServiceClient.getInstance().stop();
			}
		}).start();
		// The static arguments Bundle survives recreate(), so the number saved before the clear is
		// still there when onCreate runs again.
		getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", recipientNumber);
		recreate();
	}

	@Override
	protected void onDestroy() {
		// Clears the engine's alarm receiver only when this instance is the background activity.
		// Each receiver is null-checked because an instance that finished early in onCreate
		// registered none.
		if (this == getEngine().getBackgroundActivity()) {
			WispEngine.getInstance().setAlarmReceiver(null);
		}
		if (mRemoveFromCacheReceiver != null) {
			unregisterReceiver(mRemoveFromCacheReceiver);
		}
		if (mRingToneStateReceiver != null) {
			unregisterReceiver(mRingToneStateReceiver);
		}
		if (mLoginSuccessReceiver != null) {
			unregisterReceiver(mLoginSuccessReceiver);
		}
		if (mSignallingBroadcastReceiver != null) {
			unregisterReceiver(mSignallingBroadcastReceiver);
		}
		Logger.info(TAG, "!!!!! onDestroy");
		super.onDestroy();
	}
}
