/*
 * Routes a notification tap to the screen it names. onCreate reads an integer action from the
 * intent extras and starts or updates the matching screen, then onPostResume closes this activity,
 * so it never stays visible. When no home, calling or conversation screen has a live instance, all
 * extras go to NavigationManagerSplashActivity in a fresh task, and that activity does the
 * routing. Tab choices are written both into the launch intent and into MainZangiActivity's static
 * arguments bundle, and screens are started through the engine's notification settings.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.wispapp.actions.NavigationAction;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.phone.PhoneScreenFlags;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

public class NavigationManagerActivity extends Activity {

	private static final String TAG = NavigationManagerActivity.class.getCanonicalName();
	
	/**
	 * These are compared with the ZANGI_ACTION extra; any code other than 3, 4 and 7 reaches the
	 * default branch and does nothing.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	public static final int ACTION_SHOW_AVSCREEN = 2;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "!!!!!onCreate");
		super.onCreate(savedInstanceState);
		if (HomeActivity.getInstance() == null
				&& CallingFragmentActivity.getInstance() == null
				&& ConversationActivity.getInstance() == null) {
			// no app screen is alive: hand the extras over to the splash activity
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Bundle b = getIntent().getExtras();
					Intent i = new Intent(ZangiApplication.getContext(), NavigationManagerSplashActivity.class);
					// NEW_TASK combined with CLEAR_TASK clears any existing task first, so the
					// splash starts as the root of a fresh one.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtras(b);
					startActivity(i);
				}
			});

		} else {
			handleAction(getIntent());
		}
	}

	/**
	 * Only called from onCreate with getIntent(), so intent and getIntent() are the same and the
	 * branches read extras through either. With no extras or no action key, there is no
	 * navigation.
	 */
	private void handleAction(Intent intent) {
		Bundle extra = intent.getExtras();
		if (extra == null || extra.get(AppConstants.ZANGI_ACTION) == null) return;
		Logger.info(TAG, "Action=" + extra.getInt(AppConstants.ZANGI_ACTION));
		switch (extra.getInt(AppConstants.ZANGI_ACTION)) {
			// Ignored while a calling screen exists; otherwise home opens on tab 2 with
			// SHOW_CONTACT, and contact notifications are cancelled.
			case ACTION_SHOW_CONTSHARE_SCREEN:
				if (CallingFragmentActivity.getInstance() != null) {
					Logger.info(TAG, "has calling activity");
					break;
				}
				Bundle contactExtras = getIntent().getExtras();//show contact payload
				contactExtras.putSerializable("com.zalrebex.wispapp.NAVIGATION_TYPE", NavigationAction.SHOW_CONTACT);
				contactExtras.putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 2);
				MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 2);
				Intent i = new Intent(AppConstants.CURRENT_TAB);
				i.putExtras(contactExtras);
				WispEngine.getInstance().getScreenService().showFragmentWithIntent(HomeActivity.class, i, null,Boolean.valueOf(false));
				WispEngine.getInstance().cancelContactNotifications();
				break;
			case ACTION_SHOW_MISSED_CALL:
				if (CallingFragmentActivity.getInstance() != null) {
					Logger.info(TAG, "has calling activity");
					break;
				}
				showHomeScreen(2);
				// Broadcast after opening tab 2 so the recent-calls badge can refresh.
				ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenRecent.badge"));
				break;
			case ACTION_SHOW_SMS:
				MsgNotification mn = extra.getParcelable(AppConstants.UNREAD_MSG_ACTION);
				// Stays empty when no MsgNotification is attached; only the in-call chat broadcast
				// uses it.
				String jid = "";
				if (mn != null) {
					jid = mn.getTitle();
				}
				if (getIntent().getBooleanExtra(AppConstants.HIDE_CALL_NOTIFICATION, false)) {
					WispEngine.getInstance().cancelMissedCalls();
				}
				
				// The branches are tried in order: reload a foreground conversation screen when no
				// call runs; else show the chat over an active call screen by broadcast; else open
				// the conversation inside the live home screen; else start home on tab 0 with
				// SHOW_CHAT.
				if (ConversationActivity.getInstance() != null && !AvSession.hasActiveSession() && WispEngine.getInstance().getActivity() instanceof ConversationActivity) {
					ConversationActivity.getInstance().initChatDataFromIntent(intent);
					Logger.info(TAG, "!!!!!Start from calling chat");
				} else if (CallingFragmentActivity.getInstance() != null && PhoneScreenFlags.isScreenActive) {
					Logger.info(TAG, "!!!!!Start for video");
					sendBroadcast(new Intent(AppConstants.SHOW_CHAT_IN_VIDEO_CALL)
					.putExtra("com.zalrebex.wispapp.c_jid", jid)
					.putExtra("show", true));
				} else if (HomeActivity.getInstance() != null) {
					Bundle b = getIntent().getExtras();
					WispEngine.getInstance().getScreenService().showFragmentWithArgs( ConversationFragment.class,  b);
					Logger.info(TAG, "!!!!!Start home");
				} else {
					Bundle b = getIntent().getExtras();
					b.putSerializable("com.zalrebex.wispapp.NAVIGATION_TYPE", NavigationAction.SHOW_CHAT);
					Logger.info(TAG, "!!!!!Start direct");
					MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 0);
					Intent homeIntent = new Intent(AppConstants.CURRENT_TAB);
					b.putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 0);
					homeIntent.putExtras(b);
					WispEngine.getInstance().getScreenService().showFragmentWithIntent(HomeActivity.class, homeIntent, null, Boolean.valueOf(false));
				}
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * Only logs: routing happens in onCreate alone, so a new intent delivered here is not acted
	 * on.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.info(TAG, "!!!!!onNewIntent");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.info(TAG, "!!!!!onResume");
	}
	
	@Override
    protected void onPostResume() {
		super.onPostResume();
		// KITKAT_WATCH is API 20, so finishAfterTransition is used from API 21 on and plain finish
		// before that.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			finishAfterTransition();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info(TAG, "!!!!!onDestroy");
	}
	
	
	/**
	 * Extras are non-null here because handleAction checked them; for a missed call, the intent
	 * carries tab 2 and action 7.
	 */
	private void showHomeScreen(final int tab) {
		MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", tab);
		Intent homeIntent = new Intent(AppConstants.CURRENT_TAB);
		homeIntent.putExtra("com.zalrebex.wispapp.CURRENT_TAB_POSITION", tab);
		homeIntent.putExtra(AppConstants.ZANGI_ACTION, getIntent().getExtras().getInt(AppConstants.ZANGI_ACTION));
		WispEngine.getInstance().getScreenService().showFragmentWithIntent(HomeActivity.class, homeIntent, null, Boolean.valueOf(false));
	}
}
