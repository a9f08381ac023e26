/*
 * Shows a rate button. A click first asks the HTTP service client to record a rating, and only
 * when the reply body's string form is "true" does it open the app's store page. Any other reply,
 * a null reply or a null body shows the same server-error toast. The store URL is built from the
 * running activity's package name, so no listing id is hard-coded.
 */
package com.zalrebex.wispapp.screens.settings.free.minutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.http.ServiceResult;

public class RateGetFragment extends BaseActionFragment {

	private final static String TAG = RateGetFragment.class.getCanonicalName();

	private Button rateButton;
	private TextView freeMinutesText;

	public RateGetFragment() {
		setScreenTag(TAG);
		setCurrentScreen(BaseActionFragment.ScreenType.RATE_GET_FRAGMENT);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rateGetView = inflater.inflate(R.layout.rate_get_fragment, container, false);

		rateButton = (Button) rateGetView.findViewById(R.id.rate_get_button);
		freeMinutesText = (TextView) rateGetView.findViewById(R.id.free_minutes_text_id);
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The store opens only if the server replies "true".
				checkServerThenOpenStore();
			}
		});
		return rateGetView;
	}

	private void openStore() {
		// openStore runs from an async callback, when the fragment may no longer be attached to an
		// activity.
		if (getActivity() == null) {
			return;
		}
		String appPackageName = getActivity().getPackageName();
		// The package name becomes the id query parameter, so the link follows whatever package
		// the build is installed under.
		Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		
		try {
			getActivity().startActivity(it);
		} catch (ActivityNotFoundException e) {
			Logger.info("TAB MORE", e.getMessage());
		}
	}

	private void checkServerThenOpenStore() {
		new AsyncTask<Void, Integer, ServiceResult<Boolean>>() {
			// Mirrors the return value; onPostExecute reads its parameter, not this field.
			private ServiceResult<Boolean> serverResult;

			@Override
			protected ServiceResult<Boolean> doInBackground(Void... param) {
				serverResult = HttpServiceClient.getInstance().rateUser(false);
				return serverResult;
			}

			@Override
			protected void onPostExecute(ServiceResult<Boolean> result) {
				super.onPostExecute(result);
				if (result != null && result.getBody() != null) {
					// Compares the string form, so a Boolean.TRUE body opens the store and
					// Boolean.FALSE falls through to the error toast.
					if (result.getBody().toString().equals("true")) {
						openStore();
					} else {
						showToastResId(R.string.not_connected_server_error);
					}
				} else {
					showToastResId(R.string.not_connected_server_error);
				}
			}
		}.executeOnExecutor(ZangiApplication.getMainExecutorService());
	}
}
