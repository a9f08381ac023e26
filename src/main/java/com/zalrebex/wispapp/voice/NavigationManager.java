/*
 * Starts the app's screens as activities and keeps a short history of the screens shown.
 * showFragment, showFragmentByName and showFragmentWithArgs all funnel into
 * showFragmentWithIntent. That method picks the host activity from the fragment class, finishes
 * running instances that would otherwise pile up, copies the caller's extras, and then records the
 * class's canonical name with pushScreen. getScreenName reads that history, and start resets it.
 * The gallery, image editor and picker methods launch from the caller's Activity or Fragment, and
 * only after the storage permission check passes.
 */
package com.zalrebex.wispapp.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.wispapp.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.wispapp.screens.BaseFragmentActivity;
import com.zalrebex.wispapp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.SharedMediaFragmentActivity;
import com.zalrebex.wispapp.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.sms.TakePhotoActivity;
import com.zalrebex.wispapp.screens.sms.gallery.AudioFileFragment;
import com.zalrebex.wispapp.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.wispapp.screens.sms.gallery.picker.PickerType;
import com.zalrebex.wispapp.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryPickAction;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.BaseService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

public class NavigationManager extends BaseService implements ScreenService {

    private static final String logTag = NavigationManager.class.getCanonicalName();

    /**
     * Four-slot history of canonical class names. stackIndex points at the newest entry and is -1
     * when the history is empty. pushScreen wraps the index modulo the array length, so a fifth
     * push overwrites slot 0.
     */
    private String[] screenStack = new String[]{null, null, null, null};
    private int stackIndex = -1;

    @Override
    public boolean start() {
        Logger.debug(logTag, "starting...");

        // Resetting both fields here discards any history left from an earlier start.
        stackIndex = -1;
        screenStack = new String[]{null, null, null, null};

        return true;
    }

    @Override
    public boolean stop() {
        Logger.debug(logTag, "stopping...");
        return true;
    }

    @Override
    public boolean showCallScreen() {
        return showCallScreenWithArgs(null);
    }

