package com.syteza.htmlarchive;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme attribute and colour helpers for the players' controls and indicators. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme refers to; 0 if the attribute is unset. */
    public static int resolveResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? value.resourceId
                : value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context wrapped in a theme (or theme overlay). */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The background colour of a theme. */
    public static int getToolbarColor(Context context, int themeResId) {
        return resolveColor(getThemedContext(context, themeResId), android.R.attr.colorBackground);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** Black or white, whichever contrasts more with the background. */
    public static int getContrastColor(int backgroundColor) {
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The secondary text colour of a themed context; the active colour at half alpha if unset. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, halfAlpha(activeColor));
        } finally {
            a.recycle();
        }
    }

    /** The active colour at half alpha blended over the background. */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        return Color.rgb((Color.red(backgroundColor) + Color.red(activeColor)) / 2,
                (Color.green(backgroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }

    /** The colour of a theme attribute (a colour or a colour state list's default); 0 if unset. */
    public static int resolveColor(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    private static int halfAlpha(int color) {
        return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
    }
}
