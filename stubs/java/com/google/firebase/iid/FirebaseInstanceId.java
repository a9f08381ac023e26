// Stands in for Firebase's com.google.firebase.iid.FirebaseInstanceId (obfuscated names: a() getInstance, e() getToken); there is no push service, so it hands out no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    /** Returns the push token, or null while there is none. */
    public String e() {
        return null;
    }
}
