package com.lordezo.meriam;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from a context's theme. The screens colour their music controls
 * with the primary and secondary colours of the toolbar theme (R.attr.toolbar_theme), wrapped
 * around the screen with wrapContext.
 */
public class ThemeUtils {

    /**
     * The resource that the theme attribute attr refers to, such as the style that
     * R.attr.toolbar_theme names; 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int result = values.getResourceId(0, 0);
        values.recycle();
        return result;
    }

    /**
     * The context with the theme themeResId laid over its own theme.
     */
    public static Context wrapContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour: the colour of the controls and texts drawn on a surface of
     * that theme.
     */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, for controls that are switched off; primaryColor when
     * the theme gives none.
     */
    public static int getSecondaryColor(Context context, int primaryColor) {
        int result = resolveColor(context, android.R.attr.textColorSecondary);
        if (result == 0) {
            result = primaryColor;
        }
        return result;
    }

    /**
     * The colour that the theme attribute attr gives (a colour state list gives its default
     * colour); 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int result = values.getColor(0, 0);
        values.recycle();
        return result;
    }
}
