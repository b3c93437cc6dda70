package com.mivorio.dev137436.app234805;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from the app's themes, such as the one the toolbar_theme attribute names. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, or 0. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given style laid over its theme. */
    public static Context obtainStyle(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's text colour, which reads on its background; -1 when it has none. */
    public static int getColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour; else the fallback. */
    public static int getTintColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
