/*
 * Implements press-and-hold voice recording on a ProgressRecorder button. A touch listener starts
 * recording on press, stops it on release and reports the result to an optional RecordListener.
 * Pressing locks the screen orientation, starts the local storage recorder and keeps the screen
 * on. Releasing undoes all three, then either discards the clip or passes its path and duration
 * on. onPause forces a release and detaches the listener, and onResume attaches it again, so a
 * recording cannot outlive the visible fragment.
 */
package com.zalrebex.wispapp.screens.sms;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.extended.ProgressRecorder;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.SafeTimer;

import java.util.TimerTask;

public class VoiceRecordFragment extends BaseActionFragment {
    /**
     * True only between a press that actually started recording and the matching release, so
     * releases with no recording behind them are ignored.
     */
    private boolean recording = false;
    private ProgressRecorder recorder;

    interface RecordListener {
        void onRecordStarted();
        /**
         * path is null when the clip was discarded, and duration is then 0.
         */
        void onRecordStopped(String path, long duration);
    }

    private RecordListener listener;

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    private RecordListener getListener() {
        return listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.voice_record_fragment, null);
        recorder = (ProgressRecorder) root.findViewById(R.id.record_btn);
        recorder.setTouchListener(touchListener);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attached because onPause clears the touch listener.
        recorder.setTouchListener(touchListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Simulate a release so that a recording in progress is finished
        MotionEvent releaseEvent = MotionEvent.obtain(System.currentTimeMillis(),
                System.currentTimeMillis() + 5000, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
        recorder.dispatchTouchEvent(releaseEvent);
        // Detaching the listener and stopping storage directly also covers the case where the
        // synthetic release did not reach the listener.
        recorder.setTouchListener(null);
        getLocalStorage().stopRecording();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int duration = 0;
            String filePath = null;

            // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
            // flowing to this listener.
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Recording starts only when the recorder reports isRecord(). Otherwise the
                    // press does nothing and the matching release is skipped.
                    if (recorder.isRecord()) {
                        recording = true;

                        // Orientation is locked to the current one during recording.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        getLocalStorage().startRecording();
                        recorder.startRecord();
                        if (getListener() != null) {
                            getListener().onRecordStarted();
                        }
                        v.setKeepScreenOn(true);
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    if (recording) {

                        recorder.stopRecord();
                        getLocalStorage().stopRecording();
                        recording = false;

                        // The duration is measured from the stored file in milliseconds and
                        // decides between the cooldown path and the normal finish.
                        int durationMs = getLocalStorage().getDuration(getLocalStorage().getRecordingPath());

                        // For example, a 500 ms press gives durationMs 500, which is below 700.
                        // The button is dimmed to half alpha and stops taking touches for 1000 ms,
                        // and the listener receives (null, 0).
                        if (durationMs < 700) {
                            // Too short: disable the button for a second
                            SafeTimer timer = new SafeTimer("record timer");
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer fires a second later on a background thread. By
                                    // then the fragment may be detached, so the activity is
                                    // null-checked and the UI changes are posted to the UI thread.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                recorder.setButtonAlpha(255);
                                                recorder.setTouchListener(touchListener);
                                            }
                                        });
                                    }
                                }
                            }, 1000);

                            recorder.setButtonAlpha(127);
                            recorder.setTouchListener(null);
                        } else {
                            // If toSeconds gives less than 1, or the file is missing, the
                            // recording is deleted and filePath stays null. If the button no
                            // longer reports isRecord(), any recording file is deleted as well.
                            if (((ProgressRecorder) v).isRecord()) {
                                duration = DisplayUtils.toSeconds((long) durationMs);
                                if (duration < 1 || !FileUtils.fileExists(getLocalStorage().getRecordingPath())) {
                                    getLocalStorage().deleteFile(getLocalStorage().getRecordingPath());
                                } else {
                                    filePath = getLocalStorage().getRecordingPath();
                                }
                            } else {
                                if (getLocalStorage().getRecordingPath() != null)
                                    getLocalStorage().deleteFile(getLocalStorage().getRecordingPath());
                            }
                        }
                        // Releases the orientation lock taken on ACTION_DOWN.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        if (getListener() != null) {
                            getListener().onRecordStopped(filePath, duration);
                        }
                        v.setKeepScreenOn(false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    recorder.moveStateDrawing();
                    break;
            }

            return true;
        }
    };

}
