/*
 * One registered receiver listens for wired-headset plug broadcasts and Bluetooth headset
 * connection broadcasts. It relays each change to the headset or Bluetooth listener lists and
 * records the connected Bluetooth address. The route methods switch the platform audio manager
 * between speaker, earpiece or wired headset, and Bluetooth SCO. They store the chosen routing
 * type, then notify the routing listeners. getInstance creates the single object, and registers
 * the receiver, on first use.
 */
package com.zalrebex.zangi.core.audio.routing;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.listeners.BluetoothScoListener;
import com.zalrebex.zangi.core.media.listeners.HeadsetListener;
import com.zalrebex.zangi.core.media.listeners.MediaSessionListener;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Call audio routing: speaker, earpiece or wired headset, and Bluetooth. Tells the headset and
 * Bluetooth listeners when a device is plugged in or out, and the routing listeners when the
 * route has been changed.
 */
public class AudioRouteManager {

    private static final String TAG = AudioRouteManager.class.getCanonicalName();
    private static AudioRouteManager instance;

    private final ListenerList<HeadsetListener> headsetListeners = new ListenerList<HeadsetListener>();
    private final ListenerList<BluetoothScoListener> bluetoothListeners = new ListenerList<BluetoothScoListener>();
    private final ListenerList<MediaSessionListener> routingListeners = new ListenerList<MediaSessionListener>();
    /**
     * Starts as earpiece and is changed only by the three route methods, never by plug or
     * connection events.
     */
    private AppMediaRoutingType routingType = AppMediaRoutingType.ROUTING_EARPIECE;
    /**
     * Written by the receiver and read through getConnectedDeviceAddress.
     */
    private String connectedDeviceAddress;

    private AudioRouteManager() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Registered with the application context. Nothing in this class unregisters it, and the
        // receiver field is private, so the singleton keeps receiving these broadcasts for the
        // life of the process.
        ZangiApplication.getContext().registerReceiver(deviceReceiver, filter);
    }

    /**
     * Synchronized, so concurrent first calls create only one instance and register only one
     * receiver.
     */
    public static synchronized AudioRouteManager getInstance() {
        if (instance == null) {
            instance = new AudioRouteManager();
        }
        return instance;
    }

    public AppMediaRoutingType getRoutingType() {
        return routingType;
    }

    public boolean isAudioGoesByHeadset() {
        return ZangiApplication.getAudioManager().isWiredHeadsetOn();
    }

    /**
     * True while a phone (cellular) call rings or is off hook.
     */
    public boolean isCallActive() {
        TelephonyManager telephonyManager = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Address of the connected Bluetooth headset, or null when none is connected.
     */
    public String getConnectedDeviceAddress() {
        return connectedDeviceAddress;
    }

    public ListenerList<HeadsetListener> getHeadsetListeners() {
        return headsetListeners;
    }

    public ListenerList<BluetoothScoListener> getBluetoothListeners() {
        return bluetoothListeners;
    }

    public ListenerList<MediaSessionListener> getRoutingListeners() {
        return routingListeners;
    }

    public void routeToSpeaker() {
        AudioManager audioManager = ZangiApplication.getAudioManager();
        // Bluetooth SCO is closed first, so the switch away from Bluetooth takes effect.
        stopBluetoothSco(audioManager);
        audioManager.setSpeakerphoneOn(true);
        routingType = AppMediaRoutingType.ROUTING_SPEAKER;
        for (MediaSessionListener listener : routingListeners) {
            listener.onSpeakerRouted();
        }
    }

    /**
     * Plays through the wired headset when one is plugged in, otherwise through the earpiece.
     */
    public void routeToHeadset() {
        AudioManager audioManager = ZangiApplication.getAudioManager();
        stopBluetoothSco(audioManager);
        audioManager.setSpeakerphoneOn(false);
        // The wired headset is checked at call time. When one is plugged in the result is
        // ROUTING_HEADSET_HARDWARE_CONNECTED, otherwise ROUTING_EARPIECE, and both cases notify
        // onHeadsetRouted.
        routingType = isAudioGoesByHeadset() ? AppMediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED : AppMediaRoutingType.ROUTING_EARPIECE;
        for (MediaSessionListener listener : routingListeners) {
            listener.onHeadsetRouted();
        }
    }

    public void routeToBluetooth() {
        AudioManager audioManager = ZangiApplication.getAudioManager();
        audioManager.setSpeakerphoneOn(false);
        // The SCO link is started and then marked on. The routing type and the listeners are
        // updated right away, without waiting for the link to report that it is connected.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        routingType = AppMediaRoutingType.ROUTING_BLUETOOTH;
        for (MediaSessionListener listener : routingListeners) {
            listener.onBluetoothRouted();
        }
    }

    private void stopBluetoothSco(AudioManager audioManager) {
        // Touches SCO only when it is on, so routing without Bluetooth leaves it alone.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky plug state delivered on registration is not a change.
            if (isInitialStickyBroadcast()) {
                return;
            }
            if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A state extra of 1 means plugged in. 0, or a missing extra, counts as unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                Logger.info(TAG, "AUDIO-ROUT headset plugged = " + plugged);
                for (HeadsetListener listener : headsetListeners) {
                    if (plugged) {
                        listener.onHeadsetConnected();
                    } else {
                        listener.onHeadsetDisconnected();
                    }
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state counts as disconnected. Connecting and disconnecting states
                // match neither branch and are ignored.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    // The address is kept for getConnectedDeviceAddress; it is null when the
                    // intent carries no device.
                    connectedDeviceAddress = device != null ? device.getAddress() : null;
                    for (BluetoothScoListener listener : bluetoothListeners) {
                        listener.onBluetoothConnected();
                    }
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    connectedDeviceAddress = null;
                    for (BluetoothScoListener listener : bluetoothListeners) {
                        listener.onBluetoothDisconnected();
                    }
                }
            }
        }
    };
}
