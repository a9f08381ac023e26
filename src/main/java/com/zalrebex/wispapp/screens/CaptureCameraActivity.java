package com.zalrebex.wispapp.screens;

import android.os.Bundle;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.camera.CameraFragment;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;

/**
 * Hosts CameraFragment, which scans the web desktop's QR code and signs it in.
 */
public class CaptureCameraActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_camera_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, new CameraFragment()).commitAllowingStateLoss();
        }
    }
}
