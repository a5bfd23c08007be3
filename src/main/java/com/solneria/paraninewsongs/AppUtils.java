/*
 * Static helpers that read the app's theme colour and labels from resources and the package
 * manager. getActivityIndex and getActivityName both index R.array.activity_000_classes, so an
 * index returned by the first can be passed to the second.
 */
package com.solneria.paraninewsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;

public final class AppUtils {

    private AppUtils() {
    }

    /** The theme's colorPrimary, or -1 when the theme defines none. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // The app's own colorPrimary attribute is tried first, then the platform's, and the true
        // argument follows references so a colour reference gives its final value.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                || context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)) {
            // Only colour-int types count; an attribute that resolves to something else falls
            // through to -1.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
                return value.data;
        }
        return -1;
    }

    /** The application label. The colour is not used for the name. */
    public static String getAppName(Context context, int themeColor) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }

    /** Index of the class name in R.array.activity_000_classes, or -1. */
    public static int getActivityIndex(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className))
                return i;
        }
        return -1;
    }

    /** Manifest label of the activity at that index of R.array.activity_000_classes, or "". */
    public static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index of -1 from getActivityIndex lands here and gives "".
        if (index < 0 || index >= classes.length)
            return "";
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo info = pm.getActivityInfo(new ComponentName(context, classes[index]), 0);
            CharSequence label = info.loadLabel(pm);
            return label != null ? label.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
