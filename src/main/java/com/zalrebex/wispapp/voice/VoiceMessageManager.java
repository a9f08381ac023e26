/*
 * Records voice messages to .m4a files and plays them back one clip at a time, driving a SeekBar
 * and broadcasting progress so message bubbles can redraw. The idle flag marks that no recording
 * is active. For playback, paused and ended are combined with the player's own isPlaying to decide
 * whether a clip counts as playing or paused; play, seek, pausePlayback and resumePlayback branch
 * on those answers. During playback a ProgressTimer ticks every 33 ms, updating the bar and the
 * elapsed-time text. Its onFinish is also called directly to reset the old bubble whenever
 * playback is torn down. Clips are identified by clickedPath, while filePath names the audio data.
 * A broadcast receiver for two app actions stops both playback and recording.
 */
package com.zalrebex.wispapp.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.widget.SeekBar;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.services.LocalStorage;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.IOException;

public class VoiceMessageManager implements LocalStorage {

    /**
     * One enum serves both state fields. recordState uses RECORDING and READY, and playState uses
     * IN_PLAY, PAUSED and STOPED_PLAY. STOP_RECORDING appears only as a broadcast value.
     */
    public enum RecordState {
        RECORDING, STOP_RECORDING, READY, IN_PLAY, PAUSED, STOPED_PLAY
    }

    private Context context;
    private String logTag = VoiceMessageManager.class.getCanonicalName();

    private MediaRecorder recorder = null;
    private MediaPlayer player;
    private ProgressTimer progressTimer;

    /**
     * idle is false only while a recording is running. paused and ended are read together with
     * player.isPlaying() by isPaused and isPlaying.
     */
    private boolean idle;
    private boolean paused;
    private boolean ended;

    /**
     * The position in milliseconds where resumePlayback restarts the player. seek sets it from the
     * bar percentage, and stopPlayback clears it to 0.
     */
    private int playPosition;

    /**
     * Holds the clickedPath of the clip last loaded and tells whether a tap is on the same bubble.
     * It can differ from the file path given to setDataSource.
     */
    private String currentFilePath;
    private String recordingPath = null;
    /**
     * Elapsed-time text, refreshed on each timer tick and set to the full length when the timer
     * finishes.
     */
    private String duration = "0:00";

    private RecordState recordState;
    private RecordState playState;
    private BroadcastReceiver receiver;

    public VoiceMessageManager(Context context) {

        currentFilePath = "";

        playPosition = 0;
        duration = "0:00";

        this.context = context;

        recordState = RecordState.READY;
        playState = RecordState.STOPED_PLAY;

        idle = true;
        paused = false;
        ended = false;

        registerReceivers();
    }

