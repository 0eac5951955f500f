/*
 * Formats a millisecond count as a clock string and drops the hour field below one hour.
 */
package com.ralbedor.songs.beehits;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00".
     */
    public static String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        // For example, 3725000 ms gives 3725 s, 1 hour and 62 % 60 = 2 minutes with 5 seconds
        // left, so "1:02:05". Partial seconds are truncated.
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
