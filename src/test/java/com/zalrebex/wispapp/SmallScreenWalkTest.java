/*
 * Walks from registration to home under Robolectric with native graphics at 360 by 740 dp, calling
 * check on the decor view or a chosen subtree at each stop. check visits the view tree depth
 * first. It skips views that are not shown or are scrolled out of a scrolling parent, and tests
 * each text, edit field or clickable view for size, bounds, picture, cover and contrast. The
 * covering view is found by topAt, which walks again from the window root at the view's centre and
 * keeps the last view there that paints or takes taps. Contrast compares the relative luminance of
 * the text colour with the nearest plain-colour background.
 */
package com.zalrebex.wispapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.register.RegistrationActivity;
import com.zalrebex.wispapp.util.DialogUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.top;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a phone of 360 by 740 dp, a new user goes in by touch from the first screen: the getting
 * started pages, the number, its confirmation, the PIN, then home's tabs, its drawer and the new
 * chat screen. On each screen every control and text that shows has a size, lies on the screen,
 * is not covered by another view and is not in the colour of its background.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class SmallScreenWalkTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void everyControlOnTheWayInShowsOnTheScreen() throws Exception {
        // This account, 37499000004, is the contact searched for at the end; the user who
        // registers is 37499000003.
        backend.account("37499000004", "secret");
        StartApp.installNativeLibrary();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RegistrationActivity registration = (RegistrationActivity) StartApp.launch();
        // Each getting started page is checked before next is tapped; the first screen of another
        // kind is checked once the loop ends.
        while (top(registration).equals("GETTING_STARTED_SCREEN")) {
            check(registration.getWindow().getDecorView());
            StartApp.tap(registration.findViewById(R.id.next_button_id));
            ShadowLooper.idleMainLooper();
        }
        check(registration.getWindow().getDecorView());
        // Calling code 374 and number 99000003 together make 37499000003, the number whose PIN is
        // read from the backend below.
        StartApp.tap(registration.findViewById(R.id.country_code));
        RegistrationScreensTest.countryCode(registration, "374");
        StartApp.tap(registration.findViewById(R.id.user_id));
        RegistrationScreensTest.submit(registration, "99000003");
        // The test polls for the confirmation dialog, then idles once more so its layout is done
        // before it is checked.
        until(() -> DialogUtils.getCurrentDialog() != null && DialogUtils.getCurrentDialog().isShowing());
        ShadowLooper.idleMainLooper();
        Dialog confirm = DialogUtils.getCurrentDialog();
        check(confirm.getWindow().getDecorView());
        StartApp.tap(DialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> top(registration).equals("PIN_CODE"));
        check(registration.getWindow().getDecorView());
        StartApp.tap(registration.findViewById(R.id.pin_code));
        EditText pin = registration.findViewById(R.id.pin_code);
        // The PIN field is polled until it is enabled, then the backend's PIN for the number is
        // typed.
        until(pin::isEnabled);
        pin.setText(backend.pin("37499000003"));
        // Registration finishes itself once the PIN is accepted; the test then hands its result to
        // the launcher through receiveResult.
        until(registration::isFinishing);

        // the launcher gets the result and opens home
        Activity main = StartApp.launcher;
        shadowOf(main).receiveResult(registration.getIntent(), shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        ShadowLooper.idleMainLooper();
        Activity home = null;
        // Every intent the launcher started is drained, and HomeActivity is built from the one
        // that names it; if none does, home stays null and the test stops with an exception at the
        // next findViewById.
        for (android.content.Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            }
        }
        // Two seconds of idle time let delayed posts on home run before its tabs are read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        ViewPager pager = home.findViewById(R.id.pager);
        check(home.getWindow().getDecorView());
        // Tabs are tapped from last to first, so the final tap leaves the first tab showing; each
        // tap targets the parent of the custom view, the tab view that takes the click.
        for (int tab = tabs.getTabCount() - 1; tab >= 0; tab--) {
            StartApp.tap((View) tabs.getTabAt(tab).getCustomView().getParent());
            // Half a second lets the pager's scroll settle before its current item and layout are
            // checked.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(tab, pager.getCurrentItem());
            check(home.getWindow().getDecorView());
        }

        // the drawer opens from the toolbar's button and shows over home
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        StartApp.tap(ChatSendTest.find(toolbar, ImageButton.class));
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Only the drawer's content is checked here, while home stays behind it.
        check(home.findViewById(R.id.screen_tab_more));
        ((android.support.v4.widget.DrawerLayout) home.findViewById(R.id.drawer_layout)).closeDrawers();
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);

        StartApp.tap(home.findViewById(R.id.fabButton));
        // runFor gives the new chat screen one second to start and returns it.
        Activity chat = StartApp.runFor(home, Duration.ofSeconds(1));
        check(chat.findViewById(R.id.toolbar));
        // the contacts picker shows over the chat until a number is chosen
        View picker = (View) chat.findViewById(R.id.members_horizontal_scroll_view).getParent();
        check(picker);
        // The query is the local part of the account made at the start; after confirming, the chat
        // shows the full number with a plus.
        ChatSendTest.find(chat.getWindow().getDecorView(), SearchView.class).setQuery("99000004", false);
        until(() -> ChatSendTest.tap(chat.findViewById(R.id.rv_contacts), "99000004"));
        until(() -> chat.findViewById(R.id.members_horizontal_scroll_view).isShown());
        check(picker);
        StartApp.tap(chat.findViewById(R.id.confirm_button));
        until(() -> StartApp.visibleTexts(chat).contains("+37499000004"));
        check(chat.getWindow().getDecorView());
    }

    /** Fails on a control or text under the root that shows without a size, off the screen, covered or unreadable. */
    static void check(View root) {
        // Faults are collected over the whole walk and reported together as the failure message.
        List<String> faults = new ArrayList<>();
        // The window root is passed as top, so the cover lookup also sees views outside the
        // checked subtree, such as home behind the drawer.
        check(root.getRootView(), root, faults);
        assertEquals(faults.toString(), 0, faults.size());
    }

    private static void check(View top, View view, List<String> faults) {
        // Returning here skips the whole subtree, children included.
        if (!view.isShown() || scrolledAway(view)) {
            return;
        }
        // A TextView with empty text does not count as text, but it is still checked if it is an
        // EditText or clickable.
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        if (text || view instanceof EditText || view.isClickable()) {
            Rect rect = onScreen(view);
            View root = view.getRootView();
            // A resource name is added only when the id's top byte is not 0; for example,
            // 0x7f0a0012 >>> 24 is 0x7f, so it is looked up, while generated ids have no entry and
            // would throw.
            String name = view + (view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : " " + view.getResources().getResourceEntryName(view.getId()))
                    + (text ? " '" + ((TextView) view).getText() + "'" : "");
            // The branches are exclusive: a view without a size, or one off the screen, gets no
            // cover or contrast check.
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                faults.add(name + " has no size");
            } else if (!inScroller(view) && !new Rect(0, 0, 360, 740).contains(rect)) {
                faults.add(name + " lies off the screen at " + rect);
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() == null && view.getBackground() == null) {
                faults.add(name + " shows no picture or word");
            } else {
                // Cover is probed only at the centre; for example, a rect from 10,20 to 110,60 is
                // probed at 60,40.
                View cover = topAt(top, rect.centerX(), rect.centerY(), null);
                // A hit that is the view itself, a view inside it, or one of its ancestors is not
                // a fault, so a clickable row or a painted parent around a label passes.
                if (cover != null && !isWithin(cover, view) && !isWithin(view, cover)) {
                    faults.add(name + " is covered by " + cover);
                }
                // If no plain colour is found the contrast test is skipped; below 1.5 fails, so
                // white on white (1.0) fails and black on white (21) passes.
                if (text && background(view) != null && contrast(((TextView) view).getCurrentTextColor(), background(view)) < 1.5) {
                    faults.add(name + " is in the colour of its background");
                }
            }
        }
        // Children are visited even when their parent was checked, so nested controls are checked
        // on their own.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(top, ((ViewGroup) view).getChildAt(i), faults);
            }
        }
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // getLocationOnScreen gives the top-left corner; right and bottom come from the size, so
        // they lie just past the last pixel, as Rect expects.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static boolean isScroller(View view) {
        return view instanceof AbsListView || view instanceof RecyclerView || view instanceof ScrollView
                || view instanceof HorizontalScrollView || view instanceof ViewPager
                || view instanceof android.support.v4.widget.NestedScrollView;
    }

    /**
     * The loop climbs until a parent is not a View, which is the top of the window's hierarchy.
     */
    private static boolean inScroller(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (isScroller((View) parent)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a scrolling parent shows none of the view: a page or row that is scrolled away. */
    private static boolean scrolledAway(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            // A view that shows even partly is not scrolled away; a pager page lying wholly to the
            // right of the pager does not intersect it and is skipped.
            if (isScroller((View) parent) && !Rect.intersects(onScreen((View) parent), onScreen(view))) {
                return true;
            }
        }
        return false;
    }

    /** The view drawn last at the point that has a background or takes taps. */
    private static View topAt(View view, int x, int y, View found) {
        // The subtree is pruned at points outside a view, so children drawn beyond their parent's
        // bounds are never found.
        if (!view.isShown() || !onScreen(view).contains(x, y) || scrolledAway(view)) {
            return found;
        }
        // Children are visited after the parent in index order, so later siblings and deeper views
        // replace earlier finds; this matches drawing order unless a group changes that order or
        // uses elevation.
        if (paints(view) || view.isClickable()) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = topAt(((ViewGroup) view).getChildAt(i), x, y, found);
            }
        }
        return found;
    }

    private static boolean isWithin(View view, View ancestor) {
        // The loop starts at the view itself, so a view counts as within itself.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** The contrast ratio of two colours, from 1 (the same) to 21 (black on white). */
    private static double contrast(int a, int b) {
        // 0.05 is added to each luminance before dividing; black (0) against white (1) gives 1.05
        // / 0.05 = 21.
        double la = luminance(a) + 0.05;
        double lb = luminance(b) + 0.05;
        return Math.max(la, lb) / Math.min(la, lb);
    }

    private static double luminance(int color) {
        double sum = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            // Shifts of 16, 8 and 0 pick red, green and blue from an ARGB int, and alpha is
            // ignored; for grey 0x808080, c is about 0.502 and linearises to about 0.216, and
            // because the weights sum to 1 the luminance is also 0.216.
            double c = ((color >> (16 - 8 * i)) & 0xff) / 255.0;
            sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    /** Whether the view draws a background that is not fully transparent. */
    private static boolean paints(View view) {
        // Any drawable that is not a ColorDrawable counts as painting even if it draws nothing;
        // only a ColorDrawable with alpha 0 is ruled out.
        return view.getBackground() != null && !(view.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) view.getBackground()).getAlpha() == 0);
    }

    /** The colour of the nearest background behind the view, or null where that is not a plain colour. */
    private static Integer background(View view) {
        // The search stops at the first view that paints, starting with the view itself; if that
        // view's background is not a plain colour, the result is null even when a plain colour
        // lies further up, so contrast is skipped.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (paints((View) v)) {
                return ((View) v).getBackground() instanceof ColorDrawable
                        ? ((ColorDrawable) ((View) v).getBackground()).getColor() : null;
            }
        }
        return null;
    }
}
