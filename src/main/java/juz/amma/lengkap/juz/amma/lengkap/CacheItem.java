package juz.amma.lengkap.juz.amma.lengkap;

/**
 * The cache's record of one URL: its state, whether its file is completely downloaded, where the file goes and the
 * playback position reached in it.
 */
public class CacheItem {

    /** What is happening to a cached URL; {@code name()} is the STATUS extra of the cache's broadcasts. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean complete;
    public String path = "";
    public int progress;

    /** A shared record that stands for an untracked URL (NONE, not complete). */
    public static CacheItem empty() {
        return EMPTY;
    }
}
