/*
 * Starts the system camera for a photo or a video that writes into a new file in the external
 * cache directory, which is exposed to the camera through a FileProvider URI. When the capture
 * succeeds, the activity finishes with that file's URI as the result data. The target path is kept
 * in the saved state, so a recreated activity still knows where the camera wrote. A static field
 * points at the live instance until it is destroyed.
 */
package com.zalrebex.wispapp.screens.sms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes a photo or a video ("capture_from_camera" is "photo" or "video") with the device's camera
 * and returns the file's path as the result's data.
 */
public class TakePhotoActivity extends AppModeNotifierActivity {
    private static final int REQUEST_CAMERA = 1;
    private static TakePhotoActivity instance;
    private File output;

    public static TakePhotoActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // A saved path means the camera was already started before the activity was recreated, so
        // the path is restored and the method returns without launching a second capture.
        if (savedInstanceState != null && savedInstanceState.getString("output") != null) {
            output = new File(savedInstanceState.getString("output"));
            return;
        }
        boolean video = "video".equals(getIntent().getStringExtra("capture_from_camera"));
        // The name is the current time in milliseconds, so each capture gets a new file; the
        // extension follows the requested kind.
        output = new File(getExternalCacheDir(), System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.zalrebex.wispapp.provider", output));
        // The caller's quality extra is passed on, and it defaults to 1, the high-quality value of
        // this MediaStore extra, when absent.
        capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1));
        // Without this flag the camera app could not write through the content URI.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(capture, REQUEST_CAMERA);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (output != null) {
            outState.putString("output", output.getPath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result stays at the default cancelled value unless the camera reported success and
        // the file really exists; in every case the activity finishes.
        if (resultCode == RESULT_OK && output.exists()) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static field is cleared only while it still points here, so a newer instance that
        // already replaced it stays reachable.
        if (instance == this) {
            instance = null;
        }
    }
}
