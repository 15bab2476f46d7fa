package com.lordezo.meriam;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's name and its theme's accent colour.
 */
public class AppInfo {

    /**
     * The app's label. The screens pass their accent colour as color; the label does not depend
     * on it.
     */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The context's theme's android:colorAccent, or 0 when the theme does not set it.
     */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }
}
