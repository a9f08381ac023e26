/*
 * Each request method returns void and hands its outcome to the ServiceResultCallback the caller
 * passes, whose onStart and onResult run around the request.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.callback.ServiceResultCallback;
import com.zalrebex.zangi.core.model.user.UserCredentials;

/**
 * Registration requests: number check, verification and sign-up, reporting outcomes through a
 * ServiceResultCallback; saveIdentity stores the registered identity.
 */
public interface MessageSender  {
    void saveIdentity(UserCredentials credentials, String phoneNumber, String zip, String country, boolean isGetRealCode);
    boolean isConnected();
    String generatePassword();
    void requestVerification(String number, String version, boolean byAudio, ServiceResultCallback callback);
    /**
     * Overloaded by the five-argument verify, which adds an sms string. verifyByCall is a boxed
     * Boolean, so null can be passed as well as true or false.
     */
    void verify(String code, String number, Boolean verifyByCall, ServiceResultCallback callback);
    /**
     * checkNumber and requestVerification both send the number with a version string.
     */
    void checkNumber(String number, String version, ServiceResultCallback callback);
    void registerUser(String code, String number, ServiceResultCallback callback);
    void verify(String code, String sms, String number, Boolean verifyByCall, ServiceResultCallback callback);
    public void requestLocation(ServiceResultCallback callback);
}
