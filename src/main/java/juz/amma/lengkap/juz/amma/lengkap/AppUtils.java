package juz.amma.lengkap.juz.amma.lengkap;

import android.content.Context;

/**
 * App-wide values the screens look up once.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The index of the app's theme; this app has one theme, index 0 (-1 means "not looked up yet"). */
    public static int getThemeIndex(Context context) {
        return 0;
    }

    /** The app's label; the app has one name whatever the theme index. */
    public static String getAppName(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
