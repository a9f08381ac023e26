// Stands in for Firebase's com.google.firebase.iid.FirebaseInstanceId; the push service stand-in (com.google.firebase.messaging.FirebaseMessaging) hands this device one token, made when the app first runs.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Returns the push token of this device. */
    public String getToken() {
        return token;
    }
}
