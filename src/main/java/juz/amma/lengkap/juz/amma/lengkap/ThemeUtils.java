/*
 * Each lookup obtains a one-attribute TypedArray from the context's theme and reads index 0. The
 * array is recycled in finally, so it is returned even when the read throws.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Colours and resources read from a theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // An attribute the theme doesn't define gives 0, which is fully transparent black.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource an attribute of the context's theme names, 0 when it names none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static Context getThemedContext(Context context, int theme) {
        // Lookups through the returned context use the given theme style.
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            // Unlike getAttrColor, an undefined attribute gives the caller's fallback instead of
            // 0.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
