package juz.amma.lengkap.juz.amma.lengkap;

/**
 * The audio cache's records, keyed by URL: what {@link AudioCacheMap} keeps and {@link AudioCacheService} serves.
 */
public interface CacheServiceProxy {
    boolean isTracked(String url);

    /** The URL's file is completely downloaded. */
    boolean isCached(String url);

    CacheItem.CacheState getStatus(String url);

    /** The file the URL is (or is being) downloaded to, or "". */
    String getFilePath(String url);

    String getFileName(String url);

    String getCacheDirectory();

    /** A file in the cache directory for the URL. */
    String generateFilePath(String url);

    CacheItem getCacheItem(String url);

    /** Stores the playback position (ms) reached in the URL's track. */
    void setProgress(String url, int progress);

    void setProgressAndStatus(String url, int progress, CacheItem.CacheState status);

    void setTargetPath(String url, String targetPath);

    void setStatus(String url, CacheItem.CacheState status);

    void setComplete(String url, boolean complete);

    void setListener(CacheListener listener);
}
