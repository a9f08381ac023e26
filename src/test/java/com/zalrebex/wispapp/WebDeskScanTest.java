package com.zalrebex.wispapp;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrebex.wispapp.screens.settings.more.settings.WebDescScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.hosted;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's web desk row, then its scan row, opens the camera: a QR code the server never made
 * gets the error and signs nothing in; the code of the server's web desk session signs that
 * session in for the user, and the camera screen goes back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {PhoneCamera.class, PhoneCamera.Display.class})
public class WebDeskScanTest {
    private static final String NUMBER = "37499000581";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void scannedCodeSignsTheWebDeskIn() throws Exception {
        backend.account(NUMBER, "secret");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        String code = backend.webSession();
        WebDescScreen desk = hosted(open(home(NUMBER).findViewById(R.id.web_desc)), WebDescScreen.class);

        AppCompatActivity camera = open(desk.getView().findViewById(R.id.scan_code_container));
        BitMatrix unknown = new QRCodeWriter().encode("0123456789abcdef", BarcodeFormat.QR_CODE, 200, 200);
        until(() -> {
            PhoneCamera.show(unknown);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(camera.getString(R.string.web_desk_qr_scan_err_text),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertNull(backend.webUser(code));
        ContactsStart.confirm();
        until(camera::isFinishing);

        AppCompatActivity second = open(desk.getView().findViewById(R.id.scan_code_container));
        BitMatrix shown = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        until(() -> {
            PhoneCamera.show(shown);
            return second.isFinishing();
        });
        assertEquals(NUMBER, backend.webUser(code));
    }
}
