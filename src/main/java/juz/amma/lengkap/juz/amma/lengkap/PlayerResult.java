/*
 * Immutable holder of a stream status, with public final fields. Only the title has a getter,
 * because the constructor turns a null title into "", so getSongTitle never returns null.
 */
package juz.amma.lengkap.juz.amma.lengkap;

/**
 * What a live stream's server reports about it (SHOUTcast's /7.html line). The one empty() instance stands for
 * "no stream status" and is compared by reference.
 */
public class PlayerResult {

    /**
     * All counts are zero and status is 0, so even a field check reads this instance as an offline
     * stream.
     */
    private static final PlayerResult EMPTY = new PlayerResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** SHOUTcast's STREAMSTATUS: not 0 while the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public PlayerResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    public static PlayerResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
