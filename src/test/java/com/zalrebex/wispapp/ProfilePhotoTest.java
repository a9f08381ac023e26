/*
 * Sets a profile photo through the account screen's icon and checks the uploads. The test creates
 * the account, puts one picture in the device gallery, mounts external storage, and opens the
 * account screen from home. The app starts the gallery and then the cropper for a result. Each is
 * built from the recorded intent and driven, and its result is handed back with receiveResult
 * before the app starts the next one. Last, the app's transfers run until the backend holds a
 * profile image, and both the image and the avatar objects must be in storage.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.ListView;

import com.soundcloud.android.crop.CropImageActivity;
import com.zalrebex.wispapp.screens.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import backend.BackendServer;

import static com.zalrebex.wispapp.GallerySendTest.runTransfers;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the account screen the user picks a photo from the gallery and crops it: the picture and its
 * avatar go to the file storage and the server keeps the profile's image.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfilePhotoTest {
    /**
     * One number serves for the account, the home screen and the storage keys checked at the end.
     */
    private static final String NUMBER = "37499000541";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void pickedAndCroppedPhotoIsSaved() throws Exception {
        backend.account(NUMBER, "secret");
        HomeActivity home = home(NUMBER);
        File picture = GallerySendTest.phoneWithPicture("me.jpg");
        DeviceGallery.install();
        DeviceGallery.add(picture.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppCompatActivity account = open(home.findViewById(R.id.my_accaunt));

        StartApp.tap(account.findViewById(R.id.account_icon_id));
        ShadowLooper.idleMainLooper();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 is clicked with a freshly built view for that position, which is enough for the
        // dialog list's item-click listener; the next result intent shows it leads to a picker.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        // The picker's class is read from the intent's component, so the test follows whichever
        // activity the app asked for.
        Activity gallery = Robolectric.buildActivity(Class.forName(pick.intent.getComponent().getClassName())
                .asSubclass(Activity.class), pick.intent).setup().get();
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        // The grid must hold exactly the one picture added above before its first cell is tapped.
        until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Robolectric does not pass results between activities by itself, so the gallery's result
        // code and intent are handed back by hand.
        shadowOf(account).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The tap is retried inside until, and the wait ends only once a tap has gone through and
        // the cropper is finishing.
        until(() -> StartApp.tap(cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done)) && cropper.isFinishing());
        shadowOf(account).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // the server gets the profile's image once both uploads are done, while the app's transfers run
        until(() -> runTransfers() && backend.profileImage(NUMBER) != null);
        // Both objects are in the whitel bucket under the profile path keyed by the number, one
        // ending in image and one in avatar.
        assertNotNull(backend.s3().object("whitel", "wispapp/wispappprofile/" + NUMBER + "/image"));
        assertNotNull(backend.s3().object("whitel", "wispapp/wispappprofile/" + NUMBER + "/avatar"));
    }
}
