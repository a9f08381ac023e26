// Stands in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: a push that the push service stand-in (FirebaseMessaging) delivers starts the service; its data reaches onMessageReceived on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    /** Called on a worker thread for each push message received. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseMessaging.ACTION.equals(intent.getAction())) {
            Map<String, String> data = new HashMap<>();
            for (String key : intent.getExtras().keySet()) {
                data.put(key, intent.getStringExtra(key));
            }
            RemoteMessage message = new RemoteMessage(data.remove("from"), data);
            new Thread(() -> onMessageReceived(message), "Firebase-Messaging").start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
