package com.renvino.connectandroidclient.ThirdParty;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Shows or clears the unread count on the launcher icon, on launchers that support a badge.
 */
public class BadgeUtils {

    public static void setBadge(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void clearBadge(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
