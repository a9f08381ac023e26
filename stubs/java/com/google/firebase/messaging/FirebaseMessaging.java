// Stands in for the push service's sending side (Firebase Cloud Messaging): a server hands it the
// data for a device token; on the device that holds the token (FirebaseInstanceId), the app's
// service for the MESSAGING_EVENT action is started with the data, as the push service delivers.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Map;

public final class FirebaseMessaging {
    static final String ACTION = "com.google.firebase.MESSAGING_EVENT";
    /** The sender id the messages come from. */
    static final String SENDER = "wisp-push";

    private FirebaseMessaging() {
    }

    /** Delivers data to the app of device; false when the device has not that token or no such service. */
    public static boolean send(Context device, String token, Map<String, String> data) {
        Intent push = new Intent(ACTION).setPackage(device.getPackageName());
        List<ResolveInfo> services = device.getPackageManager().queryIntentServices(push, 0);
        if (!token.equals(FirebaseInstanceId.getInstance().getToken()) || services.isEmpty()) {
            return false;
        }
        push.setClassName(device.getPackageName(), services.get(0).serviceInfo.name);
        push.putExtra("from", SENDER);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            push.putExtra(entry.getKey(), entry.getValue());
        }
        device.startService(push);
        return true;
    }
}
