// Stands in for ShortcutBadger's me.leolin.shortcutbadger.ShortcutBadger; a launcher that keeps the last count it was given.
package me.leolin.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {
    private static volatile int count;

    private ShortcutBadger() {
    }

    /** Shows badgeCount on the launcher icon; returns true: the badge was set. */
    public static boolean applyCount(Context context, int badgeCount) {
        count = badgeCount;
        return true;
    }

    /** The count the launcher icon shows. */
    public static int count() {
        return count;
    }
}
