package juz.amma.lengkap.juz.amma.lengkap;

/**
 * Told when the state of a cached URL changes.
 */
public interface CacheListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
