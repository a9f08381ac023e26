package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalrebex.wispapp.screens.register.RegistrationActivity;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.countryCode;
import static com.zalrebex.wispapp.RegistrationScreensTest.launchToNumberEntry;
import static com.zalrebex.wispapp.RegistrationScreensTest.submit;
import static com.zalrebex.wispapp.RegistrationScreensTest.top;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * PIN auto-read, which the code switches on with AppConstants.AUTO_READ_PIN (off by default): the
 * server's SMS arrives as SMS_RECEIVED, SmsListener passes its text on, and the PIN screen
 * verifies the PIN in it by itself and shows its success screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmsAutoPinTest {
    @Rule
    public final BackendServer backend = new BackendServer();
    /**
     * The flag's value from before the test, kept so tearDown can restore it.
     */
    private boolean autoRead;

    @Before
    public void setUp() throws Exception {
        autoRead = AppConstants.AUTO_READ_PIN;
        // AppConstants.AUTO_READ_PIN is static, so without the restore in tearDown the true value
        // would stay on for later tests in the same JVM.
        AppConstants.AUTO_READ_PIN = true;
    }

    @After
    public void tearDown() {
        AppConstants.AUTO_READ_PIN = autoRead;
    }

    @Test
    public void pinFromIncomingSmsVerifies() throws Exception {
        RegistrationActivity registration = launchToNumberEntry();
        countryCode(registration, "374");
        submit(registration, "99000006");
        // Submitting brings up a dialog; its positive button is what moves the flow on to the
        // PIN_CODE screen.
        until(() -> DialogUtils.getCurrentDialog() != null && DialogUtils.getCurrentDialog().isShowing());
        StartApp.tap(DialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> top(registration).equals("PIN_CODE"));

        // The platform puts each PDU in the "pdus" Object[] as a byte[] and names its encoding in
        // "format", and the PDU is built here the same way; the PIN looked up is for the full
        // number, country code 374 followed by 99000006.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu("+37410000000", "Your verification code: " + backend.pin("37499000006"))})
                .putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        until(() -> top(registration).equals("AUTO_PIN_SUCCESS_SCREEN"));
        StartApp.tap(registration.findViewById(R.id.continue_btn));
        ShadowLooper.idleMainLooper();
        until(registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
    }

    /** A GSM SMS-DELIVER PDU as the radio hands it over: no SMSC, the sender, the text in UCS-2. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes: "37410000000" gives 11.
        pdu.write(digits.length());
        pdu.write(0x91);
        // An odd digit count gets an F filler so the digits pair up, e.g. "37410000000" becomes
        // "37410000000F".
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair goes in with its digits swapped: "37" is written as 0x73, and the last
            // pair "0F" as 0xF0.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);
        // 0x08 marks the body as UCS-2, which is why the text is encoded as UTF-16BE below.
        pdu.write(0x08);
        // Seven fixed bytes fill the timestamp field, whose length the format fixes at seven.
        pdu.writeBytes(new byte[] {0x62, 0x21, (byte) 0x81, 0x41, 0x00, 0x00, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The body length is in bytes, two for each UTF-16 unit, and write keeps only its low
        // eight bits, so the text has to stay within 127 units.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
