/*
 * Shows the main layout while routing a notification action to the right screen, for the case
 * where the manager found no live app screen and started this activity in a new task. Routing runs
 * in onResume, so it repeats on every resume, and it reads the intent the activity was created
 * with. The branches mirror NavigationManagerActivity with two differences. The first chat branch
 * checks that no calling screen exists, rather than that the conversation screen is in the
 * foreground. HomeActivity is started through the three-argument startScreen.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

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

public class NavigationManagerSplashActivity extends Activity{
	
	private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();
	
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	
	private static final long delayTime = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "!!!!!onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
	
	private void handleAction(Intent intent) {
		Bundle extra = intent.getExtras();
		// Returns early when the extras or the action key are missing, leaving the splash layout
		// on screen.
		if (extra == null || extra.get(AppConstants.ZANGI_ACTION) == null) return;
		Logger.info(TAG, "Action=" + extra.getInt(AppConstants.ZANGI_ACTION));
		switch (extra.getInt(AppConstants.ZANGI_ACTION)) {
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
				ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenRecent.badge"));
				break;
			case ACTION_SHOW_SMS:
				MsgNotification mn = extra.getParcelable(AppConstants.UNREAD_MSG_ACTION);
				String jid = "";
				if (mn != null) {
					jid = mn.getTitle();
				}
				if (getIntent().getBooleanExtra(AppConstants.HIDE_CALL_NOTIFICATION, false)) {
					WispEngine.getInstance().cancelMissedCalls();
				}
				// A live conversation screen is reused only when no call is in progress and no
				// calling screen exists; otherwise the later branches route the chat as the
				// manager does.
				if (ConversationActivity.getInstance() != null && !AvSession.hasActiveSession() && (CallingFragmentActivity.getInstance() == null)) {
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
					WispEngine.getInstance().getScreenService().showFragmentFromIntent(HomeActivity.class, homeIntent,null);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * setIntent is not called, so a new intent delivered to this instance does not change what the
	 * next onResume handles.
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
		// Runs on every resume, not just the first, so returning to this activity repeats the
		// navigation.
		handleAction(getIntent());
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info(TAG, "!!!!!onDestroy");
	}
	
	
	/**
	 * Works like the manager's helper: the tab goes into both the shared arguments and the intent,
	 * and the action code is copied across; extras are known non-null because handleAction checked
	 * them.
	 */
	private void showHomeScreen(final int tab) {
		MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", tab);
		Intent homeIntent = new Intent(AppConstants.CURRENT_TAB);
		homeIntent.putExtra("com.zalrebex.wispapp.CURRENT_TAB_POSITION", tab);
		homeIntent.putExtra(AppConstants.ZANGI_ACTION, getIntent().getExtras().getInt(AppConstants.ZANGI_ACTION));
		WispEngine.getInstance().getScreenService().showFragmentFromIntent(HomeActivity.class, homeIntent,null);
	}
}
