/*
 * Resolves an activity's theme from the manifest and reads attributes from it, and also reads two
 * dashboard grid values from resources. The theme lookup and the attribute lookup share a static
 * Resources field, so getThemeForClass must run before getThemeInt.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads themes and the dashboard grid settings from the app's resources.
 */
public final class ThemeResolver {
    /**
     * Resources of the last getThemeForClass call; getThemeInt reads the theme from them.
     */
    private static Resources resources;

    /**
     * The theme the manifest gives the activity (the application's when the activity has none),
     * or 0 for a class that is not an activity of this app.
     */
    public static int getThemeForClass(Context context, String className) {
        // Stored before the lookup, so it is set even when the class is not found.
        resources = context.getResources();
        try {
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0)
                    .getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The resource an attribute names in a theme from getThemeForClass, or 0 when it names none.
     */
    public static int getThemeInt(int theme, int attr) {
        Resources.Theme resolved = resources.newTheme();
        // force true lets the style's values replace any already in the new theme.
        resolved.applyStyle(theme, true);
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value. A value that resolves to a
        // literal, such as a plain color or integer, has resourceId 0.
        resolved.resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static boolean usesColumns(Context context) {
        // Read as a resource boolean, so each configuration can choose whether to use columns.
        return context.getResources().getBoolean(R.bool.dashboard_uses_columns);
    }

    /**
     * Width in pixels that the grid's columns share.
     */
    public static int getGridWidth(Context context) {
        // getDimensionPixelSize rounds the dimension to whole pixels and never gives less than 1
        // for a non-zero value.
        return context.getResources().getDimensionPixelSize(R.dimen.dashboard_grid_width);
    }
}
