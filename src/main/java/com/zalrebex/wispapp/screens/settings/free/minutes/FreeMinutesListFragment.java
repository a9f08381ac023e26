/*
 * Shows the user's mining balance. On view creation it starts a background request to the HTTP
 * service client and shows a spinner. When the request completes, the response body is divided by
 * 60 and written to a text view with two decimals. A null response shows a connection-error toast,
 * while a response with no body leaves the text unchanged.
 */
package com.zalrebex.wispapp.screens.settings.free.minutes;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.http.ServiceResult;

public class FreeMinutesListFragment extends BaseActionFragment {

	private final static String TAG = FreeMinutesListFragment.class.getCanonicalName();
	private ProgressBar progressBar;
	/**
	 * Kept so onDetach can cancel the request if the fragment goes away before it finishes.
	 */
	private AsyncTask loadTask;
	private long minutesCount;
	private TextView minutesCountView;

	public FreeMinutesListFragment() {
		setScreenTag(TAG);
		setCurrentScreen(BaseActionFragment.ScreenType.FREE_MINUTES_LIST);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myMinutesView = inflater.inflate(R.layout.my_free_minutes,
				container, false);

		progressBar = (ProgressBar) myMinutesView
				.findViewById(R.id.progressBar);
		minutesCountView = (TextView) myMinutesView
				.findViewById(R.id.free_minutes_count);
		// Called only after both views are looked up, because the task's callback writes to
		// progressBar and minutesCountView.
		loadFreeMinutes();

		return myMinutesView;

	}

	private void loadFreeMinutes() {
		progressBar.setVisibility(View.VISIBLE);
		loadTask = new AsyncTask<String, Integer, ServiceResult<String>>() {
			@Override
			protected ServiceResult<String> doInBackground(String... param) {
				return HttpServiceClient.getInstance().getUserMining(false);
			}

			@Override
			protected void onPostExecute(ServiceResult<String> result) {
				super.onPostExecute(result);

				progressBar.setVisibility(View.GONE);
				// The fragment may have been detached while the request ran, and getString and the
				// toast need an attached activity, so the result is dropped.
				if (getActivity() == null) {
					return;
				}
				if (result != null) {
					if (result.getBody() != null) {
						// The body is parsed as a float and truncated toward zero, so "150.7"
						// becomes 150; 150 / 60 gives 2.5, shown as "2.50" followed by the
						// localized unit text.
						minutesCount = (long)Float.parseFloat(result.getBody());
						double d = ((double) minutesCount) / 60;
						minutesCountView.setText(String.format("%.2f %s", d, getString((R.string.min_text_mining))));
					}
				} else {
					showToastResId(R.string.not_connected_server_error);
				}
			}
		};

		loadTask.executeOnExecutor(ZangiApplication.getMainExecutorService(), new String[0]);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDetach() {
		if (loadTask != null) {
			// cancel(true) interrupts the worker, and onPostExecute is then not called for this
			// task.
			loadTask.cancel(true);
		}
		super.onDetach();
	}
	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(TAG, "free minutes list clear");
	}
}
