/*
 * Turns a millisecond count into clock text in whole seconds, dropping any fraction.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** m:ss, or h:mm:ss from one hour on; 0:00 for zero or less. */
    public static String format(int millis) {
        // Example: 3725000 ms gives 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5 seconds, so
        // 1:02:05. 65000 ms gives 1:05.
        int seconds = millis > 0 ? millis / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
