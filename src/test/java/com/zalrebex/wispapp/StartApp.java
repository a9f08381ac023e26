package com.zalrebex.wispapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.user.UserCredentials;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * The start command (README): launches the manifest's launcher activity the way a phone's launcher
 * does, under the manifest's Application, runs the main looper for a few seconds, writes the screen
 * to target/screen.png and prints the texts it shows, with the server stand-ins up as the tests
 * have them. Run with `mvn -B test -Dtest=StartApp`.
 * The application is created lazily, so that the native library is installed in the app's lib
 * folder first, as a phone's package installer does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
    @Rule
    public final BackendServer backend = new BackendServer();

    /** The launcher activity of the last launch. */
    static Activity launcher;

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        for (String text : visibleTexts(activity)) {
            System.out.println("screen: " + text);
        }
    }

    /** Starts the launcher activity, lets the app run for a few seconds and saves the screen. */
    public static Activity launch() throws Exception {
        installNativeLibrary();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name)
                .asSubclass(Activity.class), launch).setup().get();
        launcher = activity;
        Activity shown = runFor(activity, Duration.ofSeconds(3));
        save(shown, new File("target/screen.png"));
        return shown;
    }

    /** Puts the built libzangicore.so where WispEngine loads it: the lib folder of the app's data. */
    public static void installNativeLibrary() throws Exception {
        Path lib = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.zalrebex.wispapp-dataDir").resolve("lib");
        Files.createDirectories(lib);
        Files.copy(Paths.get("target/native/libzangicore.so"), lib.resolve("libzangicore.so"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Stores a registered account for the number (digits with the 374 code), as registration does. */
    public static WispEngine signIn(String number) {
        UserCredentials credentials = new UserCredentials();
        credentials.setUserId(number);
        credentials.setUserPassword("secret");
        WispEngine.getInstance().getAuthService().saveIdentity(credentials, "+" + number, "374", "Armenia", true);
        return WispEngine.getInstance();
    }

    /**
     * Signs the number in, starts the engine and its service as home does, and waits until the
     * engine has signed in to the signalling stand-in, whose backend must have the account.
     */
    public static WispEngine connect(String number) throws Exception {
        installNativeLibrary();
        Application app = RuntimeEnvironment.getApplication();
        WispEngine engine = signIn(number);
        engine.startSecondary();
        engine.start();
        Robolectric.buildService(NativeService.class, org.robolectric.Shadows.shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        RegistrationScreensTest.until(() -> engine.getConnectionManager().isConnected());
        return engine;
    }

    /** Runs the main looper; where the activity started another one, follows it. */
    static Activity runFor(Activity activity, Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            try {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * Taps the view as a finger would: only a view that is shown and has a size can be found and
     * tapped. Returns what performClick returns.
     */
    static boolean tap(View view) {
        return reach(view).performClick();
    }

    /** Holds a finger on the view past the long-press time and lifts it, as a user does. */
    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        reach(view).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The view, which a finger can find only when it is shown and has a size. */
    static View reach(View view) {
        if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            throw new AssertionError("a finger can't find " + (view == null ? "a missing view" : view
                    + (view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId()))
                    + " shown=" + view.isShown() + " " + view.getWidth() + "x" + view.getHeight()));
        }
        return view;
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts shown in a view and its children. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
