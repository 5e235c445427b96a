package juz.amma.lengkap.juz.amma.lengkap;

import android.os.Environment;

/**
 * The audio cache's settings. In this app's configuration caching is off (no audio screen binds the cache service),
 * and so is downloading tracks ahead.
 */
public class CachePrefs {

    static final boolean CACHING_ENABLED = false;
    static final boolean AUTO_DOWNLOAD_ENABLED = false;

    public static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    /** Download tracks ahead of playing them (only where caching is on). */
    public static boolean isAutoDownloadEnabled() {
        return CACHING_ENABLED && AUTO_DOWNLOAD_ENABLED;
    }

    /** The external storage, where the cache directory lies, is mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
