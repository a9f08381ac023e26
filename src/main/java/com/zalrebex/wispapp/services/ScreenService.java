/*
 * Declares navigation for the app with the ServiceStatus lifecycle added. All show methods return
 * a boolean; the gallery, editor and picker openers take the calling Activity or Fragment and a
 * Bundle of extras, and the ForResult variants add a request code for the caller to match its
 * result.
 */
package com.zalrebex.wispapp.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryPickAction;
import com.zalrebex.zangi.core.service.ServiceStatus;
import com.zalrebex.wispapp.screens.sms.gallery.picker.PickerType;

/**
 * Opens the app's screens (call screen, fragment hosts, gallery, image editor) and keeps the
 * names of the last screens shown.
 */
public interface ScreenService extends ServiceStatus {
    boolean showCallScreen();

    boolean showCallScreenWithArgs(Bundle extras);

    boolean showFragment(Class<?> fragmentClass);

    boolean showFragmentByName(String fragmentName);

    boolean showFragmentWithArgs(Class<?> fragmentClass, Bundle extras);

    boolean showFragmentWithIntent(Class<?> fragmentClass, Intent intent, Activity activity, Boolean openAnimation);

    boolean showFragmentFromIntent(Class<?> fragmentClass, Intent intent, Activity activity);

    void popScreen();

    /**
     * pushScreen and popScreen maintain the recorded screen names that getScreenName reads by
     * level.
     */
    void pushScreen(String screenName);

    String getScreenName(int level);

    void openGallery(Activity context, GalleryPickAction action, Bundle extras);

    void openImageEditor(Activity context, Bundle extras);

    void openImageEditorForResult(Activity context, int request, Bundle extras);

    void openGalleryForResult(Activity context, GalleryPickAction action, int request, Bundle extras);

    /**
     * Same as openGalleryForResult, but with a Fragment as the caller instead of an Activity.
     */
    void openGalleryForResultFromFragment(Fragment fragment, GalleryPickAction action, int request, Bundle extras);

    void openPicker(Activity context, PickerType type, Bundle extras);
}
