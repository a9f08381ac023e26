// Stands in for ShortcutBadger's me.leolin.shortcutbadger.ShortcutBadger (obfuscated name a for the badge count setter); sets no badge.
package me.leolin.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {
    private ShortcutBadger() {
    }

    /** Would show badgeCount on the launcher icon; returns false: no badge was set. */
    public static boolean a(Context context, int badgeCount) {
        return false;
    }
}
