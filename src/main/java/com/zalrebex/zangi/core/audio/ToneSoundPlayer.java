/*
 * Plays the app's short interface and call sounds. Each load method lazily creates one MediaPlayer
 * for a single purpose, and the matching play method starts it. Ringback and DTMF tones come from
 * two ToneGenerators that are created on first use. Because a load method creates its player only
 * while the field is null, a later call with a different sound id has no effect, and a play call
 * made before its load does nothing. The single instance comes from getInstance, and most public
 * methods synchronize on it.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.CounterManager;
import com.zalrebex.zangi.core.util.Logger;

public class ToneSoundPlayer extends BaseService implements CounterManager {
    private static final String TAG = ToneSoundPlayer.class.getCanonicalName();
    /**
     * The instance is built when this holder class is first initialized, on the first getInstance
     * call, and JVM class initialization guarantees this happens exactly once across threads.
     */
    private static class InstanceHolder {
        private static final ToneSoundPlayer instance = new ToneSoundPlayer();
    }

    public static ToneSoundPlayer getInstance() {
        return InstanceHolder.instance;
    }
    
    private MediaPlayer connectingPlayer;
    private MediaPlayer messagePlayer;
    private MediaPlayer clickPlayer;

	private MediaPlayer alertPlayer;

    private MediaPlayer busyPlayer;
    private MediaPlayer errorPlayer;
    private MediaPlayer connectedPlayer;
    private MediaPlayer dialPlayer;
    private MediaPlayer endCallPlayer;
    private MediaPlayer messageSentPlayer;
    private MediaPlayer vibrationPlayer;
    private MediaPlayer chatSoundPlayer;

    protected Ringtone ringtone;


    /**
     * updateVibration acts only while this is true.
     */
    private boolean vibrateOnSilent = false;

    private ToneGenerator toneGenerator;
    private ToneGenerator dtmfGenerator;
	/**
	 * These system services are fetched during construction, so the application context must
	 * already be available when getInstance is first called.
	 */
	private AudioManager audioManager = (AudioManager)ZangiApplication.getContext().
                getSystemService(Context.AUDIO_SERVICE);
    private Vibrator vibrator = (Vibrator) ZangiApplication.getContext().
                getSystemService(Context.VIBRATOR_SERVICE);
    private TelephonyManager telephonyManager = (TelephonyManager) ZangiApplication.getContext().
                getSystemService(Context.TELEPHONY_SERVICE);

    @Override
    public boolean start() {
        Logger.debug(TAG, "starting...");
        return true;
    }

    /**
     * Releases both tone generators and nulls them, so the next playDtmf or playRingback builds
     * fresh ones. The connecting and alert players are only halted and kept, the ringtone is
     * halted and dropped, and the other players are left untouched.
     */
    @Override
    public synchronized boolean stop() {
        Logger.debug(TAG, "stopping...");
        if (toneGenerator != null) {
            synchronized (toneGenerator) {
                if (toneGenerator != null) {
                    toneGenerator.release();
                    toneGenerator = null;
                }
            }
        }
        if (connectingPlayer != null) {
            synchronized (connectingPlayer) {
                if (connectingPlayer != null) {
                    if (connectingPlayer.isPlaying()) {
                        connectingPlayer.stop();
                    }
                }
            }
        }
        if (alertPlayer != null) {
            synchronized (alertPlayer) {
                if (alertPlayer != null) {
                    if (alertPlayer.isPlaying()) {
                        alertPlayer.stop();
                    }
                }
            }
        }
        if (ringtone != null) {
            synchronized (ringtone) {
                if (ringtone != null) {
                    if (ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                    ringtone = null;
                }
            }
        }
        if (dtmfGenerator != null) {
            synchronized (dtmfGenerator) {
                if (dtmfGenerator != null) {
                    dtmfGenerator.release();
                    dtmfGenerator = null;
                }
            }
        }
        return true;
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared, in which case the
     * field stays null and the next load call tries again.
     */
    @Override
    public synchronized void loadMessageSound(int soundId) {
        if (messagePlayer == null) {
            messagePlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
        }
    }

    @Override
    public synchronized void loadClickSound(int soundId) {
        if (clickPlayer == null) {
            clickPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
            if (clickPlayer != null) {
                // Lower the click volume on a logarithmic scale
                float v = (float)(1.0 - Math.log(30) / Math.log(100));
                clickPlayer.setVolume(v, v);
            }
        }
    }

    @Override
    public synchronized void loadCallSound(int soundId) {
    }

    @Override
    public synchronized void loadAlertSound(int soundId) {
    }
    
    @Override
    public synchronized void loadBusySound(int soundId) {
        if (busyPlayer == null) {
        	busyPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
        }	    
    }
    
    @Override
    public synchronized void loadErrorSound(int soundId) {
        if (errorPlayer == null) {
        	errorPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
        }	    
    }
    
    @Override
    public synchronized void loadConnectedSound(int soundId) {
        if (connectedPlayer == null) {
        	connectedPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
        }	    
    }
    
    @Override
    public synchronized void loadDialSound(int soundId) {
        if (dialPlayer == null) {
        	dialPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
        }	    
    }
    
    @Override
    public synchronized void loadEndCallSound(int soundId) {
        if (endCallPlayer == null) {
        	endCallPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
        }	    
    }
    
    @Override
    public synchronized void loadMessageSentSound(int soundId) {
        if (messageSentPlayer == null) {
        	messageSentPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
        }	    
    }
    
    @Override
    public synchronized void loadVibrationSound(int soundId) {
        if (vibrationPlayer == null) {
        	vibrationPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
        }	    
    }
    
    /**
     * With the flag set, the silent ringer mode cancels vibration. Vibrate and normal modes start
     * the repeating pattern, which still depends on the phone's call state.
     */
    @Override
    public synchronized void updateVibration() {
        if (vibrateOnSilent) {
            int ringerMode = audioManager.getRingerMode();
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    cancelVibration();
                    break;
                default:
                    vibratePattern();
                    break;
            }
        }
    }

    /**
     * Tone codes 0 to 9 map to the digit keys, 10 to the star key and 11 to the pound key. Any
     * other value returns without sound, and each tone lasts 50 ms.
     */
    @Override
    public synchronized void playDtmf(int tone) {
        if (dtmfGenerator == null) {
            try {
            	// This generator uses the music stream at volume 50 on ToneGenerator's 0 to 100
            	// scale. The constructor throws a RuntimeException when the native generator
            	// cannot be made, and catching it leaves the field null so the next call retries.
            	dtmfGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
            } catch (RuntimeException e) {
                Logger.warn(TAG, "Exception caught while creating local tone generator: " + e);
                dtmfGenerator = null;
            }
        }    	

        if (dtmfGenerator != null) {
            synchronized (dtmfGenerator) {
                if (dtmfGenerator != null) {
			        // For example, tone 10 starts TONE_DTMF_S, the star key, for 50 ms, while tone
			        // 12 falls to the default branch and returns.
			        switch (tone) {
			            case 0:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_0, 50);
			                break;
			            case 1:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_1, 50);
			                break;
			            case 2:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_2, 50);
			                break;
			            case 3:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_3, 50);
			                break;
			            case 4:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_4, 50);
			                break;
			            case 5:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_5, 50);
			                break;
			            case 6:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_6, 50);
			                break;
			            case 7:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_7, 50);
			                break;
			            case 8:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_8, 50);
			                break;
			            case 9:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_9, 50);
			                break;
			            case 10:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_S, 50);
			                break;
			            case 11:
			            	dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_P, 50);
			                break;
			            default:
			            	return;
			            }
                	}
            	}
			}
    }

    /**
     * Without a duration, startTone plays the ringback cadence until stopRingback or stop is
     * called. The generator uses the voice-call stream at full volume 100 and is created once,
     * then reused until stop releases it.
     */
    @Override
    public synchronized void playRingback() {
        if (toneGenerator == null) {
            try {
            	toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            } catch (RuntimeException e) {
                Logger.warn(TAG, "Exception caught while creating local tone generator: " + e);
                toneGenerator = null;
            }
        }
        if (toneGenerator != null) {
            synchronized (toneGenerator) {
                if (toneGenerator != null) {
                	toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                }
            }
        }
    }

    /**
     * Only silences the tone and keeps the generator, so the next playRingback can start again
     * without rebuilding it.
     */
    @Override
    public synchronized void stopRingback() {
        if (toneGenerator != null) {
            synchronized (toneGenerator) {
                if (toneGenerator != null) {
                	toneGenerator.stopTone();
                }
            }
        }
    }

    @Override
    public synchronized void playClick() {
        if (clickPlayer != null) {
            // Rewinding first makes a repeated click restart from the beginning, even when the
            // previous click is still mid-playback.
            clickPlayer.seekTo(0);
            clickPlayer.start();
        }
    }
    
    @Override
    public synchronized void playMessage() {
        if (messagePlayer != null) {
           // These players are not rewound. A player whose playback has completed restarts from
           // the beginning on start, but one that is still playing simply continues.
           messagePlayer.start();
        }
    }
    
    @Override
    public synchronized void playBusy() {
        if (busyPlayer != null) {
        	busyPlayer.start();
        }
    }
    
    @Override
    public synchronized void playError() {
        if (errorPlayer != null) {
        	errorPlayer.start();
        }
    }
    
    @Override
    public synchronized void playConnected() {
        if (connectedPlayer != null) {
        	connectedPlayer.start();
        }
    }
    
    @Override
    public synchronized void playDial() {
        if (dialPlayer != null) {
        	dialPlayer.start();
        }
    }
    
    @Override
    public synchronized void playEndCall() {
        if (endCallPlayer != null) {
        	endCallPlayer.start();
        }
    }
    
    @Override
    public synchronized void playMessageSent() {
        if (messageSentPlayer != null) {
        	messageSentPlayer.start();
        }
    }
    
    @Override
    public synchronized void playVibration() {
        if (vibrationPlayer != null) {
        	vibrationPlayer.start();
        }
    }

    /**
     * Plays a short chat sound (panel, button, message) once; a new sound stops the one before,
     * and the player is released when it completes.
     */
    public synchronized void playSound(int soundId) {
        // Releasing the previous player, even mid-playback, ensures only one chat sound plays at a
        // time and frees its resources before the new one is created.
        if (chatSoundPlayer != null) {
            chatSoundPlayer.release();
        }
        // A new player is created for every call, so any sound id can be played here, unlike the
        // fixed players set up by the load methods.
        chatSoundPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundId);
        if (chatSoundPlayer != null) {
            chatSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The completion callback can arrive on another thread, so it takes the same
                    // lock as playSound. The identity check stops a finished player that has
                    // already been replaced from clearing the newer one.
                    synchronized (ToneSoundPlayer.this) {
                        mp.release();
                        if (chatSoundPlayer == mp) {
                            chatSoundPlayer = null;
                        }
                    }
                }
            });
            chatSoundPlayer.start();
        }
    }

    /**
     * The pattern waits 0 ms, vibrates for 700 ms, then pauses for 1500 ms. A repeat index of 0
     * loops the whole pattern until cancel is called. The pattern runs only while no call is
     * ringing or active, otherwise any vibration is cancelled.
     */
    private void vibratePattern() {
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            long pattern[] = { 0, 700, 1500 };
        	
            vibrator.vibrate(pattern, 0);
        } else {
            vibrator.cancel();
        }
    }

    /**
     * Called from updateVibration when the ringer is silent, and stops whatever vibration is
     * running, including the looping pattern.
     */
    private void cancelVibration() {
    	vibrator.cancel();
    }
}
