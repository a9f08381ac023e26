/*
 * Runs the share in four steps: onCreate starts fetching the share link, a tap on the layout logs
 * in if needed and then opens the share dialog, the dialog's result comes back through
 * onActivityResult to dialogCallback, and a posted share starts reportShare. Login and dialog
 * results both reach this screen only through onActivityResult, so that method has to keep passing
 * them on. The fields shareLink, stickerId and progressView are the state shared between the
 * callbacks and the two background tasks. A granted package ends the activity; any failure shows a
 * toast and leaves it open.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.settings.free.minutes.ShareFacebookActivity;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * Shares a sticker package on Facebook to get it for free: logs in, posts the share and reports it
 * to the server with the user's Facebook id. The server decides whether the package is granted;
 * on success the market screens reload their lists (IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER).
 */
public class ShareGetFreeStickerPakActivity extends FragmentActivity {
    /**
     * Log tag for the failures of the share and of both background requests.
     */
    private static final String TAG = ShareGetFreeStickerPakActivity.class.getSimpleName();
    /**
     * Built in onCreate with statusCallback; onCreate and onActivityResult pass their calls on to
     * it, which lets it match a share dialog's result to dialogCallback.
     */
    private UiLifecycleHelper uiHelper;
    private View progressView;
    private String stickerId;
    /**
     * Null until loadShareLink's request returns a body; share() uses whatever value it holds at
     * the moment of the tap.
     */
    private String shareLink;

    /**
     * Fires on every session state change; only a session that opened without error goes on to
     * share, so a failed or cancelled login does nothing.
     */
    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception == null && state == SessionState.OPENED) {
                share();
            }
        }
    };

    private final FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Logger.error(TAG, "Share failed " + error);
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            // Only a completion whose gesture extra is "post" is reported; a completion with no
            // data or with any other gesture ends without a server call.
            if (data != null && "post".equals(data.get("com.facebook.platform.extra.COMPLETION_GESTURE"))) {
                reportShare();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_share_activity);
        // The package id sent as-is to the server in reportShare; it is null if the intent lacks
        // the extra.
        stickerId = getIntent().getStringExtra(AppConstants.SHARING_STICKER_ID);
        ((TextView) findViewById(R.id.text_id)).setText(R.string.get_free_title);
        progressView = findViewById(R.id.progressBar);
        findViewById(R.id.back_button_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.layout_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a session already open the share dialog opens at once; otherwise
                // openActiveSession, with its login UI allowed, logs in first and statusCallback
                // shares after the OPENED state.
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    share();
                } else {
                    Session.openActiveSession(ShareGetFreeStickerPakActivity.this, true, statusCallback);
                }
            }
        });
        // Started at creation so the link can arrive before the user taps.
        loadShareLink();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The active session takes the result of a login started by openActiveSession; uiHelper
        // then gets the same result so a share dialog's outcome reaches dialogCallback. Every
        // result goes to both.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    private void loadShareLink() {
        new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                try {
                    // Asks for the "fb.share" texts in the device's language; any exception is
                    // logged and yields null, which onPostExecute ignores.
                    return HttpServiceClient.getInstance().getText("fb.share", Locale.getDefault().getLanguage(), false);
                } catch (Exception e) {
                    Logger.error(TAG, "Share text request failed " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> result) {
                // A null result or body leaves shareLink unchanged.
                if (result != null && result.getBody() != null) {
                    shareLink = result.getBody().get("fb.share.link");
                }
            }
        }.execute();
    }

    private void share() {
        FacebookDialog dialog = new FacebookDialog.ShareDialogBuilder(this).setLink(shareLink).build();
        // The pending call is tracked so that its result, arriving later in onActivityResult, is
        // matched to dialogCallback.
        uiHelper.trackPendingDialogCall(dialog.present());
    }

    /**
     * Sends the share with the user's number and Facebook id to the server.
     */
    private void reportShare() {
        // The progress view stays visible until the request's onPostExecute, whatever its outcome.
        progressView.setVisibility(View.VISIBLE);
        // Read here on the UI thread; the background task uses it only for its access token.
        final Session session = Session.getActiveSession();
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                try {
                    // The user's Facebook id is the "id" field of the JSON returned for the graph
                    // "me" request made with the session's token; any failure here or in the calls
                    // below is caught and gives a null result.
                    String facebookId = new JSONObject(ShareFacebookActivity.getInfo("https://graph.facebook.com/me", session.getAccessToken())).getString("id");
                    // The user's own username from configuration; null if it is not stored.
                    String username = WispEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                    return HttpServiceClient.getInstance().shareSticker(username, "share", stickerId, facebookId, false);
                } catch (Exception e) {
                    Logger.error(TAG, "Share report failed " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                progressView.setVisibility(View.GONE);
                // Only a body that is exactly true counts as granted; a false or null body and a
                // failed request all show the error toast.
                if (result != null && Boolean.TRUE.equals(result.getBody())) {
                    // The stored flag is the only sign of success this activity leaves; it sets no
                    // result before finishing.
                    WispEngine.getInstance().getConfigurationService().putBoolean(AppConstants.IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER, true, true);
                    finish();
                } else {
                    Toast.makeText(ShareGetFreeStickerPakActivity.this, R.string.not_connected_system_error, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
