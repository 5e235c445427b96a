/*
 * Holds only static methods, and the private constructor prevents instances; getPlayerType ignores
 * its context and returns the same constant on every call.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the screens use; this app has only the stream player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
