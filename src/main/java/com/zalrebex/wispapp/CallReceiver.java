/*
 * A broadcast receiver that, on every broadcast it receives, starts listening to call-state
 * changes through a single static listener slot. When the phone rings or goes off-hook, the
 * listener broadcasts the caller's number within the app's package. It then looks for an active
 * in-app AV session. A connected call is put on hold, a session in any other state is hung up, and
 * a held session is resumed when the phone returns to idle. Without an active session, a ringing
 * or off-hook phone triggers a separate CALL_RECIVER broadcast instead.
 */
package com.zalrebex.wispapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.Predicate;

/**
 * Watches the phone's call state and holds, resumes or ends the active in-app call accordingly.
 */
public class CallReceiver extends WakefulBroadcastReceiver {

    private Context mContext;
    private Intent mIntent;
    /**
     * Set in onReceive before the listener is registered. The listener compares its state argument
     * with the current call state read through this field.
     */
    private TelephonyManager telephonyManager;
    /**
     * Static so it outlives receiver instances, letting a later onReceive remove the listener that
     * an earlier instance added.
     */
    private static PhoneStateListener sRegisteredListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;

        // Adds the listener on every broadcast. The one added by the previous broadcast is removed first.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (sRegisteredListener != null) {
            telephonyManager.listen(sRegisteredListener, PhoneStateListener.LISTEN_NONE);
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        sRegisteredListener = phoneStateListener;
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {
            Logger.info("CALL_RECEIVER", "INCOMING_CALL_NUMBER ==== " + incomingNumber);
            Logger.info("CALL_RECEIVER", "CALL_STATE==== " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    String forwardedNumber = "no_cli";
                    // A null number, or one of four characters or fewer, is sent as "no_cli"; for
                    // example, "1234" becomes "no_cli" while "12345" is sent as is.
                    if (incomingNumber != null && incomingNumber.length() > 4) {
                        forwardedNumber = incomingNumber;
                    }
                    Logger.info("CALL_RECEIVER", "INCOMING_CALL_NUMBER_SEND_BR ==== " + incomingNumber);
                    sendBroadcastWithCallNumber(forwardedNumber);
            }

            AvSession session = AvSession.findSessionWhere(new Predicate<AvSession>() {
                @Override
                public boolean test(AvSession session) {
                    return session != null && session.isActive();
                }
            });
            if (session != null) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Resumes only if the phone is still idle now and the session is on hold;
                        // a session that is not on hold is left alone.
                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            if (session.isOnHold()) {
                                session.resumeCall();
                            }
                            break;
                        }
                        // not idle any more: handle it like a ringing or off-hook state
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Acts only when the current state confirms ringing or off-hook. A
                        // connected call is held once and left alone while on hold; a session in
                        // any other state is hung up.
                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                            if (session.getState() == CallSession.CallState.IN_CALL) {
                                if (session.isOnHold()) {
                                    break;
                                }
                                session.holdCall();
                            } else {
                                session.hangUp();
                            }
                        }
                        break;
                    default:
                        // States other than idle, ringing and off-hook skip all handling and
                        // return right after calling super.
                        super.onCallStateChanged(state, incomingNumber);
                        return;

                }
            } else {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                            // Sent only when the current call state confirms ringing or off-hook.
                            ZangiMainApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.CALL_RECIVER"));
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    public void sendBroadcastWithCallNumber(String number) {
        Intent in = new Intent("com.zalrebex.wispapp.CALLING_PHONE_NUMBER_FOR_LOGIN");
        in.putExtra("com.zalrebex.wispapp.PHONE_NUMBER_FOR_LOGIN", number);
        Context appContext = ZangiApplication.getContext();
        // Limiting the intent to this app's package means only this app's receivers get the
        // number.
        in.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(in);
    }

}