    private void registerReceivers() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either registered broadcast marks the manager idle, then stops playback and then
                // recording.
                Logger.debug(logTag, "!!!!!Handle Invite");
                idle = true;
                stopPlayback();
                stopRecording();
            }
        };
        // The same receiver object is registered twice, once per action, so it fires for both.
        context.registerReceiver(receiver, new IntentFilter("com.zalrebex.wispapp.ACTION_INVITE_EVENT"));
        context.registerReceiver(receiver, new IntentFilter("com.zalrebex.wispapp.CALLING_PHONE_NUMBER_FOR_LOGIN"));
    }

    @Override
    public MediaRecorder getRecorder() {
        // Callers get null unless a recording is in progress.
        return idle ? null : recorder;
    }

    @Override
    public String getRecordingPath() {
        return recordingPath;
    }

    /**
     * Starts a new recording.
     */
    @Override
    public synchronized void startRecording() {
        // Nothing happens without microphone and storage permission, or when storage is
        // unavailable. The permission check uses the engine's current activity.
        if (!ZangiApplication.haveMicAndStoragePermission(WispEngine.getInstance().getActivity(), true)){
            return;
        }
        if (!FileUtils.isStorageAvailable()) {
            return;
        }
        idle = false;

        // Any playing clip is stopped before the microphone is taken.
        stopPlayback();

        long currentTime = System.currentTimeMillis();

        setRecordState(RecordState.RECORDING);

        // The file name uses the current time in milliseconds, so each recording gets a new file
        // in audioRecordDir.
        recordingPath = StorageFacade.audioRecordDir + "voice_" + currentTime + ".m4a";

        // MediaRecorder needs the source, output format, encoder and output file set in this order
        // before prepare. AAC in an MPEG-4 container matches the .m4a name.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        recorder.setOutputFile(recordingPath);
        // If prepare fails, the recorder is released, the state returns to READY and no broadcast is sent.
        try {
            recorder.prepare();

            recorder.start();

            sendRecordingBroadcast(context, RecordState.RECORDING);

        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            idle = true;
            setRecordState(RecordState.READY);
        }
    }

    /**
     * Stop an ongoing recording.
     */
    @Override
    public synchronized void stopRecording() {
        // idle is set first so getRecorder stops returning the recorder even if stop throws. With
        // no recorder, the call only resets the state to READY.
        idle = true;
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example when stopped right after start. The STOP_RECORDING broadcast is then
                // skipped, but the recorder is still released.
                recorder.stop();

                sendRecordingBroadcast(context, RecordState.STOP_RECORDING);

            } catch (RuntimeException e) {
                Logger.info(logTag, e.getMessage());
            }

            recorder.release();
            recorder = null;
        }
        setRecordState(RecordState.READY);
    }

    @Override
    public boolean deleteFile(String filePath) {
        // Returns true only if the file existed and was removed.
        return (new File(filePath)).delete();
    }

    @Override
    public int getDuration(String filePath) {
        // A throwaway player is prepared just to read the length in milliseconds. Any failure
        // yields 0, and the player is released in every case.
        MediaPlayer probePlayer = new MediaPlayer();
        int fileDuration = 0;
        try {
            probePlayer.setDataSource(filePath);
            probePlayer.prepare();
            fileDuration = probePlayer.getDuration();
        } catch (Exception e) {
            Logger.debug(logTag, e.getMessage());
        } finally {
            probePlayer.release();
        }
        return fileDuration;
    }

    @Override
    public RecordState getRecordState() {
        return recordState;
    }

    @Override
    public RecordState getPlayState() {
        return playState;
    }

    @Override
    public void play(final String filePath, String clickedPath, SeekBar seekBar) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        // if playing in the other bubble stop it
        if (player != null && progressTimer != null) {
            // On the same bubble a tap toggles: playing pauses and paused resumes. A clip that ran
            // to completion is neither, because the completion listener leaves paused and ended
            // false while the player no longer plays. It therefore falls through to teardown and
            // restarts from 0.
            if (getCurrentFilePath().equals(clickedPath)) {
                if (isPlaying()) {
                    pausePlayback();
                    return;
                } else if (isPaused()) {
                    resumePlayback(seekBar);
                    return;
                } else {
                    // stop the current playback
                    progressTimer.onFinish();
                    progressTimer.cancel();
                    // reset the player
                    player.stop();
                    player.reset();
                    player.release();
                    player = null;
                }
            } else {
                // stop the current playback
                progressTimer.onFinish();
                progressTimer.cancel();
                // reset the player
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
        }
        //start the new
        playPosition = 0;
        duration = "0:00";
        // The previous player may now be null, so a paused flag left from it is cleared; isPaused
        // would otherwise read the null player.
        paused = false;
        // A missing file returns early, before currentFilePath changes. The previous player has
        // already been released at that point.
        if ((new File(filePath)).exists() == false) {
            Logger.error(logTag, filePath + " notexists()");
            return;
        }

        setCurrentFilePath(clickedPath);

        player = new MediaPlayer();
        try {
            // If the data source cannot be set, a false play-state broadcast lets bubbles show the
            // stopped state, and the method returns without throwing.
            player.setDataSource(filePath);
        } catch (IOException e) {
            player.release();
            player = null;
            sendPlayStateBroadcast(context, false);

            Logger.debug(logTag, e.getMessage());
            return;
        }

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A prepare failure releases the player and is rethrown to the caller, unlike the
        // setDataSource failure above, and no broadcast is sent.
        try {
            player.prepare();
        } catch (IOException e) {
            player.release();
            player = null;
            throw e;
        }

        // playPosition was reset to 0 above, so new playback starts from the beginning.
        player.seekTo(playPosition);

        progressTimer = new ProgressTimer(player, 33, seekBar);

        setPlayState(RecordState.IN_PLAY);

        player.start();
        progressTimer.start();

        // The listener reads the progressTimer field when the clip ends, so it finishes whichever
        // timer resumePlayback created last. The player is not released here; it stays loaded
        // until the next play call releases it or seek reloads it.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                progressTimer.onFinish();
                progressTimer.cancel();
            }
        });

        paused = false;
        ended = false;
    }

    @Override
    public void resetSeekBar(String filePath, SeekBar seekBar) {
        // The bar is touched only when a player exists. A bubble for another clip is reset to 0,
        // while the current clip's bar is left for the timer to drive.
        if (player != null) {

            if (currentFilePath != null && currentFilePath.equals(filePath)) {
                if (isPlaying()) {
                    return;
                }
            } else {
                seekBar.setProgress(0);
            }
        }
    }

    @Override
    public void seek(String filePath, String clickedPath, SeekBar seekBar) {
        if (progressTimer != null && player != null) {
            // For the same clip, the new position is the progress percent of the duration, for
            // example 25% of 20000 ms gives 5000 ms. The int product stays in range for clips
            // under 21,474,836 ms. When paused, only the position is stored, and resumePlayback
            // later seeks to it. When playing, playback is paused, moved and resumed, which also
            // creates a new ProgressTimer.
            if (getCurrentFilePath().equals(clickedPath)) {
                if (isPaused()) {
                    playPosition = player.getDuration() * seekBar.getProgress() / 100;
                    return;
                }

                pausePlayback();

                playPosition = player.getDuration() * seekBar.getProgress() / 100;

                resumePlayback(seekBar);
            } else {
                // For another clip, the current player is reset and loaded with filePath without
                // starting, and it is marked paused so isPaused is true. A later play tap on
                // clickedPath then takes the resume branch and starts at the chosen position.
                try {
                    progressTimer.onFinish();
                    progressTimer.cancel();

                    player.stop();
                    player.reset();

                    player.setDataSource(filePath);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();

                    ended = false;
                    paused = true;

                    playPosition = player.getDuration() * seekBar.getProgress() / 100;

                    setCurrentFilePath(clickedPath);
                    setPlayState(RecordState.STOPED_PLAY);

                    sendPlayStateBroadcast(context, true);

                    if (!isPaused()) {
                        pausePlayback();
                        resumePlayback(seekBar);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public synchronized boolean isPaused() {
        // True only when paused is set, ended is clear and the player has actually stopped. The
        // player is read only after the first two checks pass.
        return paused && !ended && !player.isPlaying();
    }

    public synchronized boolean isPlaying() {
        // Playing means a player exists, neither flag is set and the player reports that it is
        // playing. After natural completion both flags are clear, but the player reports false.
        return player != null && !paused && !ended && player.isPlaying();
    }

    public synchronized void pausePlayback() {

        // Does nothing unless playback is running. The timer is cancelled so the bar freezes, and
        // the position is read after the pause so that resume continues from the same spot.
        if (player != null && isPlaying() && progressTimer != null) {
            paused = true;
            ended = false;
            progressTimer.cancel();

            try {
                player.pause();
            } catch (IllegalStateException e) {
                Logger.error(logTag, e.getMessage());
            }
            playPosition = player.getCurrentPosition();

            setPlayState(RecordState.PAUSED);
        }
    }

    public synchronized void resumePlayback(SeekBar seekBar) {

        // Requires a paused clip and an existing timer. A fresh ProgressTimer bound to the given
        // seekBar replaces the cancelled one. Its countdown spans the full clip length again, but
        // the bar is computed from the player's position rather than from the time left.
        if (player != null && isPaused() && progressTimer != null) {

            try {
                player.seekTo(playPosition);
                player.start();
            } catch (IllegalStateException e) {
                Logger.error(logTag, e.getMessage());
            }

            progressTimer = new ProgressTimer(player, 33, seekBar);
            progressTimer.start();

            setPlayState(RecordState.IN_PLAY);

            paused = false;
            ended = false;
        }
    }

    @Override
    public String getCurrentFilePath() {
        return currentFilePath;
    }

    @Override
    public String getDurationText() {
        return duration;
    }

    public void setCurrentFilePath(String currentFilePath) {
        this.currentFilePath = currentFilePath;
    }

    /**
     * Stop an ongoing playback.
     */

    @Override
    public void stopPlayback() {
        // Teardown happens only while a clip is playing or paused, so a completed clip stays
        // loaded. The flags are reset in every case, and ended = true makes both isPlaying and
        // isPaused false until play or seek clears it.
        if (player != null && (isPlaying() || isPaused()) && progressTimer != null) {
            progressTimer.onFinish();
            progressTimer.cancel();
            progressTimer = null;
            player.stop();
            player.reset();
            player.release();
            player = null;

            setPlayState(RecordState.STOPED_PLAY);

            sendPlayStateBroadcast(context, false);
        }

        paused = false;
        ended = true;
        playPosition = 0;
    }

    /**
     * Counts down the clip length at the tick interval its callers give, which is 33 ms. Each tick
     * copies the player's position onto the bar.
     */
    private class ProgressTimer extends CountDownTimer {
        private Boolean finished;
        private MediaPlayer player;
        private SeekBar seekBar;

        public ProgressTimer(MediaPlayer player, long resolution, SeekBar seekBar) {
            super(player.getDuration(), resolution);
            this.player = player;
            this.seekBar = seekBar;
            finished = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            int max = player.getDuration();
            int current = player.getCurrentPosition();
            seekBar.setProgress(calculateProgress(max, current));

            duration = DateUtils.formatElapsed(player.getCurrentPosition());

            // A true broadcast on every tick lets listeners refresh the elapsed time.
            sendPlayStateBroadcast(context, true);
        }

        @Override
        public void onFinish() {
            // Runs when the countdown ends, and is also called directly by the manager on teardown
            // and completion. Either way the state becomes STOPED_PLAY, a false broadcast is sent
            // and the bar returns to 0.
            duration = DateUtils.formatElapsed(player.getDuration());

            setPlayState(RecordState.STOPED_PLAY);

            sendPlayStateBroadcast(context, false);

            seekBar.setProgress(0);
            finished = false;
        }

        private int calculateProgress(int max, int current) {
            // A truncating percentage: 7499 ms of 30000 ms gives 24.
            return current * 100 / max;
        }
    }

    private void sendPlayStateBroadcast(Context context, boolean isPlaying) {
        Intent intent = new Intent("com.zalrebex.wispapp.VOICE_MSG_UPDATE");
        // Listeners read the boolean under VOICE_MSG_PLAY_STATE: true while playback progresses,
        // false when it stops or fails to load.
        intent.putExtra("com.zalrebex.wispapp.VOICE_MSG_PLAY_STATE", isPlaying);
        context.sendBroadcast(intent);
    }

    private void sendRecordingBroadcast(Context context, RecordState recordState) {
        Intent intent = new Intent("com.zalrebex.wispapp.VOICE_RECORDING");
        // The enum value is attached as a Serializable extra.
        intent.putExtra("com.zalrebex.wispapp.VOICE_RECORDING_STATE", recordState);
        context.sendBroadcast(intent);
    }

    public void setRecordState(RecordState recordState) {
        this.recordState = recordState;
    }

    public void setPlayState(RecordState playState) {
        this.playState = playState;
    }
}
