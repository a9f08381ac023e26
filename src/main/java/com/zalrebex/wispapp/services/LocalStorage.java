/*
 * Declares one recorder and one player for voice message files: recording and playback states are
 * reported apart as RecordState values, and playback calls take the file path, the path the user
 * tapped and the SeekBar that shows progress.
 */
package com.zalrebex.wispapp.services;

import android.media.MediaRecorder;
import android.widget.SeekBar;

import com.zalrebex.wispapp.voice.VoiceMessageManager.RecordState;

import java.io.IOException;

/**
 * Records voice messages and plays them back, one file at a time.
 */
public interface LocalStorage {
    MediaRecorder getRecorder();

    String getRecordingPath();

    void startRecording();

    void stopRecording();

    boolean deleteFile(String filePath);

    int getDuration(String filePath);

    RecordState getRecordState();

    RecordState getPlayState();

    /**
     * May throw the listed exceptions while preparing playback of the file; callers must handle
     * the IOException.
     */
    void play(String filePath, String clickedPath, SeekBar seekBar) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;

    void resetSeekBar(String filePath, SeekBar seekBar);

    void seek(String filePath, String clickedPath, SeekBar seekBar);

    boolean isPaused();

    String getCurrentFilePath();

    String getDurationText();

    void stopPlayback();
}
