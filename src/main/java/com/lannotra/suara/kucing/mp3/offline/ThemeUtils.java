package com.lannotra.suara.kucing.mp3.offline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads resources and colours from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that attr holds in the theme, 0 when the theme does not set it.
     */
    public static int getResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The theme the manifest gives the app's activity className (the application's theme when
     * the activity has none of its own).
     */
    public static Resources.Theme getThemeForActivity(Context context, String className) {
        int themeId;
        try {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + className);
            themeId = context.getPackageManager().getActivityInfo(component, 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            themeId = context.getApplicationInfo().theme;
        }
        return getThemeById(context, themeId);
    }

    public static int resolveThemeRes(Context context, int attr) {
        return getResourceId(context.getTheme(), attr);
    }

    /**
     * The context's theme with the style resId applied over it.
     */
    public static Resources.Theme getThemeById(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int readColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * color blended half-way into the theme's primary colour.
     */
    public static int blendColor(Resources.Theme theme, int color) {
        return ColorUtils.blendARGB(color, getColor(theme, R.attr.colorPrimary), 0.5f);
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
