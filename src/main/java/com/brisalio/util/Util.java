/*
 * Small static helpers: picks the current content language's entry from a per-language map using
 * Datastore.get_language(), parses integers leniently, builds Resources for another locale, and
 * checks for lock-task mode; the private constructor keeps the class from being instantiated.
 */
package com.brisalio.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.brisalio.autour.db.Datastore;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public final class Util {
    private Util() {
    }

    /**
     * The entry of the content language, or null when there is none (or no map).
     */
    @Nullable
    public static <T> T byLanguage(@Nullable Map<String, T> i18n) {
        return i18n == null ? null : i18n.get(Datastore.get_language());
    }

    /**
     * 0 when the text is not a number.
     */
    public static int parseInt32(String text) {
        try {
            // Surrounding blanks are trimmed, so " 42 " gives 42; a null text, "4.2" or an
            // overflowing "2147483648" throw and end in 0.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static Resources getLocalizedResources(Context context, Locale locale) {
        // The current configuration is copied, so the context keeps its own locale and only the
        // new context gets the new one.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources();
    }

    /**
     * True while the app runs in lock-task (pinned) mode.
     */
    public static boolean isAppPinned(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Any state other than NONE counts, so both the pinned and the fully locked lock-task
        // modes give true.
        return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }
}
