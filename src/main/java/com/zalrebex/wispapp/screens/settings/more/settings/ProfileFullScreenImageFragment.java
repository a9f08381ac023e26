/*
 * Shows a profile image full screen and animates it from the thumbnail's on-screen rectangle,
 * which arrives in intent extras, out to its laid-out size and back again. The image source is
 * chosen from the intent: a file uid, a profile key, or a contact ext id. A broadcast receiver,
 * registered in onCreateView and unregistered in onDestroy, reloads the image when an update for
 * the matching key arrives. The enter animation starts on the first pre-draw, and animateExit
 * reverses it for callers that close the screen.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class ProfileFullScreenImageFragment extends BaseActionFragment {

    private ImageView imageView;
    private BroadcastReceiver updateReceiver;
    /**
     * These hold the thumbnail rectangle in screen pixels, taken from the "top", "left", "width"
     * and "height" extras; a missing key reads as 0.
     */
    private int thumbTop;
    private int thumbLeft;
    private int thumbWidth;
    private int thumbHeight;

    /**
     * The scale and offset map the full image back onto the thumbnail. They are computed in
     * onPreDraw and shared by animateEnter and animateExit.
     */
    private float scaleX;
    private float scaleY;

    private int offsetX;
    private int offsetY;

    private ColorDrawable backgroundDrawable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_full_screen_image_fragment, container, false);
        imageView = (ImageView) view.findViewById(R.id.full_screen_image);

        Bundle bundle = getActivity().getIntent().getExtras();
        thumbTop = bundle.getInt("top");
        thumbLeft = bundle.getInt("left");
        thumbWidth = bundle.getInt("width");
        thumbHeight = bundle.getInt("height");
        backgroundDrawable = new ColorDrawable(Color.BLACK);
        view.setBackgroundDrawable(backgroundDrawable);

        String profileImageKey = getActivity().getIntent().getStringExtra("com.zalrebex.wispapp.PROFILE_IMAGE_KEY");
        String fuid = getActivity().getIntent().getStringExtra("FiledUid");
        Long contactExtId = getActivity().getIntent().getLongExtra("com.zalrebex.wispapp.PROFILE_CONTACT_EXT_ID", 0);

        ZangiContact contact = null;
        // With no file uid, the image is loaded by profile key, or by contact ext id (0 when
        // absent), with the key taken from the contact. If no contact is found, the activity is
        // finished, yet loadProfileImage still runs with a null contact and key.
        if (fuid == null) {
            if (profileImageKey != null) {
                contact = getContactManager().findContactByNumber(profileImageKey);
            } else {
                contact = getContactManager().getContactWithDetails(contactExtId);
                if (contact != null) {
                    profileImageKey = contact.getPpUriSuffix();
                } else {
                    getActivity().finish();
                }
            }
            loadUserFullPhoto(contact, imageView, profileImageKey, false);
        } else {
            loadUserFullPhoto(null, imageView, fuid, true);
        }
        // This final copy lets the receiver capture the key; in the file-uid branch it holds the
        // raw profile-key extra, which may be null.
        final String empletedProfileImageKey = profileImageKey;
        if (updateReceiver != null) {
            getActivity().unregisterReceiver(updateReceiver);
        }
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentVal = intent.getStringExtra("com.zalrebex.wispapp.PROFILE_FULL_IMAGE_KEY");
                // Only broadcasts for this image's key reload it. The image is read from
                // profilePictureDir plus the key plus "/image.png" and decoded within the view's
                // measured width.
                if (intentVal.equals(empletedProfileImageKey)) {
                    String fileName = StorageFacade.profilePictureDir + intentVal + "/image.png";
                    File imageFile = new File(fileName);
                    Uri imageUri = Uri.fromFile(imageFile);
                    Bitmap bitmap = null;
                    try {
                        bitmap = FileUtils.decodeScaledBitmap(imageUri.getPath(), imageView.getMeasuredWidth());
                        imageView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }
        };

        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.zalrebex.wispapp.UPDATE_PROFILE_FULL_IMAGE"));
        final ViewTreeObserver observer = imageView.getViewTreeObserver();
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first so it runs once. By pre-draw the
                        // layout is done, so the width and height are real. For example, a 100x100
                        // thumbnail at (20,300) and a 1080x1080 image at (0,200) give offset
                        // 20,100 and a scale of about 0.093.
                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        int[] location = new int[2];
                        imageView.getLocationOnScreen(location);
                        offsetX = thumbLeft - location[0];
                        offsetY = thumbTop - location[1];
                        scaleX = (float) thumbWidth / imageView.getWidth();
                        scaleY = (float) thumbHeight / imageView.getHeight();
                        animateEnter();

                        // Returning true lets this first frame draw.
                        return true;
                    }
                });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(updateReceiver);
    }

    @TargetApi(16)
    public void animateExit(Runnable callback) {
        // withEndAction needs API 16, so on older devices the callback runs at once with no
        // animation.
        if (Build.VERSION.SDK_INT < 16) {
            callback.run();
            return;
        }

        AccelerateInterpolator interpolator = new AccelerateInterpolator();

        long duration = 600;

        // The image shrinks back to the thumbnail values from onPreDraw over 600 ms. The
        // background fades to transparent in 300 ms, and the callback runs when the image
        // animation ends.
        imageView.animate().setDuration(duration).scaleX(scaleX).scaleY(scaleY).translationX(offsetX).translationY(offsetY).setInterpolator(interpolator).withEndAction(callback);
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofInt(backgroundDrawable, "alpha", 0);
        backgroundAnimator.setDuration(300);
        backgroundAnimator.start();
    }

    public void animateEnter() {
        // With the pivot at the top-left, scaling by the thumbnail-to-full ratio and translating
        // by the offset places the image exactly over the thumbnail's rectangle.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        imageView.setScaleX(scaleX);
        imageView.setScaleY(scaleY);
        imageView.setTranslationX(offsetX);
        imageView.setTranslationY(offsetY);

        AccelerateInterpolator interpolator = new AccelerateInterpolator();

        long duration = 600;

        imageView.animate().setDuration(duration).scaleX(1).scaleY(1).translationX(0).translationY(0).setInterpolator(interpolator);
        // The black background fades in from 0 to 255 alpha over the same 600 ms as the image.
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofInt(backgroundDrawable, "alpha", 0, 255);
        backgroundAnimator.setDuration(duration);
        backgroundAnimator.start();
    }
}
