/*
 * Holds the appearance settings and derives every color from them. Each getter re-reads the
 * preferences file on every call, so any screen built after a save sees the new theme without
 * being told. The accent colors depend on both the theme name and the dark flag, while the neutral
 * surface and text colors depend on the dark flag alone. applyWindow is the piece that paints the
 * system status and navigation bars to match.
 */
package com.evmelor.userapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

/**
 * Stores the selected theme and dark mode, and provides the matching palette colors.
 */
public final class ThemePrefs {
    /**
     * A separate file from the session preferences, so clearing the session on sign-out leaves
     * appearance settings untouched.
     */
    private static final String PREF = "caliber_user_theme";
    private static final String KEY_THEME = "theme";
    private static final String KEY_DARK = "dark";
    private ThemePrefs() { }

    public static String theme(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY_THEME, "Caliber");
    }

    public static boolean dark(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean(KEY_DARK, false);
    }

    /**
     * Packs both settings into one comparable string, e.g. Ocean in dark mode gives "Ocean|true";
     * any change to either setting changes the string.
     */
    public static String signature(Context context) {
        return theme(context) + "|" + dark(context);
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so a
     * recreate right after still reads the new value.
     */
    public static void saveTheme(Context context, String theme) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(KEY_THEME, theme).apply();
    }

    public static void saveDark(Context context, boolean dark) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DARK, dark).apply();
    }

    public static int accent(Context context) {
        boolean dark = dark(context);
        // Unknown names fall to the default branch, whose pair matches Rose exactly in both modes.
        switch (theme(context)) {
            case "Ocean": return dark ? Color.rgb(34, 211, 238) : Color.rgb(8, 145, 178);
            case "Emerald": return dark ? Color.rgb(52, 211, 153) : Color.rgb(5, 150, 105);
            case "Rose": return dark ? Color.rgb(244, 114, 182) : Color.rgb(219, 39, 119);
            case "Sunset": return dark ? Color.rgb(251, 146, 60) : Color.rgb(234, 88, 12);
            default: return dark ? Color.rgb(244, 114, 182) : Color.rgb(219, 39, 119);
        }
    }

    /**
     * Secondary accent; the default branch matches Ocean's pair.
     */
    public static int accent2(Context context) {
        boolean dark = dark(context);
        switch (theme(context)) {
            case "Ocean": return dark ? Color.rgb(96, 165, 250) : Color.rgb(37, 99, 235);
            case "Emerald": return dark ? Color.rgb(45, 212, 191) : Color.rgb(13, 148, 136);
            case "Rose": return dark ? Color.rgb(192, 132, 252) : Color.rgb(147, 51, 234);
            case "Sunset": return dark ? Color.rgb(251, 113, 133) : Color.rgb(225, 29, 72);
            default: return dark ? Color.rgb(96, 165, 250) : Color.rgb(37, 99, 235);
        }
    }

    public static int bg(Context context) {
        return dark(context) ? Color.rgb(7, 12, 23) : Color.rgb(246, 248, 252);
    }

    public static int card(Context context) {
        return dark(context) ? Color.rgb(15, 23, 39) : Color.rgb(255, 255, 255);
    }

    public static int surface(Context context) {
        return dark(context) ? Color.rgb(22, 32, 51) : Color.rgb(240, 244, 250);
    }

    public static int surfaceStrong(Context context) {
        return dark(context) ? Color.rgb(29, 42, 65) : Color.rgb(229, 235, 245);
    }

    public static int text(Context context) {
        return dark(context) ? Color.rgb(245, 247, 252) : Color.rgb(19, 29, 48);
    }

    public static int muted(Context context) {
        return dark(context) ? Color.rgb(157, 172, 197) : Color.rgb(91, 105, 129);
    }

    public static int border(Context context) {
        return dark(context) ? Color.rgb(41, 55, 79) : Color.rgb(222, 228, 239);
    }

    /**
     * Foreground for content drawn on an accent fill: white in light mode, and the dark background
     * color in dark mode.
     */
    public static int onAccent(Context context) {
        return dark(context) ? Color.rgb(7, 12, 23) : Color.WHITE;
    }

    public static int headerStart(Context context) {
        return dark(context) ? Color.rgb(18, 28, 47) : Color.rgb(255, 255, 255);
    }

    public static int headerEnd(Context context) {
        return dark(context) ? Color.rgb(24, 37, 59) : Color.rgb(243, 246, 252);
    }

    /**
     * Returns a style resource id for building dialogs in the current mode.
     */
    public static int dialogTheme(Context context) {
        return dark(context) ? R.style.CaliberDialogDark : R.style.CaliberDialogLight;
    }

    public static void applyWindow(Activity activity) {
        boolean dark = dark(activity);
        activity.getWindow().setStatusBarColor(bg(activity));
        // Light navigation bar icons need API 26, so older versions keep a dark bar in light mode.
        activity.getWindow().setNavigationBarColor(
                (!dark && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        ? Color.rgb(19, 29, 48)
                        : bg(activity));
        // Read-modify-write keeps any other system UI flags already set on the decor view.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (dark) {
            // The light-status-bar flag asks for dark icons, so it is cleared in dark mode to keep
            // the icons visible on the dark background.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // The light navigation bar flag only exists from API 26, so older versions skip this
        // block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (dark) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
