/*
 * Lets the user log in to Facebook, post a share whose text comes from the server, and then report
 * that share to the server. onCreate reuses, restores or creates the active Session, wired to
 * statusCallback; once the session opens, that callback presents the share. The share uses the
 * native dialog when available and otherwise a web feed dialog. The share text fields are filled
 * asynchronously by getShareLinkText, called from onStart and on button taps. A confirmed post
 * triggers afterPost, which fetches the user's Graph profile and friends and sends them with fbId
 * to the server; a cancelled post shows an alert offering to retry.
 */
package com.zalrebex.wispapp.screens.settings.free.minutes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.service.PreferenceStore;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFacebookActivity extends FragmentActivity {
	/**
	 * Graph endpoint for the logged-in user; getInfo appends the access token as a query
	 * parameter.
	 */
	public final String URL_PREFIX_USER = "https://graph.facebook.com/me";
	private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends";

	private RelativeLayout progressOverlay;
	private String shareLink;
	private String shareCaption;
	private String logoLink;
	private String sharedescription;
	private ImageView backButton;
	private TextView countyCountText;

	private RelativeLayout buttonLoginLogout;
	private PendingAction pendingAction = PendingAction.NONE;
	private UiLifecycleHelper uiHelper;
	/**
	 * Set once in onCreate; postStatusUpdate uses it to choose between the native share dialog and
	 * the web feed dialog.
	 */
	private boolean canPresentShareDialog;
	private String userInfo;
	/**
	 * Filled from the Graph profile on afterPost's worker thread and passed to shareWithFriends.
	 */
	private ListItem userInfoItem = new ListItem();
	private JSONObject jsonArray = null;
	private List<ListItem> friendList;
	private String friendsJson;
	/**
	 * Passed as-is to shareWithFriends in afterPost.
	 */
	public static String fbId;
	
	/**
	 * On an error-free state change, reaching OPENED presents the share at once, so finishing
	 * login leads straight into sharing; updateView runs in every case, including errors.
	 */
	private Session.StatusCallback statusCallback = new UpdateViewCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if(exception == null) {
				if (state == SessionState.OPENED) {
					postStatusUpdate();
				}
			}
			updateView();
		}
	};

	// Performs a GET request on the given Graph API url and returns the whole response body.
	public static String getInfo(String postParam, String access_token) {
		// The token follows "?" directly, so postParam must be a bare URL with no query string of
		// its own.
		StringBuilder stringBuilder = new StringBuilder().append(postParam);
        stringBuilder.append("?access_token=");
        stringBuilder.append(access_token);

		String ret = "";
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		try {
			URL url = new URL(stringBuilder.toString());;
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);			
			connection.setRequestProperty("Content-type","text/html");
			connection.setRequestProperty( "Connection", "close" );
			connection.connect();
			rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line = "";
			// Lines are joined without their terminators, which does not affect the JSON parsing
			// done by callers.
			while ((line = rd.readLine()) != null) {
				ret += line;
			}
		} catch (Exception e) {
			Logger.error("", e.getMessage(), e);
			ret = "";
		} finally {
			// The reader and the connection are released on both the success and failure paths.
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					Logger.error("", e.getMessage(), e);
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return ret;
	}

	protected ScreenService getScreenService() {
		return WispEngine.getInstance().getScreenService();
	}

	protected ZangiMainApplication getAppZangiMain() {
		return (ZangiMainApplication) getApplication();
	}

	/**
	 * Base callback that only refreshes the view; statusCallback overrides call but still ends
	 * with updateView.
	 */
	class UpdateViewCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateView();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// uiHelper needs onCreate forwarded here, and onActivityResult later, so it can route
		// native share dialog results to dialogCallback.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
		
		setContentView(R.layout.facebook_share_activity);
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		countyCountText = (TextView) super.findViewById(R.id.text_id);
		progressOverlay = (RelativeLayout) super.findViewById(R.id.progressBar);
		backButton = (ImageView) super.findViewById(R.id.back_button_id);
		buttonLoginLogout = (RelativeLayout) super.findViewById(R.id.layout_id);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getScreenService().showFragment(FreeMinutesFragment.class);
			}
		});

		// Reuses an existing active session; otherwise restores one saved by onSaveInstanceState,
		// or creates a new one. A new session whose token was loaded from cache is opened
		// immediately.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) ) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
		}

		canPresentShareDialog = FacebookDialog.canPresentShareDialog(this,
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

		// Captured once, so each tap checks this same session object; updateView later replaces
		// this listener once the session is open.
		final Session finalSession = Session.getActiveSession();
		buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Refreshes the share text on each tap; because the fetch is async, a dialog
				// presented right after may still use the values fetched in onStart.
				getShareLinkText();
                if (!finalSession.isOpened()) {
                	onClickLogin();
                }
                else{
                	postStatusUpdate();
                }
            }
		});
	}

    /**
     * Shown when the user backs out of a share: Continue presents the share again, and Close only
     * sends a cancellation analytics event.
     */
    private void showFreeMinutesAlert() {
    	DialogUtils.createDialogBuilder(ShareFacebookActivity.this)
	   	.setTitle(R.string.titel_zangi)
		.setMessage(R.string.free_minutes_alert_text)
		.setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	postStatusUpdate();
		    }
		})
		.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Tracker appTracker = getAppZangiMain().getTracker(ZangiMainApplication.TrackerType.APP_TRACKER);
				appTracker.setScreenName("UserPromotionsDescription");
				appTracker.send(new HitBuilders.EventBuilder().setCategory("Social").setAction("Canceled (Get Free Minutes)").setLabel("Facebook").build());
			}
		})
		.show();
    }

    /**
     * Shows the overlay, then on a worker thread fetches the profile and friends list with the
     * active session's token, and sends them to the server.
     */
    private void afterPost() {
    	progressOverlay.setVisibility(View.VISIBLE);
    	final Session sessionFb = Session.getActiveSession();
        new AsyncTask<Void, Integer, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
            	ServiceResult<Boolean> result = null;
				userInfo = getInfo(URL_PREFIX_USER, sessionFb.getAccessToken());
				if(userInfo != null && userInfo.length() > 0) {
					try {
						JSONObject userObject = new JSONObject(userInfo);
						userInfoItem.setName(userObject.getString("name"));
						userInfoItem.setFacebookId(userObject.getString("id"));
					} catch (JSONException e) {
						e.printStackTrace();
						return result;
					}
					friendsJson = getInfo(URL_PREFIX_FRIENDS, sessionFb.getAccessToken());
					// An empty friends response leaves result null, so the server is never called.
					if(friendsJson != null && friendsJson.length() > 0) {
						friendList = new ArrayList<ListItem>();
						try {
							JSONObject jObject = new JSONObject(friendsJson);
							JSONArray friendsArray = jObject.getJSONArray("data");
							for(int i=0; i < friendsArray.length(); i++) {
								ListItem item = new ListItem();
								JSONObject jobject = friendsArray.getJSONObject(i);
								item.setFacebookId(jobject.getString("id"));
								item.setName(jobject.getString("name"));
								friendList.add(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							result = HttpServiceClient.getInstance().shareWithFriends(friendList, userInfoItem, fbId, false);
						} catch (IOException e) {
							Logger.error("", e.getMessage(), e);
						}
					}
				}
    			return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                // Only an OK result keeps the activity open; any other outcome, including a null
                // result from a failed lookup, shows the already-connected toast and finishes.
                if(result != null && result.isOk()) {
					Tracker appTracker = getAppZangiMain().getTracker(ZangiMainApplication.TrackerType.APP_TRACKER);
					appTracker.setScreenName("UserPromotionsDescription");
					appTracker.send(new HitBuilders.EventBuilder().setCategory("Social").setAction("Get Free Minutes").setLabel("Facebook").build());
                	BaseActionFragment.showContextToastResId(ShareFacebookActivity.this, R.string.free_minutes_is_added);
                	progressOverlay.setVisibility(View.GONE);
                }
                else {
                	BaseActionFragment.showContextToastResId(ShareFacebookActivity.this, R.string.free_minutes_already_connected);
                	progressOverlay.setVisibility(View.GONE);
                	finish();
                }
            }
        }.execute();
    }

	protected PreferenceStore getConfigurationService() {
		return WispEngine.getInstance().getConfigurationService();
	}

	public void onResume() {
		super.onResume();
		getConfigurationService().putString("minutesCount", "11111");
		getConfigurationService().putString("putFreeMinutesCountry", "222222");
		countyCountText.setText(getString(R.string.free_minutes_to_call_any));
	}

	public void onStart() {
		super.onStart();
		// Share text is refetched each time the activity becomes visible; statusCallback is added
		// here and removed in onStop, so registrations stay balanced.
		getShareLinkText();
		Session.getActiveSession().addCallback(statusCallback);
	}

	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go both to the session, for the login flow, and to uiHelper, which passes native
		// share dialog results to dialogCallback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore the session after the activity is recreated.
		Session.saveSession(Session.getActiveSession(), outState);
	}

	/**
	 * Once the session is open, replaces the button listener with one that fetches share text and
	 * then shares; otherwise the listener from onCreate stays in place.
	 */
	private void updateView() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {			
			final Session finalSession = session;
	        session.getAccessToken();
			
			buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (!finalSession.isOpened()) {
						onClickLogin();
					} else {
						getShareLinkText();
						postStatusUpdate();
					}
				}
			});
		}
	}

	private void onClickLogin() {
		Session session = Session.getActiveSession();
		// A session that is neither opened nor closed can be opened in place; otherwise
		// openActiveSession builds a new active session and may show the login UI.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	/**
	 * Uses the four fields set by getShareLinkText; any of them is still null if that request has
	 * not finished.
	 */
	private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
		return new FacebookDialog.ShareDialogBuilder(this)
		.setName(shareCaption)
		.setPicture(logoLink)
		.setDescription(sharedescription)
		.setLink(shareLink);
	}

	public void getShareLinkText() {
		new AsyncTask<Void, Integer, ServiceResult<Map<String, String>>>() {
			@Override
			protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
				ServiceResult<Map<String, String>> result = null;
				try {
					result = HttpServiceClient.getInstance().getText("fb.share", Locale.getDefault().getLanguage(), false);
				} catch (IOException e) {
					Logger.error("", e.getMessage(), e);
				}
				return result;
			}
			@Override
			protected void onPostExecute(ServiceResult<Map<String, String>> result) {
				super.onPostExecute(result);
				if (result != null) {
					// A key missing from the server map leaves the matching field null.
					shareLink = result.getBody().get("fb.share.link");
					shareCaption = result.getBody().get("fb.share.caption");
					logoLink = result.getBody().get("fb.share.logo.link");
					sharedescription = result.getBody().get("fb.share.desc");
				}
			}
		}.execute();
	}

	/**
	 * Receives native share dialog results, which uiHelper forwards from onActivityResult.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Logger.debug("HelloFacebook", String.format("Error: %s", error.toString()));
		}		

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			if(data != null) {
				Set<String> keys = data.keySet();
				List<String> arrKeys = new ArrayList<String>();
				arrKeys.addAll(keys);
				// Only the gesture value "post" counts as a published share and runs afterPost;
				// any other value shows the retry alert, and a missing key only logs.
				String key = (String) data.get("com.facebook.platform.extra.COMPLETION_GESTURE");
				if(key != null) {
					if(key.equals("post")) {
						afterPost();
					}
					else {
						showFreeMinutesAlert();
					}
				}
			}
			Logger.debug("HelloFacebook", "Success!");
		}
	};

	/**
	 * The native dialog is tracked by uiHelper so its result reaches dialogCallback; the web feed
	 * dialog handles its own result in the listener below.
	 */
	final void postStatusUpdate() {
		if (canPresentShareDialog) {
			FacebookDialog shareDialog = createShareDialogBuilder().build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			Bundle params = new Bundle();
			WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(this,
					Session.getActiveSession(),
					params))
				.setName(shareCaption)
				.setPicture(logoLink)
				.setDescription(sharedescription)
				.setLink(shareLink)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// A non-null value in the first key-set entry counts as a post: afterPost
						// runs and the Facebook session is logged out. An empty or null bundle
						// shows the retry alert, and a null first value does nothing.
						if(values != null) {
							Set<String> keys = values.keySet();
							List<String> arrKeys = new ArrayList<String>();
							arrKeys.addAll(keys);
							if(arrKeys.size() > 0) {
								String value = (String) values.get(arrKeys.get(0));
								if(value != null) {
									afterPost();
									ZangiMainApplication.callFacebookLogout(ShareFacebookActivity.this);
								}
							}
							else {
								showFreeMinutesAlert();
							}
						}
						else {
							showFreeMinutesAlert();
						}
					}
				})
				.build();
			feedDialog.show();
			pendingAction = PendingAction.POST_STATUS_UPDATE;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns to FreeMinutesFragment through the screen service instead of
		// finishing the activity, and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getScreenService().showFragment(FreeMinutesFragment.class);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	} 

	private enum PendingAction {
	    NONE,
	    POST_STATUS_UPDATE
	}
}