    @Override
    public boolean showCallScreenWithArgs(Bundle extras) {
        // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required for
        // startActivity to accept this Intent.
        Intent intent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without a live HomeActivity the call screen is launched on its own and kept out of
            // the recents list.
            if (HomeActivity.getInstance() == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            // CLEAR_TOP closes any activities that sit above an existing call screen in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (extras != null) {
                intent.putExtras(extras);
            }
            Logger.info(logTag, "!!!!!showCallScreen ");
            ZangiApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            Logger.debug(logTag, e.getMessage(), e);
            return false;
        }
        return true;
    }

    @Override
    public boolean showFragment(Class<?> fragmentClass) {
        Intent intent = new Intent(ZangiApplication.getContext(), BaseFragmentActivity.class);
        return showFragmentWithIntent(fragmentClass, intent, null, false);
    }

    @Override
    public boolean showFragmentByName(String fragmentName) {
        boolean fragmentShown = false;
        try {
            // fragmentName must be a fully qualified class name. An unknown name is logged, and
            // the method returns false without starting anything.
            Class<?> fragmentClass = Class.forName(fragmentName);
            Intent intent = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
            fragmentShown = showFragmentWithIntent(fragmentClass, intent, null, false);
        } catch (ClassNotFoundException e) {
            Logger.error(logTag, e.getMessage());
        }
        return fragmentShown;
    }

    @Override
    public boolean showFragmentWithArgs(final Class<?> fragmentClass, Bundle extras) {
        Intent intent = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
        intent.putExtras(extras);
        return showFragmentWithIntent(fragmentClass, intent, null, false);
    }

    @Override
    public boolean showFragmentWithIntent(Class<?> fragmentClass, Intent intent, Activity activity,
                                          Boolean openAnimation) {
        Logger.info(logTag, "!!!!! Showing " + fragmentClass);
        Logger.info(logTag, "Current Screen!!!!!" + getScreenName(0));
        Context context = ZangiApplication.getContext();
        Intent screenIntent;
        // HomeActivity is passed in as the class and started directly, with SINGLE_TOP and
        // CLEAR_TOP. REORDER_TO_FRONT is added only when an instance exists, and NEW_TASK only
        // when it does not, though NEW_TASK is added again later for every target.
        if (fragmentClass.equals(HomeActivity.class)) {
            screenIntent = new Intent(context, HomeActivity.class);
            screenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (HomeActivity.getInstance() == null) {
                screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                screenIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            if (BaseFragmentActivity.sInstance != null && HomeActivity.getInstance() != null) {
                Logger.info(logTag, "BaseActivity finished!!!!!");
            }
        } else if (fragmentClass.equals(ConversationFragment.class)) {
            screenIntent = new Intent(context, ConversationActivity.class);
            if (ConversationActivity.getInstance() != null) {
                ConversationActivity.getInstance().finish();
                if (TakePhotoActivity.getInstance() != null) {
                    TakePhotoActivity.getInstance().finish();
                }
                ZangiFileGalleryActivity.finishInstance();
            }
            if (ApplicationGalleryBrowser.sInstance != null) {
                ApplicationGalleryBrowser.sInstance.finish();
            }
            if (SharedMediaFragmentActivity.sInstance != null) {
                SharedMediaFragmentActivity.sInstance.finish();
            }
            screenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (CallingFragmentActivity.getInstance() != null) {
                screenIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            }
            MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 0);
        } else if (fragmentClass.equals(ContactInfoFragment.class)) {
            // Only one contact info screen is kept: a running BaseFragmentActivitySingle is
            // finished before a new one is started.
            if (BaseFragmentActivitySingle.sInstance != null) {
                BaseFragmentActivitySingle.sInstance.finish();
            }
            screenIntent = new Intent(context, BaseFragmentActivitySingle.class);
        } else {
            screenIntent = new Intent(context, BaseFragmentActivity.class);
        }
        // The caller's Intent supplies only extras and flags, and its flags are copied only when
        // it carries extras. ZANGI_ACTION is written again as an int, which becomes 0 when the
        // caller's extras lack it.
        if (intent.getExtras() != null) {
            screenIntent.putExtras(intent.getExtras());
            screenIntent.addFlags(intent.getFlags());
            screenIntent.putExtra(AppConstants.ZANGI_ACTION, intent.getExtras().getInt(AppConstants.ZANGI_ACTION));
        }
        // The host activity receives the fragment Class itself as a serializable extra under this
        // key.
        screenIntent.putExtra("com.zalrebex.wispapp.FragmentName", fragmentClass);
        Logger.info(logTag, "Show fragment!!!!!" + fragmentClass.getCanonicalName());
        // Needed because startActivity is called on the application context, so it is added for
        // every target.
        screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ZangiApplication.getContext().startActivity(screenIntent);
        // The history is updated only after startActivity returns. An exception from startActivity
        // propagates here, unlike in showCallScreenWithArgs.
        pushScreen(fragmentClass.getCanonicalName());
        return true;
    }

    /**
     * A variant of showFragmentWithIntent with fewer flags. HomeActivity gets only NEW_TASK. The
     * conversation branch finishes the same screens but adds only SINGLE_TOP. Contact info has no
     * special case and opens in BaseFragmentActivity.
     */
    @Override
    public boolean showFragmentFromIntent(Class<?> fragmentClass, Intent intent, Activity activity) {
        Context context = ZangiApplication.getContext();
        Intent screenIntent;
        if (fragmentClass.equals(HomeActivity.class)) {
            screenIntent = new Intent(context, HomeActivity.class);
        } else if (fragmentClass.equals(ConversationFragment.class)) {
            screenIntent = new Intent(context, ConversationActivity.class);
            if (ConversationActivity.getInstance() != null) {
                ConversationActivity.getInstance().finish();
                if (TakePhotoActivity.getInstance() != null) {
                    TakePhotoActivity.getInstance().finish();
                }
                ZangiFileGalleryActivity.finishInstance();
            }
            if (ApplicationGalleryBrowser.sInstance != null) {
                ApplicationGalleryBrowser.sInstance.finish();
            }
            if (SharedMediaFragmentActivity.sInstance != null) {
                SharedMediaFragmentActivity.sInstance.finish();
            }
            screenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            screenIntent = new Intent(context, BaseFragmentActivity.class);
        }
        if (intent.getExtras() != null) {
            screenIntent.putExtras(intent.getExtras());
            screenIntent.addFlags(intent.getFlags());
        }
        screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screenIntent.putExtra("com.zalrebex.wispapp.FragmentName", fragmentClass);
        Logger.info(logTag, "Show fragment!!!!!" + fragmentClass.getCanonicalName());
        ZangiApplication.getContext().startActivity(screenIntent);
        pushScreen(fragmentClass.getCanonicalName());
        return true;
    }

    @Override
    public void popScreen() {
        // Popping an empty history does nothing. Only the index moves back, so after a wrap that
        // left index 0 holding the fifth screen, a pop gives -1 and getScreenName(0) returns "".
        if (stackIndex >= 0) {
            screenStack[stackIndex] = null;
            stackIndex--;
        }
    }


    // The screen history is kept in a small ring buffer.
    @Override
    public void pushScreen(String screenName) {
        // A screen equal to the current top is not pushed twice. Trace from empty: stackIndex -1
        // becomes 0 on the first push. From index 3 the pre-increment gives 4, the write goes to
        // slot 4 % 4 = 0, and the index is folded back to 0.
        if (!getScreenName(0).equals(screenName)) {
            screenStack[++stackIndex % screenStack.length] = screenName;
            stackIndex %= screenStack.length;
        }
    }

    @Override
    public String getScreenName(int level) {
        // With level greater than 0 the code reads stackIndex minus level. When that index would
        // be negative, "" is returned.
        if (level > 0) {
            if (stackIndex >= level) {
                return screenStack[stackIndex - level];
            }
            return "";
        }
        // Level 0 returns the newest entry, or "" when the history is empty.
        return (stackIndex < 0) ? "" : screenStack[stackIndex - level];
    }

    @Override
    public void openGallery(Activity context, GalleryPickAction action, Bundle extras) {
        // If storage permission is refused, nothing is started.
        if (ZangiApplication.haveStoragePermission(context, true)) {
            Intent intent = buildGalleryIntent(context, action, extras);
            context.startActivity(intent);
        }
    }

    @Override
    public void openImageEditor(Activity context, Bundle extras) {
        if (ZangiApplication.haveStoragePermission(context, true)) {
            Intent intent = new Intent(context, ZangiImageEditActivity.class);
            // SINGLE_TOP reuses an editor that is already at the top of the caller's task rather
            // than stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (extras != null) {
                intent.putExtras(extras);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public void openImageEditorForResult(Activity context, int request, Bundle extras) {
        // The result comes back to the caller's onActivityResult with the given request code.
        if (ZangiApplication.haveStoragePermission(context, true)) {
            Intent intent = new Intent(context, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (extras != null) {
                intent.putExtras(extras);
            }
            context.startActivityForResult(intent, request);
        }
    }

    @Override
    public void openGalleryForResult(Activity context, GalleryPickAction action, int request, Bundle extras) {
        // There is no separate check here. buildGalleryIntent returns null when storage permission
        // is missing, and then nothing is started.
        Intent intent = buildGalleryIntent(context, action, extras);
        if (intent != null) {
            context.startActivityForResult(intent, request);
        }
    }

    @Override
    public void openGalleryForResultFromFragment(Fragment fragment, GalleryPickAction action, int request, Bundle extras) {
        // The request goes through the Fragment so that its own onActivityResult receives the
        // result. fragment.getActivity() supplies the Context for the Intent.
        Intent intent = buildGalleryIntent(fragment.getActivity(), action, extras);
        if (intent != null) {
            fragment.startActivityForResult(intent, request);
        }
    }

    /**
     * Media files are picked from the app's own audio list, documents through the device's picker.
     */
    @Override
    public void openPicker(Activity context, PickerType type, Bundle extras) {
        if (!ZangiApplication.haveStoragePermission(context, true)) {
            return;
        }
        if (type == PickerType.SELECT_MEDIA_FILE) {
            // A Bundle is always passed, because showFragmentWithArgs copies it into the Intent
            // with putExtras.
            showFragmentWithArgs(AudioFileFragment.class, extras != null ? extras : new Bundle());
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            // The chooser has no title, and the chosen document comes back to the caller with
            // REQUEST_CODE_DOCUMENT.
            context.startActivityForResult(Intent.createChooser(intent, null), AppConstants.REQUEST_CODE_DOCUMENT);
        }
    }

    /**
     * Returns null when storage permission is missing. The action enum is stored under
     * DESTINATION_ENUM_KEY before the caller's extras are merged, so an entry with that same key
     * in extras replaces it.
     */
    private Intent buildGalleryIntent(Activity context, GalleryPickAction action, Bundle extras) {
        Intent intent = null;
        if (ZangiApplication.haveStoragePermission(context, true)) {
            intent = new Intent(context, ZangiFileGalleryActivity.class);
            intent.putExtra("DESTINATION_ENUM_KEY", action);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        return intent;
    }
}
